/*
 * Checks that two local users can exchange a message when the protocol version constant is 23.
 */
package ericsson.ein.ss7.commonparts;

import static ericsson.ein.ss7.commonparts.Recorder.message;
import static ericsson.ein.ss7.commonparts.Recorder.next;
import static ericsson.ein.ss7.commonparts.Recorder.text;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/** Runs with -Dcom.ericsson.jcp_protocol_version=23 (see pom.xml). */
public class ProtocolV23Test
{
    @Test
    public void localUsersExchangeAtVersion23() throws Exception
    {
        // Fails right away when the version property was not set for this run.
        assertEquals(23, CpConst.CP_VERSION);
        // Logging is off, so the log directory "." receives no trace files.
        CpMessageProvider p = Recorder.apiProvider(CpConst.USER01_ID, CpProviderData.LOG_OFF, new File("."));
        try {
            Recorder[] r = Recorder.connectLocal(p, CpConst.USER01_ID, CpConst.USER02_ID);
            p.sendMessage(message(CpConst.USER01_ID, CpConst.USER02_ID, 0, "v23"));
            assertEquals("v23", text(next(r[1].messages, 5)));
        } finally {
            p.close();
        }
    }
}
