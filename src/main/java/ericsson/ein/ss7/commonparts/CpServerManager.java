/*
 * Runs the listening side of a provider. It picks the local addresses and ports that server
 * sockets bind to, creates one ServerThread per chosen address, starts them, reports the addresses
 * peers can reach, and stops them on close. Calls must come in order: activateServerThreads once,
 * then startServerThreads, and getServerAddresses only after activation; a second close does
 * nothing. When the port owner names allowed nets, local addresses are discovered, checked by the
 * owner and trimmed so their encoded entries fit one message; otherwise one thread listens on the
 * wildcard address. A ProviderDirector keeps the providers that findProvider searches.
 */
package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

final class CpServerManager {
    /**
     * Thread group given to every ServerThread created here; close() drops the reference.
     */
    private ServerThreadGroup m_group = new ServerThreadGroup(
            "JCP server thread group");
    /**
     * Null until activateServerThreads runs and again after close; a non-null list is what marks
     * the manager as activated.
     */
    private List m_serverThreadList = null;

    /**
     * Numbers thread names during activation and is decremented once per thread stopped in
     * close().
     */
    private int m_threadCounter = 0;

    /** Allowed ports common for all server threads. */
    private int[] m_ports;

    /**
     * Provider registry behind addProvider, removeProvider and findProvider; the manager's own
     * provider is added during activation.
     */
    private ProviderDirector m_director = new ProviderDirector();

    private CpPortOwner m_owner;

    private CpMessageProvider m_provider;

    private boolean m_isClosed = false;

    /**
     * Port choice: an explicit array wins, else the owner's ports, else a single
     * JcpServerSocket.ANY_PORT entry, so a null argument never leaves m_ports null or empty.
     */
    private CpServerManager(CpMessageProvider provider, int[] ports) {
        m_provider = provider;
        m_owner = provider.getPortOwner();

        if (ports != null) {
            m_ports = ports;
        } else {
            int[] allowedPorts = m_owner.getPorts();

            if ((allowedPorts == null) || (allowedPorts.length <= 0)) {
                m_ports = new int[1];
                m_ports[0] = JcpServerSocket.ANY_PORT;
            } else {
                m_ports = allowedPorts;
            }
        }
    }

    /**
     * Only way to build an instance, since the constructor is private; nothing is bound until
     * activateServerThreads.
     */
    public static CpServerManager create(CpMessageProvider provider, int[] ports) {
        return new CpServerManager(provider, ports);
    }



    /**
     * Also serves as the prefix of every log line through IPCLOG, so each line shows the port
     * range and every thread.
     */
    public String toString() {
        String ret = "CpServerManager: allowed ports "
                + getPortRangeAsString(m_ports) + "; number of server threads ";

        if (m_serverThreadList == null) {
            ret += 0;
        } else {
            ret += m_serverThreadList.size();

            for (Iterator it = m_serverThreadList.iterator(); it.hasNext();) {
                ServerThread st = (ServerThread) it.next();

                ret += "\n " + st;
            }
        }

        return ret;
    }

