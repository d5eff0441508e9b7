package com.zaldatix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.DataInputStream;
import java.net.Socket;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.RewrittenApplet;
import gateway.AuthProxy;

/** R8: CONNECT through a proxy that asks for credentials, which the user types into the prompt. */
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
