/*
 * Routes one user's connections and messages to the instances of a multi-instance master by
 * keeping one CpProtocolProxyListener per remote instance id in a synchronized map. The add
 * methods look up the instance's proxy, create one if none exists, and store it only after its
 * first connection succeeds. Removal, send and receive calls find the proxy by instance id and
 * hand the work to it. A missing proxy is a thrown error on the remove and send paths, but only a
 * reported error for incoming messages. close() closes and removes every proxy and then marks the
 * listener closed.
 */
package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorHandler;
import ericsson.ein.ss7.commonparts.transport.CpTransport;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

//Handles connections between one specific User and a multi-instance master 

public class CpInstanceProxyListener extends RemoteProxyListener {

    /**
     * Set to true only by close(), and only after every proxy has been closed and removed;
     * isClosed and toString read it without taking a lock.
     */
    private volatile boolean m_isClosed = false;

    /**
     * Keys are Integer remote instance ids and values are CpProtocolProxyListener objects. Single
     * get, put and remove calls are synchronized by the wrapper, but iterating needs the map's own
     * lock, which isConnected, close and proxyDebug take.
     */
    private final Map m_proxies = Collections.synchronizedMap(new HashMap());

    /**
     * Passed to every new protocol proxy, and used for logging, heartbeat activation and building
     * errors.
     */
    private final CpMessageProvider m_provider; // This provider is for the user, not the PortMaster
    /**
     * Used only for getUserIdent and for display through ModuleIdConverter; new proxies take their
     * port owner id from the remote user instead.
     */
    private final int m_portOwnerId;

    public CpInstanceProxyListener(final CpMessageProvider provider,
                                   final int portOwnerId) {

        m_provider = provider;
        m_portOwnerId = portOwnerId;
    }

    public void addServerConnection(final CpMessageUser serverUser,
                                    final CpMessageUser lowerLayerUser,
                                    final CpTransport serverLink) throws CpException {
        // The server user's instance id is the map key, so every server connection from, say,
        // instance 3 shares the proxy stored under Integer(3).
        final int remoteInstanceId = serverUser.getInstanceId();
        final Integer key = new Integer(remoteInstanceId);
        CpProtocolProxyListener protocolProxy = (CpProtocolProxyListener) m_proxies.get(key);
        // True when no proxy exists yet for this instance, meaning this call creates the proxy and
        // must clean it up if the connection fails.
        final boolean hasProxyBeenInitialized = (protocolProxy == null);

        printProxyDebug();
        if (hasProxyBeenInitialized) {
            protocolProxy = new CpProtocolProxyListener(
                m_provider, serverUser.getPortOwnerId(), remoteInstanceId);
            if (LogConst.CONN_LOG_ON) {
                IPCLOG("(addServerConnection) new connection. Proxy initialized: "
                    + protocolProxy);
            }
        }
        try {
            if (LogConst.CONN_LOG_ON)
                IPCLOG("(addServerConnection) for " + protocolProxy);
            protocolProxy.addServerConnection(serverUser, lowerLayerUser, serverLink);
        } catch (CpException e) {
            if (LogConst.CONN_LOG_ON)
                IPCLOG("(addServerConnection) failed to add server connection\n"
                    + Tools.getStackTrace(e));
            // Only a proxy created by this call is closed on failure; an existing proxy stays in
            // the map for its other connections. The cause is rethrown wrapped in a new
            // CpException.
            if (hasProxyBeenInitialized) {
                if (LogConst.CONN_LOG_ON)
                    IPCLOG("(addServerConnection) invalid connection attempt. Destroy protocol proxy.");
                protocolProxy.close();
                protocolProxy = null;
            }
            throw new CpException(e);
        }

        if (LogConst.CONN_LOG_ON)
            IPCLOG("(addServerConnection) successful connection to " + protocolProxy);

        // A proxy whose first connection failed is never stored. Heartbeats for the server user's
        // port owner are activated only here, once per newly stored instance proxy.
        if (hasProxyBeenInitialized) {
            m_proxies.put(key, protocolProxy);
            printProxyDebug();

            final CpPortOwner userPO = serverUser.getPortOwner();
            if (LogConst.CONN_LOG_ON) {
                IPCLOG("(addServerConnection) New connection started. Activate heartbeats for " + userPO);
            }
            this.m_provider.activateHeartbeat(userPO);
        }
    }

