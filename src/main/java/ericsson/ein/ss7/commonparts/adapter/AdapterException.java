package ericsson.ein.ss7.commonparts.adapter;

import ericsson.ein.ss7.commonparts.CpMessage;
import ericsson.ein.ss7.commonparts.CpMessageImpl;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;

/**
 * An error that occurred inside the Adapter object or other objects called,
 * in the area of the Adapter. 
 * <p/>
 * 
 * All errors thrown by the Adapter have error codes that map the origin of the
 * errors. They start at OFFSET and lie below ERR_UPPER_LIMIT.
 * 
 */

public class AdapterException extends ErrorEx {

    /** All Adapter error codes have this offset. */
    public static final int OFFSET = 800000;

    // AdapterException base errors from CP provider
    public static final int ERR_CP = OFFSET + 1; // 800001

    public static final int ERR_CP__HOST = OFFSET + 2; // 800002

    public static final int ERR_CP_DISCONNECT = OFFSET + 3; // 800003

    /**
     * Codes 800004 to 800009 and 800011 to 800039 are not assigned.
     */
    public static final int ERR_TIMER = OFFSET + 10; // 800010

    // AdapterException owned errors

    /** The operation you tried to perform is not permitted. */
    public static final int ERR_MMA__OPER_DENIED = OFFSET + 40; // 800040

    /**
     * The parameter(s) you provided as input is invalid, causing the operation
     * to fail.
     */
    public static final int ERR_MMA__PARAMETER = OFFSET + 41; // 800041

    public static final int ERR_MMA__ERROR_IND = OFFSET + 42; // 800042

    /**
     * Connect failed, user for this Adapter must be specified with one of the
     * setUser methods.
     */
    public static final int ERR_MMA_CONNECT__MMA_USER_NOT_SET = OFFSET + 43; // 800043

    /**
     * Java Commonparts could not find the configuration of the user in
     * the Java Commonparts configuration file.
     */
    public static final int ERR_MMA__JCP_USER_NOT_FOUND = OFFSET + 44; // 800044

    /** The Java Commonparts configuration file could not be read. */
    public static final int ERR_MMA__JCP_CNF_UNREADABLE = OFFSET + 45; // 800045

    /** Attempted to connect when already connected. */
    public static final int ERR_MMA_CONNECT__CONNECTED = OFFSET + 46; // 800046

    /** Connect failed, the peer user is not set. */
    public static final int ERR_MMA_CONNECT__PEER_USER_ID = OFFSET + 47; // 800047

    /** Operation attempted on a disconnected Object. */
    public static final int ERR_MMA__NOT_CONNECTED = OFFSET + 48; // 800048

    /** Operation timed out. */
    public static final int ERR_MMA__TIMED_OUT = OFFSET + 49; // 800049

    /** Specified a negative timeout value as a parameter to a "setTimeout" method. */
    public static final int ERR_MMA_SET_TIMER__ZERO = OFFSET + 50; // 800050

    /** Operation failed because timer was interrupted. */
    public static final int ERR_MMA__TIMER_INTERRUPTED = OFFSET + 51; // 800051

    /** Caught a CpException during "connect". */
    public static final int ERR_MMA_CONNECT__CP = OFFSET + 53; // 800053

    /** Caught a java.net.UnknownHostException during "connect". */
    public static final int ERR_MMA_CONNECT__HOST = OFFSET + 54; // 800054

    /** Caught a CpException during "disconnect". */
    public static final int ERR_MMA_DISCONNECT__CP = OFFSET + 55; // 800055

    /** Connection broken. */
    public static final int ERR_MMA__CONNECTION_BROKEN = OFFSET + 56; // 800056

    /** Connection closed. */
    public static final int ERR_MMA__CONNECTION_CLOSED = OFFSET + 57; // 800057

    /** No AdapterEventListener has been added. */
    public static final int ERR_MMA__NOLISTENER = OFFSET + 58; // 800058

    /**
     * Unexpected error occurred in an internal thread.
     * Cause of this is indicated in the exception text.
     */
    public static final int ERR_MMA__THREAD = OFFSET + 59; // 800059

    public static final int ERR_MMA__CLOSED = OFFSET + 60; // 800060

    /** Failed to parse the system property value when reading the properties. */
    public static final int ERR_MMA__SYSTEM_PROPERTY = OFFSET + 61; // 800061

    /** Can not remove a listener that were not added. */
    public static final int ERR_MMA__EVENTLISTENER_NOT_ADDED = OFFSET + 62; // 800062

    public static final int ERR_MMA__PROTOCOL = OFFSET + 63; // 800063

    public static final int ERR_MMA__BUG = OFFSET + 64; // 800064

    /** Bind to the peer failed. */
    public static final int ERR_MMA_BIND = OFFSET + 65; // 800065
    
    /**
     * Exclusive bound. Assigned codes run from 800001 to 800065 with 800052 unused, and a new code
     * must stay below this limit or the limit must move.
     */
    public static final int ERR_UPPER_LIMIT = OFFSET + 66; // 800066

    // Class data

    protected CpMessage m_cpMessage;

    // Constructors

    /**
     * A constructor for the "Adapter" exception.
     * 
     * @param text
     *            the textual description of this exception.
     * @param error
     *            the error code for this exception.
     */

    protected AdapterException(String text, int error) {
        // Every AdapterException has MAJOR severity, and this one has no cause.
        super(text, ErrorEx.MAJOR, null, error, -1L, null, true);
    }

    /**
     * A constructor for an "Adapter" exception based on another
     * exception type.
     * 
     * @param text
     *            the textual description of this exception.
     * @param error
     *            the error code for this exception.
     * @param cause
     *            the underlying exception which was the cause of this
     *            exception.
     */

    protected AdapterException(String text, int error, Exception cause) {
        super(text, ErrorEx.MAJOR, null, error, -1L, cause, true);
    }

    /**
     * A constructor for an "Adapter" exception that carries a CpMessage.
     * 
     * @param text
     *            the textual description of this exception.
     * @param error
     *            the error code for this exception.
     * @param cpMessage
     *            the CpMessage that accompanies this exception.
     */

    protected AdapterException(String text, int error, CpMessage cpMessage) {
        // Carries a message but no cause. getCpMessage and getInfo read the message, and they
        // return null for the other two constructors.
        super(text, ErrorEx.MAJOR, null, error, -1L, null, true);
        m_cpMessage = cpMessage;
    }

    /**
     * The getCpMessage() method retrieves the Java CP Message associated with the exception.
     * 
     * @return an object of the CpMessage type.
     * 
     */

    public CpMessage getCpMessage() {
        return m_cpMessage;
    }

    /**
     * The getInfo() method returns the data of the CP message associated
     * with the exception.
     * 
     * @return the data buffer of the CP message, or <code>null</code> if the
     *         CP message is <code>null</code>. 
     * @see getData() 
     * 
     */
    public byte[] getInfo() {
        if (m_cpMessage == null)
            return null;
        // Casts to CpMessageImpl, so any other CpMessage implementation fails with a
        // ClassCastException.
        return ((CpMessageImpl) m_cpMessage).getData();
    }
}
