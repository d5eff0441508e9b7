package com.zaldatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** R6: the level comes from the gateway, lines go to the local log and are uploaded. */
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
