package com.zaldatix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Reader2's handling of each message type of the /dana/jr stream, by the channel's state. */
class Reader2Test {
    Reader2 reader = new Reader2(null);
    List<String> statuses = new ArrayList<String>();
    String name = "test";

    @BeforeEach
    void quiet() {
        Logger.setConfigurationLevel(0);
        ZaldatixConst.setDelegate((ZaldatixConstInf) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {ZaldatixConstInf.class}, (p, m, a) -> {
                if (m.getName().equals("setStatus"))
                    statuses.add((String) a[0]);
                return m.getName().equals("getName") ? name : null;
            }));
    }

    @AfterEach
    void clear() {
        Arrays.fill(ZaldatixSocket.channels, null);
        ZaldatixSocket.highestIndex = -1;
        ZaldatixSocket.ReleaseNotify();
        ZaldatixConst.setDelegate(null);
    }

    ZaldatixSocket channel(int id, int state) {
        ZaldatixSocket s = new ZaldatixSocket();
        s.channelId = (short) id;
        s._state = (short) state;
        ZaldatixSocket.channels[id & 31] = s;
        ZaldatixSocket.highestIndex = Math.max(ZaldatixSocket.highestIndex, id & 31);
        return s;
    }

    /** Feeds one message ([type][channel LE][seq LE] and payload) to the reader. */
    boolean read(int... bytes) throws Exception {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) bytes[i];
        Method m = Reader2.class.getDeclaredMethod("readOneMessage", InputStream.class);
        m.setAccessible(true);
        return (Boolean) m.invoke(reader, new ByteArrayInputStream(b));
    }

    byte[] input(ZaldatixSocket s) {
        byte[] b = new byte[s.inputBuffer.available()];
        s.inputBuffer.readInto(b, 0, b.length);
        return b;
    }

    @Test
    void openDataResumeAndCloseFollowTheSequence() throws Exception {
        ZaldatixSocket s = channel(33, ZaldatixSocket.STATE_OPENING);
        assertTrue(read(0, 33, 0, 0, 0, 0));
        assertEquals(ZaldatixSocket.STATE_CONNECTED, s._state);
        assertEquals(1, s.expectedSeqNo);

        assertTrue(read(3, 33, 0, 1, 0, 2, 0, 'h', 'i'));
        assertTrue(read(3, 33, 0, 1, 0, 2, 0, 'h', 'i')); // a repeat is ignored
        assertArrayEquals("hi".getBytes(), input(s));
        assertEquals(2, s.expectedSeqNo);

        s.suspended = true;
        s.dataBlockCount = 1;
        assertTrue(read(2, 33, 0, 2, 0));
        assertFalse(s.suspended);
        assertTrue(s.gotResume);

        assertTrue(read(1, 33, 0, 3, 0));
        assertEquals(ZaldatixSocket.STATE_FAILED, s._state);
        assertTrue(read(3, 33, 0, 4, 0, 1, 0, 'x')); // after the close: dropped
        assertEquals(0, s.inputBuffer.available());
    }

    @Test
    void failedOpenAndLookupResults() throws Exception {
        ZaldatixSocket refused = channel(1, ZaldatixSocket.STATE_OPENING);
        assertTrue(read(0, 1, 0, 0, 0, 1));
        assertTrue(refused.failed);
        assertEquals(ZaldatixSocket.STATE_FAILED, refused._state);

        ZaldatixSocket found = channel(2, ZaldatixSocket.STATE_OPENING);
        assertTrue(read(5, 2, 0, 0, 0, 0, 8, 0, 127, 0, 0, 1, 10, 0, 0, 2));
        assertArrayEquals(new byte[] {8, 0, 127, 0, 0, 1, 10, 0, 0, 2}, input(found));

        ZaldatixSocket unknown = channel(3, ZaldatixSocket.STATE_OPENING);
        assertTrue(read(5, 3, 0, 0, 0, 2));
        assertArrayEquals(new byte[] {0, 0}, input(unknown));
    }

    @Test
    void fullInputBufferAsksForAResend() throws Exception {
        ZaldatixSocket s = channel(4, ZaldatixSocket.STATE_CONNECTED);
        s.inputBuffer.write(new byte[s.inputBuffer.free()], 0, s.inputBuffer.free());
        assertTrue(read(3, 4, 0, 0, 0, 1, 0, 'x'));
        assertEquals(0, s.resyncSeqNo);
        assertEquals(0, s.expectedSeqNo);
    }

    @Test
    void heartbeatsAndTheSessionsEnd() throws Exception {
        Field stop = Reader2.class.getDeclaredField("stopRequested");
        stop.setAccessible(true);
        assertTrue(read(4, 0, 0, 0, 0));
        assertTrue((Boolean) stop.get(reader)); // no sockets: the reader stops
        stop.set(reader, false);

        channel(5, ZaldatixSocket.STATE_CONNECTED);
        assertTrue(read(4, 0, 0, 0, 0));
        assertFalse((Boolean) stop.get(reader));

        assertFalse(read(8, 0, 0, 0, 0));
        assertTrue((Boolean) stop.get(reader));
        assertEquals(Arrays.asList("Expired"), statuses);
    }

    @Test
    void meetingDelegateKnownByItsName() throws Exception {
        name = new String("meetingd"); // equal to the literal, not the same string
        assertFalse(read(3, 1, 0)); // a message cut short
        assertEquals(Arrays.asList("close"), statuses);
    }

    @Test
    void expiredSessionStaysExpired() throws Exception {
        Loopback.start(); // its page's session takes the statuses
        try {
            Util.setCookie("DSID=ended"); // the gateway answers with its sign-in page
            channel(6, ZaldatixSocket.STATE_CONNECTED);
            Reader2.startReader(Watcher.watcher());
            for (long end = System.currentTimeMillis() + 10000; !"Expired".equals(Loopback.session.status)
                && System.currentTimeMillis() < end; Thread.sleep(50))
                ;
            Thread.sleep(1000);
            assertEquals("Expired", Loopback.session.status);
        }
        finally {
            Loopback.stop();
        }
    }
}
