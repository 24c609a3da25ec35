package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorHandler;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * The purpose of this class is to handling ProxyListener
 * <p>
 * ProxyListener - The common interface for proxy listeners
 * LocalProxyListener - The proxy listener, it is used to send messages to other process in same instance
 * RemoteProxyListener - The proxy listener, it is used to send messages to remote instances (CpTransport)
 * 
 *
 */
public final class ProxyHandler {
    
    /**
     * The provider supplies this instance's id, which routes lookups between the local and remote
     * tables. It also supplies the READY state checked before sending, and the log sink.
     */
    private CpMessageProvider m_provider;

    /** All registered local proxy listeners. */
    private LocalProxyListener[] m_localListeners = new LocalProxyListener[303];

    /** All registered remote proxies. */
    private RemoteProxyListener[] m_remoteListeners = new RemoteProxyListener[303];
    
    /**
     * Constructor
     * @param provider CpMessageProvider
     */
    public ProxyHandler(CpMessageProvider provider) {
        m_provider = provider;
    }
    
    /** 
     * Adds local listener
     * @param listener CpMessageListener
     * @throws CpException if the listener is already added
     */
    public void addLocalListener(CpMessageListener listener) throws CpException {
        // The user ident is the array index, so each ident holds at most one local proxy.
        final int userIdent = listener.getUserIdent();

        // A second registration for the same ident is refused with a WARNING. The existing proxy
        // stays in place and is not closed.
        if (m_localListeners[userIdent] == null) {
            m_localListeners[userIdent] = new LocalProxyListener(m_provider, listener);
            
            if (LogConst.CONN_LOG_ON) {
                IPCLOG("(addLocalListener) " + m_localListeners[userIdent] + " initialized for " + listener);
            }

        } else {
            throw new CpException("Listener " + ModuleIdConverter.convert(userIdent) + " already added", ErrorEx.WARNING, this, CpConst.MSG_LISTENER_ERR, null);
        }
        
        printProxyDebug();
    }
    
    /**
     * Return LocalProxyListener from array of LocalProxyListener
     * @param userId int
     * @return LocalProxyListener
     * @throws CpException in Wrong state
     */
    public LocalProxyListener getLocalListener(int userId) throws CpException {
        // An out-of-range id raises IllegalArgumentException, not CpException. An empty slot
        // returns null.
        validateID(userId);

        if (LogConst.PROXY_LOG_ON) {
            IPCLOG("(getLocalListener) " + m_localListeners[userId] + " for " + userId);
        }
        return m_localListeners[userId];
    }

    /**
     * Retuns Remote listener for given user Id
     * @param userId int
     * @return RemoteProxyListener
     * @throws CpException in Wrong state
     */
    public RemoteProxyListener getRemoteListener(int userId) throws CpException {
        // Returns null when no remote proxy is set for the id.
        validateID(userId);

        if (LogConst.PROXY_LOG_ON) {
            IPCLOG("(getRemoteListener) " + m_remoteListeners[userId] + " for " + userId);
        }
        return m_remoteListeners[userId];
    }
    
    /**
     * Setter for RemoteProxyListener
     * @param userId int
     * @param listener RemoteProxyListener
     * @throws CpException in Wrong state
     */
    public void setRemoteListener(int userId, RemoteProxyListener listener) throws CpException {
        validateID(userId);

        if (LogConst.PROXY_LOG_ON) {
            IPCLOG("(setRemoteListener) " + listener + " for " + userId);
        }
        // Overwrites any previous entry without closing it. Passing null clears the slot.
        m_remoteListeners[userId] = listener;

        printProxyDebug();
    }
    
