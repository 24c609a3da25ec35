/*
 * Holds one logged CpMessage together with its logging time, a message number and a provider id,
 * all set at construction and read through getters. toString renders a readable record of the
 * message header fields followed by its data bytes.
 */
package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class CpLogEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final CpMessage m_message;
    private final Date m_date;
    private final int m_msgNum;
    private final String m_providerId;

    public CpLogEntry(final CpMessage message, final Date date, final int msgNum, final String providerId) {
        super();
        m_message = message;
        m_date = date;
        m_msgNum = msgNum;
        m_providerId = providerId;
    }

    public CpMessage getCpMessage() {
        return m_message;
    }

    public String getProviderId() {
        return m_providerId;
    }

    public Date getDate() {
        return m_date;
    }

    public int getMsgNum() {
        return m_msgNum;
    }

    @Override
    public String toString() {
        // A new formatter on each call means that no SimpleDateFormat, which is not thread-safe,
        // is shared between threads.
        final DateFormat formatter = new SimpleDateFormat("yyyy MMM dd  HH:mm:ss:SSS z");
        // The stored message must be a CpMessageImpl, or this cast throws ClassCastException.
        final CpMessageImpl msg = (CpMessageImpl) getCpMessage();
        String result = "\nCP_MESSAGE\n TimeOfLogging:" + formatter.format(getDate())
            + "\n ProviderId:"+m_providerId +"\n Primitive:" + msg.getPrimitive() + "\n Sender:"
            + msg.getSender() + "\n Receiver:" + msg.getReceiver() + "\n Size:" + msg.getSize()
            + "\n Data:\n";
        int tempByte = 0;

        // Only the first getSize() entries of getData() are printed, so the data array must be at
        // least that long. Each byte goes through Tools.setLoByteOf2, and tempByte is reset to 0
        // afterwards, so each printed value does not depend on the previous byte.
        for (int i = 0; i < msg.getSize(); i++) {
            tempByte = Tools.setLoByteOf2(tempByte,msg.getData()[i]);
            result += tempByte + ", ";
            // A line break follows indexes 20, 40 and so on, so the first data line holds 21
            // values and each later line holds 20.
            if (i % 20 == 0 && i != 0)
                result += ("\n");
            tempByte = 0;
        }
        return result;
    }
}
