package com.zaldatix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import browser.AppletHost;
import browser.PageWindow;

/**
 * The tunnel, the page and the class loader with part 004's Util, client socket, streams and class loader
 * first, part 002's runtime around them (part 002's test fixture, Loopback).
 * The page's first applet has a tag that names neither the gateway nor the
 * user agent, so Util reads them from the page.
 */
class RuntimeTest
{
    static Map<String, String> params = new HashMap<String, String>();
    static PageWindow page = new PageWindow("localhost", "lang=en; " + Loopback.DSID + "; SMSESSION=5m", Loopback.USER_AGENT);
    static ZaldatixApplet applet;

    @BeforeAll
    static void start() throws Exception
    {
        applet = new ZaldatixApplet();
        AppletHost host = new AppletHost(applet, null, null, params, page);
        Loopback.start();
        params.putAll(Loopback.params);
        params.remove("zaldatix-ivehost");
        params.remove("zaldatix-useragent");
        host.codeBase = Loopback.host.codeBase;
        host.documentBase = Loopback.host.documentBase;
    }

    @AfterAll
    static void stop()
    {
        Loopback.stop();
    }

    @Test
    void clientSocketBytesBothWays() throws Exception
    {
        byte[] sent = new byte[70000];
        new Random(6).nextBytes(sent);
        byte[] back = new byte[sent.length];
        try (ZaldatixClientSocket s = new ZaldatixClientSocket("127.0.0.1", Loopback.echoPort)) {
            assertTrue(s.isConnected());
            s.getOutputStream().write(sent, 0, 40000);
            s.getOutputStream().write(sent, 40000, 30000);
            new DataInputStream(s.getInputStream()).readFully(back);
        }
        assertArrayEquals(sent, back);
    }

    @Test
    void utilReadsThePage()
    {
        assertEquals("localhost", Util.getIVEHost());
        assertEquals(Loopback.USER_AGENT, Util.getUserAgent(applet));
        assertTrue(Util.isMozilla());
        assertEquals(Loopback.DSID, Util.getZaldatixDSID(true));
    }

    @Test
    void tunnelRefusesAnotherCertificate()
    {
        Util.setCertHash("0123456789abcdef0123456789abcdef");
        try {
            IOException e = assertThrows(IOException.class, () -> new ZaldatixClientSocket("127.0.0.1", Loopback.echoPort));
            assertTrue(e.getMessage().contains("Cert hash mismatch"), e.getMessage());
            assertEquals("Error", Loopback.session.status);
        }
        finally {
            Util.setCertHash(null);
        }
    }

    @Test
    void withoutTheHashTheTrustStoreAndTheNameDecide() throws Exception
    {
        Field iveHost = Util.class.getDeclaredField("iveHost");
        iveHost.setAccessible(true);
        Object host = iveHost.get(null);
        String hash = params.remove("zaldatix-cert-md5");
        Util.setCertHash(null);
        try {
            IOException e = assertThrows(IOException.class, () -> new ZaldatixClientSocket("127.0.0.1", Loopback.echoPort));
            assertTrue(e.getMessage().contains("PKIX"), e.getMessage());
            System.setProperty("javax.net.ssl.trustStore", Loopback.dir.resolve("gw.p12").toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            new ZaldatixClientSocket("127.0.0.1", Loopback.echoPort).close();
            iveHost.set(null, "vpn.example");
            e = assertThrows(IOException.class, () -> new ZaldatixClientSocket("127.0.0.1", Loopback.echoPort));
            assertTrue(e.getMessage().contains("vpn.example"), e.getMessage());
        }
        finally {
            iveHost.set(null, host);
            params.put("zaldatix-cert-md5", hash);
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    @Test
    void longChunksAndAnEndInPlaceOfTheSize() throws Exception
    {
        new TunnelTest().longChunksAndAnEndInPlaceOfTheSize();
    }

    @Test
    void classLoaderGoesThroughTheCodeBase() throws Exception
    {
        new AppletTest().resourceAndClassComeThroughTheCodeBase();
    }
}
