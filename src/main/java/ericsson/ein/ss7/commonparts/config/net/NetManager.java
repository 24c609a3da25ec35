package ericsson.ein.ss7.commonparts.config.net;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Holds the IP subnets (ip/mask) that the port owners are allowed to use.
 * Without an address string there is nothing configured (no manager),
 * and every address is allowed.
 */
public final class NetManager
{
    private final Set m_addresses = new HashSet();

    private NetManager()
    {
    }

    /**
     * @param addresses masked net addresses, e.g. "10.0.0.0/8,127.0.0.1/32", or null
     * @param aliases further masked net addresses, or null
     * @return the manager, or null if nothing is configured
     */
    public static NetManager create(String addresses, String aliases)
    {
        // Only two nulls give no manager. Empty strings give a manager with no addresses, and that
        // manager allows no address at all.
        if (addresses == null && aliases == null)
            return null;
        NetManager manager = new NetManager();
        manager.add(addresses);
        manager.add(aliases);
        return manager;
    }

    private void add(String addresses)
    {
        if (addresses == null)
            return;
        // Entries may be separated by commas, blanks or both; empty entries are skipped.
        StringTokenizer st = new StringTokenizer(addresses, ", ");
        while (st.hasMoreTokens()) {
            NetAddress address = MaskedNetAddress.createAddress(st.nextToken(), true);
            // An entry for which createAddress returns null is left out, and parsing goes on.
            if (address != null)
                m_addresses.add(address);
        }
    }

    /**
     * @return the allowed NetAddresses
     */
    public Set getAllAddresses()
    {
        // The set itself, not a copy, so a caller's changes change what is allowed.
        return m_addresses;
    }

    /**
     * @return true if the address lies in one of the allowed nets
     */
    public boolean isAddressAvailable(String address)
    {
        for (Iterator it = m_addresses.iterator(); it.hasNext();) {
            if (((NetAddress) it.next()).isAddressAvailable(address))
                return true;
        }
        return false;
    }

    /**
     * Reports an invalid net definition: thrown when strict, else printed.
     *
     * @throws IllegalArgumentException when strict
     */
    public static void handleNetParsingError(String message, boolean strict)
    {
        // When not strict, the message goes to standard error and the caller carries on.
        if (strict)
            throw new IllegalArgumentException(message);
        System.err.println(message);
    }
}
