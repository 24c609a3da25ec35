/*
 * Shared bounds for port numbers, 0 to 65535 inclusive, which the port classes inherit.
 */
package ericsson.ein.ss7.commonparts.config.net;

public interface AllowedPorts
{
    /***********************************************************************
     * static data
     ***********************************************************************/
    
    public static final int MIN_ALLOWED_PORT = 0x0;
    public static final int MAX_ALLOWED_PORT = 0xFFFF; // 65535
}
