package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;

/**
 * <p>
 * The purpose of this class is to handling queue for received messages from users.<br>
 * Each ProxyListener could have the CpQueueThread.<br>
 * If listener is a CpEventListener then does not have a thread
 * since events are more important than messages, and can not wait (or be in queue).
 * 
 *
 */
public final class QueueHandler {
    /** Each local proxy listener (user in same instance) could have it's own thread for processing messages. */
    private CpQueueThread[] m_queueLocalThreads = new CpQueueThread[303];
    
    /** Each remote proxy listener (user in remote instance) could have it's own thread for processing messages. */
    private CpQueueThread[] m_queueRemoteThreads = new CpQueueThread[303];
    
    /**
     * The provider supplies this instance's id for routing and the maximum queue size for new
     * threads.
     */
    private CpMessageProvider m_provider;
    
    /**
     * Constructor
     * 
     * @param cpMessageProvider CpMessageProvider
     */
    public QueueHandler(CpMessageProvider cpMessageProvider) {
        m_provider = cpMessageProvider;
    }
    
    /**
     * Method use to create CpQueueThread
     * 
     * @param userId int
     * @return CpQueueThread
     * @throws CpException
     */
    public CpQueueThread createQueueThread(int userId) throws CpException {

        // The size is read at each creation, so a thread created later follows the provider's
        // current setting.
        final int queuesize = m_provider.getMaxQueueSize();
        // The new thread is returned, not stored. The caller registers it with setLocalThread or
        // setRemoteThread.
        return new CpQueueThread(m_provider, userId, queuesize);
    }

    
    public CpQueueThread getProxyThread(CpEvent event) throws CpException {
        return getProxyThread(event.getUserId(), event.getInstanceId());
    }

    /**
     * Returns Queue Thread for given CpMessage.
     * It searches next to LocalProxyListeners and remote.
     * @throws CpException - if UserID is wrong
     */
    public CpQueueThread getProxyThread(CpMessage message) throws CpException {
        return getProxyThread(((CpMessageImpl) message).getReceiver(), ((CpMessageImpl) message).getRInstanceId());
    }

    /**
     * Returns Queue Thread for given proxy listener, taken from the
     * remote or local list depending on the listener type.
     * Returns null if nothing is found.
     */
    public CpQueueThread getProxyThread(ProxyListener pl) {
        CpQueueThread th = null;

        // The table is chosen by the listener's runtime type, the same rule
        // ProxyHandler.removeListener uses.
        final int userId = pl.getUserIdent();
        if (pl instanceof RemoteProxyListener) {
            th = m_queueRemoteThreads[userId];
        } else {
            th = m_queueLocalThreads[userId];
        }
        return th;
    }
    
    /**
     * Returns Queue Thread for given UserID and InstanceId.
     * It searches next to LocalProxyListeners and remote.
     * REMARK: Throws an exception for each UserID not registered by this instance
     * Maybe it should be replaced with CpQueueThread getProxyThreadWithoutExc()
     * This method is responsible to check provider instanceId and to return corresponding proxy listener
     * 
     * @param userId int
     * @param instanceId int
     * @throws CpException - if UserID is wrong
     */
    public final CpQueueThread getProxyThread(int userId, int instanceId) throws CpException {

        CpQueueThread th = getProxyThreadWithoutExc(userId, instanceId);

        if (th == null) {
            // A null lookup becomes a MAJOR CpException, so this overload never returns null.
            throw new CpException("Cannot find registered User: UserID=" + ModuleIdConverter.convert(userId) + " ,InstanceID=" + instanceId + " - " + this, ErrorEx.MAJOR, CpConst.MSG_ERR, null);
        }

        return th;
    }
    
    /**
     * Returns Queue Thread for given UserID.
     * It searches next to LocalProxyListeners and remote. REMARK: Returns null
     * if nothing is found.
     * This method is responsible to check provider instanceId and to return corresponding proxy listener
     * @param userId int
     * @param instanceId int
     */
    public CpQueueThread getProxyThreadWithoutExc(int userId, int instanceId) {

        CpQueueThread th = null;

        // Same routing as ProxyHandler.getProxyListenerWithoutExc. A foreign instance id uses the
        // remote table, while the own id or Integer.MIN_VALUE tries the local table first and then
        // the remote one.
        if (instanceId != m_provider.getInstanceId() && instanceId != Integer.MIN_VALUE) {
            th = m_queueRemoteThreads[userId];
        } else {
            th = m_queueLocalThreads[userId];
            if(th == null) { // no local thread, fall back to the remote one
                th = m_queueRemoteThreads[userId];
            }
        }

        return th;
    }
    
