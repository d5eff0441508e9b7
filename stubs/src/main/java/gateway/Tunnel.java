/*
 * Part of the gateway stand-in (see Gateway): the IVE's socket tunnel for
 * rewritten applets, POST /dana/js?prot=1&svc=N. The 200 reply ends the
 * HTTP part; from then on every byte goes in chunks, [length low][length
 * high][payload]. The client's first chunk asks for a connection (cmd 0)
 * or a name lookup (cmd 8):
 *   cmd, svc (4 bytes, big-endian), host length (2, low byte first), host,
 *   and with cmd 0: port (2, low byte first), 4 zero bytes.
 * The answer is a status byte, 0 for OK. A lookup adds the length (2, low
 * byte first) and the IPv4 addresses this machine's resolver gives. A
 * connection then relays the chunks' bytes to host:port, which must be on
 * loopback, and ends with an empty chunk when that side closes.
 *
 * Settings: dsid (the DSID cookie of the signed-in session; without it any
 * cookie is taken).
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Tunnel
{
    static final int MAX_CHUNK = 32767;

    private final Properties settings;

    Tunnel(Properties settings)
    {
        this.settings = settings;
    }

    /** POST /dana/js: the session check, the open chunk, then the lookup or the relay. */
    void open(Request r) throws IOException
    {
        String dsid = settings.getProperty("dsid");
        if (dsid != null && !dsid.equals(r.cookie("DSID"))) {
            Gateway.log("tunnel: no session for cookie " + r.header("Cookie"));
            r.reply(403, "text/plain", "session expired\n".getBytes());
            return;
        }
        r.out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        r.out.flush();

        DataInputStream in = new DataInputStream(r.in);
        byte[] request = readChunk(in);
        if (request == null)
            return;
        ByteBuffer open = ByteBuffer.wrap(request);
        int cmd = open.get();
        int svc = open.getInt();
        open.order(ByteOrder.LITTLE_ENDIAN);
        byte[] name = new byte[open.getShort() & 0xFFFF];
        open.get(name);
        String host = new String(name, StandardCharsets.ISO_8859_1);
        if (cmd == 8) {
            lookup(r.out, host);
            return;
        }
        int port = open.getShort() & 0xFFFF;
        Gateway.log("tunnel: open " + host + ":" + port + " svc " + svc + " (query svc " + r.param("svc") + "), Cookie: "
            + r.header("Cookie"));
        Socket target;
        try {
            InetAddress addr = InetAddress.getByName(host);
            if (!addr.isLoopbackAddress())
                throw new IOException("not on loopback");
            target = new Socket(addr, port);
        }
        catch (IOException e) {
            Gateway.log("tunnel: cannot open " + host + ":" + port + ": " + e.getMessage());
            writeChunk(r.out, new byte[] { 1 }, 1);
            return;
        }
        try (Socket t = target) {
            writeChunk(r.out, new byte[] { 0 }, 1);
            long[] up = new long[1];
            Thread upward = new Thread(() -> {
                try {
                    OutputStream out = t.getOutputStream();
                    for (byte[] c; (c = readChunk(in)) != null; up[0] += c.length)
                        out.write(c);
                }
                catch (IOException e) {
                    // the client went away
                }
                try {
                    t.shutdownOutput();
                }
                catch (IOException e) {
                    // already closed
                }
            }, "tunnel to " + host + ":" + port);
            upward.setDaemon(true);
            upward.start();
            long down = 0;
            byte[] buf = new byte[MAX_CHUNK];
            InputStream tin = t.getInputStream();
            for (int n; (n = tin.read(buf)) > 0; down += n)
                writeChunk(r.out, buf, n);
            Gateway.log("tunnel: " + host + ":" + port + " closed, " + up[0] + " bytes sent to it, " + down + " back");
            writeChunk(r.out, buf, 0);
        }
    }

    private void lookup(OutputStream out, String host) throws IOException
    {
        List<String> found = new ArrayList<String>();
        ByteArrayOutputStream addrs = new ByteArrayOutputStream();
        try {
            for (InetAddress a : InetAddress.getAllByName(host)) {
                if (a instanceof Inet4Address) {
                    found.add(a.getHostAddress());
                    addrs.write(a.getAddress());
                }
            }
        }
        catch (UnknownHostException e) {
            // none found
        }
        Gateway.log("tunnel: lookup " + host + ": " + found);
        if (found.isEmpty()) {
            writeChunk(out, new byte[] { 1 }, 1);
            return;
        }
        ByteBuffer reply = ByteBuffer.allocate(3 + addrs.size()).order(ByteOrder.LITTLE_ENDIAN);
        reply.put((byte) 0).putShort((short) addrs.size()).put(addrs.toByteArray());
        writeChunk(out, reply.array(), reply.capacity());
    }

    /** The payload of the next chunk; null at the end of the stream. */
    static byte[] readChunk(DataInputStream in) throws IOException
    {
        int lo = in.read();
        if (lo < 0)
            return null;
        int hi = in.read();
        if (hi < 0)
            throw new EOFException("chunk length cut short");
        byte[] payload = new byte[lo | hi << 8];
        in.readFully(payload);
        return payload;
    }

    static void writeChunk(OutputStream out, byte[] b, int len) throws IOException
    {
        byte[] chunk = new byte[2 + len];
        chunk[0] = (byte) len;
        chunk[1] = (byte) (len >> 8);
        System.arraycopy(b, 0, chunk, 2, len);
        out.write(chunk);
        out.flush();
    }
}
