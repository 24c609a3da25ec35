/*
 * Checks several small utilities, one case each. A hash graph keeps no connection at a node's
 * neighbour once the node is cleared, and an id counter still holds its ids after wrapping. Hex
 * strings convert to octet values, and a shell command that floods its error stream still returns
 * its output. Stream readers throw EOFException at the end of data, and an object file releases
 * its descriptor after its last object is read.
 */
package ericsson.ein.ss7.commonparts.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void clearedNodeLeavesNoConnectionAtItsNeighbour()
    {
        EinSs7HashGraph graph = new EinSs7HashGraph(10, 0.75f);
        graph.addConnection(new EinSs7Int(1), new EinSs7Int(2), "1-2");
        graph.clearConnectionsFor(new EinSs7Int(1));
        assertFalse(graph.isConnected(new EinSs7Int(2)));
    }

    @Test
    public void counterContainsItsIdsAfterWrapping()
    {
        XIdCounter counter = new XIdCounter(1, 3, 0);
        for (int i = 0; i < 3; i++)
            counter.getNewYId();
        assertTrue(counter.contains(2));
        assertFalse(counter.contains(4));
    }

    @Test
    public void hexOfEvenLengthGivesItsBytesOnly()
    {
        assertArrayEquals(new int[] { 0x25, 0xff }, Tools.hexToBytes("25ff"));
        assertArrayEquals(new int[] { 0xff }, Tools.hexToBytes("ff"));
        // For an odd-length string the first digit alone forms the leading octet: "211" gives 2,
        // then 0x11.
        assertArrayEquals(new int[] { 2, 0x11 }, Tools.hexToBytes("211"));
    }

    @Test(timeout = 10000)
    public void commandWritingMuchToItsErrorStreamEnds() throws Exception
    {
        File script = tmp.newFile("noisy.sh");
        // The script writes a million octets to stderr before printing to stdout, more than a pipe
        // buffer holds, so the command only ends if its error stream is drained; the ten-second
        // timeout turns a hang into a failure.
        Files.write(script.toPath(), "head -c 1000000 /dev/zero >&2\necho done\n".getBytes());
        assertEquals("done\n", Tools.cmdExec("sh " + script.getPath()));
    }

    @Test
    public void endOfStreamIsNoData() throws Exception
    {
        try {
            Tools.readUOctet(new ByteArrayInputStream(new byte[0]));
            fail("octet read past the end");
        } catch (EOFException e) {
        }
        try {
            // A single octet does not complete the integer, so a read that runs out partway must
            // also end in EOFException.
            Tools.readLMInteger(new ByteArrayInputStream(new byte[] { 1 }));
            fail("integer read past the end");
        } catch (EOFException e) {
        }
    }

    @Test
    public void objectFileIsReleasedAtItsEnd() throws Exception
    {
        File file = tmp.newFile("objects.sob");
        ObjectFile objects = new ObjectFile(file);
        objects.writeObject("one");
        assertEquals("one", objects.readObject());
        try {
            objects.readObject();
            fail("read past the end");
        } catch (EOFException e) {
        }
        // On Linux, /proc/self/fd lists this JVM's open descriptors as symbolic links; none may
        // point at the file once its end has been read. A link that cannot be read, for example
        // one closed meanwhile, counts as no match.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            assertFalse(fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(file.toPath());
                } catch (Exception e) {
                    return false;
                }
            }));
        }
    }
}
