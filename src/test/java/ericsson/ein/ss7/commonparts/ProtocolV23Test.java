package ericsson.ein.ss7.commonparts;

import static ericsson.ein.ss7.commonparts.Recorder.message;
import static ericsson.ein.ss7.commonparts.Recorder.next;
import static ericsson.ein.ss7.commonparts.Recorder.text;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Runs with -Dcom.ericsson.jcp_protocol_version=23 (see pom.xml). */
public class ProtocolV23Test
{
    static CpMessageProvider apiProvider(int owner) throws CpException
    {
        CommonPartsFactory f = CommonPartsFactory.getInstance();
        CpProviderData data = f.createCpProviderData(f.createCpPortOwner(owner, 0));
        data.setConfigMethod(CpProviderData.CONFIG_API);
        data.setLogMethod(CpProviderData.LOG_OFF);
        return f.createProvider(data);
    }

    @Test
    public void localUsersExchangeAtVersion23() throws Exception
    {
        assertEquals(23, CpConst.CP_VERSION);
        CpMessageProvider p = apiProvider(CpConst.USER01_ID);
        try {
            Recorder r1 = new Recorder(CpConst.USER01_ID);
            Recorder r2 = new Recorder(CpConst.USER02_ID);
            p.addCpEventListener(r1);
            p.addCpEventListener(r2);
            CommonPartsFactory f = CommonPartsFactory.getInstance();
            p.connectUsers(f.createCpMessageUser(CpConst.USER01_ID, CpConst.USER01_ID, 0),
                           f.createCpMessageUser(CpConst.USER02_ID, CpConst.USER01_ID, 0));
            p.sendMessage(message(CpConst.USER01_ID, CpConst.USER02_ID, 0, "v23"));
            assertEquals("v23", text(next(r2.messages, 5)));
        } finally {
            p.close();
        }
    }
}
