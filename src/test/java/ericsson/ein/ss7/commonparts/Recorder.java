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

    static <T> T next(BlockingQueue<T> queue, int seconds) throws InterruptedException
    {
        return queue.poll(seconds, TimeUnit.SECONDS);
    }

    static CpMessage message(int from, int to, int instance, String text) throws CpException
    {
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
        return msg == null ? null : new String(msg.getData(), 0, msg.getSize());
    }

    static int freePort() throws Exception
    {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts a main class in a JVM of its own, on this classpath. */
    static Process java(File dir, String... args) throws Exception
    {
        String[] cmd = new String[args.length + 3];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        System.arraycopy(args, 0, cmd, 3, args.length);
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
            .redirectOutput(new File(dir, "process.out")).start();
    }
}