    /**
     * Builds the address list, registers the provider with the director, then creates one bound
     * socket and unstarted ServerThread per address; startServerThreads must follow to run them.
     */
    public synchronized void activateServerThreads() throws CpException {
        if (m_serverThreadList != null) {
            throw new CpException("Server threads was already activated!",
                    ErrorEx.MAJOR,
                    CpConst.MSG_ERR, null);
        }

        if (LogConst.SERVER_LOG_ON) {
            IPCLOG("(activateServerThreads) using allowed ports: "
                    + getPortRangeAsString(m_ports));
        }

        // Get remote addresses
        List remoteAddresses = null;

        // With allowed nets, only local addresses the owner accepts are used, then cut down to
        // what fits into one message of the provider's maximum size.
        if (m_owner.getAllowedNets() != null) {
            remoteAddresses = getAllowedLocalAddresses();
            remoteAddresses = filterAddresses(remoteAddresses);
        } else {
            // No allowed nets: a single server thread on the wildcard
            // address serves any incoming address.
            remoteAddresses = new ArrayList(1);
            remoteAddresses.add(JcpServerSocket.ANY_IPv4_ADDRESS);
        }

        int serverThreadsCount = remoteAddresses.size();

        if (LogConst.SERVER_LOG_ON) {
            StringBuffer msg = new StringBuffer(
                    "(activateServerThreads) activate ");

            msg.append(serverThreadsCount)
                    .append(" server threads using allowed ports ");
            msg.append(getPortRangeAsString(m_ports)).append(" and hosts:");

            if (serverThreadsCount > 1) {
                msg.append("\n");
            }

            for (Iterator it = remoteAddresses.iterator(); it.hasNext();) {
                msg.append((String) it.next()).append("\n");
            }

            IPCLOG(msg.toString());
        }

        // Assigning the list here makes a second call fail the check above even if socket creation
        // later throws.
        m_serverThreadList = new ArrayList(serverThreadsCount);

        // The provider is registered before any socket exists, so it can be found as soon as the
        // threads start.
        m_director.addCpMessageProvider(m_provider);

        for (Iterator it = remoteAddresses.iterator(); it.hasNext();) {
            String remoteAddr = (String) it.next();
            String ports = getPortRangeAsString(m_ports);
            ++m_threadCounter;

            if (LogConst.SERVER_LOG_ON) {
                IPCLOG("(activateServerThreads) try to activate " +
                        "server thread "
                        + "(" + m_threadCounter + " of "
                        + serverThreadsCount+ ")"
                        + " using " + remoteAddr
                        + " and ports " + ports);
            }

            // Each address gets its own server socket over the same shared port set.
            ServerSocket server = JcpServerSocket
                    .createServerSocket(remoteAddr, m_ports);

            if (LogConst.SERVER_LOG_ON) {
                IPCLOG("(activateServerThreads) created " + server);
            }

            // For example, the second thread of provider "P" is named "CpServerThread-2[P]".
            String threadName = "CpServerThread-" + m_threadCounter + "["
                    + m_provider.getProviderName() + "]";
            ServerThread st = new ServerThread(threadName, m_group, server,
                    m_provider);

            m_serverThreadList.add(st);

            if (LogConst.SERVER_LOG_ON) {
                IPCLOG("(activateServerThreads) initialized " + st);
            }
        } // EOF for

        int totalThreads = m_serverThreadList.size();

        // Reached with zero threads when the address list is empty, for example when no local
        // address passes the owner's check.
        if (totalThreads == 0) {
            throw new CpException(
                    "Failed to activate at least one server thread for "
                            + m_provider, ErrorEx.MAJOR,
                    CpConst.MSG_ERR, null);
        }

        if (LogConst.SERVER_LOG_ON) {
            IPCLOG("(activateServerThreads) initialized " + totalThreads
                    + " of server threads.");
        }
    }

    /**
     * Starts the threads in creation order; calling this before activation, or after an activation
     * that produced no threads, throws.
     */
    public synchronized void startServerThreads() throws CpException {
        if ((m_serverThreadList == null) || m_serverThreadList.isEmpty()) {
            throw new CpException("Activate server threads at first!",
                    ErrorEx.MAJOR,
                    CpConst.MSG_ERR, null);
        }

        int totalThreads = m_serverThreadList.size();
        int started = 0;

        for (Iterator it = m_serverThreadList.iterator(); it.hasNext();) {
            ServerThread ste = (ServerThread) it.next();

            ste.start();
            started++;

            if (LogConst.SERVER_LOG_ON) {
                IPCLOG("(startServerThreads) " + started + " of "
                        + totalThreads + " server threads started.");
            }
        }

        if (LogConst.SERVER_LOG_ON) {
            IPCLOG("(startServerThreads) server functionality is ready.");
        }
    }

