/*
 * Tests that PrivateConConf and PrivateConReq read handshake primitives from byte streams and
 * consume exactly their own octets, even when the stream delivers them in two pieces. It also
 * tests that CommonPartsFactory reads a TCP address to its stated length, or throws IOException
 * when that length does not fit. Each test builds its input with stream().
 */
package ericsson.ein.ss7.commonparts.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ericsson.ein.ss7.commonparts.CommonPartsFactory;
import ericsson.ein.ss7.commonparts.CpTcpAddress;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.junit.Test;

/** Handshake primitives and addresses read from the stream (CP protocol version 10). */
public class HandshakeTest
{
    /**
     * Each int is cast to byte, so only its low eight bits are kept; ByteArrayInputStream.read()
     * gives them back as 0 to 255.
     */
    private static InputStream stream(int... octets)
    {
        byte[] b = new byte[octets.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) octets[i];
        return new ByteArrayInputStream(b);
    }

    @Test
    public void confirmOfVersion14GivesItsPseudoIdAndIsReadWhole() throws Exception
    {
        // After create, read() returning -1 shows that all nine octets were consumed, the trailing
        // 0 included.
        InputStream in = stream(51, 0, 0, 3, 14, 2, 1, 7, 0);
        PrivateConConf conf = PrivateConConf.create(in);
        assertEquals(51, conf.getPrimitiveId());
        assertEquals(7, conf.getPseudoId());
        assertEquals(-1, in.read());
    }

    @Test
    public void primitivesArrivingInTwoSegmentsAreReadWhole() throws Exception
    {
        // A SequenceInputStream read returns only what its current part holds, six octets here, so
        // create must keep reading until the second part supplies the rest.
        PrivateConConf conf = PrivateConConf.create(
            new SequenceInputStream(stream(51, 0, 0, 4, 10, 2), stream(1, 7, 0)));
        assertEquals(7, conf.getPseudoId());
        PrivateConReq req = PrivateConReq.create(
            new SequenceInputStream(stream(50, 4, 0, 10, 0, 7, 13, 0, 1, 5), stream(10, 0, 3)));
        assertEquals(3, req.getToInstance());
    }

    @Test
    public void addressesAreReadToTheirLengthOrRefused() throws Exception
    {
        CommonPartsFactory f = CommonPartsFactory.getInstance();
        // IPv4 without the two extra octets before the port: still 16 octets
        InputStream in = stream(16, 0, 0x43, 0x29, 127, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 99);
        // The bytes 0x43, 0x29 after the first two octets give the port 0x4329 = 17193, and the
        // final 99 lies outside the address: reading it back shows the reader stopped exactly at
        // the address end.
        CpTcpAddress adr = (CpTcpAddress) f.createCpAddress(in, 1, false);
        assertEquals("127.0.0.1", adr.getHost());
        assertEquals(17193, adr.getPort());
        assertEquals(99, in.read());
        try {
            // An address with 14 as its length octet and IPv4 data must throw IOException rather
            // than return an address; the last argument is true here, unlike the first call.
            f.createCpAddress(stream(14, 0, 0x10, 0, 0x43, 0x29, 127, 0, 0, 1), 1, true);
            fail("an IPv4 address of 14 octets was read");
        } catch (IOException e) {
        }
    }
}
