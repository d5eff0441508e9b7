package com.zaldatix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sockets and name lookups through the gateway's tunnel. */
class TunnelTest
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
    void bytesGoBothWaysAndNamesResolve() throws Exception
    {
        byte[] sent = new byte[70000];
        new Random(5).nextBytes(sent);
        byte[] back = new byte[sent.length];
        try (Socket s = new ZaldatixSocket("127.0.0.1", Loopback.echoPort)) {
            s.getOutputStream().write(sent, 0, 40000);
            s.getOutputStream().write(sent, 40000, 30000);
            new DataInputStream(s.getInputStream()).readFully(back);
        }
        assertArrayEquals(sent, back);
        assertEquals("127.0.0.1", new ZaldatixInetAddress("localhost").getHostAddress());
    }

    @Test
    void refusalsAreErrors() throws Exception
    {
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        IOException e = assertThrows(IOException.class, () -> new ZaldatixSocket("127.0.0.1", closed));
        assertTrue(e.getMessage().endsWith("resp 1"), e.getMessage());

        Loopback.window.document.setMember("cookie", "DSID=stale");
        Util.reset();
        try {
            e = assertThrows(IOException.class, () -> new ZaldatixSocket("127.0.0.1", Loopback.echoPort));
            assertTrue(e.getMessage().startsWith("User Session Expired. POST response: HTTP/1.1 403"), e.getMessage());
            assertEquals("Expired", Loopback.session.status);
        }
        finally {
            Loopback.window.document.setMember("cookie", Loopback.DSID);
            Util.reset();
        }
    }

    @Test
    void withoutTheHashTheCertificateMustNameTheGateway() throws Exception
    {
        Field iveHost = Util.class.getDeclaredField("iveHost");
        iveHost.setAccessible(true);
        Object host = iveHost.get(null);
        String hash = Loopback.params.remove("zaldatix-cert-md5");
        Util.setCertHash(null);
        System.setProperty("javax.net.ssl.trustStore", Loopback.dir.resolve("gw.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try {
            new ZaldatixSocket("127.0.0.1", Loopback.echoPort).close();
            iveHost.set(null, "vpn.example");
            IOException e = assertThrows(IOException.class, () -> new ZaldatixSocket("127.0.0.1", Loopback.echoPort));
            assertTrue(e.getMessage().contains("vpn.example"), e.getMessage());
        }
        finally {
            iveHost.set(null, host);
            Loopback.params.put("zaldatix-cert-md5", hash);
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    @Test
    void framing() throws Exception
    {
        ZaldatixSocket socket = new ZaldatixSocket();
        socket._state = ZaldatixSocket.STATE_CONNECTED;
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        new ZaldatixOutputStream(socket, wire).write(new byte[300]);
        assertEquals(302, wire.size());
        assertArrayEquals(new byte[] { 0x2c, 1, 0 }, Arrays.copyOf(wire.toByteArray(), 3));

        byte[] chunks = { 3, 0, 'a', 'b', 'c', 2, 0, 'd', 'e', 0, 0, 8 };
        Loopback.session.status = null;
        assertEquals("abcde", new String(new ZaldatixInputStream(socket, new ByteArrayInputStream(chunks)).readAllBytes()));
        assertEquals("Expired", Loopback.session.status);
    }

    @Test
    void longChunksAndAnEndInPlaceOfTheSize() throws Exception
    {
        ZaldatixSocket socket = new ZaldatixSocket();
        socket._state = ZaldatixSocket.STATE_CONNECTED;
        byte[] data = new byte[70000];
        new Random(7).nextBytes(data);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        new ZaldatixOutputStream(socket, wire).write(data);
        wire.write(new byte[2]);
        assertArrayEquals(data, new ZaldatixInputStream(socket, new ByteArrayInputStream(wire.toByteArray())).readAllBytes());

        // one chunk of 40000 bytes, then the stream ends
        byte[] chunk = new byte[40002];
        chunk[0] = (byte) 40000;
        chunk[1] = (byte) (40000 >> 8);
        assertEquals(40000, new ZaldatixInputStream(socket, new ByteArrayInputStream(chunk)).readAllBytes().length);
    }
}