    /**
     * Returns CpAddress objects; the result depends on whether the owner restricts nets, matching
     * the choice made during activation.
     */
    public synchronized List getServerAddresses() throws CpException {
        if ((m_serverThreadList == null) || (m_serverThreadList.size() == 0)) {
            throw new CpException(
                    "No addresses are available! " +
                            "Probably server functionality has not activated yet for " + m_provider,
                    ErrorEx.MAJOR,
                    CpConst.MSG_ERR,
                    null);
        }

        List result = null;

        // Without allowed nets, activation created exactly one thread, so element 0 is the only
        // socket to inspect.
        if (m_owner.getAllowedNets() == null) {
            // We have server threads for any host!
            // The single server thread listens on the wildcard address,
            // so all local addresses of this host are returned.
            ServerThread dummy = (ServerThread) m_serverThreadList.get(0);
            ServerSocket server = dummy.getSocket();
            String host = server.getInetAddress().getHostAddress();

            // Guards the assumption that the socket is bound to the wildcard address; any other
            // host throws instead of reporting wrong addresses.
            if (!host.equals(JcpServerSocket.ANY_IPv4_ADDRESS)) {
                throw new CpException("Incorrect host for server thread "
                        + host + ". Expected " + JcpServerSocket.ANY_IPv4_ADDRESS,
                        ErrorEx.MAJOR,
                        CpConst.MSG_ERR, null);
            }

            int port = server.getLocalPort();

            // The wildcard socket accepts on every local address, so each discovered local address
            // is paired with its actual bound port, then trimmed like in activation.
            result = getLocalAddresses(port);
            result = filterTcpAddresses(result);
        } else {
            // With allowed nets, each thread's socket reports its own bound host and port.
            result = new ArrayList(m_serverThreadList.size());

            CommonPartsFactory factory = CommonPartsFactory.getInstance();

            for (Iterator it = m_serverThreadList.iterator(); it.hasNext();) {
                ServerThread ste = (ServerThread) it.next();
                ServerSocket server = ste.getSocket();
                CpAddress address = factory.createCpTcpAddress(server
                        .getInetAddress().getHostAddress(), server
                        .getLocalPort());

                result.add(address);
            }
        }

        return result;
    }


    /**
     * These three methods delegate to m_director, which close() sets to null, so they are meant
     * for use before close.
     */
    public void addProvider(CpMessageProvider provider) throws CpException {
        m_director.addCpMessageProvider(provider);
    }

    public void removeProvider(CpMessageProvider provider) {
        m_director.removeCpMessageProvider(provider);
    }

    public CpMessageProvider findProvider(int portOwnerId, int instanceId,
            int userId, int userInstance) throws CpException {
        return (m_director.findProvider(portOwnerId, instanceId, userId,
                userInstance));
    }

    /**
     * Stops every thread, then releases all state; the m_isClosed flag makes repeated calls return
     * early.
     */
    public synchronized void close() throws CpException {
        if (m_isClosed) {
            if (LogConst.SERVER_LOG_ON) {
                IPCLOG("(close) already closed. return.");
            }

            return;
        }

        if (LogConst.SERVER_LOG_ON) {
            IPCLOG("(close) number of server threads to stop: "
                    + (m_serverThreadList == null ? 0 : m_serverThreadList.size()));
        }

        // An empty iterator covers a manager that was never activated, so close works in any
        // state.
        for (Iterator it = m_serverThreadList == null ? Collections.emptyIterator()
                : m_serverThreadList.iterator(); it.hasNext();) {
            ServerThread ste = (ServerThread) it.next();

            ste.stop();

            m_threadCounter--;
        }

        if (LogConst.SERVER_LOG_ON) {
            IPCLOG("(close) server threads stopped! destroy " +
            		"manager data.");
        }

        // Clearing the list also makes start and getServerAddresses throw after close.
        m_serverThreadList = null;
        m_group = null;
        m_owner = null;
        m_ports = null;
        m_director.close();
        m_director = null;
        m_isClosed = true;
    }

    synchronized ProviderDirector getProviderDirector() {
        return m_director;
    }

