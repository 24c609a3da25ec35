package ericsson.ein.ss7.commonparts.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A file of serialized objects. Each object is stored as its length
 * followed by its serialized form, so objects can be read back one by
 * one in the order written; after the last one readObject throws
 * EOFException. The first write of an ObjectFile starts the file anew,
 * later writes append, and each write reaches the file at once.
 */
public class ObjectFile
{
    private final File m_file;
    /**
     * False until this instance first writes, so that first write truncates the file.
     */
    private boolean m_isWritten = false;
    private DataInputStream m_in;

    public ObjectFile(String dir, String name)
    {
        this(new File(dir, name));
    }

    public ObjectFile(File file)
    {
        m_file = file;
    }

    public synchronized void writeObject(Object obj) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Serialized to memory first, so its length can be written ahead of it.
        ObjectOutputStream oos = new ObjectOutputStream(bytes);
        oos.writeObject(obj);
        oos.close();
        DataOutputStream out =
            new DataOutputStream(new FileOutputStream(m_file, m_isWritten));
        try {
            // Example: an object of 120 bytes is stored as the 4 bytes 0, 0, 0, 120 and then the
            // 120 bytes.
            out.writeInt(bytes.size());
            bytes.writeTo(out);
        } finally {
            out.close();
        }
        m_isWritten = true;
    }

    public synchronized Object readObject() throws IOException, ClassNotFoundException
    {
        if (m_in == null) {
            // Reading starts at the beginning of the file and continues on one stream across
            // calls, apart from any writes.
            m_in = new DataInputStream(new BufferedInputStream(new FileInputStream(m_file)));
        }
        byte[] data;
        try {
            data = new byte[m_in.readInt()];
            m_in.readFully(data);
        } catch (IOException e) {
            m_in.close(); // end of file or read error: the file is released
            throw e;
        }
        // Each object was written with its own stream header, so each needs its own
        // ObjectInputStream.
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            return ois.readObject();
        } finally {
            ois.close();
        }
    }
}
