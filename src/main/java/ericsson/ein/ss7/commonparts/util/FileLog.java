package ericsson.ein.ss7.commonparts.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A text log file, opened to append. A trace log (prefix + internal id)
 * is renamed with a time suffix when it grows past a length or has been
 * written for a time, and renamed traces of its prefix older than a
 * number of days are removed. A limit of 0 or less is off.
 */
public class FileLog
{
    /**
     * A dot plus the 17 digits of the yyyyMMddHHmmssSSS rename stamp. Only files ending like this
     * are removed as old traces.
     */
    private static final String RENAMED_SUFFIX = "\\.\\d{17}";

    private final File m_file;
    private final String m_prefix;
    private final long m_timeRename;   // ms
    private final long m_lengthRename; // bytes
    private final long m_timeRemove;   // ms
    private OutputStream m_out;
    private long m_openTime;

    /** For subclasses that write elsewhere. */
    public FileLog()
    {
        m_file = null;
        m_prefix = null;
        // -1 turns renaming and removal off.
        m_timeRename = m_lengthRename = m_timeRemove = -1;
    }

    public FileLog(String dir, String name)
    {
        // A plain log: no internal id, never renamed, nothing removed.
        this(dir, name, "", "-1", "-1", "-1");
    }

    /**
     * @param timeRename minutes after which the log is renamed
     * @param lengthRename length in bytes past which the log is renamed
     * @param timeRemove days after which renamed logs are removed
     * @throws NumberFormatException if a limit is no number
     */
    public FileLog(String dir, String prefix, String internalId,
                   String timeRename, String lengthRename, String timeRemove)
    {
        m_prefix = prefix;
        // Only the first line of internalId is used, and any character other than a letter, digit,
        // '.', '_' or '-' becomes '_'. Example: "a/b c" gives "a_b_c".
        m_file = new File(dir, prefix + internalId.split("\n")[0].trim().replaceAll("[^A-Za-z0-9._-]", "_"));
        // Minutes to ms, e.g. 5 gives 300000. Days to ms below, e.g. 2 gives 172800000.
        m_timeRename = Long.parseLong(timeRename.trim()) * 60000L;
        m_lengthRename = Long.parseLong(lengthRename.trim());
        m_timeRemove = Long.parseLong(timeRemove.trim()) * 86400000L;
    }

    public synchronized void write(byte[] bytes) throws IOException
    {
        // Checked before writing, so the limit is found on the next write. The length limit can
        // therefore be passed by the write that crosses it.
        if (m_out != null
            && ((m_lengthRename > 0 && m_file.length() > m_lengthRename)
                || (m_timeRename > 0 && System.currentTimeMillis() - m_openTime > m_timeRename))) {
            m_out.close();
            m_out = null;
            String suffix = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
            m_file.renameTo(new File(m_file.getPath() + "." + suffix));
        }
        if (m_out == null) {
            // Old traces are removed only when a file is opened, not on every write.
            removeOldLogs();
            m_out = new BufferedOutputStream(new FileOutputStream(m_file, true));
            // The time limit counts from opening in this process, not from the file's creation.
            m_openTime = System.currentTimeMillis();
        }
        m_out.write(bytes);
    }

    public void write(byte[] bytes, int offset, int length) throws IOException
    {
        // Copied so that the synchronized write gets exactly the given range.
        byte[] part = new byte[length];
        System.arraycopy(bytes, offset, part, 0, length);
        write(part);
    }

    public synchronized void flush() throws IOException
    {
        if (m_out != null) {
            m_out.flush();
        }
    }

    private void removeOldLogs()
    {
        if (m_timeRemove <= 0) {
            return;
        }
        // Searches the log's own directory. A null listing skips removal.
        File[] files = m_file.getAbsoluteFile().getParentFile().listFiles();
        if (files == null) {
            return;
        }
        long oldest = System.currentTimeMillis() - m_timeRemove;
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            // Matches any renamed file of the prefix, including logs of other internal ids; age is
            // judged by last modification.
            if (name.startsWith(m_prefix) && name.matches(".*" + RENAMED_SUFFIX)
                && files[i].lastModified() < oldest) {
                files[i].delete();
            }
        }
    }
}
