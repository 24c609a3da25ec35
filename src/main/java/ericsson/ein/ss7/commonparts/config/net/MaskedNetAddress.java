package ericsson.ein.ss7.commonparts.config.net;

import ericsson.ein.ss7.commonparts.util.Tools;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/** 
 * A subnet address of ip x.y.z.p and a mask size.
 *
 */
public final class MaskedNetAddress
    extends AbstractNetAddress
{
    /***********************************************************************
     * static data
     ***********************************************************************/
    
    private static final String DELIMITER = "/";


    /***********************************************************************
     * constructor
     ***********************************************************************/

    private MaskedNetAddress(String address, String ip, int maskSize)
    {
	super(address);
	m_ip = ip;
	m_mask = maskSize;
    }
   
    

    /***********************************************************************
     * createAddress
     ***********************************************************************/

    public static MaskedNetAddress createAddress(String addressString, boolean strict)
    {
        // A failed check is reported, and parsing continues here if the handler returns.
        if (isMaskedNetAddress(addressString, strict) == false) {
	    NetManager.handleNetParsingError(
                    "(single port parsing) Invalid masked net address "
                    + addressString, strict);
	}
	MaskedNetAddress returnAddress = null;
	String ip = null;
	int maskSize = 0;
	// ip nr and mask
	List addressAtMask = new LinkedList();
	StringTokenizer stringTokenizer =
	    new StringTokenizer(addressString, DELIMITER);
	while(stringTokenizer.hasMoreTokens()) {
	    addressAtMask.add(stringTokenizer.nextToken().trim());
	}
	// Tokens are read by position: index 0 is the ip part and index 1 the mask.
	ip = (String) addressAtMask.get(0);
	String maskString = (String) addressAtMask.get(1);
	try {
	    maskSize = Integer.parseInt(maskString);
	    // The mask is only parsed here, not range-checked again. A non-numeric mask is reported
	    // and null is returned if the handler returns.
	    returnAddress = new MaskedNetAddress(addressString, ip, maskSize);
	} catch (NumberFormatException e) {
	    NetManager.handleNetParsingError(
		    "Specified subnet address " + addressString
		    + " has invalid mask " + maskString, strict);
	}
	return returnAddress;
    }



    /***********************************************************************
     ** isAddressAvailable
     ***********************************************************************/

    public boolean isAddressAvailable(String address)
    {
	// Matches the candidate against the stored ip under the stored mask size.
	return super.isAddressAvailable(address, m_ip, m_mask);
    }



    /***********************************************************************
     ** getIpString
     ***********************************************************************/

    public String getIpString()
    {
	return m_ip;
    }



    /***********************************************************************
     ** getMask
     ***********************************************************************/

    public int getMask()
    {
	return m_mask;
    }



    /***********************************************************************
     * isMaskedNetAddress
     ***********************************************************************/

    /* package */ static boolean isMaskedNetAddress(String addressString, boolean strict)
    {
	// match pattern "ipadress">DELIMITER<"bitsetsize"   ip/24
	if (addressString.indexOf(DELIMITER) == -1)
	    return false;
	if (addressString.lastIndexOf(DELIMITER) != addressString.indexOf(DELIMITER))
	    return false;
	String ip = null;
	String maskString = null;
	int maskSize;
	List ipAtMask = new LinkedList();
	StringTokenizer stringTokenizer =
	    new StringTokenizer(addressString, DELIMITER);
	while(stringTokenizer.hasMoreTokens()) {
	    ipAtMask.add(stringTokenizer.nextToken().trim());
	}
	// Two tokens are needed. "/24" gives a single token because the empty part before the slash is
	// dropped.
	if (ipAtMask.size() != 2)
	    return false;
	// list size here will be exactly 2
	ip = (String) ipAtMask.get(0);
	// An ip part that fails the check is reported, but this alone does not make the result false
	// if the handler returns.
	if (Tools.isValidIPAddr(ip) == false)
	    NetManager.handleNetParsingError(
		            "Specified subnet address " + addressString
			    + " has invalid ip address part " + ip + "Checked by Tools.isValidIPAddr(address)", strict);
	maskString = (String) ipAtMask.get(1);
	try {
	    maskSize = Integer.parseInt(maskString);
	    if (maskSize < 0 || maskSize > 64 || (maskSize > 32 && ip.indexOf(':') == -1)) {
		NetManager.handleNetParsingError(
			"Specified subnet address " + addressString
			+ " has invalid mask " + maskSize, strict);
		return false;
	    }
	} catch (NumberFormatException e) {
	    NetManager.handleNetParsingError(
		    "Specified subnet address " + addressString
		    + " has invalid mask " + maskString, strict);
	    return false;
	}
	return true;
    }



    /**
     * The trimmed ip part and the mask size, handed to the base class on each match.
     */
    private final String m_ip;
    private final int m_mask;


}
