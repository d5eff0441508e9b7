/*
 * Part of the gateway stand-in (see Gateway): stands in for the IVE's
 * multiplexed tunnel endpoints. A client's reader keeps POST /dana/jr open
 * and gets its channels' messages on it; its writer POSTs batches of
 * messages to /dana/jw. Each channel is relayed to its host:port on this
 * machine's loopback, name lookups use this machine's resolver. Messages
 * are little-endian: [type][channel 2][seq 2][payload] to the client.
 *
 * The DSID cookie names the session. Settings: dsid (the signed-in
 * session's DSID; without it any cookie is taken), heartbeat (seconds
 * between heartbeats on /dana/jr, default 10), idle (seconds without
 * /dana/jr or /dana/jw requests after which the session ends, default 0:
 * never).
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class Multiplexer
{
    /* messages to the client */
    static final int OPEN_RESULT = 0, CLOSED = 1, DATA = 3, HEARTBEAT = 4, LOOKUP_RESULT = 5, EXPIRED = 8;
    /* messages from the client's writer */
    static final int OPEN = 0, CLOSE = 1, SUSPEND = 2, RESUME = 3, ACK = 4, SYNC = 5, SEND = 6, LOOKUP = 8;
    /* answers to the writer's messages */
    static final int ACCEPTED = 0, FAILED = 1, PENDING = 6;

    private final String signedIn;
    private final long heartbeat;
    private final long idle;
    private final Map<Integer, Connection> connections = new HashMap<Integer, Connection>();
    private final Map<String, Long> lastUse = new HashMap<String, Long>();
    private final Set<String> ended = new HashSet<String>();
    private int nextId = 1;

    Multiplexer(Properties settings)
    {
        signedIn = settings.getProperty("dsid");
        heartbeat = Long.parseLong(settings.getProperty("heartbeat", "10")) * 1000;
        idle = Long.parseLong(settings.getProperty("idle", "0")) * 1000;
    }

    /** Whether the session is alive; a use restarts its idle time. */
    private synchronized boolean session(String dsid, boolean use)
    {
        if (dsid == null || ended.contains(dsid) || (signedIn != null && !signedIn.equals(dsid)))
            return false;
        long now = System.currentTimeMillis();
        Long last = lastUse.get(dsid);
        if (last != null && idle > 0 && now - last >= idle) {
            ended.add(dsid);
            Gateway.log("session " + dsid + " ended after " + idle / 1000 + " s idle");
            return false;
        }
        if (use || last == null)
            lastUse.put(dsid, now);
        return true;
    }

    /** What the IVE answers for an ended or unknown session: its sign-in page. */
    private static void signIn(Request r) throws IOException
    {
        r.reply(200, "text/html", "<html><body>Sign in</body></html>\n".getBytes());
    }

    /** POST /dana/home/norefr.cgi: is the session alive (without using it)? */
    void checkSession(Request r) throws IOException
    {
        if (session(r.cookie("DSID"), false))
            r.reply(200, "application/octet-stream", new byte[0]);
        else
            signIn(r);
    }

    /** POST /dana/jr?prot=0[&con=id]: status, connection id, then the messages until replaced or ended. */
    void read(Request r) throws IOException
    {
        String dsid = r.cookie("DSID");
        if (!session(dsid, true)) {
            signIn(r);
            return;
        }
        Connection c;
        synchronized (this) {
            if (r.param("con") == null) {
                c = new Connection(nextId++, dsid);
                connections.put(c.id, c);
            }
            else {
                c = connections.get(Integer.valueOf(r.param("con")));
            }
        }
        r.out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n"
            .getBytes(StandardCharsets.ISO_8859_1));
        if (c == null || !c.dsid.equals(dsid)) {
            r.out.write(4); // unknown connection: the client needs a new one
            return;
        }
        OutputStream out = r.out;
        synchronized (c) {
            if (c.out != null)
                c.notifyAll(); // the reader that held it has gone
            c.out = out;
            ByteBuffer head = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).putInt(c.id);
            c.write(head.array());
            long next = System.currentTimeMillis() + heartbeat;
            while (c.out == out) {
                long wait = next - System.currentTimeMillis();
                if (wait > 0) {
                    try {
                        c.wait(wait);
                    }
                    catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                if (!session(dsid, false)) {
                    c.write(message(EXPIRED, 0, 0, new byte[0]));
                    end(c);
                    break;
                }
                c.write(message(HEARTBEAT, 0, 0, new byte[0]));
                next += heartbeat;
            }
        }
    }

    /** POST /dana/jz?con=id: closes all channels of the connection. */
    void closeAll(Request r) throws IOException
    {
        Connection c;
        synchronized (this) {
            c = connections.get(Integer.valueOf(r.param("con")));
        }
        if (c != null && c.dsid.equals(r.cookie("DSID"))) {
            synchronized (c) {
                end(c);
            }
        }
        r.reply(200, "application/octet-stream", new byte[0]);
    }

    /** Closes the connection's channels and its reader's stream. */
    private void end(Connection c)
    {
        Gateway.log("connection " + c.id + " ended");
        for (Channel ch : c.channels.values())
            ch.close();
        c.channels.clear();
        c.out = null;
        c.notifyAll();
        synchronized (this) {
            connections.remove(c.id);
        }
    }

    /*
     * POST /dana/jw?con=id&seqno=n: [blocks] then per block [svc][length 2][count 2] and its
     * messages. Answer: [0][con 4][blocks] then per block [svc][count+1 2][0] and a byte a message.
     */
    void write(Request r) throws IOException
    {
        String dsid = r.cookie("DSID");
        if (!session(dsid, true)) {
            signIn(r);
            return;
        }
        Connection c;
        synchronized (this) {
            c = connections.get(Integer.valueOf(r.param("con")));
        }
        if (c == null || !c.dsid.equals(dsid)) {
            r.reply(200, "application/octet-stream", new byte[] {1});
            return;
        }
        byte[] answer;
        List<Object[]> sends = new ArrayList<Object[]>();
        synchronized (c) {
            String seqno = r.param("seqno");
            if (!seqno.equals(c.lastSeqno)) { // a resend of the last batch gets the same answer
                ByteBuffer in = ByteBuffer.wrap(r.body).order(ByteOrder.LITTLE_ENDIAN);
                ByteBuffer out = ByteBuffer.allocate(6 + r.body.length).order(ByteOrder.LITTLE_ENDIAN);
                int blocks = in.get();
                out.put((byte) 0).putInt(c.id).put((byte) blocks);
                for (int i = 0; i < blocks; i++) {
                    byte svc = in.get();
                    in.getShort();
                    int count = in.getShort();
                    out.put(svc).putShort((short) (count + 1)).put((byte) 0);
                    for (int j = 0; j < count; j++)
                        out.put((byte) handle(c, in, out.position(), sends));
                }
                c.lastSeqno = seqno;
                c.lastAnswer = new byte[out.position()];
                out.flip();
                out.get(c.lastAnswer);
            }
            answer = c.lastAnswer;
        }
        // the data goes to the hosts outside the lock, so that a slow host holds up no other channel
        for (Object[] send : sends) {
            try {
                ((Channel) send[0]).sock.getOutputStream().write((byte[]) send[1]);
            }
            catch (IOException | RuntimeException e) {
                answer[(Integer) send[2]] = FAILED;
            }
        }
        r.reply(200, "application/octet-stream", answer);
    }

    /** Carries out one message of the writer's; returns the answer to it (data: see sends). */
    private int handle(Connection c, ByteBuffer in, int answerAt, List<Object[]> sends)
    {
        int type = in.get();
        short id = in.getShort();
        Channel ch = c.channels.get(id);
        switch (type) {
        case OPEN:
        case LOOKUP:
            in.getInt(); // loader id
            byte[] host = new byte[in.getShort()];
            in.get(host);
            int port = 0;
            if (type == OPEN) {
                port = in.getShort() & 0xFFFF;
                in.getInt();
            }
            ch = new Channel(c, id);
            c.channels.put(id, ch);
            ch.open(new String(host, StandardCharsets.ISO_8859_1), port);
            return PENDING;
        case SEND:
            byte[] data = new byte[in.getShort() & 0xFFFF];
            in.get(data);
            if (ch == null || ch.sock == null)
                return FAILED;
            sends.add(new Object[] {ch, data, answerAt});
            return ACCEPTED;
        case ACK:
        case SYNC:
            int seq = in.getShort() & 0xFFFF;
            if (ch == null)
                return FAILED;
            for (Iterator<byte[]> it = ch.unacked.iterator(); it.hasNext(); ) {
                byte[] m = it.next();
                boolean before = (short) (seq(m) - seq) < 0;
                if (type == ACK && !before && seq(m) != seq)
                    break;
                if (type == ACK)
                    it.remove();
                else if (!before && !ch.suspended)
                    c.write(m);
            }
            if (type == SYNC && ch.suspended)
                ch.resendFrom = seq;
            return ACCEPTED;
        case SUSPEND:
        case RESUME:
            if (ch == null)
                return FAILED;
            ch.suspended = (type == SUSPEND);
            if (!ch.suspended && ch.resendFrom >= 0) {
                for (byte[] m : ch.unacked)
                    if ((short) (seq(m) - ch.resendFrom) >= 0)
                        c.write(m);
                ch.resendFrom = -1;
            }
            c.notifyAll();
            return ACCEPTED;
        case CLOSE:
            if (ch != null)
                ch.close();
            c.channels.remove(id);
            return ACCEPTED;
        default:
            return FAILED;
        }
    }

    static byte[] message(int type, int channel, int seq, byte[] payload)
    {
        return ByteBuffer.allocate(5 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
            .put((byte) type).putShort((short) channel).putShort((short) seq).put(payload).array();
    }

    static int seq(byte[] message)
    {
        return (message[3] & 0xFF) | (message[4] & 0xFF) << 8;
    }

    /** A reader's connection: its channels, and the open /dana/jr reply their messages go to. */
    static class Connection
    {
        final int id;
        final String dsid;
        final Map<Short, Channel> channels = new HashMap<Short, Channel>();
        OutputStream out;
        String lastSeqno;
        byte[] lastAnswer;

        Connection(int id, String dsid)
        {
            this.id = id;
            this.dsid = dsid;
        }

        /** Sends on the reader's stream if one is open; callers hold the lock. */
        void write(byte[] m)
        {
            if (out == null)
                return;
            try {
                out.write(m);
                out.flush();
            }
            catch (IOException e) {
                out = null;
                notifyAll();
            }
        }
    }

    /** One channel, relayed to host:port; its messages are kept until the client acknowledges them. */
    static class Channel
    {
        final Connection c;
        final short id;
        final List<byte[]> unacked = new ArrayList<byte[]>();
        Socket sock;
        int nextSeq;
        boolean suspended;
        int resendFrom = -1;
        boolean closed;

        Channel(Connection c, short id)
        {
            this.c = c;
            this.id = id;
        }

        void send(int type, byte[] payload)
        {
            synchronized (c) {
                if (closed)
                    return;
                byte[] m = message(type, id, nextSeq++, payload);
                unacked.add(m);
                c.write(m);
            }
        }

        void close()
        {
            closed = true;
            try {
                if (sock != null)
                    sock.close();
            }
            catch (IOException e) {
            }
        }

        /** Connects (or looks the name up) on a thread of its own, then relays what comes back. */
        void open(String host, int port)
        {
            Thread t = new Thread(() -> relay(host, port), "channel " + id);
            t.setDaemon(true);
            t.start();
        }

        private void relay(String host, int port)
        {
            if (port == 0) {
                ByteArrayOutputStream found = new ByteArrayOutputStream();
                try {
                    for (InetAddress a : InetAddress.getAllByName(host))
                        if (a instanceof Inet4Address)
                            found.writeBytes(a.getAddress());
                }
                catch (IOException e) {
                }
                Gateway.log("lookup " + host + ": " + found.size() / 4 + " address(es)");
                send(LOOKUP_RESULT, found.size() == 0 ? new byte[] {1}
                    : ByteBuffer.allocate(3 + found.size()).order(ByteOrder.LITTLE_ENDIAN)
                        .put((byte) 0).putShort((short) found.size()).put(found.toByteArray()).array());
                return;
            }
            try {
                InetAddress addr = InetAddress.getByName(host);
                if (!addr.isLoopbackAddress())
                    throw new IOException("not on loopback");
                Socket s = new Socket(addr, port);
                synchronized (c) {
                    sock = s;
                    if (closed)
                        s.close();
                }
            }
            catch (IOException e) {
                Gateway.log("channel " + id + ": open " + host + ":" + port + " failed: " + e.getMessage());
                send(OPEN_RESULT, new byte[] {1});
                return;
            }
            Gateway.log("channel " + id + ": relaying to " + host + ":" + port);
            send(OPEN_RESULT, new byte[] {0});
            byte[] buf = new byte[8192];
            try {
                int n;
                while ((n = sock.getInputStream().read(buf)) > 0) {
                    synchronized (c) {
                        while (suspended && !closed)
                            c.wait();
                    }
                    send(DATA, ByteBuffer.allocate(2 + n).order(ByteOrder.LITTLE_ENDIAN)
                        .putShort((short) n).put(buf, 0, n).array());
                }
            }
            catch (IOException | InterruptedException e) {
            }
            send(CLOSED, new byte[0]);
        }
    }
}
