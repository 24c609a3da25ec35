package ericsson.ein.ss7.commonparts.config.net;

/**
 * getAddress returns the whole source string, while getIpString returns only the ip part of a
 * masked address.
 */
public interface NetAddress
{
    /**
     * Tests a IP-address to see if it matches the NetAddress definition
     */
    boolean isAddressAvailable(String ip);

    /**
     * Gets the IP-address that is used by the NetAddress i.e. either single IP address or netmask
     * address.
     */
    String getIpString();

    /**
     * Gets the complete NetAddress string as it was created by the creator.
     */
    String getAddress();
}
