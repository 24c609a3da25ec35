package ericsson.ein.ss7.commonparts.errorhandler;

import java.io.Serializable;

/**
 * This class represents events that occur when exceptions are being thrown.
 * These events are generated to notify the interested parties when an invalid
 * operation occurs in the threads. These instances are immutable and
 * implementation is sealed.
 * <p>
 * The filter level can be the following values:<ul>
 * <li>{@link ErrorListener#ALL}
 * <li>{@link ErrorListener#CONSTRUCT}
 * <li>{@link ErrorListener#OBJECT}
 * <li>{@link ErrorListener#THROWABLE}
 * <li>{@link ErrorListener#ERROREX}
 */
public class ErrorEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    // Some class members to attempt to record where the exception came from.
    private final Object m_source;

    // The object being used to describe the error.
    private final Object m_err;

    // The filtering level of the of the error instance.
    private final int m_filterLevel;

    // The ID of this event
    private final long m_ident;

    /**
     * Creates a new instance and sets the current filter level to the one of
     * the specified <code>error</code>. It also keeps a reference to the source
     * of the error.
     * 
     * @param source
     *            the object that has created the error
     * @param error
     *            the object being used in the error
     * @param filterLevel
     *            the filter level (see {@link ErrorListener})
     */
    public ErrorEvent(final Object source, final Object error, final int filterLevel) {
        m_source = source;
        m_err = error;
        m_filterLevel = filterLevel;
        // The ID comes from the same counter that ErrorEx uses, so events and exceptions share one
        // numbering sequence. An ErrorEx that gets ID n is followed by its CONSTRUCT event, which
        // gets n+1.
        m_ident = ErrorHandler.getNextEventIdent();
    }

    /**
     * Returns the object that identifies the error.
     * 
     * @return the <code>Object</code> containing error data
     */
    public Object getError() {
        return m_err;
    }

    /**
     * Returns the object that has generated the event.
     * 
     * @return the source object
     */
    public Object getSource() {
        return m_source;
    }

    /**
     * Returns the filter level of the event.
     * 
     * @return the filter level
     */
    public int getFilterLevel() {
        return m_filterLevel;
    }

    /**
     * Returns the unique ID of this event. Once a new instance of
     * <code>ErrorEvent</code> is created the internal ID's will be incremented
     * and the current value will hold the value for this event.
     * 
     * @return the unique ID
     */
    public long getIdent() {
        return m_ident;
    }

    @Override
    public String toString() {
        // String concatenation through append(Object) prints a null source or error as "null", so
        // this never throws on null members.
        return new StringBuilder("ErrorEvent[ID=").append(m_ident).append("; FilteringLevel=").append(m_filterLevel)
                .append("; Source=").append(m_source).append("; Error=").append(m_err).append("]").toString();
    }

}