    public void removeServerConnection(final CpMessageUser serverUser,
                                       final CpMessageUser lowerLayerUser) throws CpException {
        final int remoteInstanceId = serverUser.getInstanceId();
        // Throws MSG_CONNECTION_CLOSED if no proxy is registered; the proxy stays in the map after
        // this removal, and only close or closeListenerIfNotConnected take it out.
        final CpProtocolProxyListener protocolProxy = findProxyToClose(remoteInstanceId);
        if (LogConst.CONN_LOG_ON)
            IPCLOG("(removeServerConnection) for " + protocolProxy);
        protocolProxy.removeServerConnection(serverUser, lowerLayerUser);
    }

    public void addConnection(final CpMessageUser firstUser,
                              final CpMessageUser secondUser,
                              final boolean useFirstUser) throws CpException {

        // Uses firstUser's instance id when useFirstUser is true, otherwise secondUser's.
        final int remoteInstanceId = getProxyInstance(firstUser, secondUser, useFirstUser);
        final Integer key = new Integer(remoteInstanceId);
        CpProtocolProxyListener protocolProxy = (CpProtocolProxyListener) m_proxies.get(key);
        final boolean hasProxyBeenInitialized = (protocolProxy == null);

        printProxyDebug();
        if (hasProxyBeenInitialized) {
            // The port owner id always comes from secondUser, whichever user supplied the instance
            // id.
            protocolProxy = new CpProtocolProxyListener(
                m_provider, secondUser.getPortOwnerId(), remoteInstanceId);
        }
        try {
            if (LogConst.CONN_LOG_ON)
                IPCLOG("(addConnection) for " + protocolProxy);
            protocolProxy.addConnection(firstUser, secondUser, useFirstUser);
        } catch (CpException e) {
            if (LogConst.CONN_LOG_ON)
                IPCLOG("(addConnection) failed to add connection\n"
                    + Tools.getStackTrace(e));
            // Same cleanup as for server connections, but this path never activates heartbeats.
            if (hasProxyBeenInitialized) {
                if (LogConst.CONN_LOG_ON)
                    IPCLOG("(addConnection) failed to add connection. Destroy "
                        + protocolProxy + ".\n" + Tools.getStackTrace(e));
                protocolProxy.close();
                protocolProxy = null;
            }
            throw new CpException(e);
        }

        secondUser.getPortOwner();
        if (LogConst.CONN_LOG_ON)
            IPCLOG("   ConfigMethod is         "
                + m_provider.getProviderData().getConfigMethod());

        if (hasProxyBeenInitialized) {
            m_proxies.put(key, protocolProxy);
            printProxyDebug();
            // Not gated by CONN_LOG_ON, so this line is logged whenever a new instance proxy is
            // stored.
            IPCLOG("(addConnection) New connection started.");
        }
    }

    public void removeConnection(final CpMessageUser firstUser, final CpMessageUser secondUser,
                                 final boolean useFirstUser) throws CpException {
        final int remoteInstanceId = getProxyInstance(firstUser, secondUser, useFirstUser);
        final CpProtocolProxyListener protocolProxy = findProxyToClose(remoteInstanceId);
        if (LogConst.CONN_LOG_ON)
            IPCLOG("(removeConnection) for " + protocolProxy);
        protocolProxy.removeConnection(firstUser, secondUser, useFirstUser);
    }

    public boolean isConnectedTo(final CpMessageUser anInstance) {
        return false;
    }

    public boolean isConnectedToOwner(final CpMessageUser anOwner) {
        return false;
    }

