package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorHandler;
import ericsson.ein.ss7.commonparts.util.EinSs7Int;
import ericsson.ein.ss7.commonparts.util.ObjectQueue;
import ericsson.ein.ss7.commonparts.util.Tools;

/**
 * Controls CpEvent and CpMessage handling in queue. <br>
 */
public final class CpQueueThread implements Runnable {
    /**
     * Wait in milliseconds for a non-blocking send to a full queue. It is read once when the class
     * loads and defaults to 5. A non-numeric property value makes class initialization fail with
     * NumberFormatException.
     */
    private static final int NON_BLOCK_WAIT =
            Integer.parseInt(System.getProperty("com.ericsson.jcp_non_block_wait", "5"));

    /**
     * Reference to the owning provider object. <br>
     */
    private CpMessageProvider m_provider;

    /**
     * Reference to the owned thread object. <br>
     */
    private Thread m_thread;

    /**
     * Controls run of queue thread, the queue thread will run until stopped. <br>
     */
    private boolean m_shouldRun;

    /**
     * Set by cleanThread and cleared only by startQueueThread. While it is set, sendObject throws
     * MSG_QUEUE_NOT_OPEN instead of queueing.
     */
    private boolean m_shouldRefuseInput;

    /**
     * Reference to the queue object. <br>
     */
    private final ObjectQueue m_queue;

    /**
     * Controls close of queue thread, the queue thread will be closed when the queue is empty,
     * default: false <br>
     */
    private boolean m_closeWhenEmpty;

    /**
     * Synch object for non-blocking send - wait without block other threads. <br>
     */
    private final Object m_nonBlockLock = new Object();

    /**
     * A copy of proxy owner ID.
     */
    private final int m_queueId;

    /**
     * Internal Constructor. <br>
     * 
     * @param provider
     *            The parent CPMessageProvider. <br>
     * @param queueId
     *            The proxy owner ID. <br>
     * @param size
     *            The queue size. <br>
     */
    public CpQueueThread(CpMessageProvider provider, final int queueId, final int size) {
        // No thread is created here. m_thread stays null until startQueueThread, and input is
        // accepted from construction on, so objects can be queued before the thread runs.
        m_provider = provider;
        m_queueId = queueId;
        m_queue = new ObjectQueue(size);
        m_closeWhenEmpty = false;
    }

    /**
     * Get current state of queue. <br>
     * 
     * @return True if queue is empty, false otherwise. <br>
     */
    public boolean isEmpty() {
        return m_queue.isEmpty();
    }

    /**
     * Get current state of queue. <br>
     * 
     * @return True if queue is full, false otherwise. <br>
     */
    public boolean isFull() {
        return m_queue.isFull();
    }

    /**
     * Start and handle queue. <br>
     */
    public void startQueueThread() {
        if (LogConst.LOG_ON) {
            IPCLOG("(startQueueThread) start thread.");
        }

        // The flags are reset before start so the new thread enters its loop and senders are
        // accepted again after an earlier stop or close.
        m_closeWhenEmpty = false;
        m_shouldRun = true;
        m_shouldRefuseInput = false;

        // cleanThread nulls m_thread, so a restart after stop gets a new Thread. Calling this
        // twice without a stop reuses the started Thread, and Thread.start then throws
        // IllegalThreadStateException.
        if (m_thread == null) {
            String threadName =
                    "CpQueueThread[" + ModuleIdConverter.convert(m_queueId) + ':'
                            + m_provider.getProviderName() + "]";
            m_thread = new Thread(this, threadName);
        }

        m_thread.start();
        if (LogConst.LOG_ON) {
            IPCLOG("(startQueueThread) " + m_thread + " started.");
        }
    }

    /**
     * Stop queue thread. <br>
     */
    public void stopQueueThread() {
        if (LogConst.LOG_ON) {
            IPCLOG("(stopQueueThread) stop thread.");
        }
        // Cleared before cleanThread, so run drops whatever it dequeues next, including the dummy.
        // Objects still queued are not delivered.
        m_shouldRun = false;
        cleanThread();
    }