    /**
     * Formats a port array for logs: {5000} gives "5000", {0} gives "0 (wildcard)", and {5000,
     * 5001, 5002} gives "5000-5002", using only the first and last entries.
     */
    static String getPortRangeAsString(int[] range) {
        String result = "null";

        if (range == null) {
            return result;
        }

        if (range.length == 1) {
            result = String.valueOf(range[0]);

            if (range[0] == 0) {
                result += " (wildcard)";
            }
        } else {
            result = range[0] + "-" + range[range.length - 1];
        }

        return result;
    }

    /**
     * Returns the leading addresses, in sorted order, whose encoded entries fit into one message
     * of the provider's maximum size; the rest are dropped. Returns null if writing to the
     * in-memory streams fails.
     */
    private List filterAddresses(List addresses) {
        int msgBufferMaxSize = m_provider.getMaxCpMessageSize();
        Object[] remoteAddresses = addresses.toArray();
        // Addresses are plain strings here, so the sort is lexical, and the kept set is the first
        // strings in that order.
        Arrays.sort(remoteAddresses);

        if (LogConst.SERVER_LOG_ON) {
            String msg = "\n";

            for (int i = 0; i < remoteAddresses.length; i++) {
                msg += "\t" + remoteAddresses[i] + "\n";
            }

            IPCLOG("(filterAddresses) filter " + remoteAddresses.length
                    + " allowed addresses to fit in MSG_BUF_SIZE "
                    + msgBufferMaxSize + " (used during MSG_OPEN)" + msg);
        }

        int readIndex = 0;
        // Entries must stay below the maximum size minus the header reserve; for example, with a
        // maximum of 1000 and a reserve of 100, the encoded message must stay under 900 bytes.
        int stopIndex = msgBufferMaxSize - CpConst.MAX_HEADER_SIZE;
        int total = 0;

        try {
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            ByteArrayOutputStream msg = new ByteArrayOutputStream();

            // space for CpMessageHeader
            msg.write(0x02);
            Tools.writeLMInteger(msg, m_provider.getPortOwnerId());
            msg.write(m_provider.getInstanceId());
            // number of addresses
            msg.write(remoteAddresses.length);

            // MSG_OPEN with TnCpAddress payload is built in the following way:
            // header| .... | TnCpAddress | TnCpAddress | TnCpAddress | .....
            // | TnCpAddress
            for (; readIndex < remoteAddresses.length; readIndex++) {
                String ipAddress = (String) remoteAddresses[readIndex];
                boolean isIpV6 = (ipAddress.indexOf(':') != -1);

                // Each address is encoded into payload first, so its size can be tested before it
                // is committed to msg.
                payload.write(0x01);

                // write address family
                if (isIpV6) {
                    payload.write(0x40);
                } else {
                    payload.write(0x01);
                }

                // The length field and the padding below differ by family, so IPv6 and IPv4
                // entries have different sizes.
                Tools.writeLMInteger(payload, isIpV6 ? 32 : 16);

                if (!isIpV6) {
                    payload.write(16);
                    payload.write(0);
                }

                // port is not known yet, write 0
                payload.write(Tools.getHiByteOf2(0));
                payload.write(Tools.getLoByteOf2(0));

                // Each colon-separated group becomes two bytes; a group that yields one byte gets
                // a leading zero byte.
                if (isIpV6) {
                    StringTokenizer st = new StringTokenizer(ipAddress, ":");

                    while (st.hasMoreTokens()) {
                        int[] partialBytes = Tools.hexToBytes(st.nextToken());

                        if (partialBytes.length == 1) {
                            payload.write(0);
                            payload.write(partialBytes[0]);
                        } else {
                            payload.write(partialBytes[0]);
                            payload.write(partialBytes[1]);
                        }
                    }
                } else {
                    // Each dotted decimal octet is written as one byte, followed by eight zero
                    // bytes of padding.
                    StringTokenizer st = new StringTokenizer(ipAddress, ".");

                    while (st.hasMoreTokens()) {
                        payload.write(Integer.parseInt(st.nextToken()));
                    }

                    for (int i = 0; i < 8; i++) {
                        payload.write(0);
                    }
                }

                // The first entry that would reach stopIndex ends the loop, so it and every later
                // address are dropped, not just the oversized one.
                if ((msg.size() + payload.size()) >= stopIndex) {
                    break;
                }

                msg.write(payload.toByteArray());
                payload.reset();
                total++;
            } // EOF for
        } catch (IOException ex) {
            if (LogConst.SERVER_LOG_ON) {
                IPCLOG("(filterAddresses) filtering failed. return null."
                        + "\n" + Tools.getStackTrace(ex));
            }

            return null;
        }

        // Since the loop stops at the first misfit, the kept addresses are exactly the first total
        // entries of the sorted array.
        List result = new ArrayList(total);

        for (int i = 0; i < total; i++) {
            result.add(remoteAddresses[i]);
        }

        if (LogConst.SERVER_LOG_ON) {
            String msg = "\n";

            for (int i = total; i < remoteAddresses.length; i++) {
                msg += "\t" + remoteAddresses[i] + "\n";
            }

            IPCLOG("(filterAddresses) finished. Number of filtered addresses "
                    + (remoteAddresses.length - total) + " of "
                    + remoteAddresses.length + msg);
        }

        return result;
    }

