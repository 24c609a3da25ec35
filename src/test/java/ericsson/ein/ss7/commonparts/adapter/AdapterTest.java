package ericsson.ein.ss7.commonparts.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ericsson.ein.ss7.commonparts.CommonPartsFactory;
import ericsson.ein.ss7.commonparts.ConfigurationTest;
import ericsson.ein.ss7.commonparts.CpConst;
import ericsson.ein.ss7.commonparts.CpException;
import ericsson.ein.ss7.commonparts.CpMessage;
import ericsson.ein.ss7.commonparts.CpMessageListener;
import ericsson.ein.ss7.commonparts.CpMessageProvider;
import ericsson.ein.ss7.commonparts.CpMessageUser;
import ericsson.ein.ss7.commonparts.CpProviderData;
import ericsson.ein.ss7.commonparts.Recorder;
import ericsson.ein.ss7.commonparts.example.CpExample;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.File;
import java.nio.file.Files;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests the Adapter base class through TestAdapter over one API provider. On that provider, a Peer
 * listening as DUP answers each request of a small test protocol, replying to TUP. Before each
 * test, the adapter is attached to the provider as TUP and its confirm and indication events go to
 * queues. connectTo DUP then runs bind, which sends BIND_REQ and waits for BIND_CONF.
 * processAsynchMsg sorts incoming messages. ERROR either wakes a waiting send or is kept for
 * clearSendAsynchError, IND becomes an indication, and anything else becomes a confirm. SILENT_REQ
 * gets no answer, so it is used for timeouts. The last test uses a file provider and restarts a
 * CpExample peer process twice.
 */
public class AdapterTest
{
    // primitives of the test protocol
    static final int BIND_REQ = 1, BIND_CONF = 2, REQ = 3, CONF = 4, IND = 5,
        ERROR = 6, ERROR_REQ = 7, SILENT_REQ = 8, COLLECT_REQ = 9, TRIGGER_IND = 10;

    /** An application's adapter: binds with a request, fires confirms and indications. */
    static class TestAdapter extends Adapter
    {
        TestAdapter() throws AdapterException
        {
            super();
        }

        protected void bind() throws AdapterException
        {
            // Blocks until BIND_CONF arrives, so connectTo fails if the peer does not answer
            // within the adapter's timeout.
            send(new byte[] { 0 }, 1, BIND_REQ, BIND_CONF);
        }

        protected void unbind()
        {
        }

        protected void processAsynchMsg(CpMessage msg)
        {
            // Both ERROR checks come before the IND check, so an error is never delivered as a
            // confirm or an indication.
            if (msg.getPrimitive() == ERROR && getMessageBox().getExpectedPrimitive() != -1)
                notifyErrorMessage(msg);        // a send() waits
            else if (msg.getPrimitive() == ERROR)
                notifyErrorMessageDelayed(msg); // for clearSendAsynchError()
            else if (msg.getPrimitive() == IND)
                fireIndication(new IndicationEvent(this, msg) { });
            else
                fireConfirm(new ConfirmEvent(this, msg) { });
        }
    }

    /** The peer user 11: answers each request. */
    static class Peer implements CpMessageListener
    {
        final CpMessageProvider provider;

        Peer(CpMessageProvider provider)
        {
            this.provider = provider;
        }

        public int getUserIdent()
        {
            return CpConst.DUP_ID;
        }

        public void processCpMessage(CpMessage m)
        {
            int p = m.getPrimitive();
            // SILENT_REQ and the answer primitives themselves match no branch and get no reply.
            // COLLECT_REQ gets three CONF replies.
            if (p == BIND_REQ) answer(BIND_CONF);
            if (p == REQ) answer(CONF);
            if (p == ERROR_REQ) answer(ERROR);
            if (p == TRIGGER_IND) answer(IND);
            if (p == COLLECT_REQ) { answer(CONF); answer(CONF); answer(CONF); }
        }

        void answer(int primitive)
        {
            try {
                // Each answer goes from DUP to TUP instance 0 with size 1 and no data set.
                CpMessage msg = CommonPartsFactory.getInstance().createCpMessage(1);
                msg.setSender(CpConst.DUP_ID);
                msg.setReceiver(CpConst.TUP_ID);
                msg.setPrimitive(primitive);
                msg.setSize(1);
                msg.setRemoteInstanceId(0);
                provider.sendMessage(msg);
            } catch (CpException e) {
                // Wrapped unchecked because processCpMessage cannot throw the checked CpException.
                throw new RuntimeException(e);
            }
        }

        public void processCpException(CpException err)
        {
        }
    }

