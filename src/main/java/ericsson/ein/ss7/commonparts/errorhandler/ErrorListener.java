package ericsson.ein.ss7.commonparts.errorhandler;

/**
 * A listener for error events.
 * @see ErrorEvent
 * @see ErrorHandler#addErrorListener(ErrorListener)
 */
public interface ErrorListener 
{
    /** The <em>ALL</em> filter level allows for a listener to receive all events.  */
    public static final int ALL = 0;

    // Special filtering levels which allows a listener to select which kind
    // of the errors that interests him/her. By choosing a higher filtering level
    // the listener selects only events carrying errors with the same error type
    // as the chosen filtering level or higher types.
    /** The <em>CONSTRUCT</em> filter level allows for a listener to only receive events caused by the construction of {@link ericsson.ein.ss7.commonparts.errorhandler.ErrorEx} instances. */ 
    public static final int CONSTRUCT = 10;

    /** The <em>OBJECT</em> filter level allows for a listener to only receive events caused by objects other than <code>Throwable</code>. */ 
    public static final int OBJECT = 20;

    /** The <em>THROWABLE</em> filter level allows for a listener to only receive events caused by throwables, other than {@link ericsson.ein.ss7.commonparts.errorhandler.ErrorEx}. */
    public static final int THROWABLE = 30;

    /** The <em>ERROREX</em> filter level allows for a listener to only receive events causes by throwing an actual <code>ErrorEx</code>. */
    public static final int ERROREX = 40;

    /**
     * Method used by ErrorHandler to notify
     * the listeners about an error.
     * @param event the <code>ErrorEvent</code> that should be processed.
     */
    public void processError(final ErrorEvent event);

    /**
     * Returns the filtering level of the listener.
     * @see ErrorEx
     * @return the filter level
     */
    public int getFilterLevel();
}