    /**
     * Same size trimming as filterAddresses, but for CpTcpAddress objects with real ports and
     * without sorting, so the kept set follows discovery order.
     */
    private List filterTcpAddresses(List addresses) {
        int msgBufferMaxSize = m_provider.getMaxCpMessageSize();
        Object[] remoteAddresses = addresses.toArray();

        if (LogConst.SERVER_LOG_ON) {
            String msg = "\n";

            for (int i = 0; i < remoteAddresses.length; i++) {
                msg += "\t" + remoteAddresses[i] + "\n";
            }

            IPCLOG("(filterAddresses) filter " + remoteAddresses.length
                    + " allowed addresses to fit in MSG_BUF_SIZE "
                    + msgBufferMaxSize + " (used during MSG_OPEN)" + msg);
        }

        int readIndex = 0;
        int stopIndex = msgBufferMaxSize - CpConst.MAX_HEADER_SIZE;
        int total = 0;

        try {
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            ByteArrayOutputStream msg = new ByteArrayOutputStream();

            // space for CpMessageHeader
            msg.write(0x02);
            Tools.writeLMInteger(msg, m_provider.getPortOwnerId());
            msg.write(m_provider.getInstanceId());
            // number of addresses
            msg.write(remoteAddresses.length);

            // MSG_OPEN with TnCpAddress payload is built in the follwoing way:
            // header| .... | TnCpAddress | TnCpAddress | TnCpAddress | .....
            // | TnCpAddress
            for (; readIndex < remoteAddresses.length; readIndex++) {
                CpTcpAddress address = (CpTcpAddress) remoteAddresses[readIndex];
                String ipAddress = address.getHost();
                boolean isIpV6 = (ipAddress.indexOf(':') != -1);

                payload.write(0x01);

                // write address family
                if (isIpV6) {
                    payload.write(0x40);
                } else {
                    payload.write(0x01);
                }

                Tools.writeLMInteger(payload, isIpV6 ? 32 : 16);

                if (!isIpV6) {
                    payload.write(16);
                    payload.write(0);
                }

                // write port
                int port = address.getPort();
                payload.write(Tools.getHiByteOf2(port));
                payload.write(Tools.getLoByteOf2(port));

                if (isIpV6) {
                    StringTokenizer st = new StringTokenizer(ipAddress, ":");

                    while (st.hasMoreTokens()) {
                        int[] partialBytes = Tools.hexToBytes(st.nextToken());

                        if (partialBytes.length == 1) {
                            payload.write(0);
                            payload.write(partialBytes[0]);
                        } else {
                            payload.write(partialBytes[0]);
                            payload.write(partialBytes[1]);
                        }
                    }
                } else {
                    StringTokenizer st = new StringTokenizer(ipAddress, ".");

                    while (st.hasMoreTokens()) {
                        payload.write(Integer.parseInt(st.nextToken()));
                    }

                    for (int i = 0; i < 8; i++) {
                        payload.write(0);
                    }

                }

                if ((msg.size() + payload.size()) >= stopIndex) {
                    break;
                }

                msg.write(payload.toByteArray());
                payload.reset();
                total++;
            } // EOF for
        } catch (IOException ex) {
            if (LogConst.SERVER_LOG_ON) {
                IPCLOG("(filterAddresses) filtering failed. return null."
                        + "\n" + Tools.getStackTrace(ex));
            }

            return null;
        }

        List result = new ArrayList(total);

        for (int i = 0; i < total; i++) {
            result.add(remoteAddresses[i]);
        }

        if (LogConst.SERVER_LOG_ON) {
            String msg = "\n";

            for (int i = total; i < remoteAddresses.length; i++) {
                msg += "\t" + remoteAddresses[i] + "\n";
            }

            IPCLOG("(filterAddresses) finished. Number of filtered addresses "
                    + (remoteAddresses.length - total) + " of "
                    + remoteAddresses.length + msg);
        }

        return result;
    }

