package com.zaldatix;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/** The log through part 003's Logger (over part 002's Util): part 002's test of the level, the local log and the upload. */
class Part003LoggerTest extends LoggerTest
{
    @Test
    void lineLoggedWhenItsBufferIsGone() throws Exception
    {
        Field f = Logger.class.getDeclaredField("instance");
        f.setAccessible(true);
        Logger logger = (Logger) f.get(null);
        Field buffer = Logger.class.getDeclaredField("buffer");
        Thread thread = logger.thread;
        Object kept = buffer.get(logger);
        int level = Logger.setConfigurationLevel(0x10002);
        try {
            logger.thread = new Thread();
            buffer.set(logger, null); // as the logger thread leaves it when it ends
            // the failed write is not logged to the same buffer again, down to a stack overflow
            assertDoesNotThrow(() -> Logger.log("src/Part003LoggerTest.java", 30, Logger.Info, "line without a buffer"));
        }
        finally {
            logger.thread = thread;
            buffer.set(logger, kept);
            Logger.setConfigurationLevel(level);
        }
    }
}
