package ericsson.ein.ss7.commonparts.event;

import ericsson.ein.ss7.commonparts.CommonPartsFactory;
import ericsson.ein.ss7.commonparts.CpAddress;
import ericsson.ein.ss7.commonparts.CpConst;
import ericsson.ein.ss7.commonparts.CpException;
import ericsson.ein.ss7.commonparts.CpTcpAddress;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * MsgOpen for new process, generic or static.
 */
public final class CpMsgOpenProcess
    extends AbstractProcessEvent
{

    /**
     * List of CpAddress, or null if no addresses.
     */
    private ArrayList m_addresses = null;

    /**
     * Construct a CpMsgOpenProcess object.
     */
    private CpMsgOpenProcess()
    {
        super(CpPrimitiveId.EINSS7_CP_NEW_PROCESS_MSGOPEN);
    }

    /**
     * Create and populate the CpMsgOpenProcess object.
     *
     * @param aIs the ByteArrayInputStream.
     * @return The new object.
     * @throws CpException on error.
     */
    public static CpMsgOpenProcess create(InputStream aIs)
        throws CpException
    {
        CpMsgOpenProcess primitive = new CpMsgOpenProcess();
        try
        {
            primitive.readCommonData(aIs);

            // The entry count is one unsigned byte (0 to 255). A -1 at end of stream makes the
            // loop run zero times.
            int aaTypes = aIs.read();
            for (int tl = 0; tl < aaTypes; tl++)
            {
                int addressTag = aIs.read();
                if (addressTag == 1)
                {
                    int ipType = aIs.read();

                    // The flag passed to the factory is false only for type 64.
                    boolean isIpV6 = true;
                    if (ipType == CpAddress.ADDR_TYPE_TCP_IPV6)
                    {
                        isIpV6 = false;
                    }

                    CommonPartsFactory factory = CommonPartsFactory.getInstance();
                    CpAddress auuAddress = factory.createCpAddress(aIs,
                                                                   ipType,
                                                                   isIpV6);

                    // Null results and UNIX addresses are dropped, so m_addresses holds only
                    // non-null, non-UNIX addresses. It stays null when none are kept.
                    if (auuAddress != null && ipType != CpAddress.ADDR_TYPE_UNIX)
                    {
                        // Set dynamic address
                        auuAddress.setIsStaticAddress(false);

                        if (primitive.m_addresses == null)
                        {
                            // The capacity is the entry count from the stream, which bounds the
                            // number of kept addresses.
                            primitive.m_addresses = new ArrayList(aaTypes);
                        }
                        primitive.m_addresses.add(auuAddress);
                    }
                }
                else
                {
                    // Any tag other than 1 consumes one byte and one LM integer. This layout must
                    // match the sender, or every later entry is misread.
                    aIs.read();

                    // Skip the remaining fields of this entry.
                    Tools.readLMInteger(aIs);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, including one from the factory, becomes a CpException with
            // MSG_PROTOCOL_ERROR, and no primitive is returned.
            throw new CpException("Failed to create MSG_OPEN",
                                  ErrorEx.MAJOR,
                                  CpConst.MSG_PROTOCOL_ERROR, e);
        }
        return primitive;
    }

    /**
     * Create a primitive with generic port addresses (address tag 0x01).
     *
     * @param aDestMpOwner destination generic port owner.
     * @param aDestInstance destination generic port instance.
     * @param aAddresses list of generic port addresses (CpTcpAddress)
     * @return the primitive.
     * @throws CpException on error.
     */
    public static CpMsgOpenProcess create(int aDestMpOwner,
                                          int aDestInstance,
                                          CpAddress[] aAddresses)
        throws CpException
    {
        // m_hex is built in wire order: primitive id, owner as an LM integer, instance byte, count
        // byte, then each address entry.
        CpMsgOpenProcess primitive = new CpMsgOpenProcess();
        try
        {
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            // write(int) keeps only the low 8 bits, so the id, instance and count must fit in one
            // byte. For example, 300 addresses are written as a count of 44.
            os.write(primitive.getPrimitiveId());

            // Destination generic port owner.
            primitive.m_mpOwner = aDestMpOwner;
            Tools.writeLMInteger(os, primitive.m_mpOwner);

            // Destination generic port instance.
            primitive.m_instance = aDestInstance;
            os.write(primitive.m_instance);

            // Number of generic port addresses.
            os.write(aAddresses.length);
            // This is a new list filled from the array, so later changes to the caller's array do
            // not reach m_addresses.
            primitive.m_addresses = new ArrayList(Arrays.asList(aAddresses));

            // Generic port addresses.
            for (int a = 0; a < aAddresses.length; a++)
            {
                // Every element must be a CpTcpAddress. Any other type throws ClassCastException,
                // which is reported as a CpException.
                CpTcpAddress address = (CpTcpAddress)aAddresses[a];
                int addrLength;
                boolean isIpv6;

                // A host is treated as IPv6 whenever it contains a colon.
                isIpv6 = address.getHost().indexOf(':') != -1;
                // For IPv4 the entry body is 2 prefix bytes + 2 port bytes + 4 address bytes + 8
                // zero bytes = 16.
                addrLength = isIpv6 ? 32
                                   : 16;

                os.write(1);  // Address tag.

                os.write(isIpv6 ? CpAddress.ADDR_TYPE_TCP_IPV6 : CpAddress.ADDR_TYPE_TCP);
                Tools.writeLMInteger(os, addrLength); // Length of addr.

                if (!isIpv6)
                {
                    // These two prefix bytes are written only for IPv4, and they come before the
                    // port.
                    os.write(0x10);
                    os.write(0);
                }

                int port = address.getPort();
                String host = address.getHost();

                // The port is big-endian. For example, 5000 (0x1388) is written as 0x13 then 0x88.
                os.write(Tools.getHiByteOf2(port));  // Port.
                os.write(Tools.getLoByteOf2(port));

                if (isIpv6)
                {
                    // e.g. fe80:0:0:0:211:25ff:fe24:f670

                    StringTokenizer st = new StringTokenizer(host, ":");
                    // Each colon group becomes two bytes, and a group that hexToBytes returns as
                    // one byte is preceded by 0. StringTokenizer skips empty tokens, so a host
                    // written with "::" yields fewer groups.
                    while (st.hasMoreTokens())
                    {
                        String token = st.nextToken();
                        int[] hex = Tools.hexToBytes(token);
                        if (hex.length == 1)
                        {
                            os.write(0);
                            os.write(hex[0]);
                        }
                        else
                        {
                            os.write(hex[0]);
                            os.write(hex[1]);
                        }
                    }
                }
                else
                {

                    // The host is parsed as four decimal numbers.

                    StringTokenizer st = new StringTokenizer(host, ".");
                    while (st.hasMoreTokens())
                    {
                        int ipNumber = Integer.parseInt(st.nextToken());
                        os.write(ipNumber);
                    }

                    // Pad an ipv4 address with eight zeros.

                    for (int i = 0; i < 8; i++)
                    {
                        os.write(0);
                    }
                }
            }

            // m_hex is set only by this builder. Parsed primitives leave it unset, so toString
            // prints the hex only for primitives built here.
            primitive.m_hex = os.toByteArray();
        }
        catch (Exception e)
        {
            throw new CpException("Failed to create MSG_OPEN",
                                  ErrorEx.MAJOR,
                                  CpConst.MSG_PROTOCOL_ERROR, e);
        }

        return primitive;
    }

    /**
     * Get number of addresses.
     *
     * @return the number of addresses.
     */
    public int numberOfAddresses()
    {
        // Returns 0 when the list is null, which is the case when no address was kept.
        return m_addresses != null ? m_addresses.size() : 0;
    }

    /**
     * Get list of addresses.
     *
     * @return the list of addresses.
     */
    public List getAddresses()
    {
        // May return null, and returns the internal list rather than a copy.
        return m_addresses;
    }

    /**
     * Get the String representation of the message.
     *
     * @return The String representation.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("\n\t NEW_PROCESS_MSG_OPEN \n\t ---------------------------");

        sb.append("\n\t Port owner = " + ownerDebugString());
        int addrCount = numberOfAddresses();
        if (addrCount > 0)
        {
            sb.append("\n\t " + addrCount + " dynamic address(es): ");
            Iterator it = m_addresses.iterator();
            while (it.hasNext())
            {
                sb.append("\n\t " + it.next());
            }
        }

        if (m_hex != null)
        {
            byte[] bytes = Tools.bytesToHex(m_hex, 0, m_hex.length);
            sb.append("\n\t Hex: " + new String(bytes));
        }

        return sb.toString();
    }
}
