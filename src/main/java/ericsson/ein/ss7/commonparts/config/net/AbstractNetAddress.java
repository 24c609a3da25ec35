/*
 * Base for NetAddress types that keeps the address string exactly as given and supplies subnet
 * matching. isAddressAvailable resolves a subnet ip and a candidate address. It packs the first
 * four bytes of each into a 32-bit int and compares them under a prefix mask built from the mask
 * size. Subclasses supply the ip and mask size.
 */
package ericsson.ein.ss7.commonparts.config.net;

import java.net.InetAddress;
import java.net.UnknownHostException;


abstract class AbstractNetAddress
    implements NetAddress
{

    /***********************************************************************
     * constructor
     ***********************************************************************/

    protected AbstractNetAddress(String address)
    {
	m_Address = address;
    }



    /***********************************************************************
     * toString, getAddress
     ***********************************************************************/

    public String toString()
    {
	return "Allowed subnet address: " + m_Address;
    }

    public String getAddress()
    {
	return m_Address;
    }

    

    /***********************************************************************
     * isAddressAvailable
     ***********************************************************************/

    protected boolean isAddressAvailable(String address, String ip, int maskSize)
    {
	byte[] bData = null;
	InetAddress inetAddress = null;

	try {
	    // getByName accepts literal addresses or host names. An unresolvable value becomes an
	    // unchecked IllegalArgumentException.
	    inetAddress = InetAddress.getByName(ip);
	} catch (UnknownHostException e) {
	    throw new IllegalArgumentException("Unknown or incorrect subnet address " +
					       ip);
	}

	int netIp;
	{
	    bData = inetAddress.getAddress();
	    netIp = (((bData[0] & 0xFF) << 24) | ((bData[1] & 0xFF) << 16)
		     | ((bData[2] & 0xFF) << 8) | ((bData[3] & 0xFF) << 0));
	}

	try {
	    inetAddress = InetAddress.getByName(address);
	} catch (UnknownHostException e) {
	    throw new IllegalArgumentException("Unknown or incorrect address " +
					       address);
	}

	int netAddr;
	{
	    bData = inetAddress.getAddress();
	    netAddr = (((bData[0] & 0xFF) << 24) | ((bData[1] & 0xFF) << 16)
		       | ((bData[2] & 0xFF) << 8) | ((bData[3] & 0xFF) << 0));
	}

	// a mask size of 0 matches every address
        int netMask = (maskSize == 0) ? 0 : ~((1 << (32 - maskSize)) - 1);

	return (netIp & netMask) == (netAddr & netMask);
    }


    /***********************************************************************
     * member data
     ***********************************************************************/
    
    private final String m_Address;
}
