/*
 * Records everything a provider delivers to one user id into three blocking queues, one each for
 * messages, exceptions and events. Tests read the queues through next with a timeout. Static
 * helpers build API providers, connect two local users with a Recorder each, build text messages,
 * find free ports and start child JVMs whose output lands in process.out.
 */
package ericsson.ein.ss7.commonparts;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Test helper: a listener that records what a user receives; process helpers. */
public class Recorder implements CpEventListener
{
    final int userId;
    /**
     * Listener calls add to these unbounded queues from the provider's threads while the test
     * thread polls them.
     */
    final BlockingQueue<CpMessage> messages = new LinkedBlockingQueue<CpMessage>();
    final BlockingQueue<CpException> exceptions = new LinkedBlockingQueue<CpException>();
    final BlockingQueue<CpEvent> events = new LinkedBlockingQueue<CpEvent>();

    Recorder(int userId)
    {
        this.userId = userId;
    }

    public int getUserIdent()
    {
        return userId;
    }

    public void processCpMessage(CpMessage message)
    {
        messages.add(message);
    }

    public void processCpException(CpException err)
    {
        exceptions.add(err);
    }

    public void processCpEvent(CpEvent event)
    {
        events.add(event);
    }

    /** An API provider of a port owner, logging as given, in a log directory. */
    public static CpMessageProvider apiProvider(int owner, int logMethod, File logDir) throws CpException
    {
        CommonPartsFactory f = CommonPartsFactory.getInstance();
        CpProviderData data = f.createCpProviderData(f.createCpPortOwner(owner, 0));
        data.setConfigMethod(CpProviderData.CONFIG_API);
        data.setLogMethod(logMethod);
        data.setLogFile(logDir);
        return f.createProvider(data);
    }

    /** Connects two users of the provider (owner USER01, instance 0) with recorders. */
    static Recorder[] connectLocal(CpMessageProvider p, int from, int to) throws Exception
    {
        Recorder[] r = { new Recorder(from), new Recorder(to) };
        p.addCpEventListener(r[0]);
        p.addCpEventListener(r[1]);
        CommonPartsFactory f = CommonPartsFactory.getInstance();
        // Both users belong to the provider's own port owner at instance 0.
        p.connectUsers(f.createCpMessageUser(from, p.getPortOwnerId(), 0),
                       f.createCpMessageUser(to, p.getPortOwnerId(), 0));
        return r;
    }

    static <T> T next(BlockingQueue<T> queue, int seconds) throws InterruptedException
    {
        // Returns null when nothing arrives in time, so callers assert on null instead of catching
        // an exception.
        return queue.poll(seconds, TimeUnit.SECONDS);
    }

    static CpMessage message(int from, int to, int instance, String text) throws CpException
    {
        // Primitive 1 is fixed. Buffer length and size come from the character count, which equals
        // the byte count for the ASCII texts the tests use.
        CpMessage msg = CommonPartsFactory.getInstance().createCpMessage(text.length());
        msg.setSender(from);
        msg.setReceiver(to);
        msg.setPrimitive(1);
        msg.setData(text.getBytes());
        msg.setSize(text.length());
        msg.setRemoteInstanceId(instance);
        return msg;
    }

    static String text(CpMessage msg)
    {
        // Returns null for a null message, so a timed-out next fails an equality check cleanly.
        // Otherwise only the first getSize() bytes are decoded.
        return msg == null ? null : new String(msg.getData(), 0, msg.getSize());
    }

    public static int freePort() throws Exception
    {
        // Binding port 0 makes the system pick a free port. The socket is closed before the number
        // is returned.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts a main class in a JVM of its own, on this classpath. */
    public static Process java(File dir, String... args) throws Exception
    {
        // The command is the running JRE's java binary, "-cp" with this JVM's classpath, then
        // args, whose first element is the main class.
        String[] cmd = new String[args.length + 3];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        System.arraycopy(args, 0, cmd, 3, args.length);
        // Standard error is merged into dir/process.out, which is overwritten at each start.
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
            .redirectOutput(new File(dir, "process.out")).start();
    }
}
