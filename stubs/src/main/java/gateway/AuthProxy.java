/*
 * Stands in for an authenticating HTTP proxy (the web proxy between the
 * client and the IVE): it takes CONNECT host:port on loopback, answers 407
 * until the request carries the credentials it was given, then answers 200
 * and relays the bytes both ways to host:port (loopback targets only).
 *
 *   java gateway.AuthProxy port P user U password W scheme basic|ntlm
 *
 * basic: "Proxy-Authenticate: Basic realm=..."; ntlm: "Proxy-Authenticate:
 * NTLM", a Type 1 message gets a Type 2 challenge on the same connection and
 * the Type 3 answer is checked against the password (NTLMv1, NTLM2 session
 * or NTLMv2 response).
 */
package gateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtlmPasswordAuthentication;

public class AuthProxy implements Runnable
{
    private final ServerSocket server;
    private final String user;
    private final String password;
    private final boolean ntlm;
    private final SecureRandom random = new SecureRandom();

    public AuthProxy(Properties settings) throws IOException
    {
        user = settings.getProperty("user");
        password = settings.getProperty("password");
        ntlm = "ntlm".equalsIgnoreCase(settings.getProperty("scheme", "basic"));
        server = new ServerSocket(Integer.parseInt(settings.getProperty("port", "0")), 50, InetAddress.getLoopbackAddress());
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    /** Accepts connections until the server socket is closed. */
    public void run()
    {
        Gateway.acceptEach(server, "proxy", this::serve);
    }

    public void close() throws IOException
    {
        server.close();
    }

    /** Answers the requests on one connection until a tunnel is opened or the client goes. */
    private void serve(Socket client)
    {
        byte[] challenge = null;
        try {
            Request r;
            while ((r = Request.read(client)) != null) {
                if (!"CONNECT".equals(r.method)) {
                    answer(r.out, "405 Method Not Allowed", null);
                    return;
                }
                String auth = r.header("Proxy-Authorization");
                String checked = null;
                if (auth != null && !ntlm && auth.equals("Basic " + Base64.getEncoder().encodeToString(
                        (user + ":" + password).getBytes(StandardCharsets.ISO_8859_1))))
                    checked = user;
                else if (auth != null && ntlm && auth.startsWith("NTLM ")) {
                    byte[] msg = Base64.getDecoder().decode(auth.substring(5).trim());
                    if (msg.length > 8 && msg[8] == 1) {
                        challenge = new byte[8];
                        random.nextBytes(challenge);
                        Type2Message type2 = new Type2Message(new Type1Message(msg), challenge, null);
                        log("CONNECT " + r.path + ": NTLM challenge");
                        answer(r.out, "407 Proxy Authentication Required",
                            "NTLM " + Base64.getEncoder().encodeToString(type2.toByteArray()));
                        continue;
                    }
                    if (msg.length > 8 && msg[8] == 3 && challenge != null)
                        checked = checkType3(new Type3Message(msg), challenge);
                }
                if (checked == null) {
                    log("CONNECT " + r.path + ": " + (auth == null ? "no credentials" : "wrong credentials"));
                    answer(r.out, "407 Proxy Authentication Required", ntlm ? "NTLM" : "Basic realm=\"proxy\"");
                    continue;
                }
                log("CONNECT " + r.path + ": user " + checked + " signed in (" + (ntlm ? "ntlm" : "basic") + ")");
                tunnel(r);
                return;
            }
        }
        catch (IOException e) {
            log("connection ended: " + e);
        }
        finally {
            try {
                client.close();
            }
            catch (IOException e) {
            }
        }
    }

    /** The user name if the Type 3 message answers the challenge with the password, else null. */
    private String checkType3(Type3Message type3, byte[] challenge)
    {
        byte[] nt = type3.getNTResponse();
        byte[] lm = type3.getLMResponse();
        boolean good = false;
        if (nt != null && nt.length == 24) {
            good = Arrays.equals(nt, NtlmPasswordAuthentication.getNTLMResponse(password, challenge))
                || (lm != null && lm.length >= 8 && Arrays.equals(nt, NtlmPasswordAuthentication.getNTLM2Response(
                    NtlmPasswordAuthentication.nTOWFv1(password), challenge, Arrays.copyOf(lm, 8))));
        }
        else if (nt != null && nt.length > 24) {
            // NTLMv2: HMAC-MD5 over the challenge and the client's blob, then the blob
            byte[] key = NtlmPasswordAuthentication.nTOWFv2(type3.getDomain(), type3.getUser(), password);
            good = Arrays.equals(nt, NtlmPasswordAuthentication.getLMv2Response(key, challenge,
                Arrays.copyOfRange(nt, 16, nt.length)));
        }
        return good && user.equalsIgnoreCase(type3.getUser()) ? type3.getUser() : null;
    }

    /** Answers 200 and relays bytes between the client and a loopback host:port. */
    private void tunnel(Request r) throws IOException
    {
        int colon = r.path.lastIndexOf(':');
        InetAddress host = InetAddress.getByName(r.path.substring(0, colon).replaceAll("[\\[\\]]", ""));
        if (!host.isLoopbackAddress()) {
            answer(r.out, "403 Forbidden", null);
            return;
        }
        try (Socket target = new Socket(host, Integer.parseInt(r.path.substring(colon + 1)))) {
            r.out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            r.out.flush();
            Thread up = new Thread(() -> copy(r.in, target), "proxy up " + r.path);
            up.setDaemon(true);
            up.start();
            copy(target.getInputStream(), r.socket);
        }
    }

    /** Copies until end of stream, then ends the output of the other side. */
    private static void copy(InputStream in, Socket to)
    {
        try {
            OutputStream out = to.getOutputStream();
            in.transferTo(out);
            to.shutdownOutput();
        }
        catch (IOException e) {
        }
    }

    private static void answer(OutputStream out, String status, String authenticate) throws IOException
    {
        out.write(("HTTP/1.1 " + status + "\r\n" + (authenticate == null ? "" : "Proxy-Authenticate: " + authenticate + "\r\n")
            + "Content-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    static void log(String msg)
    {
        System.out.println("proxy: " + msg);
        System.out.flush();
    }

    public static void main(String[] args) throws Exception
    {
        Properties settings = new Properties();
        for (int i = 0; i + 1 < args.length; i += 2)
            settings.setProperty(args[i], args[i + 1]);
        AuthProxy proxy = new AuthProxy(settings);
        log("listening on 127.0.0.1:" + proxy.getPort());
        proxy.run();
    }
}
