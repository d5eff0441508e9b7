package com.zaldatix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** ZaldatixWriter's messages for each channel state, and its handling of the /dana/jw reply. */
class ZaldatixWriterTest {
    static final int CON = 7;
    ZaldatixWriter writer;

    @BeforeEach
    void create() throws Exception {
        Logger.setConfigurationLevel(0);
        Constructor<ZaldatixWriter> c = ZaldatixWriter.class.getDeclaredConstructor(int.class);
        c.setAccessible(true);
        writer = c.newInstance(CON);
    }

    @AfterEach
    void clear() {
        Arrays.fill(ZaldatixSocket.channels, null);
        ZaldatixSocket.highestIndex = -1;
    }

    ZaldatixSocket channel(int id, int state, int port) {
        ZaldatixSocket s = new ZaldatixSocket();
        s.channelId = (short) id;
        s.serviceId = 1;
        s.hostName = "h" + id;
        s.port = port;
        s._state = (short) state;
        ZaldatixSocket.channels[id] = s;
        ZaldatixSocket.highestIndex = Math.max(ZaldatixSocket.highestIndex, id);
        return s;
    }

    Object call(String name, Object... args) throws Exception {
        for (Method m : ZaldatixWriter.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                try {
                    return m.invoke(writer, args);
                }
                catch (InvocationTargetException e) {
                    throw (Exception) e.getTargetException();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    Object field(String name) throws Exception {
        Field f = ZaldatixWriter.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(writer);
    }

    /** The types of the queued messages of service 1, as "channel:type". */
    List<String> queued() throws Exception {
        List<String> types = new ArrayList<String>();
        for (Object o : (Vector) ((Vector[]) field("msgQueues"))[1])
            types.add(((QueuedMessage) o).chan + ":" + ((QueuedMessage) o).type);
        return types;
    }

    /** Answers the gathered messages of service 1 with these reply codes. */
    void reply(int... codes) throws Exception {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(0);
        ZaldatixStatic.writeInt(CON, r);
        r.write(1);
        r.write(1);
        ZaldatixStatic.writeShort(codes.length + 1, r);
        r.write(0);
        for (int c : codes)
            r.write(c);
        Field f = ZaldatixWriter.class.getDeclaredField("replyStream");
        f.setAccessible(true);
        f.set(writer, new ByteArrayInputStream(r.toByteArray()));
        call("processReplies", 1);
    }

    @Test
    void controlMessagesFollowEachChannelsState() throws Exception {
        ZaldatixSocket open = channel(0, ZaldatixSocket.STATE_IDLE, 80);
        ZaldatixSocket lookup = channel(1, ZaldatixSocket.STATE_IDLE, 0);
        ZaldatixSocket closing = channel(2, ZaldatixSocket.STATE_CLOSING, 80);
        ZaldatixSocket flushing = channel(3, ZaldatixSocket.STATE_CLOSING, 80);
        flushing.outputBuffer.write("bye".getBytes(), 0, 3);
        ZaldatixSocket full = channel(4, ZaldatixSocket.STATE_CONNECTED, 80);
        full.inputBuffer.write(new byte[190000], 0, 190000);
        ZaldatixSocket drained = channel(5, ZaldatixSocket.STATE_CONNECTED, 80);
        drained.suspendSent = true;
        ZaldatixSocket behind = channel(6, ZaldatixSocket.STATE_CONNECTED, 80);
        behind.expectedSeqNo = 3;
        behind.resyncSeqNo = 1;
        ZaldatixSocket stopped = channel(7, ZaldatixSocket.STATE_CONNECTED, 80);
        stopped.suspended = true;
        stopped.outputBuffer.write("x".getBytes(), 0, 1);

        assertTrue((Boolean) call("gatherMessages"));
        assertEquals(Arrays.asList("0:0", "1:8", "2:1", "4:2", "5:3", "6:4", "6:5", "3:6"), queued());
        assertEquals(ZaldatixSocket.STATE_OPENING, open._state);
        assertEquals(ZaldatixSocket.STATE_OPENING, lookup._state);
        assertEquals(ZaldatixSocket.STATE_DESTROYED, closing._state);
        assertTrue(full.suspendSent);
        assertFalse(drained.suspendSent);
        assertEquals(3, behind.expectedSeqNoAcked);
        assertEquals(-1, behind.resyncSeqNo);

        ByteArrayOutputStream open0 = new ByteArrayOutputStream();
        open0.write(new byte[] {0, 0, 0});
        ZaldatixStatic.writeInt(ZaldatixConst.getLoaderId(), open0);
        open0.write(new byte[] {2, 0, 'h', '0', 80, 0, 0, 0, 0, 0});
        byte[] sent = ((ByteArrayOutputStream[]) field("msgBuffers"))[1].toByteArray();
        assertArrayEquals(open0.toByteArray(), Arrays.copyOf(sent, open0.size()));
    }

    @Test
    void repliesOpenFailAcceptAndSuspendChannels() throws Exception {
        ZaldatixSocket opened = channel(0, ZaldatixSocket.STATE_IDLE, 80);
        ZaldatixSocket denied = channel(1, ZaldatixSocket.STATE_IDLE, 80);
        ZaldatixSocket[] data = new ZaldatixSocket[5];
        for (int i = 0; i < data.length; i++) {
            data[i] = channel(2 + i, ZaldatixSocket.STATE_CONNECTED, 80);
            data[i].outputBuffer.write("abc".getBytes(), 0, 3);
        }
        call("gatherMessages");
        data[3].gotResume = true; // a resume came while the data was on its way
        reply(0, 8, 0, 11, 12, 11, 1);

        assertEquals(ZaldatixSocket.STATE_CONNECTED, opened._state);
        assertTrue(denied.failed);
        assertEquals(ZaldatixSocket.STATE_DESTROYED, denied._state);
        assertEquals(0, data[0].outputBuffer.available());
        assertFalse(data[0].suspended);
        assertEquals(0, data[1].outputBuffer.available());
        assertTrue(data[1].suspended);
        assertEquals(3, data[2].outputBuffer.available()); // rejected: sent again after a resume
        assertTrue(data[2].suspended);
        assertFalse(data[3].suspended);
        assertEquals(ZaldatixSocket.STATE_DESTROYED, data[4]._state);
    }

    @Test
    void repliesThatDoNotMatchAreErrors() throws Exception {
        channel(0, ZaldatixSocket.STATE_IDLE, 80);
        call("gatherMessages");
        byte[][] bad = {
            {1},                            // overall status
            {0, 8, 0, 0, 0, 1},             // another connection
            {0, CON, 0, 0, 0, 2},           // block count
            {0, CON, 0, 0, 0, 1, 1, 3, 0, 0, 0, 0}, // message count
        };
        Field f = ZaldatixWriter.class.getDeclaredField("replyStream");
        f.setAccessible(true);
        for (byte[] b : bad) {
            f.set(writer, new ByteArrayInputStream(b));
            assertThrows(IOException.class, () -> call("processReplies", 1));
        }
    }
}
