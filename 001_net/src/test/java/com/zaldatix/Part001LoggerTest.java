package com.zaldatix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** R6 through part 003's Logger over part 001's Util: part 002's test of the level, the local log and the upload. */
class Part001LoggerTest extends LoggerTest
{
    @Test
    void settingsOfAnotherContentTypeGiveTheDefaults() throws Exception
    {
        char[] pass = "changeit".toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(Loopback.dir.resolve("gw.p12").toFile(), pass), pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", x -> {
            x.getResponseHeaders().set("Content-Type", "text/html");
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        server.start();
        String proxyPort = System.setProperty("https.proxyPort", String.valueOf(Loopback.relay(server.getAddress().getPort())));
        try {
            Util.setReadTimeout(-1);
            assertEquals(0, Util.getLogSettingFromServer());
            assertEquals(90000, Util.getReadTimeout());
            assertEquals(0, Util.getLogLevel());
        }
        finally {
            System.setProperty("https.proxyPort", proxyPort);
            server.stop(0);
        }
    }
}
