package ericsson.ein.ss7.commonparts.event;

import ericsson.ein.ss7.commonparts.CommonPartsFactory;
import ericsson.ein.ss7.commonparts.CpAddress;
import ericsson.ein.ss7.commonparts.CpConst;
import ericsson.ein.ss7.commonparts.CpException;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * Implementation of CP's LOG_ADDRESS_UPDATE.
 * Corresponding class in CP is 'CP_LOG_ADDRESS_UPDATE'.
 * 
 */
public class CpLogAddressUpdate extends AbstractCpEvent {

    // address family is AF_INET or AF_INET6, see /usr/include/sys/socket.h
    private static final int AF_INET = 0x02;

    // Hostname and port number.
    private CpAddress m_logAddress = null;

    /**
     * Constructor. Only used by factory method.
     */
    private CpLogAddressUpdate() {
        super(CpPrimitiveId.EINSS7_CP_LOGADDR_UPDATE);
    }

    /**
     * The only permitted way to create a CP_LOG_ADDRESS_UPDATE object. Reads
     * hexBuffer after each field typically check values of each field and 
     * either sets the value or throws a CPException on error.
     * 
     * @param is the input stream from which the message can be read.
     * @param version the version of the process
     * @return the created object
     * @throws CpException if the parsing of the message failed 
     */
    public static CpLogAddressUpdate create(final InputStream is, final int version) throws CpException {

        // -- Create the hex reader to use
        final CpLogAddressUpdate tmp = new CpLogAddressUpdate();
        // The layout is a length byte, an address-type byte, then a 2-byte port, followed by 4
        // address bytes for IPv4 or 16 for IPv6.
        try {
            // -- Read the length of the message
            int length = is.read();

            // Tests for length. If length is at least 16
            // the address should be matched agains an IPv4 interface.
            if (length == -1 && CpConst.CP_VERSION < 17) {
                // Nothing received: the LOGD address cannot be determined.
                reportConfigError("No information about LogD received. In case of IPv6 LogD address use at least CP ver "
                        + 17 + ".  Current CP version " + CpConst.CP_VERSION, tmp);
            } else {
                // A length of -1 (end of stream) with a local CP_VERSION of at least 17 reaches
                // this check and is rejected like any other length below 16.
                if (length < 16) {
                    reportConfigError("Message length should be at least 16 bytes. Current length" + length, tmp);
                }
            }
            // -- Read the address type
            int type = is.read();
            CpAddress result = null;
            // The version argument, the process's own version, selects the accepted type codes.
            // The local CpConst.CP_VERSION is consulted only for the end-of-stream case above.
            if (version >= 17) {
                // If the process has CP version 17 or higher, the address type can be 1 for AF_INET or 
                // 64 for AF_INET6
                switch (type) {
                    case CpAddress.ADDR_TYPE_TCP :
                        result = parseIPv4LogDaemonAddress(tmp, is, length);
                        break;
                    case CpAddress.ADDR_TYPE_TCP_IPV6 :
                        result = parseIPv6LogDaemonAddress(tmp, is, length);
                        break;
                    default :
                        reportConfigError("Unknown address type " + type + ". For processes with CP version since "
                                + 17 + " the only known address types are IPv4 (" + CpAddress.ADDR_TYPE_TCP + ") and IPv6 ("
                                + CpAddress.ADDR_TYPE_TCP_IPV6 + "). Current CP version " + version, tmp);
                }
            } else {
                // If the process has CP version < 17 the address type is expected to be 2
                if (type == AF_INET) {
                    result = parseIPv4LogDaemonAddress(tmp, is, length);
                } else {
                    reportConfigError(
                            "Unknown address type "
                                    + type
                                    + ". For processes with CP version < "
                                    + 17
                                    + " the only known address type is AF_INET = 2. Current CP version "
                                    + version, tmp);
                }
            }

            // -- All is ok, set the LOGD info (i.e. Host and Port)
            tmp.m_logAddress = result;
        } catch (final Exception e) {
            // The config errors raised inside the try are caught here too, so the caller always
            // receives a protocol error that wraps them.
            reportProtocolError("Failed to create CP_LOG_ADDRESS_UPDATE", e, tmp);
        }

        // Reached only on success, because reportProtocolError always throws.
        return tmp;
    }

    /**
     * Returns the address (if any) of the LOGD process.
     * 
     * @return the address of the current LOGD - may be null
     */
    public CpAddress getLogAddress() {
        return m_logAddress;
    }

