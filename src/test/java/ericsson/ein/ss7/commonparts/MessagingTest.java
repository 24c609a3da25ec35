/*
 * Checks messaging of a USER01 provider with local users, with a second JVM running CpExample as
 * TCAP, with a raw socket peer, and with timers, subscriptions and error codes. cnf writes a
 * configuration with fresh ports and stores the TCAP port in tcapPort. startUser01 builds a
 * file-configured provider, attaches a Recorder and registers the local users. Results are read
 * from the Recorder queues with timeouts. The stop method closes user01 and kills peer after each
 * test, so tests store what they start in these fields. A test that closes the provider itself
 * sets user01 to null.
 */
package ericsson.ein.ss7.commonparts;

import static ericsson.ein.ss7.commonparts.ConfigurationTest.fileProvider;
import static ericsson.ein.ss7.commonparts.ConfigurationTest.write;
import static ericsson.ein.ss7.commonparts.Recorder.message;
import static ericsson.ein.ss7.commonparts.Recorder.next;
import static ericsson.ein.ss7.commonparts.Recorder.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ericsson.ein.ss7.commonparts.example.CpExample;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MessagingTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CpMessageProvider user01;
    private Process peer;
    /**
     * Set as a side effect of cnf, so it is valid only after cnf has run in the same test.
     */
    private int tcapPort;

    @After
    public void stop()
    {
        if (user01 != null)
            user01.close();
        // Kills the child JVM forcibly, so no peer outlives the test, including one suspended by
        // kill -STOP.
        if (peer != null)
            peer.destroyForcibly();
    }

    /** The cp.cnf of the exchange, with free ports; no MSGBUFSIZE line. */
    private File cnf(String... extra) throws Exception
    {
        // The array holds the seven base lines, then the extras, then MSGEND in the last slot.
        // With one extra line there are 9 slots: base in 0..6, the extra in 7 and MSGEND in 8.
        String[] lines = new String[8 + extra.length];
        // Each address gets a port that is unused when chosen. The TCAP port is also kept for
        // tests that address the peer directly.
        String[] base = { "MSGBEGIN", "MSGINTERACT USER01 USER01", "MSGINTERACT TCAP TCAP",
            "MSGIPA TCAP 127.0.0.1 " + (tcapPort = Recorder.freePort()), "MSGIPA USER01 127.0.0.1 " + Recorder.freePort(),
            "MSGHBRATE 500", "MSGHBLOST 3" };
        System.arraycopy(base, 0, lines, 0, base.length);
        System.arraycopy(extra, 0, lines, base.length, extra.length);
        lines[lines.length - 1] = "MSGEND";
        // TemporaryFolder.newFile throws if cp.cnf already exists, so cnf can be called only once
        // per test.
        return write(tmp.newFile("cp.cnf"), lines);
    }

    private Recorder startUser01(File cnf) throws Exception
    {
        user01 = fileProvider(CpConst.USER01_ID, cnf, CpProviderData.FILE_FORMAT_ASCII);
        Recorder r = new Recorder(CpConst.USER01_ID);
        user01.addCpEventListener(r);
        // Registers the local users only after the listener has been added.
        user01.registerLocalUsers();
        return r;
    }

    private void connect(long timeout) throws Exception
    {
        // Both ends come from the configuration: local USER01 and remote TCAP instance 0. The 200
        // and the caller's timeout are passed to connectUsers.
        user01.connectUsers(user01.findLocalUser(CpConst.USER01_ID),
                            user01.findRemoteUser(CpConst.TCAP_ID, 0), 200, timeout);
    }

    @Test
    public void twoProcessesExchangeAndDisconnect() throws Exception
    {
        File cnf = cnf();
        Recorder r = startUser01(cnf);
        // the peer comes up late: the retrying connect waits for it
        peer = Recorder.java(tmp.getRoot(), CpExample.class.getName(), cnf.getPath(), "TCAP");
        // The peer JVM has just been launched, and its output goes to process.out in the temporary
        // root, which waitForOutput reads. The 30000 timeout covers its start-up.
        connect(30000);
        user01.sendMessage(message(CpConst.USER01_ID, CpConst.TCAP_ID, 0, "hello"));
        // The TCAP peer is expected to answer with "TCAP got " followed by the text it received.
        assertEquals("TCAP got hello", text(next(r.messages, 10)));

        CpMessageUser from = user01.findLocalUser(CpConst.USER01_ID);
        CpMessageUser to = user01.findRemoteUser(CpConst.TCAP_ID, 0);
        user01.disconnectUsers(from, to, false);
        assertFalse(user01.isConnected(from, to));
        try {
            user01.sendMessage(message(CpConst.USER01_ID, CpConst.TCAP_ID, 0, "after"));
            fail("sent without a connection");
        } catch (CpException e) {
            // Sending after the disconnect must fail with error 1003.
            assertEquals(1003, e.getError());
        }
        // connected again; closing reaches the peer
        connect(10000);
        // Closing the provider that is reconnected to the peer must make the peer report
        // CpException 1300 within ten seconds.
        user01.close();
        user01 = null;
        // user01 was set to null above, so stop does not close it a second time.
        assertTrue(waitForOutput("CpException 1300", 10));
    }

    @Test
    public void apiProviderExchangesWithRemoteProcess() throws Exception
    {
        peer = Recorder.java(tmp.getRoot(), CpExample.class.getName(), cnf().getPath(), "TCAP");
        // Calling cnf() in the line above also set tcapPort, which this API provider uses to reach
        // the peer without a configuration file.
        user01 = Recorder.apiProvider(CpConst.USER01_ID, CpProviderData.LOG_OFF, tmp.getRoot());
        Recorder r = new Recorder(CpConst.USER01_ID);
        user01.addCpEventListener(r);
        CommonPartsFactory f = CommonPartsFactory.getInstance();
        CpMessageUser tcap = f.createCpMessageUser(CpConst.TCAP_ID, CpConst.TCAP_ID, 0);
        tcap.getPortOwner().addTcpAddress("127.0.0.1", tcapPort);
        user01.connectUsers(f.createCpMessageUser(CpConst.USER01_ID, CpConst.USER01_ID, 0), tcap, 200, 30000);
        user01.sendMessage(message(CpConst.USER01_ID, CpConst.TCAP_ID, 0, "api"));
        assertEquals("TCAP got api", text(next(r.messages, 10)));
    }

    @Test
    public void refusedConnectionIsClosed() throws Exception
    {
        // This local ServerSocket hides the peer field, so stop never touches it and it is closed
        // in finally. It listens on a port the system chooses, on loopback, with a backlog of one.
        final ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final BlockingQueue<Object> closed = new LinkedBlockingQueue<Object>();
        Thread t = new Thread(() -> {
            try (Socket s = peer.accept()) {
                // The five-second read timeout keeps the thread from hanging if the provider
                // neither sends nor closes.
                s.setSoTimeout(5000);
                s.getInputStream().read(new byte[100]); // PRIVATE_CON_REQ
                // PRIVATE_CON_CONF, status OK, action 1: refused
                s.getOutputStream().write(new byte[] { 51, 0, 1, 4, 10, 0, 0, 0, 0 });
                // A read returning -1 means the provider closed the connection after the refusal,
                // and this queues Boolean true. Any exception is queued instead, so the assertion
                // below fails and shows it.
                closed.add(s.getInputStream().read() == -1);
            } catch (Exception e) {
                closed.add(e);
            }
        });
        t.start();
        try {
            user01 = Recorder.apiProvider(CpConst.USER01_ID, CpProviderData.LOG_OFF, tmp.getRoot());
            user01.addCpEventListener(new Recorder(CpConst.USER01_ID));
            CommonPartsFactory f = CommonPartsFactory.getInstance();
            CpMessageUser tcap = f.createCpMessageUser(CpConst.TCAP_ID, CpConst.TCAP_ID, 0);
            tcap.getPortOwner().addTcpAddress("127.0.0.1", peer.getLocalPort());
            try {
                // This connectUsers overload has no timeout arguments and is expected to fail with
                // 1016 once the peer refuses.
                user01.connectUsers(f.createCpMessageUser(CpConst.USER01_ID, CpConst.USER01_ID, 0), tcap);
                fail("connected although refused");
            } catch (CpException e) {
                assertEquals(1016, e.getError());
            }
            assertEquals(Boolean.TRUE, next(closed, 10));
        } finally {
            peer.close();
        }
    }

    @Test
    public void listenerOfTheHighestUserIdsIsAvailable() throws Exception
    {
        user01 = Recorder.apiProvider(CpConst.USER01_ID, CpProviderData.LOG_OFF, tmp.getRoot());
        // A Recorder for user id 301 must be the one available local listener.
        user01.addCpEventListener(new Recorder(301));
        assertEquals(1, user01.getProxyHandler().getAvailableLocalListeners().length);
    }

    private boolean waitForOutput(String text, int seconds) throws Exception
    {
        // Makes seconds * 10 attempts, 100 ms apart, and rereads the whole file each time. For
        // example, 10 seconds gives 100 reads.
        for (int i = 0; i < seconds * 10; i++) {
            if (new String(Files.readAllBytes(new File(tmp.getRoot(), "process.out").toPath())).contains(text))
                return true;
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void heartbeatLossIsReported() throws Exception
    {
        File cnf = cnf();
        peer = Recorder.java(tmp.getRoot(), CpExample.class.getName(), cnf.getPath(), "TCAP");
        Recorder r = startUser01(cnf);
        connect(30000);
        // SIGSTOP suspends the peer without closing its socket, so only the missing heartbeats can
        // reveal the loss. This needs a POSIX kill command on the host.
        new ProcessBuilder("kill", "-STOP", String.valueOf(peer.pid())).start().waitFor();
        CpException e = next(r.exceptions, 15);
        assertNotNull(e);
        // The lost heartbeat must arrive as an exception with error 1011 within 15 seconds.
        assertEquals(1011, e.getError());
    }

    @Test
    public void twoLocalUsersExchangeAndDisconnect() throws Exception
    {
        // The extra line adds USER02 under port owner USER01, so both users are local to this
        // provider.
        File cnf = cnf("MSGINTERACT USER02 USER01");
        Recorder r = startUser01(cnf);
        Recorder r2 = new Recorder(CpConst.USER02_ID);
        user01.addCpEventListener(r2);
        CpMessageUser from = user01.findLocalUser(CpConst.USER01_ID);
        CpMessageUser to = user01.findLocalUser(CpConst.USER02_ID);
        user01.connectUsers(from, to);
        user01.sendMessage(message(CpConst.USER01_ID, CpConst.USER02_ID, 0, "local"));
        assertEquals("local", text(next(r2.messages, 5)));
        user01.sendMessage(message(CpConst.USER02_ID, CpConst.USER01_ID, 0, "back"));
        assertEquals("back", text(next(r.messages, 5)));

        user01.disconnectUsers(from, to, true); // delayed
        // Even the delayed disconnect must report the pair as not connected right after the call.
        assertFalse(user01.isConnected(from, to));
        user01.connectUsers(from, to);
        user01.disconnectUsers(from, to, false);
        assertFalse(user01.isConnected(from, to));
    }

    @Test
    public void timerFiresAndCancelledTimerDoesNot() throws Exception
    {
        Recorder r = startUser01(cnf());
        CommonPartsFactory f = CommonPartsFactory.getInstance();
        // The 300 ms timer is cancelled before it is due. The 600 ms timer must be the only event.
        CpTimer cancelled = f.createCpTimer(300, CpConst.USER01_ID, "cancelled");
        user01.startCpTimer(cancelled);
        user01.startCpTimer(f.createCpTimer(600, CpConst.USER01_ID, "fired"));
        user01.cancelCpTimer(cancelled);
        CpEvent event = next(r.events, 5);
        assertTrue(event instanceof CpTimerEvent);
        assertEquals("fired", ((CpTimerEvent) event).getCpTimer().getUserData());
        // A further one-second poll returning null shows the cancelled timer never fired.
        assertEquals(null, next(r.events, 1));
    }

    @Test
    public void removedListenerTakesItsTimersAlong() throws Exception
    {
        Recorder r = startUser01(cnf());
        user01.startCpTimer(new CpTimer(500, CpConst.USER01_ID, 0, "of the removed listener"));
        // A new Recorder for the same user gets no event within two seconds, although the timer
        // was due after 500 ms. The timer therefore left with the removed listener.
        user01.removeCpEventListener(r);
        Recorder r2 = new Recorder(CpConst.USER01_ID);
        user01.addCpEventListener(r2);
        assertNull(next(r2.events, 2));
    }

    @Test
    public void closedProviderServesAgainWhenAListenerIsAdded() throws Exception
    {
        user01 = Recorder.apiProvider(CpConst.USER01_ID, CpProviderData.LOG_OFF, tmp.getRoot());
        user01.close();
        // connectLocal adds listeners to the closed provider, which must make it deliver again.
        Recorder[] r = Recorder.connectLocal(user01, CpConst.USER01_ID, CpConst.USER02_ID);
        user01.sendMessage(message(CpConst.USER01_ID, CpConst.USER02_ID, 0, "again"));
        assertEquals("again", text(next(r[1].messages, 5)));
    }

    @Test
    public void messageWithoutDataAndUserWithoutOwnerAreUsable() throws Exception
    {
        CpMessage msg = message(CpConst.USER01_ID, CpConst.TCAP_ID, 0, "");
        msg.setData(null);
        // Duplicating a message with null data must keep null data and must not throw.
        assertNull(msg.duplicateByArea().getData());
        // A user built with the no-argument constructor has no port owner yet, but its port owner
        // id can still be set and read.
        CpMessageUser user = new CpMessageUser();
        user.setPortOwnerId(CpConst.TCAP_ID);
        assertEquals(CpConst.TCAP_ID, user.getPortOwnerId());
    }

    @Test
    public void subscriptionGivesOpenEvent() throws Exception
    {
        Recorder r = startUser01(cnf());
        user01.subscribeOnCpProcessEvent(user01.findLocalUser(CpConst.USER01_ID),
                                         user01.findRemoteUser(CpConst.TCAP_ID, 0));
        // Subscribing to TCAP must produce a process event in the open state for the subscribed
        // user.
        CpEvent event = next(r.events, 5);
        assertTrue(event instanceof CpProcessEvent);
        assertEquals(CpProcessEvent.USER_STATE_OPEN, ((CpProcessEvent) event).getUserState());
        assertEquals(CpConst.TCAP_ID, ((CpProcessEvent) event).getSubscribedUser().getUserId());
    }

    @Test
    public void unknownRemoteUserGives1016() throws Exception
    {
        startUser01(cnf());
        try {
            // MAP does not appear in the configuration, so the lookup must fail with 1016.
            user01.findRemoteUser(CpConst.MAP_ID, 0);
            fail("unknown user found");
        } catch (CpException e) {
            assertEquals(1016, e.getError());
        }
    }
}
