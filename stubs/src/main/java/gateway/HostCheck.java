/*
 * Part of the gateway stand-in (see Gateway): the host-check endpoints of
 * the IVE's TNC server. It sends the policy read from the file named by the
 * "policy" setting to the host checker, reads the report that comes back,
 * and answers with the integrity result that report gives.
 *
 * Settings: policy (file), interval (minutes between re-checks, 0 none),
 * compress (1: the policy goes as COMPRESSED:<length>:<deflated text>),
 * remediate (actions sent as a REMEDIATE: message with a failed result).
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.Deflater;

public class HostCheck
{
    static final int AVP_INTEGRITY_RESULT = 18;
    static final int AVP_PAYLOAD = 19;
    static final int AVP_MESSAGE_BATCH = 3300;
    static final int AVP_REASON = 3302;
    static final int AVP_MESSAGE = 3303;
    static final int AVP_REMEDIATION = 3312;
    static final int AVP_POLICY_NAME = 3313;
    static final int VENDOR = 1411;
    static final long HC_MESSAGE_TYPE = 361238L;

    /* integrity results: access allowed, isolated, none */
    static final int RESULT_ALLOW = 0;
    static final int RESULT_NONE = 2;

    private final Properties settings;
    private final SecureRandom random = new SecureRandom();
    /** DSPREAUTH cookies handed out, and whether the last check under each passed. */
    private final Map<String, Boolean> cookies = new HashMap<String, Boolean>();
    private int nextConnId = 1;

    HostCheck(Properties settings)
    {
        this.settings = settings;
    }

    /** POST /dana-na/hc/tnchcupdate.cgi: body connId=N;msg=BASE64;[firsttime=1;] */
    synchronized void update(Request r) throws IOException
    {
        String cookie = r.cookie("DSPREAUTH");
        if (cookie == null || cookie.isEmpty() || !"POST".equals(r.method)) {
            r.reply(403, "text/plain", "no pre-auth session\n".getBytes());
            return;
        }
        Map<String, String> fields = new HashMap<String, String>();
        for (String f : new String(r.body, StandardCharsets.ISO_8859_1).split(";")) {
            int eq = f.indexOf('=');
            if (eq > 0)
                fields.put(f.substring(0, eq).trim(), f.substring(eq + 1).trim());
        }
        int connId = parseInt(fields.get("connId"));
        if (connId == 0)
            connId = nextConnId++;

        List<byte[]> messages = new ArrayList<byte[]>();
        for (byte[] payload : avps(Base64.getMimeDecoder().decode(fields.getOrDefault("msg", "")), AVP_PAYLOAD))
            for (byte[] batch : avps(payload, AVP_MESSAGE_BATCH))
                messages.addAll(avps(batch, AVP_MESSAGE));

        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        boolean passed = false;
        boolean done = false;
        for (byte[] m : messages) {
            long type = ByteBuffer.wrap(m).getInt() & 0xFFFFFFFFL;
            String text = new String(m, 4, m.length - 4, StandardCharsets.ISO_8859_1);
            if (type != HC_MESSAGE_TYPE)
                continue;
            if (text.startsWith("policy request")) {
                byte[] policy = Files.readAllBytes(Paths.get(settings.getProperty("policy")));
                if ("1".equals(settings.getProperty("compress")))
                    policy = compress(policy);
                Gateway.log("sending policy (" + policy.length + " bytes) on connection " + connId);
                answer.write(avp(AVP_MESSAGE_BATCH, avp(AVP_MESSAGE, concat(intBytes((int) HC_MESSAGE_TYPE), policy))));
            }
            else {
                Gateway.log("report on connection " + connId + ":" + text.replace('\n', ' '));
                passed = evaluate(text, answer);
                done = true;
            }
        }
        if (!done && answer.size() == 0) {
            answer.write(avp(AVP_INTEGRITY_RESULT, intBytes(RESULT_NONE)));
            answer.write(avp(AVP_REASON, "no host checker report".getBytes()));
            done = true;
        }

        String newCookie = newCookie();
        cookies.remove(cookie);
        cookies.put(newCookie, passed);

        StringBuilder body = new StringBuilder("TNCS\n");
        body.append("connId=").append(done ? 0 : connId).append('\n');
        body.append("msg=").append(Base64.getEncoder().encodeToString(avp(AVP_PAYLOAD, answer.toByteArray()))).append("\n\n");
        if (done) {
            body.append("interval=").append(settings.getProperty("interval", "0")).append('\n');
            body.append("SESSION=").append(passed ? "OK" : "NONE").append('\n');
        }
        r.reply(200, "text/plain", body.toString().getBytes(StandardCharsets.ISO_8859_1),
            "Set-Cookie: DSPREAUTH=" + newCookie + "; path=/; secure");
    }

    /** GET /dana-na/hc/hcupdate.cgi?query=checkusersession: 200 if that session's check passed. */
    synchronized void checkUserSession(Request r) throws IOException
    {
        boolean signedIn = "checkusersession".equals(r.param("query"))
            && Boolean.TRUE.equals(cookies.get(r.cookie("DSPREAUTH")));
        Gateway.log("user session for DSPREAUTH=" + r.cookie("DSPREAUTH") + ": " + (signedIn ? "yes" : "no"));
        r.reply(signedIn ? 200 : 403, "text/plain", new byte[0]);
    }

    /**
     * Works out the integrity result from a report of "policy:ID status:OK|NOTOK
     * error:..." lines: access only if every policy in it is OK.
     */
    private boolean evaluate(String report, ByteArrayOutputStream answer) throws IOException
    {
        boolean passed = true;
        String policy = null;
        for (String line : report.split("\n")) {
            if (line.startsWith("policy:"))
                policy = line.substring(7);
            else if (line.equals("status:NOTOK")) {
                passed = false;
                answer.write(avp(AVP_POLICY_NAME, policy.getBytes(StandardCharsets.ISO_8859_1)));
            }
            else if (line.startsWith("error:"))
                answer.write(avp(AVP_REMEDIATION, line.substring(6).getBytes(StandardCharsets.ISO_8859_1)));
        }
        String remediate = settings.getProperty("remediate");
        if (!passed && remediate != null)
            answer.write(avp(AVP_MESSAGE_BATCH, avp(AVP_MESSAGE,
                concat(intBytes((int) HC_MESSAGE_TYPE), ("REMEDIATE:" + remediate).getBytes(StandardCharsets.ISO_8859_1)))));
        if (policy == null) {
            passed = false;
            answer.write(avp(AVP_REASON, "report lists no policy".getBytes()));
        }
        answer.write(avp(AVP_INTEGRITY_RESULT, intBytes(passed ? RESULT_ALLOW : RESULT_NONE)));
        return passed;
    }

    /** COMPRESSED:<original length>:<zlib data> */
    static byte[] compress(byte[] text)
    {
        Deflater deflater = new Deflater();
        deflater.setInput(text);
        deflater.finish();
        byte[] buf = new byte[text.length + 64];
        int n = deflater.deflate(buf);
        deflater.end();
        return concat(("COMPRESSED:" + text.length + ":").getBytes(StandardCharsets.ISO_8859_1), Arrays.copyOf(buf, n));
    }

    private String newCookie()
    {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static int parseInt(String s)
    {
        try {
            return Integer.parseInt(s);
        }
        catch (RuntimeException e) {
            return 0;
        }
    }

    /** A vendor-specific Diameter AVP (flags V and M), padded to 4 bytes. */
    static byte[] avp(int code, byte[] value)
    {
        int len = 12 + value.length;
        ByteBuffer b = ByteBuffer.allocate((len + 3) & ~3);
        b.putInt(code);
        b.putInt(0xC0000000 | len);
        b.putInt(VENDOR);
        b.put(value);
        return b.array();
    }

    /** The values of the AVPs with the given code in a sequence of AVPs. */
    static List<byte[]> avps(byte[] data, int code)
    {
        List<byte[]> values = new ArrayList<byte[]>();
        ByteBuffer b = ByteBuffer.wrap(data);
        while (b.remaining() >= 8) {
            int start = b.position();
            int avpCode = b.getInt();
            int flagsLen = b.getInt();
            int len = flagsLen & 0x00FFFFFF;
            int header = (flagsLen & 0x80000000) != 0 ? 12 : 8;
            if (len < header || start + len > data.length)
                break;
            byte[] value = new byte[len - header];
            System.arraycopy(data, start + header, value, 0, value.length);
            if (avpCode == code)
                values.add(value);
            b.position(Math.min(data.length, start + ((len + 3) & ~3)));
        }
        return values;
    }

    static byte[] intBytes(int v)
    {
        return ByteBuffer.allocate(4).putInt(v).array();
    }

    static byte[] concat(byte[] a, byte[] b)
    {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
