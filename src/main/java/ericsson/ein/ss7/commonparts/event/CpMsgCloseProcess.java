package ericsson.ein.ss7.commonparts.event;

import ericsson.ein.ss7.commonparts.CpException;

import java.io.InputStream;

/**
 * Implementation of the CP Generic primitive EINSS7_CP_PROCESS_MSG_CLOSE.
 */
public final class CpMsgCloseProcess
    extends AbstractProcessEvent
{

    /**
     * 1 = dynamic address, otherwise static address.
     */
    private int m_addressType;

    /**
     * Construct a CpMsgClose object.
     */
    private CpMsgCloseProcess()
    {
        super(CpPrimitiveId.EINSS7_CP_PROCESS_MSG_CLOSE);
    }

    /**
     * Create and populate the CpMsgClose object.
     *
     * @param aIs the ByteArrayInputStream.
     * @return The new object.
     * @throws CpException on error.
     */
    public static CpMsgCloseProcess create(InputStream aIs)
        throws CpException
    {
        CpMsgCloseProcess primitive = new CpMsgCloseProcess();
        try
        {
            // The common header must be consumed first so that the address-type byte is read from
            // the right offset.
            primitive.readCommonData(aIs);

            // One byte after the common data: 1 means dynamic, any other value static. At end of
            // stream read() returns -1, which toString then shows as a static address.
            int addressType = aIs.read();
            primitive.m_addressType = addressType;
        }
        catch (Exception e)
        {
            reportProtocolError("Failed to create EINSS7_CP_PROCESS_MSG_CLOSE", e,
                                primitive);
        }
        return primitive;
    }

    /**
     * Get the String representation of the message.
     *
     * @return The String representation.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("\n\t CP_PROCESS_MSG_CLOSE \n\t ---------------------------");

        sb.append("\n\t Port owner   = " + ownerDebugString());
        sb.append("\n\t Address type = "
                  + (m_addressType == 1 ? "dynamic address." : "static address."));

        return sb.toString();
    }
}
