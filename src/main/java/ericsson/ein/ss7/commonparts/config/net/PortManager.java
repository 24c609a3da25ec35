package ericsson.ein.ss7.commonparts.config.net;

import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Holds the ports that the port owners are allowed to listen on.
 * Without a ports string there is nothing configured (no manager),
 * and every port is allowed.
 */
public final class PortManager
{
    private final AllowedMappedPorts m_ports = new AllowedMappedPorts();

    private PortManager()
    {
    }

    /**
     * @param portsString single ports and ranges, e.g. "7000,7100-7199",
     *        or null for none
     * @return the manager, or null if nothing is configured
     */
    public static PortManager create(String portsString)
    {
        // Only null means no manager. An empty string gives a manager with no ports.
        if (portsString == null)
            return null;
        PortManager manager = new PortManager();
        // Entries are split on commas and blanks. An entry that isPortRange accepts becomes a
        // range; any other entry becomes a single port.
        StringTokenizer st = new StringTokenizer(portsString, ", ");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (AllowedRangedPorts.isPortRange(token))
                manager.m_ports.addRangedPorts(AllowedRangedPorts.createRangedPort(token));
            else
                manager.m_ports.addSinglePort(AllowedSinglePort.createSinglePort(token));
        }
        return manager;
    }

    /**
     * @return the allowed single ports and ranges of a port owner
     */
    public Set getAllowedPorts(int portOwnerId)
    {
        // portOwnerId plays no part: every port owner gets the same set.
        return m_ports.getAllPorts();
    }

    /**
     * @return every allowed port of a port owner, in ascending order
     */
    public int[] getSortedPorts(int portOwnerId)
    {
        Set all = getAllowedPorts(portOwnerId);
        if (all == null)
            return new int[0];
        // Ranges are expanded and duplicates merged. Example: single port 7001 and a range holding
        // 7000 to 7002 give 7000, 7001, 7002.
        TreeSet sorted = new TreeSet();
        for (Iterator it = all.iterator(); it.hasNext();) {
            Object p = it.next();
            // Each element must be a range or a single port; anything else fails the cast.
            int[] ports = p instanceof AllowedRangedPorts
                ? ((AllowedRangedPorts) p).getPorts()
                : new int[] { ((AllowedSinglePort) p).getPort() };
            for (int i = 0; i < ports.length; i++)
                sorted.add(Integer.valueOf(ports[i]));
        }
        int[] result = new int[sorted.size()];
        int i = 0;
        for (Iterator it = sorted.iterator(); it.hasNext();)
            result[i++] = ((Integer) it.next()).intValue();
        return result;
    }

    /**
     * Reports an invalid port definition.
     *
     * @throws IllegalArgumentException always
     */
    public static void handlePortParsingError(String message)
    {
        // Unlike NetManager there is no lenient mode, so a bad port always stops parsing.
        throw new IllegalArgumentException(message);
    }
}