    /**
     * Discovers local addresses with port 0 and keeps only the host strings the port owner
     * accepts; an empty list if none are found or accepted.
     */
    private List getAllowedLocalAddresses() {
        List addresses = getLocalAddresses(0);
        String[] remoteAddresses = null;
        int total = addresses.size();

        if (total > 0) {
            remoteAddresses = new String[total];

            int i = 0;

            for (Iterator it = addresses.iterator(); it.hasNext();) {
                CpTcpAddress address = (CpTcpAddress) it.next();

                remoteAddresses[i++] = address.getHost();
            }

            List result = new ArrayList(remoteAddresses.length);

            for (int j = 0; j < remoteAddresses.length; j++) {
                String remoteAddress = remoteAddresses[j];

                // The owner decides per address whether it lies in an allowed net.
                if (m_owner.isAddressAvailable(remoteAddress)) {
                    result.add(remoteAddress);
                }
            }

            return result;
        }

        return new ArrayList();
    }

    /**
     * Discovers the local addresses of this host for the given port, leaving
     * out the addresses given as IP aliases. If addresses were set manually,
     * they are returned.
     */
    private List getLocalAddresses(int port) {
        // Addresses set through the addresses property bypass discovery and alias removal
        // entirely.
        if (LogConst.SERVER_LOG_ON) {
            IPCLOG("(getLocalAddresses) for port " + port);
        }

        List result = new ArrayList();
        List allAddr = getManuallySetAddr(port);
        int size = allAddr.size();
        // Discovery uses Tools first; each result is rechecked with isValidIPAddr and invalid ones
        // are only logged.
        if (size == 0) {

            try {
                Iterator it = Tools.getValidThisHostIPAddresses().iterator();
                InetAddress localHostAddress = null;

                while (it.hasNext()) {
                    localHostAddress = (InetAddress) it.next();

                    CommonPartsFactory factory = CommonPartsFactory
                            .getInstance();
                    CpAddress address = factory.createCpTcpAddress(
                            localHostAddress.getHostAddress(), port);
                    // Make sure that the host is still vaild
                    String addr = ((CpTcpAddress) address).getHost();
                    if (Tools.isValidIPAddr(addr)) {
                        result.add(address);
                    } else {
                        if (LogConst.SERVER_LOG_ON) {
                            IPCLOG("(getLocalAddresses) Warnign! Invalid"
                                    + " address " + addr);
                        }
                    }
                }
            } catch (Exception ex) {
                if (LogConst.SERVER_LOG_ON) {
                    IPCLOG("(getLocalAddresses) Warinng! exception is arised "
                            + "trying to get addresses:\n"
                            + Tools.getStackTrace(ex));
                }

                // The single-address fallback runs only if the exception came before any address
                // was collected; partial results are kept as they are.
                if (result.size() == 0) {
                    try {
                        CpAddress address = getUniqueLocalAddress(port);
                        if (address != null) {
                            // Make sure that the host is still vaild
                            String addr = ((CpTcpAddress) address).getHost();
                            if (Tools.isValidIPAddr(addr)) {
                                result.add(address);
                            }
                        }
                    } catch (CpException cex) {
                        if (LogConst.SERVER_LOG_ON) {
                            IPCLOG("(getLocalAddresses) Cannot obtain "
                                    + "any local host address for server "
                                    + "socket." + Tools.getStackTrace(cex));
                        }
                    }
                }
            }

            // An empty result is only reported on standard output; callers then get an empty list.
            if (result.size() == 0) {
                System.out
                        .println("--->JCP WARNING: Cannot retrieve any local host address. "
                                + "Server functionality cannot be started.");
                System.out
                        .println("    To enable server functionality anyway, "
                                + "set explicitly the environment variable: "
                                + "'com.ericsson.jcp_ip_aliases'.\n"
                                + "Example of usage:\n"
                                + "    com.ericsson.jcp_ip_addresses=[192.0.0.1;192.0.0.2] or \n"
                                + "    java -Dcom.ericsson.jcp_ip_addresses=[192.0.0.1;192.0.0.2]");
            } else {
                // The aliases property uses the form "[a;b]"; each listed address is removed from
                // the result, matched as a CpTcpAddress with the same port.
                String ipAliases = System.getProperty(
                        CpConst.PROPERTY_JCP_IP_ALIASES, "");
                if (!ipAliases.equals("") && !ipAliases.equals("[]")
                        && ipAliases.startsWith("[") && ipAliases.endsWith("]")) {

                    int len = ipAliases.length();
                    ipAliases = ipAliases.substring(1, len - 1);
                    StringTokenizer st = new StringTokenizer(ipAliases, ";");

                    while (st.hasMoreTokens()) {
                        String ipAlias = st.nextToken();

                        // An invalid alias stops processing: aliases earlier in the list stay
                        // removed and later ones are ignored.
                        if (!Tools.isValidIPAddr(ipAlias)) {
                            System.out
                                    .println("--->JCP WARNING: Wrong IP aliases "
                                            + "format:"
                                            + ipAlias
                                            + "\n"
                                            + "Valid format is like this: "
                                            + "[x.x.x.x] or [x.x.x.x;y.y.y.y]");
                            return result;
                        }

                        CpAddress aliasAddr = CommonPartsFactory.getInstance()
                                .createCpTcpAddress(ipAlias, port);
                        result.remove(aliasAddr);
                    }
                }
            }
        } else {
            result.addAll(allAddr);
        }
        return result;
    }

