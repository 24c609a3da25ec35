package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;

/**
 * Implementation of CpTimerUser. This class is used to receive timeout events.
 * 
 * The timeout events are forwarded up to remote or local user.
 */
public final class TimeoutReceiver implements CpTimerUser {

    private CpMessageProvider m_provider;
    private final boolean m_blocking;

    /**
     * Consructor for the JCP TimeoutReceiver
     * 
     * @param provider
     *            the JCP Provider
     * @param blocking
     *            if the timeout message should be sent with blocking call
     */
    public TimeoutReceiver(CpMessageProvider provider, boolean blocking) {
        m_provider = provider;
        m_blocking = blocking;
    }

    /**
     * Method called when a timeout happens for a timer
     * 
     * @param timer
     *            the timer to which timeout is received.
     * @throws CpException
     *             if the user of the timer is not connected
     */
    public void processTimeout(CpTimer timer) throws CpException {
        final int userId = timer.getUserId();
        final int instanceId = timer.getInstanceId();
        Object listener = null;
        CpQueueThread listenerThread = null;
        
        ProxyHandler proxyHandler = m_provider.getProxyHandler();
        // Timers whose instance matches this provider's, or is Integer.MIN_VALUE, go to local
        // listeners. Any other instance is routed to a remote listener.
        QueueHandler queueHandler = m_provider.getQueueHandler();

        // Get reference to the listener of the user
        if((instanceId == this.m_provider.getInstanceId()) ||
           (instanceId == Integer.MIN_VALUE)){
            listener = proxyHandler.getLocalListener(userId);
            listenerThread = queueHandler.getLocalThread(userId);
            
        } else {
            listener = proxyHandler.getRemoteListener(userId);
            listenerThread = queueHandler.getRemoteThread(userId);
        }
        
        // create the JCP event and send it
        CpTimerEvent cpte = new CpTimerEvent(m_provider, timer);
        // Both listener and queue thread must exist. Otherwise the timeout is not delivered, and a
        // QUEUE_NOT_OPEN error carrying the event is thrown.
        if (listenerThread != null && listener != null) {
            listenerThread.sendObject(cpte, m_blocking);

        } else {
            throw new CpException("Not connected to user:"
                    + ModuleIdConverter.convert(userId),
                    ErrorEx.MAJOR, cpte, CpConst.MSG_QUEUE_NOT_OPEN, null);
        }
    }

}