    final BlockingQueue<PrimitiveEvent> confirms = new LinkedBlockingQueue<PrimitiveEvent>();
    final BlockingQueue<PrimitiveEvent> indications = new LinkedBlockingQueue<PrimitiveEvent>();
    CpMessageProvider provider;
    TestAdapter adapter;

    @Before
    public void bindAdapter() throws Exception
    {
        CommonPartsFactory f = CommonPartsFactory.getInstance();
        provider = Recorder.apiProvider(CpConst.USER01_ID, CpProviderData.LOG_OFF, new File("."));
        // The Peer is registered before the adapter connects, so the BIND_REQ sent during
        // connectTo is answered.
        provider.addCpMessageListener(new Peer(provider));
        adapter = new TestAdapter();
        adapter.setCpMessageProvider(provider);
        adapter.setUser(f.createCpMessageUser(CpConst.TUP_ID, CpConst.USER01_ID, 0));
        adapter.addAdapterEventListener(new AdapterEventListener() {
            public void processAdapterException(AdapterException e) { }
            public void processIndication(IndicationEvent ie) { indications.add(ie); }
            public void processConfirm(ConfirmEvent ce) { confirms.add(ce); }
        });
        // Set before connectTo, so the bind waits at most 3000 ms. The timing test below shows the
        // unit is milliseconds.
        adapter.setTimeout(3000);
        adapter.connectTo(f.createCpMessageUser(CpConst.DUP_ID, CpConst.USER01_ID, 0)); // binds
    }

    @After
    public void close() throws Exception
    {
        adapter.close();
    }

    @Test
    public void bindThenSendGetsConfirm() throws Exception
    {
        assertTrue(adapter.isConnected());
        // send returns the answering message, here the CONF for REQ.
        assertEquals(CONF, adapter.send(new byte[] { 1 }, 1, REQ, CONF).getPrimitive());
    }

    @Test
    public void indicationIsFired() throws Exception
    {
        adapter.sendAsynch(new byte[] { 1 }, 1, TRIGGER_IND);
        PrimitiveEvent ie = indications.poll(5, TimeUnit.SECONDS);
        assertNotNull(ie);
        assertEquals(IND, ie.getPrimitiveId());
    }