    /**
     * Parses the addresses property of the form "[a;b]" into CpTcpAddress objects with the given
     * port. An empty value, "[]" or a value without brackets gives an empty list; the first
     * invalid entry ends parsing and returns the entries read before it.
     */
    private List getManuallySetAddr(int port) {
        List result = new ArrayList();
        // Check the manually set address via java -D.
        String lineAddr = System.getProperty(CpConst.PROPERTY_JCP_IP_ADDRESSES,
                "");

        if (!lineAddr.equals("") && !lineAddr.equals("[]")
                && lineAddr.startsWith("[") && lineAddr.endsWith("]")) {

            int len = lineAddr.length();
            lineAddr = lineAddr.substring(1, len - 1);
            StringTokenizer st = new StringTokenizer(lineAddr, ";");

            while (st.hasMoreTokens()) {
                String curAddr = st.nextToken();

                if (!Tools.isValidIPAddr(curAddr)) {
                    System.out
                            .println("--->JCP WARNING: The manually set"
                                    + " address:" + curAddr
                                    + " is invalid\n"
                                    + "Valid format is like this: "
                                    + "[x.x.x.x] or [x.x.x.x;y.y.y.y]");
                    return result;
                }

                CpAddress tcpAddr = CommonPartsFactory.getInstance()
                        .createCpTcpAddress(curAddr, port);
                result.add(tcpAddr);
            }
        }

        return result;
    }

