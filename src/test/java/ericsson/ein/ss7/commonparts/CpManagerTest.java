/*
 * Tests configuration through a CP manager process. startCpManager launches a separate JVM that
 * runs the CpManagerStub source file with a generated config, and it waits for that process to
 * report that it is listening. provider builds a provider for one port owner configured from that
 * manager, records its events in a Recorder and is closed after each test. The tests cover an
 * address set by system property, two providers exchanging messages and process events, and a raw
 * socket server that answers once and drops the connection before registration can finish.
 */
package ericsson.ein.ss7.commonparts;

import static ericsson.ein.ss7.commonparts.Recorder.message;
import static ericsson.ein.ss7.commonparts.Recorder.next;
import static ericsson.ein.ss7.commonparts.Recorder.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Configuration from the CP manager, against its stand-in in stubs/cpmanager. */
public class CpManagerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The child process, if a test started one; stop kills it forcibly after each test.
     */
    private Process cpManager;
    /**
     * Every provider built by provider, closed in stop; a test that closes one itself removes it
     * so it is not closed a second time.
     */
    private final java.util.List<CpMessageProvider> providers = new java.util.ArrayList<CpMessageProvider>();

    @After
    public void stop()
    {
        for (CpMessageProvider p : providers)
            p.close();
        if (cpManager != null)
            cpManager.destroyForcibly();
    }

    /** Starts the stand-in on a free port; returns its port. */
    private int startCpManager() throws Exception
    {
        int port = Recorder.freePort();
        // The manager listens on port. TCAP and USER01 each get their own free port and are listed
        // as interacting, so providers configured from this file can find each other.
        File cnf = ConfigurationTest.write(tmp.newFile("cpmgr.cnf"), "MSGBEGIN",
            "MSGIPA CP_MANAGER 127.0.0.1 " + port, "MSGHBRATE 500", "MSGHBLOST 4",
            "MSGINTERACT USER01 USER01", "MSGINTERACT TCAP TCAP",
            "MSGIPA TCAP 127.0.0.1 " + Recorder.freePort(), "MSGIPA USER01 127.0.0.1 " + Recorder.freePort(),
            "MSGEND");
        // Runs the same java binary and class path as the test, so the launched source can use the
        // library classes. Its stderr is merged into stdout, so a startup failure appears as the
        // first line read below.
        cpManager = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "stubs/cpmanager/CpManagerStub.java", cnf.getPath())
            .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(cpManager.getInputStream()));
        // Blocks until the child prints a line. Anything without "listening", including null when
        // the process ended, fails the test with that line as the message.
        String line = out.readLine();
        assertTrue(line, line != null && line.contains("listening"));
        return port;
    }

    private CpMessageProvider provider(int owner, int cpManagerPort, Recorder r) throws Exception
    {
        CommonPartsFactory f = CommonPartsFactory.getInstance();
        CpProviderData data = f.createCpProviderData(f.createCpPortOwner(owner, 0));
        data.setConfigMethod(CpProviderData.CONFIG_CPMGR);
        data.setLogMethod(CpProviderData.LOG_OFF);
        CpMessageUser cpm = f.createCpMessageUser(CpConst.CP_MANAGER_ID, CpConst.CP_MANAGER_ID, 0);
        cpm.addTcpAddress("127.0.0.1", cpManagerPort);
        data.setRemoteCpManager(cpm);
        CpMessageProvider p = f.createProvider(data);
        // Recorded before the listener is added, so stop still closes the provider if a later step
        // throws.
        providers.add(p);
        p.addCpEventListener(r);
        return p;
    }

    @Test
    public void manuallySetAddressIsTheAddressOfTheProcess() throws Exception
    {
        int port = startCpManager();
        // Cleared in finally, so later tests in the same JVM see no such property.
        System.setProperty("com.ericsson.jcp_ip_addresses", "[127.0.0.1]");
        try {
            CpMessageProvider p = provider(CpConst.USER01_ID, port, new Recorder(CpConst.USER01_ID));
            p.registerLocalUsers();
            // After registration, the first server address must be the one given in the property.
            assertEquals("127.0.0.1", ((CpTcpAddress) p.getServerManager().getServerAddresses().get(0)).getHost());
        } finally {
            System.clearProperty("com.ericsson.jcp_ip_addresses");
        }
    }

    @Test
    public void twoProcessesConfiguredByTheCpManagerExchangeMessages() throws Exception
    {
        int port = startCpManager();
        Recorder user01 = new Recorder(CpConst.USER01_ID);
        CpMessageProvider p1 = provider(CpConst.USER01_ID, port, user01);
        p1.registerLocalUsers();
        // subscribed before TCAP is there
        p1.subscribeOnCpProcessEvent(p1.findLocalUser(CpConst.USER01_ID),
                                     p1.findRemoteUser(CpConst.TCAP_ID, 0));

        Recorder tcap = new Recorder(CpConst.TCAP_ID);
        CpMessageProvider p2 = provider(CpConst.TCAP_ID, port, tcap);
        p2.registerLocalUsers();
        // Registering TCAP must raise an open process event for the subscribed TCAP at USER01
        // before next gives up, with 10 as its limit.
        CpProcessEvent open = (CpProcessEvent) next(user01.events, 10);
        assertEquals(CpProcessEvent.USER_STATE_OPEN, open.getUserState());
        assertEquals(CpConst.TCAP_ID, open.getSubscribedUser().getUserId());

        // USER01 is known to TCAP from the CP manager's redirect table
        assertEquals(CpConst.USER01_ID, p2.findRemoteUser(CpConst.USER01_ID, 0).getPortOwnerId());
        // Messages flow only after connectUsers; each recorder hands back what arrived, in order,
        // through next.
        p1.connectUsers(p1.findLocalUser(CpConst.USER01_ID), p1.findRemoteUser(CpConst.TCAP_ID, 0));
        p1.sendMessage(message(CpConst.USER01_ID, CpConst.TCAP_ID, 0, "to tcap"));
        assertEquals("to tcap", text(next(tcap.messages, 10)));
        p2.sendMessage(message(CpConst.TCAP_ID, CpConst.USER01_ID, 0, "to user01"));
        assertEquals("to user01", text(next(user01.messages, 10)));

        // Closing TCAP must reach USER01 as a closed process event; p2 is dropped from the list so
        // stop does not close it again.
        p2.close();
        providers.remove(p2);
        CpEvent closed = null;
        // Skips events of other kinds until a CpProcessEvent arrives; if next returns null first,
        // closed stays null and the assertion below fails the test.
        for (CpEvent e; (e = next(user01.events, 10)) != null; )
            if (e instanceof CpProcessEvent) {
                closed = e;
                break;
            }
        assertEquals(CpProcessEvent.USER_STATE_CLOSED, ((CpProcessEvent) closed).getUserState());
    }

    /**
     * The timeout ends the test if registration blocks on the half-answered connection.
     */
    @Test(timeout = 60000)
    public void cpManagerDroppingBeforeEndOfConfigFailsRegistration() throws Exception
    {
        // Port 0 lets the system choose a free port, which getLocalPort reads back for the
        // provider.
        final ServerSocket fake = new ServerSocket(0);
        Thread t = new Thread(() -> {
            try (Socket s = fake.accept()) {
                // Reads six bytes, then as many further bytes as the sixth of them gives, without
                // inspecting their content.
                byte[] head = new byte[6];
                new java.io.DataInputStream(s.getInputStream()).readFully(head);
                s.getInputStream().read(new byte[head[5]]);
                OutputStream out = s.getOutputStream();
                out.write(new byte[] { 51, 0, 0, 4, 10, 0, 2, 0, 0 }); // connected ...
                out.flush();
                // Holds the socket open briefly after the reply; try-with-resources then closes
                // it, so nothing more is sent.
                Thread.sleep(300);
            } catch (Exception e) {
                // ... and gone
            }
        });
        t.start();
        CpMessageProvider p = provider(CpConst.USER01_ID, fake.getLocalPort(), new Recorder(CpConst.USER01_ID));
        try {
            p.registerLocalUsers();
            fail("registered without a configuration");
        } catch (CpException e) {
            // the connection's error
            assertTrue(e.toString(), e.getError() == 1011 || e.getError() == 1300);
        } finally {
            // Closing the server socket also makes a pending accept throw, so the thread ends even
            // if no client connected.
            fake.close();
        }
    }
}