    /**
     * Close the Queue Thread when the queue is empty. <br>
     */
    public void closeWhenEmpty() {
        if (LogConst.LOG_ON) {
            IPCLOG("(closeWhenEmpty) close thread when empty.");
        }
        // m_shouldRun stays true, so run keeps delivering queued objects and ends at the dummy or
        // when the queue drains.
        m_closeWhenEmpty = true;
        cleanThread();
    }

    /**
     * Do real stop and clean of queue thread. <br>
     */
    private void cleanThread() {
        // Input is refused first so nothing new is added while the thread is being woken and
        // joined.
        m_shouldRefuseInput = true;

        if (m_thread == null) {
            if (LogConst.LOG_ON) {
                IPCLOG("Queue thread is null, return!");
            }

            return;
        }

        try {
            if (isEmpty()) {
                /*
                 * Fill the queue with a dummy message to make sure that the queue thread's
                 * dequeue method return, because if there are no message the queue thread
                 * will be stuck at the dequeue method and can not run.
                 */
                m_queue.enqueue(new CpDummyMessage());
            }

            // A queue thread that stops or closes itself from a handler cannot join itself. It
            // ends on its own once its loop sees the flags.
            if (m_thread == Thread.currentThread()) {
                if (LogConst.LOG_ON) {
                    IPCLOG("Thread cleaning itself, join not possible, queue thread: " + m_queueId);
                }
            } else {
                if (LogConst.LOG_ON) {
                    IPCLOG("Joining queue thread " + m_queueId);
                }
                // The wait is bounded by CpConst.JOIN_TIME. m_thread is cleared even if the thread
                // is still busy with a last delivery.
                m_thread.join(CpConst.JOIN_TIME);
                if (LogConst.LOG_ON) {
                    IPCLOG("ready joining, queue thread: " + m_queueId);
                }
            }

            m_thread = null;

        } catch (InterruptedException e) {
            ErrorHandler.getInstance().reportError(
                    new CpException("Join queuethread interrupted.",
                            ErrorEx.MAJOR, new EinSs7Int(m_queueId), 0, e,
                            m_provider));
        }
    }

    /**
     * Send message to queue. <br>
     * 
     * @param cpm
     *            The message. <br>
     * @param queueFull
     *            Block or not the call when queue is full. <br>
     * @throws CpException
     *             If we terminate or trying to send when the queue is to full. <br>
     */
    public final void sendMsg(final CpMessage cpm, boolean queueFull) throws CpException {
        sendObject(cpm, queueFull);
    }

    /**
     * Send object to queue. <br>
     * 
     * @param obj
     *            The object. <br>
     * @param queueFull
     *            Block or not the call when queue is full. <br>
     * @throws CpException
     *             If we terminate or trying to send when the queue is to full. <br>
     */
    public final void sendObject(final Object obj, boolean queueFull) throws CpException {

        if (m_shouldRefuseInput) {
            throw new CpException("Connection failure, could not send, queue closed.",
                    ErrorEx.CRITICAL, obj,
                    CpConst.MSG_QUEUE_NOT_OPEN, null);

        }

        if (queueFull) {
            m_queue.enqueue(obj);
        } else {
            /*
             * Non-blocking send, but if queue is full it will wait a while without
             * blocking other threads to see if queue will have room until the message
             * is added. After the wait period, if queue is still full a
             * CpException will be thrown.
             */
            synchronized (m_nonBlockLock) {
                // m_nonBlockLock orders only the non-blocking senders. Blocking senders and the
                // queue thread do not take it.
                if (!m_queue.isFull()) {
                    m_queue.enqueue(obj);
                } else {

                    try {
                        // Nothing in this class notifies m_nonBlockLock, so this is a timed pause
                        // of up to NON_BLOCK_WAIT ms. It releases the lock to other non-blocking
                        // senders meanwhile.
                        m_nonBlockLock.wait(NON_BLOCK_WAIT);
                    } catch (InterruptedException e) {
                        // ignore
                    }

                    // With the default 5 ms, a sender facing a queue that stays full gets
                    // MSG_WOULD_BLOCK about 5 ms after the call.
                    if (m_queue.isFull()) {
                        throw new CpException("Could not send without blocking.",
                                ErrorEx.WARNING,
                                obj, CpConst.MSG_WOULD_BLOCK, null);
                    }
                    m_queue.enqueue(obj);
                }
            }
        }

    }