    /**
     * Finds one address for this host: the LAN address from network interfaces, or
     * InetAddress.getLocalHost when that lookup throws. Returns null only if the first lookup
     * returns null.
     */
    private CpAddress getUniqueLocalAddress(int port) throws CpException {
        if (LogConst.SERVER_LOG_ON) {
            IPCLOG("(getUniqueLocalAddress) for port " + port);
        }

        InetAddress localHostAddress = null;

        try {
            localHostAddress = getLocalHostLANAddress();
        } catch (CpException ex) {
            IPCLOG("Cannot obtain address of this host. Probably JVM 1.3 "
                    + "is used. Try to obtain address in old way within "
                    + "InetAddress.getLocalHost() ... This method might "
                    + "malfunction in Linux OS.");

            try {
                localHostAddress = InetAddress.getLocalHost();
            } catch (IOException e) {
                // Failure of both lookups is not recoverable here, so it escapes as an unchecked
                // exception.
                throw new RuntimeException("Cannot retrieve address "
                        + "of this host via Java API. "
                        + "Server functionality is corrupted.\n"
                        + Tools.getStackTrace(e));
            }
        }

        CpAddress address = null;

        if (localHostAddress != null) {
            CommonPartsFactory factory = CommonPartsFactory.getInstance();

            address = factory.createCpTcpAddress(localHostAddress
                    .getHostAddress(), port);
        }

        return address;

    }

    /**
     * Walks all network interfaces through reflection and returns the first address that is
     * neither loopback nor site-local; failing that, the first site-local non-loopback address.
     */
    private InetAddress getLocalHostLANAddress() throws CpException {
    	// select a proper local IP address in case there is more than one
        try {
            if (LogConst.SERVER_LOG_ON) {
                IPCLOG("(getLocalHostLANAddress) try get proper local "
                        + " IP address using the API of JDK 1.4");
            }

            InetAddress candidateAddress = null;

            // Iterate over all network interfaces
            Class clazz = Class.forName("java.net.NetworkInterface");
            // getNetworkInterfaces is static, so the object passed to invoke is ignored.
            Enumeration ifaces = (Enumeration) clazz.getMethod(
                    "getNetworkInterfaces").invoke(clazz);

            while (ifaces.hasMoreElements()) {

                Object iface = ifaces.nextElement();
                // Iterate all IP addresses assigned to each card...
                Enumeration inetAddrs = (Enumeration) iface.getClass()
                        .getMethod("getInetAddresses").invoke(iface);

                while (inetAddrs.hasMoreElements()) {
                    InetAddress inetAddr = (InetAddress) inetAddrs
                            .nextElement();
                    if (!((Boolean) inetAddr.getClass().getMethod(
                            "isLoopbackAddress").invoke(inetAddr))
                            .booleanValue()) {

                        if (!((Boolean) inetAddr.getClass().getMethod(
                                "isSiteLocalAddress").invoke(inetAddr))
                                .booleanValue()) {
                            return inetAddr;
                        } else if (candidateAddress == null) {
                            // Remember the first non-loopback site-local
                            // address as a fallback
                            candidateAddress = inetAddr;
                        }
                    }
                }
            }
            if (candidateAddress != null) {
                return candidateAddress;
            }

            // No non-loopback address on any interface; the caller falls back to
            // InetAddress.getLocalHost.
            throw new CpException(
                            "JVM 1.4 is used. A non-loopback address was not found. "
                                    + "It is recommened to get local host in "
                                    + "old way ...",
                            ErrorEx.MAJOR, null,
                            CpConst.MSG_ERR, null);

        } catch (final NoSuchMethodException
                | InvocationTargetException
                | ClassNotFoundException
                | IllegalAccessException ex) {
            if (ex != null) {
                if (LogConst.SERVER_LOG_ON) {
                    IPCLOG("(getLocalHostLANAddress) Exception is thrown during "
                            + "the invocation of the reflected methods.");
                }
                // Any reflection failure becomes a CpException, which also sends the caller to its
                // fallback.
                throw new CpException("JVM 1.3 is used", ErrorEx.MAJOR, ex, CpConst.MSG_ERR, null);
            }
        }

        // Cannot find a suitable address!
        return null;
    }

    /**
     * Log failures are printed and swallowed so logging can never abort activation or close.
     */
    private void IPCLOG(String msg) {
        try {
            m_provider.logInformation(this + ": " + msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