    //  True if at least one listener is connected
    public boolean isConnected() {
    	// Holding the map's lock for the whole loop stops concurrent puts and removes from
    	// breaking the iteration; an empty map gives false.
    	synchronized (m_proxies) {
    	    final Iterator iter = m_proxies.values().iterator();
    
    	    while (iter.hasNext()) {
                final CpProtocolProxyListener peerProxy = (CpProtocolProxyListener) iter.next();
                if (peerProxy.isConnected()) {
                    return true;
    			}
    	    }
    
    	    return false;
    	}
    }

    public void cleanConnectionToOwner(final CpPortOwner aPortOwner) throws CpException {
        if (LogConst.CONN_LOG_ON)
            IPCLOG("(cleanConnectionToOwner) does nothing, LocalProxyListener handles connections");
    }

    public int getUserIdent() {
        return m_portOwnerId;
    }

    /**
     * Returns null when no proxy is registered for the instance, unlike findProxyToClose, which
     * throws.
     */
    public ProxyListener getRemoteListener(final int anInstanceId) throws CpException {
        final Integer key = new Integer(anInstanceId);
        return (CpProtocolProxyListener) m_proxies.get(key);
    }

    public void processCpMessage(final CpMessage aMessage) {
        // The message must be a CpMessageImpl, or the cast throws ClassCastException; its remote
        // instance id selects the proxy.
        final int remoteInstanceId = ((CpMessageImpl) aMessage).getRemoteInstanceId();
        final Integer key = new Integer(remoteInstanceId);
        final CpProtocolProxyListener protocolProxy = (CpProtocolProxyListener) m_proxies.get(key);
        if (protocolProxy != null) {
            protocolProxy.processCpMessage(aMessage);
        } else {
            /* Message ignored */
            final CpException ex = getProxyUnavailableError(remoteInstanceId, aMessage);
            ErrorHandler.getInstance().reportError(ex);
        }
    }

    @Override
    public void sendMessage(final CpMessage aMessage) throws CpException {
        int remoteInstanceId = ((CpMessageImpl) aMessage).getRemoteInstanceId();
        final Integer key = new Integer(remoteInstanceId);
        final CpProtocolProxyListener protocolProxy = (CpProtocolProxyListener) m_proxies.get(key);
        if (protocolProxy != null) {
            protocolProxy.sendMessage(aMessage);
        }
        else {
            // The send path throws the same error to the caller instead.
            throw getProxyUnavailableError(remoteInstanceId, aMessage);
        }
    }

    public void processCpException(final CpException anException) {
        if (LogConst.LOG_ON)
            IPCLOG("(processCpException) Ignored\n "
                + Tools.getStackTrace(anException));
    }

    public void close() throws CpException {
        // A second call only logs. If a proxy's close throws, the loop stops, the remaining
        // entries stay in the map and m_isClosed stays false, so close can be called again.
        if (!m_isClosed) {
            synchronized (m_proxies) {
                final Iterator iter = m_proxies.entrySet().iterator();
                while (iter.hasNext()) {
                    final Map.Entry entry = (Map.Entry) iter.next();
                    final CpProtocolProxyListener peerProxy = (CpProtocolProxyListener) entry.getValue();
                    if (LogConst.LOG_ON)
                        IPCLOG("(close) close protocol proxy: " + peerProxy);
                    peerProxy.close();
                    // Removing through the iterator keeps the ongoing iteration valid.
                    iter.remove();
                }
            }
            m_isClosed = true;
            if (LogConst.LOG_ON)
                IPCLOG("(close) all remote proxies removed.");
        } else {
            if (LogConst.LOG_ON)
                IPCLOG("(close) proxy already closed");
        }
    }

    public boolean isClosed() {
        return m_isClosed;
    }

    public void closeListenerIfNotConnected(final int instanceId) throws CpException {
        final Integer instanceIdObj = new Integer(instanceId);
        final CpProtocolProxyListener instanceListener = (CpProtocolProxyListener) m_proxies.get(instanceIdObj);
        // Only a registered proxy that reports no connection is closed and removed; a connected
        // proxy or a missing one is left alone, and only a log line is written.
        if (instanceListener != null && !instanceListener.isConnected()) {
            if (LogConst.CONN_LOG_ON) {
                IPCLOG("(closeListenerIfNotConnected) " + instanceListener);
            }
            instanceListener.close();
            m_proxies.remove(instanceIdObj);
        }
        else {
            if (LogConst.CONN_LOG_ON) {
                IPCLOG("(closeListenerIfNotConnected) failed to find proxy for instance "
                    + instanceId + ". Ignore call.");
            }
        }
    }

