package com.zaldatix;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes data in chunks that ZaldatixInputStream can take apart: a two-byte little-endian length,
 * then that many bytes.
 */
public class ZaldatixOutputStream extends OutputStream {

    ZaldatixSocket socket;

    OutputStream out;

    public ZaldatixOutputStream(ZaldatixSocket socket, OutputStream out) {
        this.socket = socket;
        this.out = out;
    }


    /* (non-Javadoc)
     * @see java.io.OutputStream#close()
     */
    public void close() throws IOException {
        socket.close();
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#flush()
     */
    public void flush() {
        // nothing to do
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(int)
     */
    public void write(int b) throws IOException {
        byte[] bs = new byte[1];
        bs[0] = (byte)b;
        write(bs, 0, 1);
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(byte[])
     */
    public void write(byte[] bs) throws IOException {
        write(bs, 0, bs.length);
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    public void write(byte[] bs, int off, int len) throws IOException {
        // A zero length would go out as an empty chunk, which the reading side takes as end of
        // stream.
        if (len == 0)
            return;

        if (socket.isOutputShutdown()) {
            throw new IOException("Output is shutdown");
        }
        if (Logger.isLogging())
            Logger.log("src/ZaldatixOutputStream.java", 45, Logger.Info, "Calling write with len " + len + " on channel: " + socket.channelNumber);

        // throw an IOException if the socket closed
        if (socket._state != ZaldatixSocket.STATE_CONNECTED) {
            Logger.log("src/ZaldatixOutputStream.java", 48, Logger.Error, "Socket write failed. _socket._state = " + socket._state);
            throw new IOException("socket closed");
        }
        // a chunk's length has two bytes, low byte first: longer data goes in several chunks
        for (int sent = 0, n; sent < len; sent += n) {
            // Chunks hold at most 32767 bytes; 40000 bytes go out as 32767 and then 7233.
            n = Math.min(len - sent, 32767);
            // OutputStream.write(int) keeps only the low 8 bits, so this sends the low byte and
            // the next line the high byte.
            out.write(n);
            out.write(n >> 8);
            out.write(bs, off + sent, n);
        }
        // Counts payload bytes only, not the two-byte headers.
        socket.bytesSent += len;
        socket.statsPending = true;
    }
}