    /**
     * DEBUG method which creates a textual representation of the message.
     * 
     * @return the message in a textual format
     */
    @Override
    public String toString() {
        StringBuilder tmp = new StringBuilder();

        tmp.append("\n\t CP_LOG_ADDRESS_UPDATE \n\t ---------------------------");
        tmp.append("\n\t LOGD address   ").append(m_logAddress);

        return tmp.toString();
    }

    /**
    * Parses the log daemon's IPv4 address from the input stream.
    * 
    * @param baseObject reference to an object used as a base when throwing Exceptions.
    * @param is the input stream from which the message can be read.
    * @param length the length of the entire message
    * @return The LOGD address as a <code>CpAddress</code> instance.
    * @throws CpException if the parsing failed 
    * @throws IOException if low-level exceptions occurs while parsing the message
    */
    private static CpAddress parseIPv4LogDaemonAddress(final CpLogAddressUpdate baseObject, final InputStream is, final int length)
            throws CpException, IOException {
        // IPv4 requires exactly 16; longer messages accepted by the caller's at-least-16 check
        // still fail here.
        if (length != 16) {
            reportConfigError("Message length should be 16 bytes for IPv4 address type. Current length" + length, baseObject);
        }

        byte high = 0;
        byte low = 0;

        // -- Next is the port number!
        int port = 0;

        // The first port byte goes to setHiByteOf2 and the second to setLoByteOf2, the reverse of
        // the order used for the extended length in AbstractConnectionEvent.
        high = (byte) is.read();
        low = (byte) is.read();
        port = Tools.setHiByteOf2(port, high);
        port = Tools.setLoByteOf2(port, low);

        // -- Finally construct the CpAddress..
        final StringBuffer sb = new StringBuffer();
        // Each part is appended as a decimal int. A truncated stream appends -1 as a part, leaving
        // it to the validity check below to reject.
        sb.append(is.read());
        sb.append(".");
        sb.append(is.read());
        sb.append(".");
        sb.append(is.read());
        sb.append(".");
        sb.append(is.read());

        return createLogDaemonAddress(baseObject, sb.toString(), port);
    }

    /**
     * Parses the log daemon's IPv6 address from the input stream.
     * 
     * @param baseObject reference to an object used as a base when throwing Exceptions.
     * @param is the input stream from which the message can be read.
     * @param length the length of the entire message
     * @return The LOGD address as a <code>CpAddress</code> instance.
     * @throws CpException if the parsing failed 
     * @throws IOException if low-level exceptions occurs while parsing the message
     */
    private static CpAddress parseIPv6LogDaemonAddress(final CpLogAddressUpdate baseObject, final InputStream is, final int length)
            throws CpException, IOException {
        // IPv6 needs at least 18.
        if (length < 18) {
            reportConfigError("Message length should be at least 18 bytes for IPv6 address type. Current length " + length, baseObject);
        }
        byte high = 0;
        byte low = 0;

        // -- Next is the port number!
        int port = 0;

        high = (byte) is.read();
        low = (byte) is.read();
        port = Tools.setHiByteOf2(port, high);
        port = Tools.setLoByteOf2(port, low);

        // -- Finally construct the CpAddress..
        final StringBuffer sb = new StringBuffer();
        int i = 0;
        String tmp = null;
        byte[] octets = null;
        // Each byte is rendered through Tools.bytesToHex and trimmed. Colons go before bytes 2, 4,
        // …, 14, so 16 bytes form 8 colon-separated groups of two bytes each.
        for (i = 0; i < 16; i++) {
            if (i >= 2 && i % 2 == 0 && i != 15) {
                sb.append(":");
            }
            // A -1 at end of stream casts to byte 0xFF, which cannot be told apart from a real
            // 0xFF byte.
            octets = new byte[] {(byte) is.read()};
            tmp = new String(Tools.bytesToHex(octets, 0, octets.length)).trim();
            sb.append(tmp);
        }

        return createLogDaemonAddress(baseObject, sb.toString(), port);
    }

    /**
    * @param host hostname to be set for the logd address
    * @param port portnumber to be set for the logd address
    * @param baseObject reference to an object used as a base when throwing Exceptions.
    */
    private static CpAddress createLogDaemonAddress(final CpLogAddressUpdate baseObject, final String host, final int port) throws CpException {

        // The host here is always a built numeric address string, never a name to resolve.
        if (!Tools.isValidIPAddr(host)) {
            reportConfigError("Invalid LOGD hostname " + host, baseObject);
        }

        // Check the port number
        if (port <= 0) {
            // A port of zero, or any negative value, is rejected.
            reportConfigError("Invalid LOGD port " + host, baseObject);
        }

        return CommonPartsFactory.getInstance().createCpTcpAddress(host, port);
    }
}
