package ericsson.ein.ss7.commonparts.event;

import ericsson.ein.ss7.commonparts.CpConst;
import ericsson.ein.ss7.commonparts.CpException;
import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.InputStream;

/**
 * 
 * Implementation of CP's DESTROY_PROCESS.
 * Corresponding class in CP is 'CP_DESTROY_PROCESS'.
 * 
 */
public class CpDestroyProcess extends AbstractCpEvent {

    // -- Members
    /** The port's owner */
    private int m_mpOwner;

    /** The instance that represents the owner */
    private int m_instance;

    /** An array of all the registered users of the created process */
    private int[] m_users;

    /**
     * Creates a new <code>DESTROY_PROCESS</code> instance.
     * <p>
     * This constructor is declared private to avoid by clients.
     */
    private CpDestroyProcess() {
        // Both fields stay -1 until create reads them.
        super(CpPrimitiveId.EINSS7_CP_DESTROY_PROCESS);
        m_mpOwner = -1;
        m_instance = -1;
    }

    /**
     * The only creator of <code>DESTROY_PROCESS</code>.
     * 
     * @param is the input source to read the message from
     * @return the create <code>CpDestroyProcess</code> instance
     * @throws CpException if an exception occurred while parsing the input stream 
     */
    public static CpDestroyProcess create(final InputStream is) throws CpException {

        // -- Create the hex reader and local tmp variable
        final CpDestroyProcess tmp = new CpDestroyProcess();

        // The wire order is owner (readLMInteger), instance byte, a restart byte that is read and
        // discarded, a user-count byte, and then that many users (readLMInteger each).
        try {
            // -- Register the module
            tmp.m_mpOwner = Tools.readLMInteger(is);

            // -- Register the instance
            tmp.m_instance = is.read();

            // -- Next read the 'restart'
            is.read();

            // -- Next read the number of users!
            final int n = is.read();

            // -- Now create the array containing all the users!
            tmp.m_users = new int[n];
            // The count is one byte, so there are at most 255 users. If the stream has already
            // ended, read() returns -1, and new int[-1] throws NegativeArraySizeException, which
            // the catch below wraps.
            for (int i = 0; i < n; ++i) {
                tmp.m_users[i] = Tools.readLMInteger(is);
            }

            return tmp;
        } catch (final Exception e) {
            // Every exception, runtime ones included, becomes a CpException with
            // MSG_PROTOCOL_ERROR and the original as its cause.
            throw new CpException("Failed to create DESTROY_PROCESS", ErrorEx.MAJOR,
                    CpConst.MSG_PROTOCOL_ERROR, e);
        }
    }

    /**
     * Returns the owner of the created port.
     * 
     * @return the owner ID, see {@link ericsson.ein.ss7.commonparts.config.ModuleIdConverter} for implemented modules.
     */
    public int getPortOwnerId() {
        return m_mpOwner;
    }

    /**
     * Returns the instance that represents the owner of the created process. 
     * <p>
     * <strong>NOTE:</strong> the instance to use is configured for the module
     * by using the <em>MpTypes</em> primitive.
     * 
     * @return the instance ID
     */
    public int getInstance() {
        return m_instance;
    }

    /**
     * Returns the number of registered users.
     * 
     * @return the number of registered users
     */
    public int numberOfUsers() {
        // m_users is set before create returns, so this is non-null for every instance.
        return m_users.length;
    }

    /**
     * Returns the list of users that will be notified according to the 
     * indications in this <code>CpDestroyProcess</code> object.
     * 
     * @return array containing the listed users
     */
    public int[] getUsers() {
        // Returns the internal array, so changes made by the caller alter this event.
        return m_users;
    }

    /**
     * Returns a textual representation of this instance.
     * 
     * @return textual representation of the implementation
     */
    @Override
    public String toString() {
        String tmp = "";
        tmp += "\n\t DESTROY_PROCESS \n\t ---------------------------";
        tmp += "\n\t Port owner = " + ModuleIdConverter.convert(m_mpOwner) + ":" + m_instance;
        tmp += "\n\t " + m_users.length + " user(s):";
        for (int i = 0; i < m_users.length; ++i) {
            tmp += "\n\t " + ModuleIdConverter.convert(m_users[i]);
        }
        return tmp;
    }
}
