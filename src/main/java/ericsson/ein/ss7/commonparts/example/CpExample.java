/*
 * Runs one side of a message exchange over a CP message provider. The constructor builds a
 * provider for one user id, configures it from a file or from a remote CP manager, adds this
 * object as listener and registers the local users. On the USER01 side, exchange connects to TCAP
 * instance 0, sends each text and waits for the reply that processCpMessage places in a bounded
 * queue. On the TCAP side, processCpMessage prints each incoming text and sends a reply back to
 * its sender and instance. main picks the side from the second argument.
 */
package ericsson.ein.ss7.commonparts.example;

import ericsson.ein.ss7.commonparts.CommonPartsFactory;
import ericsson.ein.ss7.commonparts.CpConst;
import ericsson.ein.ss7.commonparts.CpEvent;
import ericsson.ein.ss7.commonparts.CpEventListener;
import ericsson.ein.ss7.commonparts.CpException;
import ericsson.ein.ss7.commonparts.CpMessage;
import ericsson.ein.ss7.commonparts.CpMessageProvider;
import ericsson.ein.ss7.commonparts.CpMessageUser;
import ericsson.ein.ss7.commonparts.CpProviderData;
import ericsson.ein.ss7.commonparts.logdaemonmanager.CpLogDaemonManager;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The library's short example: one side of a CP message exchange between
 * TCAP and USER01, configured by a cp.cnf file or by the CP manager.
 * <pre>
 * java ... CpExample &lt;cp.cnf&gt; TCAP                 answers every message
 * java ... CpExample &lt;cp.cnf&gt; USER01 text...       sends each text, prints each answer
 * java ... CpExample cpmgr:&lt;host&gt;:&lt;port&gt; TCAP|USER01 ...   the same, configured by the CP manager
 * </pre>
 */
public class CpExample implements CpEventListener
{
    private static final int PRIMITIVE = 1;

    private final int m_userId;
    private final CpMessageProvider m_provider;
    /**
     * Carries each answer from processCpMessage to the waiting exchange loop; offer drops a
     * message when 16 are already queued instead of blocking the caller.
     */
    private final BlockingQueue<CpMessage> m_answers = new ArrayBlockingQueue<CpMessage>(16);

    public CpExample(String config, int userId) throws CpException
    {
        m_userId = userId;
        CommonPartsFactory factory = CommonPartsFactory.getInstance();
        CpProviderData data = factory.createCpProviderData(factory.createCpPortOwner(userId, 0));
        if (config.startsWith("cpmgr:")) {
            // substring(6) drops the six characters of "cpmgr:", so "cpmgr:host:7000" splits into
            // "host" and "7000"; the port text must parse as an int.
            String[] hostPort = config.substring(6).split(":");
            // The remote manager is itself described as a message user, reached at the TCP host
            // and port taken from the argument.
            CpMessageUser cpManager = factory.createCpMessageUser(
                CpConst.CP_MANAGER_ID, CpConst.CP_MANAGER_ID, 0);
            cpManager.addTcpAddress(hostPort[0], Integer.parseInt(hostPort[1]));
            data.setConfigMethod(CpProviderData.CONFIG_CPMGR);
            data.setRemoteCpManager(cpManager);
        } else {
            data.setConfigMethod(CpProviderData.CONFIG_FILE);
            data.setConfigFileFormat(CpProviderData.FILE_FORMAT_ASCII);
            data.setConfigFile(new File(config));
        }
        data.setLogMethod(CpProviderData.LOG_OFF);
        m_provider = factory.createProvider(data);
        // The listener is in place before registerLocalUsers, so events raised during registration
        // already reach this object.
        m_provider.addCpEventListener(this);
        m_provider.registerLocalUsers();
    }