    /**
     * Method to return ProxyListener for given UserId and Instance Id
     *
     * @param userId the user id
     * @param instanceId the instance id
     * @return ProxyListener
     * @throws CpException if user not found
     */
    public ProxyListener getProxyListener(int userId, int instanceId) throws CpException {
        
        // A null result is turned into a MAJOR CpException, so callers of this overload never
        // receive null.
        ProxyListener proxyListener = getProxyListenerWithoutExc(userId, instanceId);
        
        if (proxyListener == null) {
            throw new CpException("Cannot find registered User: UserID = " + ModuleIdConverter.convert(userId) + ", InstanceID = " + instanceId + " - " + this,
                    ErrorEx.MAJOR, CpConst.MSG_ERR, null);
        }

        if (LogConst.PROXY_LOG_ON) {
            IPCLOG("(getProxyListener) return " + proxyListener + " for " + userId + ":" + instanceId);
        }
        return proxyListener;
    }
    
    /**
     * Method to return proxy listener for given CpMessage
     *
     * @param message CpMessage
     * @return ProxyListener
     * @throws CpException if user not found
     */
    public ProxyListener getProxyListener(CpMessage message) throws CpException {
        // The cast requires the message to be a CpMessageImpl. Its receiver and receiver instance
        // id select the proxy.
        return getProxyListener(((CpMessageImpl) message).getReceiver(), ((CpMessageImpl) message).getRInstanceId());
    }
    
    /**
     * Method to return proxy listener for given CpEvent
     *
     * @param event CpEvent
     * @return ProxyListener
     * @throws CpException if user not found
     */
    public ProxyListener getProxyListener(CpEvent event) throws CpException {
        return getProxyListener(event.getUserId(), event.getInstanceId());
    }
    
    /**
     * Method to return ProxyListener for given UserId and Instance Id
     * without throwing an exception if proxy listener is not found.
     * 
     * @param userId the user id
     * @param instanceId the instance id
     * @return ProxyListener
     */
    public ProxyListener getProxyListenerWithoutExc(int userId, int instanceId) {
        
        ProxyListener proxyListener = null;

        try {
            // Any instance id other than this provider's is remote, and Integer.MIN_VALUE is
            // treated like the own instance. Example: with provider instance 2, a request for
            // instance 5 uses the remote table, while a request for 2 or MIN_VALUE tries the local
            // table first.
            if (instanceId != m_provider.getInstanceId() && instanceId != Integer.MIN_VALUE) {
                proxyListener = getRemoteListener(userId);
            } else {
                proxyListener = getLocalListener(userId);
                
                // if there is no local listener look for a remote one
                if (proxyListener == null) {
                    proxyListener = getRemoteListener(userId);
                }
            }
        } catch (CpException e) {
            // Only CpException is swallowed here. The IllegalArgumentException from validateID for
            // an out-of-range id still reaches the caller.
            if (LogConst.LOG_ON) {
                IPCLOG("(getProxyListenerWithoutExc) failed to find listener due to exception\n" + Tools.getStackTrace(e));
            }
        }
        return proxyListener;
    }
    
    /**
     * Method to return proxy listener for given CpMessageUser
     * 
     * @param user CpMessageUser
     * @return ProxyListener
     * @throws CpException if user not found
     */
    public ProxyListener getProxyListener(CpMessageUser user) throws CpException {
        return getProxyListener(user.getUserId(), user.getInstanceId());
    }

    /**
     * Retrieves all found local listeners.
     * 
     * @return array with all found local listeners
     */
    public LocalProxyListener[] getAvailableLocalListeners() {
        // Builds a fresh array on each call, so callers may iterate it while table slots are being
        // cleared.
        final List<LocalProxyListener> localList = new ArrayList<LocalProxyListener>();

        for (int i = 0; i < m_localListeners.length; i++) {
            if (m_localListeners[i] != null) {
                localList.add(m_localListeners[i]);
            }
        }

        final LocalProxyListener[] localArr = new LocalProxyListener[localList.size()];
        localList.toArray(localArr);
        return localArr;
    }

    /**
     * Retrieves all found remote listeners.
     * 
     * @return array with all found remote listeners
     */
    public RemoteProxyListener[] getAvailableRemoteListeners() {
        // Fresh array per call, independent of later table changes.
        final List<RemoteProxyListener> remoteList = new ArrayList<RemoteProxyListener>();

        for (int i = 0; i < m_remoteListeners.length; i++) {
            if (m_remoteListeners[i] != null) {
                remoteList.add(m_remoteListeners[i]);
            }
        }

        final RemoteProxyListener[] remoteArr = new RemoteProxyListener[remoteList.size()];
        remoteList.toArray(remoteArr);
        return remoteArr;
    }
    
