package com.zaldatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.Tunnel;
import gateway.Gateway;

/**
 * Part 003's tunnel (ZaldatixSocket, Reader2, ZaldatixWriter) through the gateway stand-in, as the example runs it;
 * then the session check a stalled reader makes.
 */
class MultiplexedTunnelTest {
    @TempDir
    Path dir;

    @Test
    void socketsLookupTlsRefusalAndSessionEnd() throws Exception {
        String keystore = dir.resolve("gw.p12").toString();
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "gw", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
            "-keystore", keystore, "-storetype", "PKCS12", "-storepass", "changeit").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
        System.setProperty("javax.net.ssl.trustStore", keystore);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        Properties settings = new Properties();
        settings.setProperty("keystore", keystore);
        settings.setProperty("storepass", "changeit");
        settings.setProperty("heartbeat", "1");
        settings.setProperty("idle", "3");
        Gateway gateway = new Gateway(settings);
        new Thread(gateway).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            settings.setProperty("ivehost", "127.0.0.1:" + gateway.getPort());
            settings.setProperty("port", "0");
            Tunnel.run(settings, new PrintStream(out, true));
            assertFalse(Reader2.checkSession()); // the session's end took its cookie
            ZaldatixConst.setCookie("DSID=another");
            assertTrue(Reader2.checkSession());
        }
        finally {
            gateway.close();
        }

        List<String> lines = Arrays.asList(out.toString().split("\n"));
        assertTrue(lines.containsAll(Arrays.asList("status: OK", "upper case server: HELLO TWO",
            "echo server: 100000 bytes back, same", "lookup localhost: 127.0.0.1", "closed; read after close: -1",
            "tls TLSv1.3 with CN=localhost: hello tls")), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.matches("open closed port \\d+: Unable to open connection")));
        int end = lines.indexOf("waiting for the session to end");
        assertEquals(Arrays.asList("status: Expired", "status: Error", "read: -1", "status: Session Expired", "status: OK"),
            lines.subList(end + 1, lines.size()));
    }

    @Test
    void localAddressOfAPlainSocket() throws Exception {
        InetAddress peer = InetAddress.getByName("127.0.0.2");
        try (ServerSocket server = new ServerSocket(0, 1, peer);
            Socket s = new Socket(peer, server.getLocalPort(), InetAddress.getByName("127.0.0.1"), 0)) {
            assertEquals("127.0.0.1", ZaldatixSocket.getLocalAddress(s).getHostAddress());
        }
    }
}
