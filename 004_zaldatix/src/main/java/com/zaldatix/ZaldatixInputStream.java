package com.zaldatix;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream for reading data from a Zaldatix Socket connection.
 * The standard read() methods such as read(byte[]) and read(byte[],int,int)
 * are implemented, plus an available() method is implemented to obtain
 * the number of bytes available on the underlying stream.
 *
 * <p>To check for an end-of-stream situation, check to see if a read()
 * call returns -1.
 * </p>
 *
 */
public class ZaldatixInputStream extends InputStream
{
    ZaldatixSocket socket;
    InputStream in;
    /**
     * Bytes left in the current chunk. At 0 the next read first consumes a two-byte length.
     */
    int chunk_left;

    public ZaldatixInputStream (ZaldatixSocket s, InputStream is)
    {
	socket = s;
	in = is;
	chunk_left = 0;
    }

        
    public int read() throws IOException
    {
	int result = 0;

	if (chunk_left == 0)
	    {
		chunk_left = readChunkSize ();
		if (chunk_left == 0)
		    {
			/*
			 * A zero-size chunk ends the stream; a following
			 * byte of 8 means the user session expired.
			 */
			if (in.read() == 8)
			    {
				if (Logger.isLogging())
				    Logger.log ("src/ZaldatixInputStream.java", 36, Logger.Info,
						"User Session Expired");
				ZaldatixConst.setStatus ("Expired");
			    }	    	    

			// Closes the whole socket, not only this stream.
			close ();
			return -1;
		    }
	    }

	// Returns one data byte, 0 to 255, and counts it in bytesReceived.
	result = in.read ();
   	if (result == -1)
	    {
		close ();
		return -1; 
	    }

	chunk_left--;

	if (Logger.isLogging())
	    Logger.log ("src/ZaldatixInputStream.java", 52, Logger.Info,
			"read " + result +  " bytes, left " + 
			chunk_left + "  on channel: " + socket.channelNumber);

	socket.bytesReceived++;
	socket.statsPending = true;

	return result;
    }

    public int read (byte[] b) throws IOException
    {
	return read (b, 0, b.length);
    }
	

    public int read (byte[] b, int offset, int len) throws IOException
    {
	int result = 0;

	// Returns without touching the stream, so no chunk length is consumed.
	if (len == 0)
	    return 0;

	if (chunk_left == 0)
	    {
		chunk_left = readChunkSize ();
		if (chunk_left == 0)
		    {
			/*
			 * A zero-size chunk ends the stream; a following
			 * byte of 8 means the user session expired.
			 */
                        if (in.read() == 8)
			    {
				if (Logger.isLogging())
				    Logger.log ("src/ZaldatixInputStream.java", 75, Logger.Info,
						"User Session Expired");
				ZaldatixConst.setStatus ("Expired");				
			    }

			close ();
			return -1;
		    }
	    }

	int read_len = len;
	// Capped at the chunk end so the next chunk's length bytes are never returned as data. A call
	// may return fewer than len bytes.
	if (chunk_left < len)
	    read_len = chunk_left;

	result = in.read (b, offset, read_len);
	if (result == -1)
	    {
		close ();
		return -1;
	    }

	chunk_left -= result;

	if (Logger.isLogging())
	    Logger.log ("src/ZaldatixInputStream.java", 95, Logger.Info,
			"read " + result + " bytes, left " + chunk_left + 
			"  on channel: " + socket.channelNumber);

	socket.bytesReceived += result;
	socket.statsPending = true;

	return result;
    }


    public int available() throws IOException
    {
	int result = 0;

	// Counts raw bytes of the underlying stream, chunk lengths included, so it can exceed the data
	// bytes left to read.
	synchronized (socket)
	    {
		result = in.available ();

		if (Logger.isLogging())
		    Logger.log ("src/ZaldatixInputStream.java", 106, Logger.Info,
				"available " + result + 
				" bytes on channel: " + socket.channelNumber);
	    }
	
	return result;
    }

    public void close() throws IOException
    {
	socket.close ();
    }

    /** Reads the two-byte chunk length, low byte first; the end of the stream counts as the empty chunk. */
    private int readChunkSize() throws IOException
    {
	int low = in.read();
	int high = in.read();
	// Low 0x10, high 0x02 gives 528; the range is 0 to 65535. A stream ending mid-length yields 0,
	// which ends the stream.
	int size = (low < 0 || high < 0) ? 0 : (high << 8) + low;

	if (Logger.isLogging())
	    Logger.log ("src/ZaldatixInputStream.java", 122, Logger.Info,
			"chunk sz = " + size + " bytes on channel: " + 
			socket.channelNumber);

	return size;
    }
}