    /**
     * Removes the proxy listener that was registered in the
     * listeners array for the given user ident.
     * 
     * @param listener the listener to remove
     * @throws CpException
     */
    public void removeListener(CpMessageListener listener) throws CpException {
        
        printProxyDebug();

        final int userIdent = listener.getUserIdent();

        // An ident with no local proxy is not an error; the call returns quietly.
        if (m_localListeners[userIdent] == null) {
            if (LogConst.PROXY_LOG_ON) {
                IPCLOG("(removeListener) nothing to remove for " + userIdent);
            }
            return; // we have nothing to remove
        } else if (!m_localListeners[userIdent].equals(listener)) {
            // The stored proxy must be equal to the given listener by its equals method. Otherwise
            // the slot is left untouched and a MAJOR CpException is thrown.
            throw new CpException("Listener is not the same as the added one: " + ModuleIdConverter.convert(userIdent), ErrorEx.MAJOR, listener, CpConst.MSG_LISTENER_ERR, null);
        }

        // Delegates to the ProxyListener overload, which closes the stored proxy and sweeps closed
        // entries out of the table.
        removeListener(m_localListeners[userIdent]);

        printProxyDebug();
    }
    
    /**
     * Closes and removes all local and remote listeners.
     */
    public void removeAllListeners() {

        printProxyDebug();        
        
        if (LogConst.PROXY_LOG_ON) {
            IPCLOG("(removeAllListenrs) remove local listeners");
        }
        
        // remove all local listeners
        for (int i = 0; i < m_localListeners.length; i++) {
            // The null check is repeated for every index because removeListener may already have
            // cleared other closed slots during its sweep.
            if (m_localListeners[i] != null) {
                try {
                    removeListener(m_localListeners[i]);
                } catch (CpException e) {
                    // A failure on one listener is reported as CRITICAL and the loop continues, so
                    // one failing close does not leave the remaining listeners open.
                    ErrorHandler.getInstance().reportError(
                            new CpException("Error while closing listener.",
                                    ErrorEx.CRITICAL, m_localListeners[i],
                                    0, e, m_provider));
                }
            }
        }
        
        if (LogConst.PROXY_LOG_ON) {
            IPCLOG("(removeAllListenrs) local listeners removed, now remove remote listenrs");
        }

        // remove all remote listeners
        for (int i = 0; i < m_remoteListeners.length; i++) {
            if (m_remoteListeners[i] != null) {
                try {
                    removeListener(m_remoteListeners[i]);
                } catch (CpException e) {
                    ErrorHandler.getInstance().reportError(
                            new CpException("Error while closing listener.",
                                    ErrorEx.CRITICAL, m_remoteListeners[i],
                                    0, e, m_provider));
                }

            }
        }
        
        if (LogConst.PROXY_LOG_ON) {
            IPCLOG("(removeAllListenrs) all listeners removed!");
        }
    }
    
    /**
     * Number of local listeners
     * 
     * @return number
     */
    int numberOfLocalListeners() {

        int number = m_localListeners.length;

        if (LogConst.PROXY_LOG_ON) {
            IPCLOG("(numberOfLocalListeners) " + number);
        }
        return number;
    }
    
    /**
     * Number of remote listeners
     * 
     * @return number
     */
    int numberOfRemoteListeners() {

        int number = m_remoteListeners.length;

        if (LogConst.PROXY_LOG_ON) {
            IPCLOG("(numberOfRemoteListeners) " + number);
        }
        return number;
    }
    
