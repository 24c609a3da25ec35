/*
 * Starts the log daemon stub as a separate JVM on a free UDP port and points a file-configured
 * provider at it through LOGLDIPA. It then checks, from the lines the daemon prints, that only
 * traces at or above the configured level arrive. A trace must end with its text even when
 * infoTrace is called by reflection. Closing the provider must release its log daemon manager. A
 * reader thread copies the daemon's output into a queue, so the test can wait for each line with a
 * timeout.
 */
package ericsson.ein.ss7.commonparts.logdaemonmanager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ericsson.ein.ss7.commonparts.ConfigurationTest;
import ericsson.ein.ss7.commonparts.CpConst;
import ericsson.ein.ss7.commonparts.CpMessageProvider;
import ericsson.ein.ss7.commonparts.CpProviderData;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs with -Dcom.ericsson.jcp_logdaemon_msg_trace_on=JCP:DEBUG_HI,App:INFO (see pom.xml). */
public class LogDaemonTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tracesReachTheLogDaemonAndProviderClosesCleanly() throws Exception
    {
        int udp;
        // A socket bound to port 0 gets a free port from the system; closing it leaves that number
        // for the daemon and the configuration.
        try (DatagramSocket s = new DatagramSocket(0)) {
            udp = s.getLocalPort();
        }
        int tcp;
        try (ServerSocket s = new ServerSocket(0)) {
            tcp = s.getLocalPort();
        }
        // The JDK source launcher runs the stub file directly, from a path relative to the working
        // directory; merging stderr into stdout makes the daemon's errors show up in the queue
        // too.
        Process daemon = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "stubs/logdaemon/LogDaemonStub.java", String.valueOf(udp)).redirectErrorStream(true).start();
        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(daemon.getInputStream()));
            final BlockingQueue<String> out = new LinkedBlockingQueue<String>();
            Thread t = new Thread(() -> {
                try {
                    for (String l; (l = reader.readLine()) != null; )
                        out.add(l);
                } catch (Exception e) {
                    // A read failure is queued as text, so the waiting assertion shows it instead
                    // of timing out silently.
                    out.add(e.toString());
                }
            });
            // As a daemon thread, the reader, blocked in readLine, does not keep the JVM alive
            // after the test.
            t.setDaemon(true);
            t.start();
            // String.valueOf turns a null from a timed-out poll into "null", so the assertion
            // fails instead of throwing NullPointerException.
            assertTrue(String.valueOf(out.poll(30, TimeUnit.SECONDS)).startsWith("LogDaemonStub listening"));

            File cnf = ConfigurationTest.write(tmp.newFile("cp.cnf"), "MSGBEGIN",
                "MSGINTERACT USER01 USER01", "MSGIPA USER01 127.0.0.1 " + tcp,
                "LOGLDIPA 127.0.0.1 " + udp, "MSGEND");
            CpMessageProvider p = ConfigurationTest.fileProvider(CpConst.USER01_ID, cnf, CpProviderData.FILE_FORMAT_ASCII);
            p.findAllUsers(); // reads the configuration
            assertNotNull(p.getLogDaemonManager());
            SimpleLogger app = p.getLogDaemonManager().getSimpleLogger("App", p);
            app.debugTrace("too detailed");
            app.infoTrace("hello daemon");
            // the debug trace, sent first, is above the allowed level: not sent
            String line = String.valueOf(out.poll(10, TimeUnit.SECONDS));
            // The line itself is the assertion message, so a failure shows exactly what the daemon
            // printed.
            assertTrue(line, line.contains("user=" + CpConst.USER01_ID + " inst=0 level=INFO"));
            assertTrue(line, line.endsWith("[App] hello daemon"));
            // called by reflection: the calling frame has no line number
            SimpleLogger.class.getMethod("infoTrace", String.class).invoke(app, "by reflection");
            line = String.valueOf(out.poll(10, TimeUnit.SECONDS));
            assertTrue(line, line.endsWith("[App] by reflection"));

            p.registerLocalUsers();
            p.close(); // closes cleanly, releasing its log daemon manager
            assertNull(p.getLogDaemonManager());
        } finally {
            daemon.destroyForcibly();
        }
    }
}
