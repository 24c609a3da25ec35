/*
 * STAND-IN for the EIN SS7 CP manager (user 161, CpConst.CP_MANAGER_ID), which is
 * not part of JCP. A small working replacement for tests and tries: it hands the
 * configuration of its cp.cnf-like file to the JCP processes that connect with
 * CpProviderData.CONFIG_CPMGR, keeps the redirect table of what they register,
 * passes their MSG_OPEN on to each other, tells them of closed processes
 * (MSG_CLOSE) and exchanges heartbeats with them.
 *
 * Run with the JDK's source launcher, JCP's classes on the class path (for the
 * module names of CpConst):
 *     java -cp target/classes stubs/cpmanager/CpManagerStub.java stubs/cpmanager/cpmgr.cnf
 *
 * Configuration, read the way CpCnfFileRegistry reads a cp.cnf (between MSGBEGIN
 * and MSGEND): MSGIPA CP_MANAGER <ip> <port> is where it listens; MSGBUFSIZE,
 * MSGHBRATE, MSGHBLOST, MSGHBOFF, MSGINTERACT, MSGIPA and LOGLDIPA are handed on.
 */
import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class CpManagerStub
{
    static final int CP_MANAGER = 161, WILDCARD = 255;
    static final int PRIVATE_CP_CONFIG = 0xF7, HB = 0xF5;
    static final int NEW_PROCESS_REG = 0, REDIR_TABLE = 1, MSG_OPEN = 2, MSG_CLOSE = 3,
        STATIC_CONFIG = 4, STATIC_ADDR = 5, END_OF_CONFIG = 6, LOGADDR_UPDATE = 8, EXIT_PROCESS = 9;

    // configuration
    int bufSize = 5000, hbRate = 10000, hbLost = 20;
    final List<int[]> interact = new ArrayList<int[]>();  // user, owner, instance
    final List<int[]> hbOff = new ArrayList<int[]>();     // from, instance, to, instance
    final List<Object[]> addresses = new ArrayList<Object[]>(); // owner, instance, host, port
    String ownHost, logHost;
    int ownPort, logPort;

    /** The connected processes. */
    final List<Process> processes = new ArrayList<Process>();

    class Process extends Thread
    {
        final Socket socket;
        final OutputStream out;
        int owner = -1, instance = -1;
        final List<int[]> users = new ArrayList<int[]>(); // user, owner, instance
        byte[] msgOpen;
        volatile long lastSeen = System.currentTimeMillis();
        boolean registered, configured;

        Process(Socket socket) throws IOException
        {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        public void run()
        {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                if (!handshake(in))
                    return;
                byte[] header = new byte[8];
                while (true) {
                    in.readFully(header);
                    lastSeen = System.currentTimeMillis();
                    byte[] data = new byte[((header[4] & 0xFF) << 8) | (header[5] & 0xFF)];
                    in.readFully(data);
                    if ((header[6] & 0xFF) == PRIVATE_CP_CONFIG && data.length > 0 && !handle(data))
                        break;
                }
            } catch (IOException e) {
                // closed socket or silence
            } finally {
                gone(this);
            }
        }

        /** PRIVATE_CON_REQ(_AND_CONFIG) in, PRIVATE_CON_CONF out, in one write. */
        boolean handshake(DataInputStream in) throws IOException
        {
            byte[] head = new byte[6];
            in.readFully(head);
            byte[] content = new byte[head[5] & 0xFF];
            in.readFully(content);
            int status;
            synchronized (CpManagerStub.this) {
                owner = (head[1] & 0xFF) | ((head[2] & 0xFF) << 8);
                instance = content[1] & 0xFF;
                status = find(owner, instance) != null ? 1 : 0; // one connection per owner and instance
                if (status == 0)
                    processes.add(this);
            }
            ByteArrayOutputStream conf = new ByteArrayOutputStream();
            conf.write(new byte[] { 51, (byte) status, 0, 4, 10, 0, 2, 0 });
            if ((content[0] & 0xFF) < 23)
                conf.write(0); // the trailing octet older CP versions read
            out.write(conf.toByteArray());
            out.flush();
            log((status == 0 ? "connected " : "refused second connection of ") + name(owner, instance));
            return status == 0;
        }

        /** @return false when the process exits */
        boolean handle(byte[] data) throws IOException
        {
            switch (data[0]) {
            case NEW_PROCESS_REG:
                register(this, data);
                return true;
            case MSG_OPEN:
                synchronized (CpManagerStub.this) {
                    msgOpen = data;
                    log("MSG_OPEN of " + name(owner, instance));
                    for (Process p : processes)
                        if (p != this && p.configured)
                            p.send(PRIVATE_CP_CONFIG, data);
                }
                return true;
            case EXIT_PROCESS:
                log("EXIT_PROCESS of " + name(owner, instance));
                return false;
            default:
                return true;
            }
        }

        void send(int primitive, byte[] data)
        {
            byte[] msg = new byte[8 + data.length];
            msg[0] = (byte) (CP_MANAGER >> 8);
            msg[1] = (byte) CP_MANAGER;
            msg[2] = (byte) (owner >> 8);
            msg[3] = (byte) owner;
            msg[4] = (byte) (data.length >> 8);
            msg[5] = (byte) data.length;
            msg[6] = (byte) primitive;
            System.arraycopy(data, 0, msg, 8, data.length);
            try {
                synchronized (out) {
                    out.write(msg);
                    out.flush();
                }
            } catch (IOException e) {
                close(socket);
            }
        }
    }

    /** NEW_PROCESS_REG: hand the configuration to the newcomer, tell the others. */
    synchronized void register(Process p, byte[] data)
    {
        p.users.clear();
        for (int i = 0, n = data[1] & 0xFF; i < n; i++)
            p.users.add(new int[] { le2(data, 2 + 4 * i), le2(data, 4 + 4 * i), p.instance });
        log("NEW_PROCESS_REG of " + name(p.owner, p.instance) + " with " + p.users.size() + " user(s)");
        if (!p.registered) {
            p.send(PRIVATE_CP_CONFIG, staticConfig());
            p.send(PRIVATE_CP_CONFIG, staticAddresses());
        }
        List<int[]> table = new ArrayList<int[]>(interact);
        for (Process other : processes)
            table.addAll(other.users);
        p.send(PRIVATE_CP_CONFIG, redirTable(table));
        for (Process other : processes)
            if (other != p && other.msgOpen != null)
                p.send(PRIVATE_CP_CONFIG, other.msgOpen);
        if (!p.registered)
            p.send(PRIVATE_CP_CONFIG, new byte[] { END_OF_CONFIG });
        if (logHost != null)
            p.send(PRIVATE_CP_CONFIG, logAddress());
        for (Process other : processes)
            if (other != p && other.configured)
                other.send(PRIVATE_CP_CONFIG, redirTable(p.users));
        p.registered = p.configured = true;
    }

    /** A process exited, closed its socket or went silent: MSG_CLOSE to the others. */
    synchronized void gone(Process p)
    {
        close(p.socket);
        if (!processes.remove(p))
            return;
        log("closed " + name(p.owner, p.instance));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(MSG_CLOSE);
        le2(b, p.owner);
        b.write(p.instance);
        b.write(1); // dynamic address
        for (Process other : processes)
            if (other.configured)
                other.send(PRIVATE_CP_CONFIG, b.toByteArray());
    }

    Process find(int owner, int instance)
    {
        for (Process p : processes)
            if (p.owner == owner && p.instance == instance)
                return p;
        return null;
    }

    byte[] staticConfig()
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(STATIC_CONFIG);
        int[] values = { bufSize, bufSize, hbLost, hbRate, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        for (int v : values)
            le2(b, v);
        le2(b, 0); // connection types
        le2(b, hbOff.size());
        for (int[] off : hbOff) {
            for (int v : off)
                le2(b, v);
            le2(b, 1); // heartbeat off
        }
        le2(b, 1); // enabled connection types: TCP
        le2(b, 1);
        le2(b, 0); // trace on users
        return b.toByteArray();
    }

    byte[] staticAddresses()
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(STATIC_ADDR);
        le2(b, addresses.size());
        for (Object[] a : addresses) {
            le2(b, (Integer) a[0]);
            b.write((Integer) a[1]);
            b.write(1); // IPv4
            ipv4(b, (String) a[2], (Integer) a[3]);
        }
        return b.toByteArray();
    }

    static byte[] redirTable(List<int[]> entries)
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(REDIR_TABLE);
        le2(b, entries.size());
        for (int[] e : entries) {
            le2(b, e[0]);
            le2(b, e[1]);
            b.write(e[2]);
        }
        return b.toByteArray();
    }

    byte[] logAddress()
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(LOGADDR_UPDATE);
        b.write(16);
        b.write(2); // AF_INET
        b.write(logPort >> 8);
        b.write(logPort);
        for (String part : logHost.split("\\."))
            b.write(Integer.parseInt(part));
        return b.toByteArray();
    }

    /** An IPv4 address as JCP reads it: length 16, two octets, port, ip, 8 zeros. */
    static void ipv4(ByteArrayOutputStream b, String host, int port)
    {
        le2(b, 16);
        b.write(0x10);
        b.write(0);
        b.write(port >> 8);
        b.write(port);
        for (String part : host.split("\\."))
            b.write(Integer.parseInt(part));
        b.write(new byte[8], 0, 8);
    }

    static void le2(ByteArrayOutputStream b, int v)
    {
        b.write(v);
        b.write(v >> 8);
    }

    static int le2(byte[] data, int i)
    {
        return (data[i] & 0xFF) | ((data[i + 1] & 0xFF) << 8);
    }

    static void close(Socket s)
    {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    static String name(int owner, int instance)
    {
        String name = ModuleIdConverter.convert(owner);
        return (name == null ? String.valueOf(owner) : name.substring(0, name.length() - 3)) + "_" + instance;
    }

    static void log(String text)
    {
        System.out.println("CpManagerStub: " + text);
    }

    /** A module name, e.g. TCAP or TCAP_1: its id and instance (or the default). */
    static int[] module(String token, int defaultInstance)
    {
        int instance = defaultInstance;
        int underscore = token.lastIndexOf('_');
        if (underscore > 0 && token.substring(underscore + 1).matches("\\d{1,3}")) {
            instance = Integer.parseInt(token.substring(underscore + 1));
            token = token.substring(0, underscore);
        }
        int id = ModuleIdConverter.convert(token + "_ID");
        if (id < 0)
            throw new IllegalArgumentException("Unknown module " + token);
        return new int[] { id, instance };
    }

    void read(String file) throws IOException
    {
        boolean inside = false;
        try (BufferedReader r = new BufferedReader(new FileReader(file))) {
            for (String line; (line = r.readLine()) != null; ) {
                int hash = line.indexOf('#');
                StringTokenizer st = new StringTokenizer(hash < 0 ? line : line.substring(0, hash), " =:,\t");
                List<String> t = new ArrayList<String>();
                while (st.hasMoreTokens())
                    t.add(st.nextToken());
                if (t.isEmpty())
                    continue;
                String key = t.get(0);
                if (key.equals("MSGBEGIN"))
                    inside = true;
                else if (key.equals("MSGEND"))
                    break;
                else if (!inside)
                    continue;
                else if (key.equals("MSGBUFSIZE"))
                    bufSize = Integer.parseInt(t.get(1));
                else if (key.equals("MSGHBRATE"))
                    hbRate = Integer.parseInt(t.get(1));
                else if (key.equals("MSGHBLOST"))
                    hbLost = Integer.parseInt(t.get(1));
                else if (key.equals("MSGHBOFF")) {
                    int[] from = module(t.get(1), WILDCARD), to = module(t.get(2), WILDCARD);
                    hbOff.add(new int[] { from[0], from[1], to[0], to[1] });
                } else if (key.equals("MSGINTERACT")) {
                    int[] owner = module(t.get(2), WILDCARD);
                    interact.add(new int[] { module(t.get(1), WILDCARD)[0], owner[0], owner[1] });
                } else if (key.equals("MSGIPA")) {
                    int[] owner = module(t.get(1), 0);
                    for (int i = 2; i + 1 < t.size(); i += 2) {
                        if (owner[0] == CP_MANAGER) {
                            ownHost = t.get(i);
                            ownPort = Integer.parseInt(t.get(i + 1));
                        } else {
                            addresses.add(new Object[] { owner[0], owner[1], t.get(i), Integer.parseInt(t.get(i + 1)) });
                        }
                    }
                } else if (key.equals("LOGLDIPA")) {
                    logHost = t.get(1);
                    logPort = Integer.parseInt(t.get(2));
                }
            }
        }
        if (ownHost == null)
            throw new IllegalArgumentException("No MSGIPA CP_MANAGER <ip> <port> line in " + file);
    }

    /** Heartbeats to every process each period; silence for MSGHBLOST periods is a dead process. */
    void heartbeats()
    {
        while (true) {
            try {
                Thread.sleep(hbRate);
            } catch (InterruptedException e) {
                return;
            }
            List<Process> now;
            synchronized (this) {
                now = new ArrayList<Process>(processes);
            }
            for (Process p : now) {
                p.send(HB, new byte[0]);
                if (hbLost > 0 && !isHbOff(p.owner)
                    && System.currentTimeMillis() - p.lastSeen > (long) hbRate * hbLost) {
                    log("heartbeat lost for " + name(p.owner, p.instance));
                    close(p.socket);
                }
            }
        }
    }

    boolean isHbOff(int owner)
    {
        for (int[] off : hbOff)
            if ((off[0] == owner && off[2] == CP_MANAGER) || (off[2] == owner && off[0] == CP_MANAGER))
                return true;
        return false;
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length != 1) {
            System.out.println("Usage: java -cp target/classes stubs/cpmanager/CpManagerStub.java <configuration file>");
            System.exit(1);
        }
        final CpManagerStub stub = new CpManagerStub();
        stub.read(args[0]);
        try (ServerSocket server = new ServerSocket(stub.ownPort, 50, InetAddress.getByName(stub.ownHost))) {
            log("listening on " + stub.ownHost + ":" + stub.ownPort);
            Thread hb = new Thread(stub::heartbeats, "heartbeats");
            hb.setDaemon(true);
            hb.start();
            while (true)
                stub.new Process(server.accept()).start();
        }
    }
}
