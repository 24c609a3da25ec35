/*
 * Immutable port number used as an allowed-port entry. Its factories build it from a string or an
 * int, and invalid input is passed to PortManager.handlePortParsingError. Equality and hashing go
 * by the port number alone, so sets treat two objects with the same port as one.
 */
package ericsson.ein.ss7.commonparts.config.net;

import ericsson.ein.ss7.commonparts.util.Tools;

/** 
 * A single immutable port.
 * The number must be between 0x0 and 0xffff.
 *
 */
public final class AllowedSinglePort
    implements AllowedPorts
{

    /***********************************************************************
     * constructor
     ***********************************************************************/

    private AllowedSinglePort(int port)
    {
	m_singlePort = port;
    }


    /***********************************************************************
     * createPort(String portsString)
     ***********************************************************************/

    public static AllowedSinglePort createSinglePort(String portsString)
    {
	AllowedSinglePort allowedSinglePort = null;
	try {
	    // Integer.parseInt does not trim, so " 80" fails here as well as "abc".
	    int port = Integer.parseInt(portsString);
	    allowedSinglePort = createSinglePort(port);
	} catch (NumberFormatException e) {
            // A parse failure is reported with its stack trace, and null is returned if the
            // handler returns.
            PortManager.handlePortParsingError(
                    "Invalid single port " + portsString
            + "\n" + Tools.getStackTrace(e));
	}
	return allowedSinglePort;
    }



    /***********************************************************************
     * createPort(int integerToCheck)
     ***********************************************************************/

    public static AllowedSinglePort createSinglePort(int integerToCheck)
    {
        // An out-of-range value is reported but not rejected here. If the handler returns, an
        // object with that value is still built, for example for 70000 or -1.
        if (isValidPort(integerToCheck) == false)
	    PortManager.handlePortParsingError(
                    "Invalid port value " + integerToCheck);
	return new AllowedSinglePort(integerToCheck);
    }




    /***********************************************************************
     * hashCode
     ***********************************************************************/
    
    public int hashCode()
    {
	int result = 1;
	// Example: port 80 hashes to 31 + 80 = 111.
	result = 31 * result + m_singlePort;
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
	if (false == (object instanceof AllowedSinglePort))
	    return false;
	final AllowedSinglePort other = (AllowedSinglePort) object;
	if (m_singlePort != other.m_singlePort)
	    return false;
	return true;
    }


    /***********************************************************************
     * toString
     ***********************************************************************/

    public String toString()
    {
	StringBuffer sb = new StringBuffer();
	sb.append("Allowed single port: ").append(m_singlePort);
	return sb.toString();
    }



    /***********************************************************************
     * getPort
     ***********************************************************************/

    public int getPort()
    {
	return m_singlePort;
    }



    /***********************************************************************
     * isValidPort
     ***********************************************************************/

    /* package */ static boolean isValidPort(int integerToCheck)
    {
	if (integerToCheck >= MIN_ALLOWED_PORT && integerToCheck <= MAX_ALLOWED_PORT)
	    return true;
	return false;
    }

    

    /***********************************************************************
     * isSinglePort
     ***********************************************************************/

    /* package */ static boolean isSinglePort(String portsString)
    {
	try {
	    // Only checks that the text is an integer, not the 0 to 65535 range: "-5" counts as a
	    // single port.
	    Integer.parseInt(portsString);
	} catch (NumberFormatException e) {
	    return false;
	}
	return true;
    }



    /**
     * Fixed at construction; there are no setters.
     */
    private final int m_singlePort;


}
