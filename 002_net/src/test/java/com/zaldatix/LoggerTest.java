package com.zaldatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** The level comes from the gateway, lines go to the local log and are uploaded. */
class LoggerTest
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
    void levelFetchedLineLoggedAndUploaded() throws Exception
    {
        String line = "line for the gateway " + System.nanoTime();
        Loopback.settings.setProperty("loglevel", "0x10003");
        try {
            Logger.setConfigurationLevel(-1);
            Logger.log("src/LoggerTest.java", 28, Logger.Info, line);
            assertEquals(0x10003, Util.getLogLevel());
        }
        finally {
            Loopback.settings.setProperty("loglevel", "0x10002");
        }
        Path local = Loopback.dir.resolve("Java Secure Application Manager/dsJava_linux1.log");
        assertTrue(Files.readString(local).contains(line));
        assertUploaded(line);
    }

    @Test
    void posterStartedAgainGoesOn() throws Exception
    {
        // the stopped poster leaves after a new one took over, and must leave the new one posting
        Path local = Loopback.dir.resolve("Java Secure Application Manager/dsJava_linux1.log");
        Logger.log("src/LoggerTest.java", 50, Logger.Info, "before the stop");
        stopPoster();
        String line = "after the stop " + System.nanoTime();
        Logger.log("src/LoggerTest.java", 53, Logger.Info, line);
        assertUploaded(line);
        Thread.sleep(1000);
        // each poster logs "Logger thread started" as it starts
        int started = Files.readString(local).split("Logger thread started").length;
        line = "later " + System.nanoTime();
        Logger.log("src/LoggerTest.java", 58, Logger.Info, line);
        assertUploaded(line);
        assertEquals(started, Files.readString(local).split("Logger thread started").length, "poster started anew");
    }

    @Test
    void logFileWithoutSubPath() throws Exception
    {
        String line = "line in the home folder " + System.nanoTime();
        new LogReaderWriter(null, "dsNoSubPath").writeLog(line);
        assertTrue(Files.readString(Loopback.dir.resolve("dsNoSubPath_linux1.log")).contains(line));
    }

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
            Util.getLogSettingFromServer();
        }
    }

    /** Stops the poster thread as the library does: stopLogThread, in part 003's Logger (parts 001, 003) stopLogging. */
    static void stopPoster() throws Exception
    {
        Method stop;
        try {
            stop = Logger.class.getDeclaredMethod("stopLogThread");
        }
        catch (NoSuchMethodException e) {
            stop = Logger.class.getDeclaredMethod("stopLogging");
        }
        stop.invoke(null);
    }

    static void assertUploaded(String line) throws Exception
    {
        Path upload = Loopback.dir.resolve("upload.log");
        // the logger posts every 10 s
        for (long end = System.currentTimeMillis() + 25000; System.currentTimeMillis() < end; Thread.sleep(200))
            if (Files.exists(upload) && Files.readString(upload).contains(line))
                return;
        assertTrue(Files.readString(upload).contains(line), "not uploaded");
    }
}