    /**
     * Cleans the connections of all known local proxies to the given owner.
     * 
     */
    void cleanAllConnectionsToOwner(CpPortOwner owner) {

        if (LogConst.CONN_LOG_ON) {
            IPCLOG("(cleanAllConnectionsToOwner) to " + owner);
        }

        try {

            // Iterates a snapshot, so slots cleared while cleaning do not disturb the loop.
            final LocalProxyListener[] localListeners = getAvailableLocalListeners();

            for (int i = 0; i < localListeners.length; i++) {

                if (LogConst.CONN_LOG_ON) {
                    IPCLOG("(cleanAllConnectionsToOwner) to " + owner + " for " + localListeners[i]);
                }
                localListeners[i].cleanConnectionToOwner(owner);
            }
        } catch (CpException e) {
            // A CpException is not expected here. It is rethrown unchecked with its stack trace,
            // so callers need not declare it.
            if (LogConst.CONN_LOG_ON) {
                IPCLOG("(cleanAllConnectionsToOwner) unexpected error!\n + " + Tools.getStackTrace(e));
            }
            // This is a BUG!!
            throw new RuntimeException("BUG, please report. \n" + Tools.getStackTrace(e));
        }
    }
    
    /**
     * Method used for sending message to peer ProxyListener.<br>
     * The message is sent to ProxyListener that has been added when
     * <code>addcpMessageListener</code> is used.
     * 
     * @param message CpMessage
     * @throws CpException in Wrong state
     */
    final void fireCpMessage(final CpMessage message) throws CpException {
        
        // It is not allowed to send any messages if provider is not in ready state.
        if (m_provider.getProviderStateId() != ProviderState.READY)
        {
          // Error handle and skip the message
          if(LogConst.LOG_ON)
              IPCLOG("(fireCpMessage) Warning! Provider is in not READY state. Message won't be sent.");
          // While the provider is not READY, messages are dropped rather than queued, and the
          // caller gets no exception.
          return;
         }
        
        // getProxyListener throws when no proxy is registered, so an unknown receiver reaches the
        // caller as a CpException.
        final ProxyListener proxy = getProxyListener(message);

        if (proxy != null) {
            proxy.processCpMessage(message);
        } else {
            final CpException ex = new CpException("Not connected, could not send:" + message, ErrorEx.MAJOR, message, 0, null, m_provider);
            ErrorHandler.getInstance().reportError(ex);
        }
    }
    
    /**
     * Method used for sending to peer ProxyListener event.<br>
     * The event is sent to CpEventListener that has been added when
     * <code>addCpEventListener</code> is used.
     * 
     * @param event CpEvent the event object
     * @throws CpException in Wrong state
     */
    final void fireCpEvent(final CpEvent event) throws CpException {
        
        // This lookup can return a RemoteProxyListener, whose processCpEvent throws
        // RuntimeException.
        final CpEventListener proxy = getProxyListener(event);

        if (proxy != null) {
            proxy.processCpEvent(event);
        } else {
            final CpException ex = new CpException("Not connected, could not send:" + event, ErrorEx.MAJOR, event, 0, null, m_provider);
            ErrorHandler.getInstance().reportError(ex);
        }
    }
    
    /**
     * Helper method to check if given ProxyListener is
     * registered CpEventListener.
     * 
     * @param userId int
     * @param instanceId int
     * @return <code>true</code> if it is, <code>false</code> otherwise
     */
    boolean isCpEventListener(int userId, int instanceId) {
        
        // Uses the non-throwing lookup, so an unknown user yields false instead of an exception.
        final ProxyListener pl = getProxyListenerWithoutExc(userId, instanceId);

        if (pl == null) {
            return false;
        }
        return (pl.isProxyForCpEventListener()) ? true : false;
    }
    
