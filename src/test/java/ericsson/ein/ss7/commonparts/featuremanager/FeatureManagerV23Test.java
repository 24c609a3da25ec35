/*
 * Tests the feature manager under protocol version 23 in two ways. The first test uses an
 * API-configured provider: activating the test feature enables it and subscribes instance type 1,
 * then a process status update runs the subscribed callback, which disables the feature locally.
 * The second test starts a peer JVM running CpExample as TCAP and sends feature info over a USER01
 * to TCAP connection. It then checks that the same connection still carries an ordinary message
 * and its answer. Each test closes its provider in finally, and the second also kills the peer, so
 * a failed assertion leaves no sockets or processes behind.
 */
package ericsson.ein.ss7.commonparts.featuremanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ericsson.ein.ss7.commonparts.CommonPartsFactory;
import ericsson.ein.ss7.commonparts.ConfigurationTest;
import ericsson.ein.ss7.commonparts.CpConst;
import ericsson.ein.ss7.commonparts.CpEvent;
import ericsson.ein.ss7.commonparts.CpEventListener;
import ericsson.ein.ss7.commonparts.CpException;
import ericsson.ein.ss7.commonparts.CpMessage;
import ericsson.ein.ss7.commonparts.CpMessageProvider;
import ericsson.ein.ss7.commonparts.CpMessageUser;
import ericsson.ein.ss7.commonparts.CpProviderData;
import ericsson.ein.ss7.commonparts.Recorder;
import ericsson.ein.ss7.commonparts.example.CpExample;
import ericsson.ein.ss7.commonparts.featuremanager.features.AbstractFeature;
import ericsson.ein.ss7.commonparts.featuremanager.features.FeatureID;
import ericsson.ein.ss7.commonparts.featuremanager.features.FeatureStatus;
import ericsson.ein.ss7.commonparts.featuremanager.features.InstanceType;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs with -Dcom.ericsson.jcp_protocol_version=23 and the test feature on, id 1 (see pom.xml).
 */
public class FeatureManagerV23Test
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void testFeatureEnabledSubscribedAndCallbackRun() throws Exception
    {
        CpMessageProvider p = Recorder.apiProvider(CpConst.USER01_ID, CpProviderData.LOG_OFF, new File("."));
        try {
            CpFeatureManager fm = p.getFeatureManager();
            FeatureID test = new FeatureID(1);
            // The checks below depend on this call having run first; without it the feature is not
            // expected to be enabled.
            fm.activateTestFeature();
            assertTrue(fm.isFeatureEnabled(test));
            assertEquals(FeatureStatus.ENABLED.intValue(), fm.getOwnFeatureStatus(test).intValue());
            InstanceType fe = new InstanceType(1);
            // Both subscriptions must exist for instance type 1; the update below relies on them
            // to reach the callback.
            assertTrue(fm.hasProcessSubscribtion(fe) && fm.hasStackSubscribtion(fe));

            // a remote FE process reports the feature: the subscribed callback disables it here
            fm.updateFeatureProcessStatus(AbstractFeature.createFeature(test, fe), FeatureStatus.ENABLED, 2);
            // The status recorded for the remote process at instance 2 stays ENABLED while
            // isFeatureEnabled turns false, so remote status and local state are kept apart.
            assertEquals(FeatureStatus.ENABLED.intValue(),
                         fm.getProcessFeatureStatus(AbstractFeature.createFeature(test, fe), 2).intValue());
            assertFalse(fm.isFeatureEnabled(test));
        } finally {
            p.close();
        }
    }

    @Test
    public void featureInfoReceivedByAnotherProcessWhoseConnectionStillCarriesMessages() throws Exception
    {
        // USER01 and TCAP each get a free local port, and both sides run with the same heartbeat
        // settings from this file.
        File cnf = ConfigurationTest.write(tmp.newFile("cp.cnf"), "MSGBEGIN",
            "MSGINTERACT USER01 USER01", "MSGINTERACT TCAP TCAP",
            "MSGIPA TCAP 127.0.0.1 " + Recorder.freePort(), "MSGIPA USER01 127.0.0.1 " + Recorder.freePort(),
            "MSGHBRATE 1000", "MSGHBLOST 3", "MSGEND");
        // The peer runs the same file under the same protocol version with the argument TCAP, so
        // it plays the remote TCAP user that the provider connects to.
        Process peer = Recorder.java(tmp.getRoot(), "-Dcom.ericsson.jcp_protocol_version=23",
            CpExample.class.getName(), cnf.getPath(), "TCAP");
        CpMessageProvider p = ConfigurationTest.fileProvider(CpConst.USER01_ID, cnf, CpProviderData.FILE_FORMAT_ASCII);
        // Messages arrive on a provider thread; the blocking queue hands them to the test thread,
        // which waits for them with a timeout.
        final BlockingQueue<CpMessage> answers = new LinkedBlockingQueue<CpMessage>();
        try {
            p.addCpEventListener(new CpEventListener() {
                public int getUserIdent() { return CpConst.USER01_ID; }
                public void processCpMessage(CpMessage m) { answers.add(m); }
                public void processCpException(CpException e) { }
                public void processCpEvent(CpEvent e) { }
            });
            p.registerLocalUsers();
            CpMessageUser from = p.findLocalUser(CpConst.USER01_ID);
            CpMessageUser to = p.findRemoteUser(CpConst.TCAP_ID, 0);
            p.connectUsers(from, to, 200, 30000);

            p.getFeatureManager().sendFeatureInfo(from, to, new FeatureID[] { new FeatureID(1) },
                new FeatureStatus[] { FeatureStatus.ENABLED }, CpFeatureManager.FEATURE_STATUS_SCOPE_PROCESS);

            // The size 5 matches the five bytes of "after"; the expected answer contains this
            // text, which shows the message went through after the feature info.
            CpMessage msg = f().createCpMessage(5);
            msg.setSender(CpConst.USER01_ID);
            msg.setReceiver(CpConst.TCAP_ID);
            msg.setPrimitive(1);
            msg.setData("after".getBytes());
            msg.setSize(5);
            msg.setRemoteInstanceId(0);
            p.sendMessage(msg);
            // If nothing arrives within ten seconds, poll returns null, and answer.getData() then
            // fails the test instead of letting it hang.
            CpMessage answer = answers.poll(10, TimeUnit.SECONDS);
            assertEquals("TCAP got after", new String(answer.getData(), 0, answer.getSize()));
        } finally {
            p.close();
            peer.destroyForcibly();
        }
    }

    private static CommonPartsFactory f()
    {
        return CommonPartsFactory.getInstance();
    }
}
