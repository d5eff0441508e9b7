package com.zaldatix;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream for writing data to a Zaldatix Socket connection.
 * The standard write() methods such as write(byte[]) and write(byte[],int,int)
 * are supported.
 *
 */

public class ZaldatixOutputStream extends OutputStream
{
    ZaldatixSocket socket;
    java.io.OutputStream out;

    public ZaldatixOutputStream (ZaldatixSocket s, java.io.OutputStream os)
    {
	socket = s;
	out = os;
    }


    /** Closes this output stream
     * @throws IOException
     */
    public void close() throws IOException
    {
	socket.close();
    }

    /** Does nothing.
     */
    public void flush()
    {
            // NO OP
    }

    /** Writes the specified byte to this output stream.
     * @param b the byte to write
     * @throws IOException
     */
    public void write(int b) throws IOException
    {
	// A single byte goes out as its own one-byte chunk, three bytes on the wire.
	byte[] buf = new byte[1];
	buf[0] = (byte) b;
	write (buf, 0, 1);
    }

    /** Writes the specified byte array to this output stream.
     * @param b the byte array to write
     * @throws IOException
     */
    public void write(byte[] b) throws IOException
    {
	write (b, 0, b.length);
    }

    /** Writes the specified byte array from the given offset for
     *  the specified length onto this output stream
     * @param b a byte array, offset int, and length int
     * @throws IOException
     */
    public void write(byte[] b, int offset, int len) throws IOException
    {
	// Nothing is sent for zero length; an empty chunk would end the stream at the reader.
	if (len == 0)
	    return;

	if (socket.isOutputShutdown())
	    throw new IOException ("Output is shutdown");

	if (Logger.isLogging())
	    Logger.log ("src/ZaldatixOutputStream.java", 45, Logger.Info,
			"Calling write with len " + len + " on channel: " +
			socket.channelNumber );

	if (socket._state != ZaldatixSocket.STATE_CONNECTED)
	    {
		Logger.log ("src/ZaldatixOutputStream.java", 48, Logger.Error, 
			"Socket write failed. _socket._state = " + 
			socket._state);
		throw new IOException ("socket closed");	    
	    }

	// each chunk is prefixed with its length, two bytes, low byte first;
	// longer data goes in several chunks
	for (int sent = 0, n; sent < len; sent += n)
	    {
		// 32767 keeps the length within two bytes; 40000 bytes go as chunks of 32767 and 7233.
		n = Math.min (len - sent, 32767);
		// write(int) keeps only the low eight bits, so 32767 goes out as 0xFF then 0x7F.
		out.write (n);
		out.write (n >> 8);
		out.write (b, offset + sent, n);
	    }

	// Counts payload bytes only, not the two-byte lengths.
	socket.bytesSent += len;
	socket.statsPending = true;
    }

}