    /**
     * setter for LocalProxyListener
     * 
     * @param userId int
     * @param listener LocalProxyListener
     */
    void setLocalListener(int userId, LocalProxyListener listener) {

        if (LogConst.PROXY_LOG_ON) {
            IPCLOG("(setLocalListener) " + listener + " for " + userId);
        }
        // No id check is made and any previous entry is not closed; the old proxy is simply
        // replaced.
        m_localListeners[userId] = listener;
        printProxyDebug();
    }

    
    /**
     * Removes listener
     * 
     * @param listener ProxyListener
     * @throws CpException in Wrong state
     */
    void removeListener(final ProxyListener listener) throws CpException {

        if (LogConst.CONN_LOG_ON) {
            IPCLOG("(removeListener) " + listener);
        }

        ProxyListener pl;

        final int userIdent = listener.getUserIdent();
        boolean local = false;

        // The runtime type decides which table is used. The proxy stored for the ident is the one
        // closed, which need not be the same object as the argument.
        if (listener instanceof RemoteProxyListener) {
            pl = m_remoteListeners[userIdent];
        } else {
            local = true;
            pl = m_localListeners[userIdent];
        }

        if (pl != null) {

            if (LogConst.CONN_LOG_ON) {
                IPCLOG("(removeListener) close " + pl);
            }
            // If close throws, the slot is kept and the exception propagates before the sweep
            // runs.
            pl.close();

            // drop every closed listener from the list the removed one belongs to
            for (int i = 0; i < m_localListeners.length; i++) {

                // Both tables have 303 slots, so the local length also bounds the remote sweep.
                // The sweep clears every closed entry in that table, including ones closed
                // elsewhere. The target slot itself is cleared only if isClosed returns true after
                // close.
                if (local) {
                    if ((m_localListeners[i] != null) && m_localListeners[i].isClosed()) {

                        if (LogConst.CONN_LOG_ON) {
                            IPCLOG("(removeListener) remove closed local listener: " + m_localListeners[i]);
                        }

                        m_localListeners[i] = null; // so list can be used for other tools
                    }
                } else {

                    if ((m_remoteListeners[i] != null) && m_remoteListeners[i].isClosed()) {

                        if (LogConst.CONN_LOG_ON) {
                            IPCLOG("(removeListener) remove closed remote listener: " + m_remoteListeners[i]);
                        }

                        m_remoteListeners[i] = null; // so list can be used for other tools
                    }
                }
            }
        } else {
            if (LogConst.CONN_LOG_ON) {
                IPCLOG("(removeListener) failed to find proxy for " + ModuleIdConverter.convert(userIdent) + ". Nothing to remove.");
            }
        }
    }

    /**
     * Used to validate the user id.
     * 
     * @param userId int
     */
    private void validateID(final int userId) {

        // Valid ids are 0 to CpConst.MAX_ID_NR - 1.
        if (userId >= 0 && userId < CpConst.MAX_ID_NR) {
            return;
        }
        throw new IllegalArgumentException("UserId not found : " + userId);
    }

    /**
     * Used only for logging.
     */
    void printProxyDebug() {

        // The dump is built only when connection logging is on. A table with no entries prints no
        // section.
        if (LogConst.CONN_LOG_ON) {

            int cnt = 0;
            StringBuffer sb = new StringBuffer();
            String debug = "\n";

            for (int i = 0; i < m_localListeners.length; i++) {

                if (m_localListeners[i] != null) {
                    sb.append(" \n ").append(ModuleIdConverter.convert(i)).append(":  ").append(m_localListeners[i]);
                    cnt++;
                }
            }
            if (cnt > 0) {
                debug += "\n Number of Local Listeners: " + cnt + "\n " + "----------------------------" + sb.toString() + "\n";
                sb.setLength(0);
                cnt = 0;
            }
            for (int i = 0; i < m_remoteListeners.length; i++) {
                if (m_remoteListeners[i] != null) {
                    sb.append(" \n ").append(ModuleIdConverter.convert(i)).append(":  ").append(m_remoteListeners[i]);
                    cnt++;
                }
            }
            if (cnt > 0) {
                debug += "\n Number of Remote Listeners: " + cnt + "\n " + "-----------------------------" + sb.toString();
            }
            IPCLOG("(printProxyDebug) " + debug);
        }
    }

    /**
     * Used for logging.
     * 
     * @param msg String
     */
    @SuppressWarnings("deprecation")
    private void IPCLOG(String msg) {
        // Logging failures are printed and swallowed, so they never interrupt the operation that
        // logs.
        try {
            m_provider.logInformation(this + ": " + msg);
        } catch (CpException e) {
            e.printStackTrace();
        }
    }

}
