/*
 * STAND-IN for the EIN SS7 log daemon (LOGD), which is not part of JCP.
 * A small working replacement for tests and tries: it receives the SysTrace
 * datagrams that CpLogDaemonManager sends over UDP and prints one decoded line
 * per trace. It answers nothing (JCP reads nothing back).
 *
 * Run with the JDK's source launcher:
 *     java stubs/logdaemon/LogDaemonStub.java <udp port> [bind address, default 127.0.0.1]
 *
 * Datagram layout (little endian), as written by logmessage.SysTrace.toBytes():
 * id(1)=10, length(2), "LMSG"(4), length-8(4), seconds(4), microseconds(4),
 * process type(2), sequence(4), user(2), instance(1), level(1), state(2),
 * event(2), line(2), pid(4), error(4), host length(1), host, file length(1),
 * file, text; the strings end with a 0 byte.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogDaemonStub
{
    private static final String[] LEVELS = { "EMERG", "ALERT", "CRIT", "ERR", "WARNING",
        "NOTICE", "INFO", "DEBUG_HI", "DEBUG", "DEBUG_LO" };

    public static void main(String[] args) throws Exception
    {
        if (args.length < 1) {
            System.out.println("Usage: java LogDaemonStub.java <udp port> [bind address]");
            System.exit(1);
        }
        InetAddress bind = InetAddress.getByName(args.length > 1 ? args[1] : "127.0.0.1");
        try (DatagramSocket socket = new DatagramSocket(Integer.parseInt(args[0]), bind)) {
            System.out.println("LogDaemonStub listening on " + bind.getHostAddress() + ":" + socket.getLocalPort());
            byte[] buffer = new byte[65535];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                try {
                    System.out.println(decode(ByteBuffer.wrap(packet.getData(), 0, packet.getLength())));
                } catch (RuntimeException e) {
                    System.out.println("undecodable datagram of " + packet.getLength() + " bytes: " + e);
                }
            }
        }
    }

    static String decode(ByteBuffer b)
    {
        b.order(ByteOrder.LITTLE_ENDIAN);
        if (b.get() != 10)
            throw new IllegalArgumentException("not log data");
        b.getShort();
        byte[] lmsg = new byte[4];
        b.get(lmsg);
        if (!"LMSG".equals(new String(lmsg, StandardCharsets.US_ASCII)))
            throw new IllegalArgumentException("not a SysTrace");
        b.getInt();
        long seconds = b.getInt() & 0xFFFFFFFFL;
        long micros = b.getInt() & 0xFFFFFFFFL;
        int processType = b.getShort() & 0xFFFF;
        long sequence = b.getInt() & 0xFFFFFFFFL;
        int user = b.getShort() & 0xFFFF;
        int instance = b.get() & 0xFF;
        int level = b.get() & 0xFF;
        b.getShort(); // state
        b.getShort(); // event
        int line = b.getShort();
        long pid = b.getInt() & 0xFFFFFFFFL;
        b.getInt(); // error code
        String host = string(b, b.get() & 0xFF);
        String file = string(b, b.get() & 0xFF);
        String text = string(b, b.remaining());
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000))
            + String.format(".%06d", micros);
        return time + " type=" + processType + " user=" + user + " inst=" + instance
            + " level=" + (level < LEVELS.length ? LEVELS[level] : String.valueOf(level))
            + " host=" + host + " file=" + file + " line=" + line + " pid=" + pid
            + " seq=" + sequence + " : " + text;
    }

    private static String string(ByteBuffer b, int length)
    {
        byte[] bytes = new byte[length];
        b.get(bytes);
        int end = 0;
        while (end < length && bytes[end] != 0)
            end++;
        return new String(bytes, 0, end, StandardCharsets.US_ASCII);
    }
}