    @Test
    public void asynchConfirmsAfterSend() throws Exception
    {
        adapter.send(new byte[] { 1 }, 1, REQ, CONF);
        // Three asynchronous REQs must each produce a confirm event even after a synchronous send,
        // and an indication must still follow.
        for (int i = 0; i < 3; i++)
            adapter.sendAsynch(new byte[] { 1 }, 1, REQ);
        for (int i = 0; i < 3; i++)
            assertNotNull("confirm " + i, confirms.poll(5, TimeUnit.SECONDS));
        adapter.sendAsynch(new byte[] { 1 }, 1, TRIGGER_IND);
        assertNotNull(indications.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void sendTimesOut() throws Exception
    {
        adapter.setTimeout(300);
        try {
            adapter.send(new byte[] { 1 }, 1, SILENT_REQ, CONF);
            fail("no timeout");
        } catch (AdapterException e) {
            // A send whose expected primitive never comes must fail with 800049 after 300 ms.
            assertEquals(800049, e.getError());
        }
    }

    @Test
    public void sendAndCollectGathersConfirms() throws Exception
    {
        final int[] count = { 0 };
        // The collector stops after three messages, so the send ends once the three CONF answers
        // are gathered.
        adapter.sendAndCollect(new byte[] { 1 }, 1, COLLECT_REQ, CONF, new MessageCollector() {
            public void collectMessage(CpMessage message) { count[0]++; }
            public boolean isMoreMessages() { return count[0] < 3; }
        });
        assertEquals(3, count[0]);
        // None of the collected confirms may also reach the confirm listeners.
        assertNull(confirms.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void errorMessageThenSendIsNotTimedOutEarly() throws Exception
    {
        adapter.setTimeout(1500);
        try {
            adapter.send(new byte[] { 1 }, 1, ERROR_REQ, CONF);
            fail("no error");
        } catch (AdapterException e) {
            // The ERROR answer makes the waiting send fail with 800042.
            assertEquals(800042, e.getError());
        }
        // After 1000 ms of the first send's 1500 ms, a leftover timer would fire about 500 ms into
        // the next send.
        Thread.sleep(1000);
        // the first send's timer would expire during this one
        adapter.setTimeout(1500);
        long start = System.currentTimeMillis();
        try {
            adapter.send(new byte[] { 1 }, 1, SILENT_REQ, CONF);
            fail("no timeout");
        } catch (AdapterException e) {
            assertEquals(800049, e.getError());
        }
        // The second send must last at least 1400 ms, just under its own 1500 ms, proving it was
        // not ended by the earlier timer.
        assertTrue(System.currentTimeMillis() - start >= 1400);
    }

    @Test
    public void errorAnswerToSendAsynchIsKeptAndDeliveryGoesOn() throws Exception
    {
        adapter.sendAsynch(new byte[] { 1 }, 1, ERROR_REQ);
        CpMessage error = null;
        // Polls up to 50 times, 100 ms apart (about five seconds), because the ERROR answer
        // arrives asynchronously.
        for (int i = 0; i < 50 && error == null; i++) {
            Thread.sleep(100);
            error = adapter.clearSendAsynchError();
        }
        assertNotNull(error);
        assertEquals(ERROR, error.getPrimitive());
        // After the error is cleared, confirms and indications must still be delivered.
        adapter.sendAsynch(new byte[] { 1 }, 1, REQ);
        assertEquals(CONF, confirms.poll(5, TimeUnit.SECONDS).getPrimitiveId());
        adapter.sendAsynch(new byte[] { 1 }, 1, TRIGGER_IND);
        assertNotNull(indications.poll(5, TimeUnit.SECONDS));
    }

    /** An adapter on a FILE provider reconnects to a peer process that went away. */
    @Test
    public void reconnectsAfterPeerProcessRestart() throws Exception
    {
        File dir = Files.createTempDirectory("adapter").toFile();
        // Fresh ports are written into a private configuration in its own temporary folder, shared
        // by this provider and the peer JVM.
        File cnf = ConfigurationTest.write(new File(dir, "cp.cnf"),
            "MSGBEGIN", "MSGINTERACT USER01 USER01", "MSGINTERACT TCAP TCAP",
            "MSGIPA TCAP 127.0.0.1 " + Recorder.freePort(), "MSGIPA USER01 127.0.0.1 " + Recorder.freePort(),
            "MSGHBRATE 500", "MSGHBLOST 3", "MSGEND");
        CpMessageProvider fileProvider = ConfigurationTest.fileProvider(
            CpConst.USER01_ID, cnf, CpProviderData.FILE_FORMAT_ASCII);
        final BlockingQueue<AdapterException> down = new LinkedBlockingQueue<AdapterException>();
        // The bind is overridden to do nothing, so connectTo only connects and sends no BIND_REQ.
        TestAdapter a = new TestAdapter() {
            protected void bind() { }
        };
        a.setCpMessageProvider(fileProvider);
        a.setUser(fileProvider.findLocalUser(CpConst.USER01_ID));
        a.addAdapterEventListener(new AdapterEventListener() {
            public void processAdapterException(AdapterException e) { down.add(e); }
            public void processIndication(IndicationEvent ie) { }
            public void processConfirm(ConfirmEvent ce) { }
        });
        Process peer = null;
        try {
            // Registered once, before the first round. Both rounds reuse the same local user and
            // configuration.
            fileProvider.registerLocalUsers();
            for (int round = 0; round < 2; round++) {
                peer = Recorder.java(dir,
                    CpExample.class.getName(), cnf.getPath(), "TCAP");
                // Retries the connect until the newly launched peer accepts.
                connectWhenUp(a, fileProvider.findRemoteUser(CpConst.TCAP_ID, 0));
                // A message with primitive 1 is sent, and a reply with primitive 1 is expected.
                assertEquals(1, a.send(new byte[] { 'x' }, 1, 1, 1).getPrimitive());
                peer.destroyForcibly().waitFor();
                // Killing the peer must produce an adapter exception within ten seconds and leave
                // the adapter disconnected. The second round then checks that it can connect
                // again.
                assertNotNull(down.poll(10, TimeUnit.SECONDS));
                assertTrue(!a.isConnected());
            }
        } finally {
            if (peer != null)
                peer.destroyForcibly();
            a.close();
        }
    }

    private static void connectWhenUp(Adapter a, CpMessageUser peer) throws Exception
    {
        for (int i = 0; ; i++) {
            try {
                a.connectTo(peer);
                return;
            } catch (AdapterException e) {
                // Only errors whose stack trace contains "Error code: 1016" are retried, 200 ms
                // apart, for at most 102 attempts (about 20 seconds). Any other error is rethrown
                // at once.
                if (i > 100 || !Tools.getStackTrace(e).contains("Error code: 1016")) // peer not up yet
                    throw e;
                Thread.sleep(200);
            }
        }
    }
}
