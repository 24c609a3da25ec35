package ericsson.ein.ss7.commonparts.errorhandler;

import java.util.Vector;

/**
 * This is a singleton class that distributes <code>ErrorEvent</code>s to
 * interested parties who has registered by making an invocation to
 * <code>{@link #addErrorListener(ErrorListener)}</code>. <br/>
 * Use <code>{@link #getInstance()}</code> to get the instance.
 * 
 * @see ErrorEx
 */
public final class ErrorHandler {

    /** A unique ID for this event */
    private static long m_eventIdent = 0;

    /** A unique ID for this error */
    private static long m_errorIdent = 0;

    /** Container of <code>ErrorListener</code> objects. */
    private Vector m_listeners = new Vector();

    /**
     * Private constructor perhaps no need for initializations...
     */
    private ErrorHandler() {
    }

    /**
     * Get the singleton instance. If the instance has not been instansiated
     * it will be.
     * 
     * @return the instance
     */
    public static ErrorHandler getInstance() {
        // The holder class is initialised on the first call, so the singleton is created lazily
        // and exactly once by JVM class initialisation.
        return ErrorHandlerSingletonHolder.INSTANCE;
    }

    /**
     * Distribute an uncaught runtimeException in a thread by just printing
     * stacktrace and re-throwing the runtimeException.
     * 
     * @param t
     *      the <code>RuntimeException</code> that occurred.
     */
    public void handleRuntimeExInThread(final RuntimeException t) {
        // The exception is printed and then rethrown unchanged, so it still propagates to the
        // caller.
        System.err.println("Unexpecter ERROR!");
        t.printStackTrace();
        throw t;
    }

    /**
     * Reports an error back to the kernel for distribution to the interested
     * parties. The event will contain the specified error object and filtering
     * level will reflect the type of error.
     * 
     * @param error
     *      the object describing the error
     * @see ErrorEvent
     * @see ErrorListener
     */
    public void reportError(final Object error) {
        int filterLevel;
        // ErrorEx must be tested before Throwable. Otherwise every ErrorEx would match the
        // Throwable branch and be filtered as THROWABLE.
        if (error instanceof ErrorEx) {
            filterLevel = ErrorListener.ERROREX;
        } else if (error instanceof Throwable) {
            filterLevel = ErrorListener.THROWABLE;
        } else {
            filterLevel = ErrorListener.OBJECT;
        }
        // Listeners are notified before the rethrow, so they also see RuntimeExceptions. Checked
        // throwables and plain objects are only reported, never thrown.
        fireErrorEvent(new ErrorEvent(this, error, filterLevel));
        if (error instanceof RuntimeException) {
            throw (RuntimeException) error;
        }
    }

    /**
     * Adds an <code>ErrorListener</code> to this ErrorHandler. Once the listener
     * has been registered it will receive all subsequent events starting from
     * the invocation of this method.<br/>
     * The left over responsibility is to remove the listener, otherwise
     * zombie-listeners will persist.
     * 
     * @param l
     *      the listener to add
     */
    public void addErrorListener(final ErrorListener l) {
        // A Vector keeps duplicates, so a listener added twice receives each event twice.
        // removeElement removes only the first occurrence.
        m_listeners.addElement(l);
    }

    /**
     * Removes an <code>ErrorListener</code> from this <code>ErrorHandler</code>.
     * 
     * @param l
     *      the listener to remove
     */
    public void removeErrorListener(final ErrorListener l) {
        m_listeners.removeElement(l);
    }

    /**
     * Report on the listeners and their filtering levels.
     */
    public String printSubscriptionInfo() {

        // Make a snapshot of the listeners
        final Vector clone = (Vector) m_listeners.clone();

        // Currently we ignore synchronization. What do we lose? :-)
        ErrorListener l = null;

        // Report on subscriptions
        final StringBuffer buf = new StringBuffer();
        // The count and the listing come from the same cloned snapshot, so they agree with each
        // other even if listeners change meanwhile.
        buf.append("\nNumber of listeners: ").append(clone.size()).append("\n---------------------------------");
        for (int i = 0; i < clone.size(); i++) {
            l = (ErrorListener) clone.elementAt(i);
            buf.append("\n").append(l);
        }
        return buf.toString();
    }

    /**
     * Tell the error-handler a new <code>ErrorEx</code> object has been
     * constructed, too low-leveled filtering <code>ErrorListener</code>'s will
     * ignore this event.
     * 
     * @param err
     *      the <code>ErrorEx</code> that was constructed.
     */
    synchronized void reportConstruct(final ErrorEx err) {
        // Synchronized on the handler instance, so CONSTRUCT reports are delivered one at a time.
        // reportError does not take this lock.
        fireErrorEvent(new ErrorEvent(this, err, ErrorListener.CONSTRUCT));
    }

    /**
     * Return the next available identification number. This method will be
     * invoked when creating a new <code>ErrorEx</code>.
     * 
     * @return a unique error identity
     */
    synchronized static long getNextErrorIdent() {
        // The pre-increment makes the first ID 1. Nothing here handles wrap-around past
        // Long.MAX_VALUE.
        return ++m_errorIdent;
    }

    /**
     * Return the next available identification number. This method will be
     * invoked when creating a new <code>ErrorEvent</code>.
     * 
     * @return a unique event identity
     */
    synchronized static long getNextEventIdent() {
        // Shared by ErrorEvent and ErrorEx, so IDs increase across both kinds of object.
        return ++m_eventIdent;
    }

    /**
     * Distributes the <code>ErrorEvent</code> to all interested listeners.
     * 
     * @param et
     *      the <code>ErrorEvent</code> that occurred.
     */
    private void fireErrorEvent(final ErrorEvent et) {

        // Make a snapshot of the listeners
        final Vector clone = (Vector) m_listeners.clone();

        // Currently we ignore synchronization. What do we lose? :-)
        ErrorListener l = null;
        // Iterating a clone lets a listener add or remove listeners during dispatch without
        // disturbing this round. A listener removed mid-round can still receive the current event.
        for (int i = 0; i < clone.size(); i++) {
            l = (ErrorListener) clone.elementAt(i);
            // A listener receives every event whose level is at least its own. For example, a
            // THROWABLE (30) listener gets THROWABLE and ERROREX (40) events but not CONSTRUCT
            // (10). An exception from processError ends delivery to the remaining listeners.
            if (l.getFilterLevel() <= et.getFilterLevel()) {
                l.processError(et);
            }
        }
    }

    /**
     * Holds the instance creation handling singleton.
     */
    private static class ErrorHandlerSingletonHolder {
        private static final ErrorHandler INSTANCE = new ErrorHandler();
    }
}
