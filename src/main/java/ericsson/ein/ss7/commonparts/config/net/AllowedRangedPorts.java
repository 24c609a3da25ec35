package ericsson.ein.ss7.commonparts.config.net;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/** 
 * Creating a logical port range object.
 * A range is defined as containing the two port numbers formulated as
 * lower-upper. A single port is defined in AllowedSinglePort.
 * Only a range m<n will be accepted and only port numbers 0x0-0xffff.
 *
 * A range can be resolved to all the ports it holds, the two bounding
 * ports included. When two ranges are merged into one, the respective
 * start port and end port are updated.
 *
 */
public class AllowedRangedPorts
    implements AllowedPorts
{

    /***********************************************************************
     * static data
     ***********************************************************************/
    
    private static final String RANGE_PORT_DELIMITER = "-";

    /***********************************************************************
     * constructor
     ***********************************************************************/

    private AllowedRangedPorts(int range_start, int range_end)
    {
	// No validation happens here. Instances come only from the createRangedPort factories.
	m_rangeStart = range_start;
	m_rangeEnd = range_end;
    }



    /***********************************************************************
     * createRangedPort from a portNumber delimited string
     *
     * postcon:
     *    if returned object is null an error was recognized
     ***********************************************************************/
    
    public static AllowedRangedPorts createRangedPort(String portsString)
    {
        // Returns null on any parse or range error, after reporting it through
        // PortManager.handlePortParsingError.
        AllowedRangedPorts allowedRangedPorts = null;
	int[] portInts = new int[2];
	try {
	    // Tokens are not trimmed, so spaces around the dash make parseInt fail. A single token
	    // leaves portInts[1] at 0, for example "36" gives 36-0, which isValidPorts rejects.
	    StringTokenizer stringTokenizer = new StringTokenizer(portsString, RANGE_PORT_DELIMITER);
	    int i = 0;
	    while (stringTokenizer.hasMoreTokens()) {
		portInts[i++] = Integer.parseInt(stringTokenizer.nextToken());
	    }
	    int range_start = portInts[0];
	    int range_end = portInts[1];
	    if (isValidPorts(range_start, range_end))
		allowedRangedPorts = new AllowedRangedPorts(range_start, range_end);
	    else
		PortManager.handlePortParsingError("Invalid values: "
						   + range_start + "-" + range_end +
						   "; parsed string: " + portsString);
	} catch (NumberFormatException e) {
	    PortManager.handlePortParsingError("Invalid range: " + portsString);
	}
	return allowedRangedPorts;
    }



    /***********************************************************************
     * createRangedPort from two port ints
     *
     * postcon:
     *   if parameters are invalid the constructur is still executed
     *   to return an instance
     ***********************************************************************/

    public static AllowedRangedPorts createRangedPort(int portRangeStart, int portRangeEnd)
    {
        if (isValidPorts(portRangeStart, portRangeEnd) == false)
	    PortManager.handlePortParsingError("Invalid values: "
                + portRangeStart + "-" + portRangeEnd);
	return new AllowedRangedPorts(portRangeStart, portRangeEnd);
    }




    /***********************************************************************
     * hashCode
     ***********************************************************************/
    
    public int hashCode()
    {
	int result = 1;
	// The hash depends on both bounds, which the package setters change. A range must therefore
	// not be altered while it sits in a HashSet.
	result = 31 * result + m_rangeEnd;
	result = 31 * result + m_rangeStart;
	return result;
    }
    


    /***********************************************************************
     * equals          
     ***********************************************************************/
        
    public boolean equals(Object object)
    {
	if (this == object)
	    return true;
	if (null == object)
	    return false;
	if (false == (object instanceof AllowedRangedPorts))
	    return false;
	final AllowedRangedPorts other = (AllowedRangedPorts) object;
	if (m_rangeEnd != other.m_rangeEnd)
	    return false;
	if (m_rangeStart != other.m_rangeStart)
	    return false;
	return true;
    }



    /***********************************************************************
     * getPorts
     ***********************************************************************/

    public int[] getPorts()
    {
	// Both bounds are included: 100-102 gives {100, 101, 102}.
	int[] back = new int[m_rangeEnd - m_rangeStart + 1];
	for (int i = 0; i < back.length; i++)
	    back[i] = m_rangeStart + i;
	return back;
    }



    /***********************************************************************
     * getPortRangeStart
     ***********************************************************************/

    public int getPortRangeStart()
    {
	return m_rangeStart;
    }



    /***********************************************************************
     * getPortRangeEnd
     ***********************************************************************/

    public int getPortRangeEnd()
    {
	return m_rangeEnd;
    }

    

    /***********************************************************************
     * toString
     ***********************************************************************/
    
    public String toString()
    {
	StringBuffer sb = new StringBuffer();
	sb.append("Allowed port range: ")
	    .append(m_rangeStart)
	    .append("-")
	    .append(m_rangeEnd);
	return sb.toString();
    }



    /***********************************************************************
     * setPortRangeEnd
     * setPortRangeStart
     ***********************************************************************/

    /*package*/ void setPortRangeEnd(int newRangeEnd)
    {
	// Package-private so that only merging in AllowedMappedPorts moves the bounds.
	m_rangeEnd = newRangeEnd;
    }

    /*package*/ void setPortRangeStart(int newRangeStart)
    {
	m_rangeStart = newRangeStart;
    }



    /***********************************************************************
     * isPortRange(String portsString)
     ***********************************************************************/

    /* package */ static boolean isPortRange(String portsString)
    {
	// Cheap rejection of strings that have no dash before tokenizing.
	if (portsString.indexOf("-") == -1)
	    return false;
	StringTokenizer stringTokenizer = new StringTokenizer(portsString, RANGE_PORT_DELIMITER);
	List list = new LinkedList();
	while(stringTokenizer.hasMoreTokens()) {
	    list.add(stringTokenizer.nextToken().trim());
	}
	// "10-20-30" gives three tokens and is rejected. Empty tokens are skipped, so "-36" gives one
	// token.
	if (list.size() != 2)
	    return false;
	// list size here will be exactly 2

	// if the first (port1) is empty, that would imply
	// something like this: -36, hence no range must be specified.
	if (((String)list.get(0)).equalsIgnoreCase(""))
	    return false;
	// Only the shape is checked here. The numbers are checked by createRangedPort.
	return true;
    }

    
    
    /***********************************************************************
     * isValidPorts
     ***********************************************************************/

    private static boolean isValidPorts(int range_start, int range_end)
    {
	// Requires start strictly below end, so "5-5" is rejected and has to be given as a single
	// port.
	if (range_start >= MIN_ALLOWED_PORT && range_start <= MAX_ALLOWED_PORT
	    && range_end >= MIN_ALLOWED_PORT && range_end <= MAX_ALLOWED_PORT
            && range_start < range_end)
	    return true;
	return false;
    }



    private int m_rangeStart;
    private int m_rangeEnd;
}
