package com.zaldatix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.RewrittenApplet;
import gateway.AuthProxy;
import jcifs.ntlmssp.Type2Message;

/** CONNECT through a proxy that asks for credentials, which the user types into the prompt. */
class ProxyConnectorTest
{
    @BeforeAll
    static void start() throws Exception
    {
        Loopback.start();
    }

    @AfterAll
    static void stop()
    {
        Loopback.stop();
    }

    @Test
    void basicAfterThePrompt() throws Exception
    {
        connectThrough("basic", "alice");
    }

    @Test
    void ntlmWithDomainAfterThePrompt() throws Exception
    {
        connectThrough("ntlm", "EXAMPLE\\alice");
    }

    /** A proxy that sends its 407's body after the headers, then the target's first bytes with the 200. */
    @Test
    void bodyOf407AndBytesAfter200() throws Exception
    {
        String challenge = Base64.getEncoder().encodeToString(
            new Type2Message(Type2Message.getDefaultFlags(), new byte[8], null).toByteArray());
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            RewrittenApplet.daemon(() -> {
                try (Socket c = proxy.accept()) {
                    InputStream in = c.getInputStream();
                    OutputStream out = c.getOutputStream();
                    for (int last = 0, b; last != 0x0D0A0D0A; last = last << 8 | b)
                        if ((b = in.read()) < 0)
                            return;
                    out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: NTLM " + challenge
                        + "\r\nContent-Length: 6\r\n\r\n").getBytes());
                    Thread.sleep(300);
                    out.write("denied".getBytes());
                    for (int last = 0, b; last != 0x0D0A0D0A; last = last << 8 | b)
                        if ((b = in.read()) < 0)
                            return;
                    out.write("HTTP/1.1 200 Connection established\r\n\r\nhello from the target".getBytes());
                }
            });
            try (Socket s = ProxyConnector.connect("127.0.0.1", proxy.getLocalPort(), "127.0.0.1", Loopback.echoPort)) {
                assertEquals("hello from the target", Loopback.read(s.getInputStream()));
            }
        }
    }

    void connectThrough(String scheme, String user) throws Exception
    {
        Properties settings = new Properties();
        settings.setProperty("user", "alice");
        settings.setProperty("password", "s3cret");
        settings.setProperty("scheme", scheme);
        AuthProxy proxy = new AuthProxy(settings);
        new Thread(proxy).start();
        RewrittenApplet.click("Login", user, "s3cret");
        byte[] b = "through the proxy".getBytes();
        try (Socket s = ProxyConnector.connect("127.0.0.1", proxy.getPort(), "127.0.0.1", Loopback.echoPort)) {
            s.getOutputStream().write(b);
            byte[] back = new byte[b.length];
            new DataInputStream(s.getInputStream()).readFully(back);
            assertArrayEquals(b, back);
        }
        finally {
            proxy.close();
        }
    }
}