    /**
    * Returns string representation of this CpInstanceProxyListener object.
    */
    @Override
    public String toString() {
        final String description = "CpInstanceProxyListener["
            + ModuleIdConverter.convert(m_portOwnerId) + (m_isClosed ? "; CLOSED]" : "; OPENED]");
        return description;
    }

    /* ---------------------- privates --------------------------- */

    private int getProxyInstance(final CpMessageUser user1, final CpMessageUser user2,
                                 final boolean isUser1) {
        // Both branches overwrite the -1, so it is never returned.
        int proxyInstance = -1;

        if (isUser1) { // I am the connection initiator
            proxyInstance = user1.getInstanceId();
        } else { // I am the server connector
            proxyInstance = user2.getInstanceId();
        }
        return proxyInstance;
    }

    private void printProxyDebug() {
        if (LogConst.CONN_LOG_ON) {
            final String debug = proxyDebug();
            // proxyDebug returns an empty string when the map is empty, so nothing is logged then.
            if (!debug.equals("")) {
                IPCLOG("(printProxyDebug) " + debug);
            }
        }
    }

    private String proxyDebug() {
        int counter = 0;
        String res = "";
        final StringBuffer buf = new StringBuffer();
        Map map = null;
        synchronized (m_proxies) {
            // Copying under the lock lets each proxy's toString run without holding the map lock.
            map = new HashMap(m_proxies);
        }
        for (final Iterator iter = map.entrySet().iterator(); iter.hasNext(); counter++) {
            final Map.Entry entry = (Map.Entry) iter.next();
            buf.append("\n ").append(entry.getValue());
        }
        // For example, two proxies give a "Number of connections: 2" header and a separator,
        // followed by one line per proxy.
        if (counter > 0) {
            res = "\n\n Number of connections: " + counter + "\n -------------------------"
                + buf.toString();
        }
        return res;
    }

    // logs to instance logging, without a ProviderData object
    private void IPCLOG(final String aMessage) {
        try {
            // Concatenating this calls toString, which reads m_isClosed. A failure to log is
            // printed to standard error and swallowed, so logging never makes the calling method
            // throw.
            m_provider.logInformation(this + ":" + aMessage);
        } catch (CpException e) {
            e.printStackTrace();
        }
    }

    private CpException getProxyUnavailableError(final int instanceId,
                                                 final Object data) {
        // Builds text such as "No open connection for: <owner>_<instance>" followed by the unsent
        // data, with severity MAJOR, code MSG_QUEUE_NOT_OPEN and the provider attached.
        final String errorMessage = "No open connection for: " + ModuleIdConverter.convert(m_portOwnerId) + "_" + instanceId
            + ".\nMessage not sent: \n" + data;

        return new CpException(errorMessage, ErrorEx.MAJOR,
            data, CpConst.MSG_QUEUE_NOT_OPEN, null, m_provider);
    }

    private CpProtocolProxyListener findProxyToClose(final int remoteInstanceId) throws CpException {
        CpProtocolProxyListener protocolProxy = (CpProtocolProxyListener) m_proxies.get(new Integer(
            remoteInstanceId));
        if (protocolProxy == null) {
            // The proxyDebug listing is appended, so the error shows which instances are
            // registered at that moment.
            final String errMsg = "Disconnect error. Failed to find proxy for "
                + ModuleIdConverter.convert(m_portOwnerId) + "_" + remoteInstanceId + proxyDebug();
            throw new CpException(errMsg, ErrorEx.MAJOR, CpConst.MSG_CONNECTION_CLOSED, null);
        }
        return protocolProxy;
    }
}
