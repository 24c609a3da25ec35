package ericsson.ein.ss7.commonparts.event;

import ericsson.ein.ss7.commonparts.CpConst;
import ericsson.ein.ss7.commonparts.CpException;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;

/**
 * AbstractCpEvent is the basic class for CP-implementations.
 */
abstract class AbstractCpEvent {

    /** The message as a byte-array */
    protected byte[] m_hex = null;
    /** Primitiv ID. Must be set in subclass! */
    private int m_primitiveID;

    /**
     * Creates a new <code>AbstractCpEvent</code>.
     * 
     * @param primitiveType the type 
     */
    protected AbstractCpEvent(final int primitiveType) {
        // The primitive ID may be replaced later through setPrimitiveId.
        m_primitiveID = primitiveType;
    }

    /**
     * Returns the actual primitive ID that this event holds.
     * 
     * @return the prmitive id for this event
     */
    public int getPrimitiveId() {
        return m_primitiveID;
    }

    /**
     * Returns the message as a byte-array. If the <code>CpMessageProvider.parse(byte[])</code> 
     * has been performed; the hex data will contain the parsed message. <br/> 
     * Otherwise it must first be set using <code>CpMessageProvider.setHex(byte[])</code>.
     * 
     * @return he parsed message of this <code>AbstractCpEvent</code>
     */
    public byte[] toBytes() {
        // Returns the internal array itself, or null before any message data is set.
        return m_hex;
    }
    
    /**
     * Sets the primitive id of this event. This method has default access to avoid 
     * intervention by clients.
     * 
     * @param id the primitive ID to set
     * @return the ID that has been set
     */
    int setPrimitiveId(final int id) {
        // Package-private, so only event classes in this package can change the ID after
        // construction.
        m_primitiveID = id;
        return m_primitiveID;
    }

    /**
     * Used to indicates that a configuration error exists that made the 
     * parsing impossible. The method will put in place the correct error 
     * codes before throwing the exception.
     * 
     * @param description textual description of the exception
     * @param event the <code>AbstractCpEvent</code> that caused the exception.
     * @throws CpException always
     */
    static void reportConfigError(final String description, final AbstractCpEvent event) 
            throws CpException {
        // Never returns normally. It always throws a CpException with MAJOR severity,
        // MSG_CONFIG_ERR, no base exception and a null context; the event is not placed in the
        // exception.
        reportErrorInternal(description, CpConst.MSG_CONFIG_ERR, null, event);
    }

    /**
     * Used to indicate that the protocol was violated. The method will 
     * put in place the correct error codes before throwing the exception.
     * 
     * @param description descriptive text of the exception
     * @param baseException base exception (if any), otherwise <code>null</code>
     * @param event the <code>AbstractCpEvent</code> that caused the exception.
     * @throws CpException always
     */
    static void reportProtocolError(final String description, 
            final Exception baseException, 
            final AbstractCpEvent event) 
            throws CpException {
        // Never returns normally. The given base exception becomes the cause, with error
        // MSG_PROTOCOL_ERROR and MAJOR severity.
        reportErrorInternal(description, CpConst.MSG_PROTOCOL_ERROR, baseException, event);
    }

    /**
     * Reports an error and throws in according to the specified values
     * 
     * @param description textual error description 
     * @param errorId error ID - which must be a CP error
     * @param baseException the exception which lead to this error (if any)
     * @param instance the instance of the <code>AbstractCpEvent</code> where the exception occurred
     * @throws CpException always
     */
    static void reportErrorInternal(final String description, 
            final int errorId, 
            final Exception baseException, 
            final AbstractCpEvent instance)
            throws CpException {

        // -- Set the correct severity level and throw
        throw new CpException(description, ErrorEx.MAJOR, null, errorId, baseException);
    }
}