    /**
     * Sets the local queue thread
     * 
     * @param userId int
     * @param thread the proxy thread for receiving messages for the local end-point.
     */
    public void setLocalThread(int userId, CpQueueThread thread) {
        m_queueLocalThreads[userId] = thread;
    }

    /**
     * Makes source use the local queue thread of target.
     */
    public void setLocalQueueThreadInternally(int source, int target) {
        // Copies the reference at call time, so both ids then feed one thread. A null target
        // clears the source slot, and later changes to the target slot are not followed.
        m_queueLocalThreads[source] = m_queueLocalThreads[target];
    }

    /**
     * Method to return Local CPQueue Thread for given UserId
     * 
     * @param userId int
     * @return CpQueueThread
     */
    public CpQueueThread getLocalThread(int userId) {
        return m_queueLocalThreads[userId];
    }
    
    /**
     * Sets the remote queue thread
     * 
     * @param userId int
     * @param thread the proxy thread for receiving messages for the remote end-point.
     */
    public void setRemoteThread(int userId, CpQueueThread thread) {
        m_queueRemoteThreads[userId] = thread;
    }

    /**
     * Makes source use the remote queue thread of target.
     */
    public void setRemoteQueueThreadInternally(int source, int target) {
        // Reference copy at call time, as in setLocalQueueThreadInternally.
        m_queueRemoteThreads[source] = m_queueRemoteThreads[target];
    }

    /**
     * Method to return Remote CPQueue Thread for given UserId
     * 
     * @param userId int
     * @return CpQueueThread
     */
    public CpQueueThread getRemoteThread(int userId) {
        return m_queueRemoteThreads[userId];
    }
    
    /**
     * Removes Queue Thread for given listener
     * 
     * @param listener ProxyListener
     * @throws CpException
     */
    public void removeQueueThread(ProxyListener listener) throws CpException {

        if (listener == null) {

            if (LogConst.CONN_LOG_ON) {
                IPCLOG("(removeQueueThread) listener is null, return.");
            }
            return;
        }
        CpQueueThread th = null;

        // need to not remove thread in queue during message hadling
        synchronized (listener) {

            // Lock order is listener first, then thread. Any other code taking both locks has to
            // keep that order to avoid deadlock.
            th = getProxyThread(listener);

            if (LogConst.CONN_LOG_ON) {
                IPCLOG("(removeQueueThread) found " + th + " for " + listener);
            }

            if (th != null) {

                synchronized (th) {

                    if (LogConst.CONN_LOG_ON) {
                        IPCLOG("(removeQueueThread) close queue.");
                    }
                                        
                    // closeWhenEmpty is called before the slot is cleared. Only this listener's
                    // own slot is set to null, so another id that shares the thread through the
                    // Internally setters still references it.
                    th.closeWhenEmpty();
                    
                    final int userId = listener.getUserIdent();

                    if (listener instanceof RemoteProxyListener) {
                        m_queueRemoteThreads[userId] = null;
                    } else {
                        m_queueLocalThreads[userId] = null;
                    }
                    
                    if (LogConst.CONN_LOG_ON) {
                        IPCLOG("(removeQueueThread) queue removed.");
                    }
                }
            }
        }
    }
    
    /**
     * Method to check if LocalQueueThread is full for given UserId
     * 
     * @param userId int
     * @return true if LocalQueue is full
     */
    public boolean isIncomingQueueFull(int userId) {

        // try to handle as much as possible failure during invocation (?)
        return (userId >0 && userId < CpConst.MAX_ID_NR && m_queueLocalThreads != null && m_queueLocalThreads[userId] != null && m_queueLocalThreads[userId].isFull());
    }
    
    /**
     * Method to stop and remove all CPQueueThreads
     */
    public void removeAllQueueThreads() {
        
        for (int i = 0; i < m_queueLocalThreads.length; i++) {
            if (m_queueLocalThreads[i] != null) {
                // stopQueueThread is called once per slot, so a thread shared by several ids
                // receives it once for each.
                m_queueLocalThreads[i].stopQueueThread();
                m_queueLocalThreads[i] = null;
            }
        }

        for (int i = 0; i < m_queueRemoteThreads.length; i++) {
            if (m_queueRemoteThreads[i] != null) {
                m_queueRemoteThreads[i].stopQueueThread();

                m_queueRemoteThreads[i] = null;
            }
        }

        if (LogConst.CONN_LOG_ON) {
            IPCLOG("(removeAllQueueThreads) done.");
        }
    }
    
    /**
     * Used for logging.
     * 
     * @param msg String
     */
    @SuppressWarnings("deprecation")
    private void IPCLOG(String msg) {
        try {
            m_provider.logInformation(this + ": " + msg);
        } catch (CpException e) {
            e.printStackTrace();
        }
    }

}