    /** Connects USER01 to TCAP_0 and sends each text, returning the answers. */
    public String[] exchange(String[] texts) throws Exception
    {
        CpMessageUser from = m_provider.findLocalUser(m_userId);
        CpMessageUser to = m_provider.findRemoteUser(CpConst.TCAP_ID, 0);
        m_provider.connectUsers(from, to, 500, 30000);
        String[] answers = new String[texts.length];
        for (int i = 0; i < texts.length; i++) {
            m_answers.clear(); // an answer that came after its poll timed out is not this text's
            send(CpConst.TCAP_ID, 0, texts[i].getBytes("UTF-8"));
            // Waits at most 10 seconds; a missing answer leaves null in that text's slot instead
            // of failing the whole exchange.
            CpMessage answer = m_answers.poll(10, TimeUnit.SECONDS);
            // Decodes only the first getSize bytes of the data array as UTF-8.
            answers[i] = answer == null ? null
                : new String(answer.getData(), 0, answer.getSize(), "UTF-8");
        }
        // Runs once, after all texts, whether or not their answers arrived.
        m_provider.disconnectUsers(from, to, false);
        return answers;
    }

    /**
     * Builds a message sized exactly to data, with this side as sender and PRIMITIVE as primitive,
     * and hands it to the provider for the given receiver module and remote instance.
     */
    private void send(int receiver, int instance, byte[] data) throws CpException
    {
        CpMessage msg = CommonPartsFactory.getInstance().createCpMessage(data.length);
        msg.setSender(m_userId);
        msg.setReceiver(receiver);
        msg.setPrimitive(PRIMITIVE);
        msg.setData(data);
        msg.setSize(data.length);
        msg.setRemoteInstanceId(instance);
        m_provider.sendMessage(msg);
    }

    public int getUserIdent()
    {
        return m_userId;
    }

    public void processCpMessage(CpMessage message)
    {
        // Any side other than TCAP only collects: the message becomes the answer that exchange is
        // polling for.
        if (m_userId != CpConst.TCAP_ID) {
            m_answers.offer(message);
            return;
        }
        String text = new String(message.getData(), 0, message.getSize(), java.nio.charset.StandardCharsets.UTF_8);
        System.out.println("TCAP received: " + text);
        // with a LOGLDIPA line and -Dcom.ericsson.jcp_logdaemon_msg_trace_on=CpExample:INFO
        CpLogDaemonManager logd = m_provider.getLogDaemonManager();
        if (logd != null) {
            logd.getSimpleLogger("CpExample", m_provider).infoTrace("TCAP answers " + text);
        }
        try {
            // Answers the sender at the sender's remote instance id, so the reply returns to the
            // same instance; a send failure is printed and the reply is lost.
            send(message.getSender(), message.getRemoteInstanceId(), ("TCAP got " + text).getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void processCpException(CpException err)
    {
        System.out.println("CpException " + err.getError() + ": " + err.getMessage());
    }

    public void processCpEvent(CpEvent event)
    {
        System.out.println("CpEvent: " + event);
    }

    public void close()
    {
        m_provider.close();
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 2) {
            System.out.println("Usage: CpExample <cp.cnf> | cpmgr:<host>:<port>  TCAP | USER01 text...");
            System.exit(1);
        }
        // Any second argument other than exactly "TCAP" runs the USER01 side.
        boolean isTcap = args[1].equals("TCAP");
        CpExample side = new CpExample(args[0], isTcap ? CpConst.TCAP_ID : CpConst.USER01_ID);
        if (isTcap) {
            System.out.println("TCAP is answering; stop it with Ctrl-C");
            // Keeps the process alive so the provider can go on answering; the code below is
            // reached only on the USER01 side.
            Thread.sleep(Long.MAX_VALUE);
        }
        // The arguments after the side are the texts: for "cp.cnf USER01 hi there", texts becomes
        // {"hi", "there"}.
        String[] texts = new String[args.length - 2];
        System.arraycopy(args, 2, texts, 0, texts.length);
        String[] answers = side.exchange(texts);
        for (int i = 0; i < answers.length; i++) {
            System.out.println("USER01 sent: " + texts[i] + "  answer: " + answers[i]);
        }
        side.close();
        // Exits explicitly after close, ending the JVM even if other non-daemon threads remain.
        System.exit(0);
    }
}
