package ericsson.ein.ss7.commonparts.event;

import ericsson.ein.ss7.commonparts.CpConst;
import ericsson.ein.ss7.commonparts.CpException;
import ericsson.ein.ss7.commonparts.CpMessageUser;
import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.ByteArrayOutputStream;

/**
 * Message used by cp to register users on startup ( MSGINTERACT in cp.cnf).
 */
public final class CpNewProcessReg
    extends AbstractCpEvent
{

    /**
     * List of CpMessageUser.
     */
    private CpMessageUser[] m_users = null;

    /**
     * Construct a CpNewProcessReg object.
     */
    private CpNewProcessReg()
    {
        super(CpPrimitiveId.EINSS7_CP_NEW_PROCESS_REG);
    }

    /**
     * Create and populate the CpNewProcessReg object with a list of users.
     *
     * @param someUsers array of CpMessageUser.
     * @return The new object.
     * @throws CpException on error.
     */
    public static CpNewProcessReg create(CpMessageUser[] someUsers)
        throws CpException
    {
        CpNewProcessReg primitive = new CpNewProcessReg();
        try
        {
            // Copy of the array, keeps refs of CpMessageUser.
            int n = someUsers.length;
            primitive.m_users = new CpMessageUser[n];
            System.arraycopy(someUsers, 0, primitive.m_users, 0, n);

            // This is only the initial buffer capacity: 2 header bytes + 4 per user. For example,
            // 3 users give 14, which equals the bytes written.
            int length = 2
                               + 2 * primitive.m_users.length
                               + 2  * primitive.m_users.length;

            ByteArrayOutputStream bos = new ByteArrayOutputStream(length);
            bos.write(primitive.getPrimitiveId());
            // The user count is cast to a byte, so 256 users would be written as 0.
            bos.write((byte)primitive.m_users.length);
            for (int i = 0;
                 i < primitive.m_users.length;
                 i++)
            {
                int user = primitive.m_users[i].getUserId();
                // User and owner ids are little-endian here (0x0102 is written 02 01), unlike the
                // big-endian port in CpMsgOpenProcess.
                bos.write(Tools.getLoByteOf2(user));
                bos.write(Tools.getHiByteOf2(user));

                int mpo = primitive.m_users[i].getPortOwnerId();
                bos.write(Tools.getLoByteOf2(mpo));
                bos.write(Tools.getHiByteOf2(mpo));
            }

            primitive.m_hex = bos.toByteArray();
        }
        catch (Exception e)
        {
            throw new CpException("Failed to create NEW_PROCESS_REG",
                                  ErrorEx.MAJOR,
                                  CpConst.MSG_PROTOCOL_ERROR, e);
        }
        return primitive;
    }

    /**
     * Get number of users.
     *
     * @return the number of users.
     */
    public int numberOfUsers()
    {
        return m_users != null ? m_users.length : 0;
    }

    /**
     * Get list of users.
     *
     * @return the list of users.
     */
    public CpMessageUser[] getUsers()
    {
        return m_users;
    }

    /**
     * Get the String representation of the message.
     *
     * @return The String representation.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("\n\t NEW_PROCESS_REG \n\t ---------------------------");
        // Assumes m_users is non-null, which holds only after create succeeded.
        sb.append("\n\t " + m_users.length + " user(s): <USER>, <MPO>");

        for (int i = 0; i < m_users.length; i++)
        {
            sb.append("\n\t MSGINTERACT = " + ModuleIdConverter.convert(m_users[i].getUserId())
                      + ", " + ModuleIdConverter.convert(m_users[i].getPortOwnerId()));
        }

        if (m_hex != null)
        {
            byte[] bytes = Tools.bytesToHex(m_hex, 0, m_hex.length);
            sb.append("\n\t Hex: " + new String(bytes));
        }

        return sb.toString();
    }
}
