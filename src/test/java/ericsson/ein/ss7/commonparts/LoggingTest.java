/*
 * Checks what a message provider writes to its trace files, how the binary trace is converted and
 * shown in the log browser, and that a configuration saved from the dialog can be read by a file
 * provider. Most tests go through sendTraced, which builds an API-configured provider that traces
 * into a fresh temporary folder, connects USER01 to USER02 with Recorders, and waits for each
 * delivery before closing. The tests then collect the trace files with traces and read. The Swing
 * tests reach private widgets and handlers through reflection. The dialog test approves the file
 * chooser from a second thread while the save click runs on the event thread.
 */
package ericsson.ein.ss7.commonparts;

import static ericsson.ein.ss7.commonparts.Recorder.message;
import static ericsson.ein.ss7.commonparts.Recorder.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ericsson.ein.ss7.commonparts.util.gui.CpConfigJDialogue;
import ericsson.ein.ss7.commonparts.util.gui.JcpLogBrowser;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggingTest
{
    /**
     * Each test gets its own folder, which is deleted after the test, so trace names such as
     * einjcptrace.sob never collide between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Sends count messages USER01 -> USER02 with a provider tracing into dir. */
    private void sendTraced(CpProviderData settings, File dir, int logMethod, int count) throws Exception
    {
        // A null settings argument gives default data for USER01 instance 0. Caller data is kept
        // so options set earlier, such as rename length, survive. Config method, log method and
        // log directory are overwritten in both cases.
        CommonPartsFactory f = CommonPartsFactory.getInstance();
        CpProviderData data = settings != null ? settings
            : f.createCpProviderData(f.createCpPortOwner(CpConst.USER01_ID, 0));
        data.setConfigMethod(CpProviderData.CONFIG_API);
        data.setLogMethod(logMethod);
        data.setLogFile(dir);
        CpMessageProvider p = f.createProvider(data);
        try {
            Recorder[] r = Recorder.connectLocal(p, CpConst.USER01_ID, CpConst.USER02_ID);
            for (int i = 0; i < count; i++) {
                p.sendMessage(message(CpConst.USER01_ID, CpConst.USER02_ID, 0, "trace me " + i));
                // Waiting up to five seconds for each delivery before the next send means every
                // message has passed through the provider before close. A null here, meaning no
                // delivery, fails the test.
                assertNotNull(next(r[1].messages, 5));
            }
        } finally {
            // The provider is closed in finally, so it is shut down even when a delivery assertion
            // fails.
            p.close();
        }
    }

    /**
     * Keeps files whose name starts with the trace prefix and whose whole name matches ".*" +
     * suffixRegex, because String.matches must match the entire name. An empty suffix keeps every
     * trace file; "\\.\\d{17}" keeps only names ending in a dot and 17 digits.
     */
    private static List<File> traces(File dir, String suffixRegex)
    {
        List<File> result = new ArrayList<File>();
        for (File f : dir.listFiles())
            if (f.getName().startsWith("einjcptrace") && f.getName().matches(".*" + suffixRegex))
                result.add(f);
        return result;
    }

    private static String read(File f) throws Exception
    {
        // Decodes the bytes with the platform default charset, which is enough for the ASCII text
        // the assertions look for.
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void textTraceOfSentMessage() throws Exception
    {
        File dir = tmp.newFolder();
        sendTraced(null, dir, CpProviderData.LOG_TXT, 1);
        String all = "";
        // Every trace file in the folder is concatenated, so the checks do not depend on which
        // file holds the entry. Each assertion passes the whole text as its message, so a failure
        // shows the trace.
        for (File f : traces(dir, ""))
            all += read(f);
        assertTrue(all, all.contains("SENT:"));
        assertTrue(all, all.contains("Sender:    USER01:0"));
        assertTrue(all, all.contains("Receiver:  USER02:0"));
    }

    /**
     * Nothing is asserted: the test passes when both log calls return without throwing. The first
     * call's path names a directory that was never created under the temporary root.
     */
    @Test
    public void traceToAFileThatCannotBeWrittenOrToStandardOutInBinary() throws Exception
    {
        // the log file cannot be created: the failure is reported, not repeated without end
        new CpLogProtocol(new File(tmp.getRoot(), "missing").getPath())
            .log(new CpException("not logged", 3, 1, null), "id");
        // standard out has no binary trace: it stays text
        CpLogProtocol stdout = new CpLogProtocol(null);
        // Tracing is switched on with trace type 1 for a protocol that was given no file, so its
        // output goes to standard out.
        stdout.setCpMessageTrace(true);
        stdout.setTraceType(1);
        stdout.log(message(CpConst.USER01_ID, CpConst.USER02_ID, 0, "to stdout"), "id", 0);
    }

    @Test
    public void circularBufferKeepsTheBytesWritten() throws Exception
    {
        File dir = tmp.newFolder();
        // The log directory is the fresh folder; the three string arguments are passed as they
        // are.
        BufferedLogProtocol log = new BufferedLogProtocol(dir.getPath(), "1000", "-1", "-1");
        log.log("user object", "id");
        log.write('A');
        // Writes the first 3 bytes of the UTF-8 form of "été". In UTF-8, é takes 2 bytes and t
        // takes 1, so bytes 0..2 are "ét" and the final é is left out. That is why the expected
        // text reads "Aét" before the end marker.
        log.write("\u00e9t\u00e9".getBytes("UTF-8"), 0, 3);
        // Flushes the buffered bytes to a file named from the prefix and the id "id" given to log,
        // so the file is read as einjcptraceid.
        log.fireCircularBuffer("");
        byte[] all = Files.readAllBytes(new File(dir, "einjcptraceid").toPath());
        String text = new String(all, "UTF-8");
        assertTrue(text, text.contains("A\u00e9t\n===JCP: END CIRCULAR BUFFER OUTPUT==="));
    }

    @Test
    public void traceRenamedOnLengthAndOldRenamedTraceRemoved() throws Exception
    {
        File dir = tmp.newFolder();
        // This file's modification time is set 3 * 86400000 ms, three days, back. The removal
        // setting below is 2, so this is the file expected to be deleted. The second file keeps
        // the current time and must survive.
        File old = new File(dir, "einjcptraceR7F_x.20200101000000000");
        Files.write(old.toPath(), "old".getBytes());
        old.setLastModified(System.currentTimeMillis() - 3 * 86400000L);
        File recent = new File(dir, "einjcptraceR7F_x.20990101000000000");
        Files.write(recent.toPath(), "recent".getBytes());

        CommonPartsFactory f = CommonPartsFactory.getInstance();
        CpProviderData data = f.createCpProviderData(f.createCpPortOwner(CpConst.USER01_ID, 0));
        // A rename length of 300 with five traced messages is expected to make the live trace be
        // renamed at least once.
        data.setLogLenRename(300);
        data.setLogTimeRemove(2);
        sendTraced(data, dir, CpProviderData.LOG_TXT, 5);

        assertFalse(old.exists());
        assertTrue(recent.exists());
        // The old file also ends in 17 digits but has been removed by now. A count above one
        // therefore means 'recent' plus at least one trace renamed during the run.
        assertTrue(traces(dir, "\\.\\d{17}").size() > 1); // renamed ones besides 'recent'
    }

    @Test
    public void binaryTraceConvertedAndBrowsed() throws Exception
    {
        File dir = tmp.newFolder();
        sendTraced(null, dir, CpProviderData.LOG_BIN, 2);
        // The binary log method writes to this fixed file name in the log folder.
        assertTrue(new File(dir, "einjcptrace.sob").exists());

        String path = dir.getPath();
        // The converter is run twice on the same binary trace, with output formats "dec" and
        // "hex". The arguments are source folder and file, target folder and file, format, and a
        // final "20".
        CpTraceToAsciiConverter.main(new String[] { path, "einjcptrace.sob", path, "dec.txt", "dec", "20" });
        String dec = read(new File(dir, "dec.txt"));
        assertTrue(dec, dec.endsWith("***END***\n"));
        assertFalse(dec, dec.contains("Error"));

        CpTraceToAsciiConverter.main(new String[] { path, "einjcptrace.sob", path, "hex.txt", "hex", "20" });
        String hex = read(new File(dir, "hex.txt"));
        assertFalse(hex, hex.contains("Error"));
        // Counts sender headers as pieces minus one. For example, "x S y S z" splits into 3
        // pieces, giving 2. Split drops trailing empty pieces, but the text ends with the end
        // marker, so the last piece is never empty and the count is exact.
        assertEquals(2, hex.split("Sender:    USER01:0").length - 1);
        assertTrue(hex, hex.endsWith("***END***\n"));

        // the browser loads from the working directory: give it the path
        JcpLogBrowser browser = new JcpLogBrowser();
        try {
            // Both the text field and the load handler are private, so they are reached by
            // reflection. The handler is invoked with a null MouseEvent.
            JTextField file = (JTextField) field(browser, "fileTextField");
            Method load = JcpLogBrowser.class.getDeclaredMethod("loadButtonMouseClicked", java.awt.event.MouseEvent.class);
            load.setAccessible(true);
            // Passes a path relative to the working directory instead of the absolute temporary
            // path.
            file.setText(relative(new File(dir, "einjcptrace.sob")));
            load.invoke(browser, (Object) null);
            String shown = ((JTextArea) field(browser, "traceTextArea")).getText();
            assertTrue(shown, shown.endsWith("***END***\n"));
            assertFalse(shown, shown.contains("Error"));
            // The shown text must hold more than the end marker alone, proving that entries were
            // decoded.
            assertTrue(shown, shown.length() > "\n***END***\n".length());
        } finally {
            browser.dispose();
        }
    }

    private static String relative(File f)
    {
        // The absolute form of "." ends in a "." element, and getParent strips it to give the
        // working directory. For example, with working directory /w/p and file /tmp/j/x, the
        // result is "../../tmp/j/x".
        return new File(".").getAbsoluteFile().toPath().getParent().relativize(f.toPath()).toString();
    }

    private static Object field(Object o, String name) throws Exception
    {
        // getDeclaredField searches only the object's runtime class, so the named field must be
        // declared there and not in a superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void configurationSavedByDialogIsReadByProvider() throws Exception
    {
        File file = new File(tmp.getRoot(), "einjcp.cnf");
        // The dialog has no owner, is not modal, and saves to einjcp.cnf in the temporary root.
        // Two entries are added: USER01 on port 7302 and TCAP on port 7301, both on 127.0.0.1.
        final CpConfigJDialogue dialog = new CpConfigJDialogue(null, false, file);
        try {
            ((JComboBox) field(dialog, "m_userComboBox")).setSelectedItem("USER01_ID");
            ((JComboBox) field(dialog, "m_ownerComboBox")).setSelectedItem("USER01_ID");
            ((JTextField) field(dialog, "m_instanceIdTextField")).setText("0");
            ((JTextField) field(dialog, "m_hostTextField")).setText("127.0.0.1");
            ((JTextField) field(dialog, "m_portTextField")).setText("7302");
            ((JButton) field(dialog, "m_addButton")).doClick();
            ((JComboBox) field(dialog, "m_userComboBox")).setSelectedItem("TCAP_ID");
            ((JComboBox) field(dialog, "m_ownerComboBox")).setSelectedItem("TCAP_ID");
            ((JTextField) field(dialog, "m_portTextField")).setText("7301");
            ((JButton) field(dialog, "m_addButton")).doClick();
            // selecting a user with one address shows it
            ((JList) field(dialog, "m_userList")).setSelectedIndex(0);
            assertEquals("7302", ((JTextField) field(dialog, "m_portTextField")).getText());
            // With a single address for the selected user, the second port field stays empty.
            assertEquals("", ((JTextField) field(dialog, "m_portTextField2")).getText());

            // The test thread is blocked in invokeAndWait while the save click runs, so this
            // thread approves the file chooser. It polls up to 100 times, 100 ms apart (about ten
            // seconds), for a showing dialog other than the configuration dialog that contains a
            // JFileChooser.
            Thread approver = new Thread() {
                public void run() {
                    for (int i = 0; i < 100; i++) {
                        for (Window w : Window.getWindows())
                            if (w instanceof JDialog && w.isShowing() && w != dialog) {
                                final JFileChooser chooser = find((JDialog) w);
                                if (chooser != null) {
                                    // approveSelection is queued on the event thread, where Swing
                                    // components must be touched.
                                    SwingUtilities.invokeLater(chooser::approveSelection);
                                    return;
                                }
                            }
                        try { Thread.sleep(100); } catch (InterruptedException e) { return; }
                    }
                }
            };
            approver.start();
            SwingUtilities.invokeAndWait(((JButton) field(dialog, "m_saveButton"))::doClick);
            // join waits until the chooser was approved or the polling gave up before the dialog
            // is disposed.
            approver.join();
        } finally {
            dialog.dispose();
        }
        // The saved file is read as binary format by a file provider for USER01.
        CpMessageProvider p = ConfigurationTest.fileProvider(CpConst.USER01_ID, file, CpProviderData.FILE_FORMAT_BINARY);
        try {
            // Both users added in the dialog must be found, and TCAP instance 0 must carry TCAP as
            // its port owner.
            assertEquals(2, p.findAllUsers().size());
            assertEquals(CpConst.TCAP_ID, p.findRemoteUser(CpConst.TCAP_ID, 0).getPortOwnerId());
        } finally {
            p.close();
        }
    }

    /**
     * A depth-first search of the component tree that returns the first JFileChooser found, or
     * null when none is found.
     */
    private static JFileChooser find(java.awt.Container c)
    {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof JFileChooser)
                return (JFileChooser) child;
            if (child instanceof java.awt.Container) {
                JFileChooser found = find((java.awt.Container) child);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