    /**
     * Queue thread handler. <br>
     * Takes messages and events from the queue and passes them to the proxy handler. <br>
     */
    public void run() {
        Object obj = null;
        if (LogConst.LOG_ON) {
            IPCLOG("(run) thread started...");
        }

        try {
            while (m_shouldRun) {
                // Blocks until an object arrives. cleanThread relies on this when it adds a dummy
                // to wake the thread.
                obj = m_queue.dequeue();
                // Fetched for every object, so a handler replaced on the provider is used from the
                // next delivery on.
                ProxyHandler proxyHandler = m_provider.getProxyHandler();

                // Checked again after the blocking dequeue, so a stop during the wait discards the
                // object just dequeued.
                if (m_shouldRun) {
                    if (m_closeWhenEmpty) {
                        if (obj instanceof CpDummyMessage) {
                            m_shouldRun = false;
                        } else {
                            if (obj instanceof CpMessage) {
                                proxyHandler.fireCpMessage((CpMessage) obj);
                            } else {
                                // Anything that is not a CpMessage is cast to CpEvent. Any other
                                // type causes a ClassCastException, which is handled below and
                                // ends the thread.
                                proxyHandler.fireCpEvent((CpEvent) obj);
                            }
                            // the last message is delivered: the thread stops
                            m_shouldRun = !isEmpty();

                        }
                    } else {
                        if (obj instanceof CpMessage) {
                            proxyHandler.fireCpMessage((CpMessage) obj);
                        } else {
                            proxyHandler.fireCpEvent((CpEvent) obj);
                        }
                    }
                }
            }
        } catch (CpException e) {
            // Any exception ends the thread. Objects still queued stay undelivered, and nothing
            // here restarts the thread.
            if (LogConst.LOG_ON) {
                IPCLOG("(run) CpException in queue thread\n" + Tools.getStackTrace(e));
            }
            ErrorHandler.getInstance().reportError(
                    new CpException("Internal processing error in queue thread.",
                            ErrorEx.CRITICAL, obj,
                            0, e, m_provider));
        } catch (RuntimeException e) {
            if (LogConst.LOG_ON) {
                IPCLOG("(run) RuntimeException in queue thread\n" + Tools.getStackTrace(e));
            }
            ErrorHandler.getInstance().handleRuntimeExInThread(e);
        }

        if (LogConst.LOG_ON) {
            IPCLOG("Queue thred returned from run.");
        }
    }

    @Override
    public final String toString() {
        // The flag part is true only while the thread runs and accepts input. The whole string
        // prefixes every log line of this object.
        return "_QueThr_" + ModuleIdConverter.convert(m_queueId) + '_'
                + (m_shouldRun && !m_shouldRefuseInput) + m_queue.toString();
    }

    /**
     * This is an internal class extending CpMessageImpl class, used as dummy message inside
     * Common Parts. This prevents queuethread from blocking when trying to use the dequeue
     * method after closing or destroyTransport.
     */
    private static class CpDummyMessage extends CpMessageImpl {
        /**
         * Creates an empty dummy message.
         */
        CpDummyMessage() {
            // Carries no data. run only tests its type.
            super(0);
        }
    }

    /** Used for logging info for this class. */
    private void IPCLOG(String outputMsg) {
        try {
            // Logging failures are printed, not thrown, so a log call never breaks queue handling.
            m_provider.logInformation(this + ": " + outputMsg);
        } catch (CpException ce) {
            ce.printStackTrace();
        }
    }

}
