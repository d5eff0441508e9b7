package com.zaldatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
        Path upload = Loopback.dir.resolve("upload.log");
        // the logger posts every 10 s
        for (long end = System.currentTimeMillis() + 25000; System.currentTimeMillis() < end; Thread.sleep(200))
            if (Files.exists(upload) && Files.readString(upload).contains(line))
                return;
        assertTrue(Files.readString(upload).contains(line), "not uploaded");
    }
}
