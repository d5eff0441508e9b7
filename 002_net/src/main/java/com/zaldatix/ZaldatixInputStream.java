package com.zaldatix;

import java.io.IOException;
import java.io.InputStream;

/**
 * Presents one channel of a ZaldatixSocket as a plain byte stream by stripping the two-byte
 * little-endian size header in front of each chunk.
 */
public class ZaldatixInputStream extends InputStream
{
    ZaldatixSocket socket;

    InputStream in;

    /**
     * Bytes left in the current chunk; 0 means the next read must consume a size header first.
     */
    int chunkRemaining;

    public ZaldatixInputStream(ZaldatixSocket socket, InputStream in)
    {
        this.socket = socket;
        this.in = in;
        this.chunkRemaining = 0;
    }

    /**
     * The data is "chunked": it is sent in blocks that have two bytes 
     * in front, a two byte little-endian integer giving the size of 
     * the data that follows.  You read that many bytes, and then you 
     * need to expect another 2 byte integer.
     */
    public int read() throws IOException
    {
        if (chunkRemaining == 0)
        {
            chunkRemaining = readChunkSize();
            if (chunkRemaining == 0)
            {
                // This is the equivalent of "-1" in stream oriented i/o.
                // this tells the caller that the data stream has ended.

                // Now if we got this *expecting* that we will receive
                // another 2 byte chunk size integer, we *could* have
                // received byte of value 8, which indicates that the user
                // session has expired.

                if (in.read() == 8)
                {
                    if (Logger.isLogging())
                        Logger.log("src/ZaldatixInputStream.java", 36, Logger.Info, "User Session Expired");
                    ZaldatixConst.setStatus("Expired");
                }

                // but, regardless, it doesn't matter at this point, we're
                // done reading.

                close();
                return -1;
            }
        }

        // now we know we have data to read. 

        int b = in.read();
        if (b == -1)
        {
            close();
            return -1;
        }
        // Only counted after a byte actually arrived, so a stream that ends mid-chunk leaves the
        // count unchanged.
        chunkRemaining--;
        if (Logger.isLogging())
            Logger.log("src/ZaldatixInputStream.java", 52, Logger.Info, "read " + b + " bytes, left " 
                + chunkRemaining + "  on channel: " + socket.channelNumber);

        socket.bytesReceived++;
        socket.statsPending = true;
        return b;
    }

    public int read(byte[]bs) throws IOException
    {
        return read(bs, 0, bs.length);
    }

    public int read(byte[] bs, int off, int len) throws IOException
    {
        // Returns before touching the size header, so an empty request never consumes or blocks on
        // the next chunk.
        if (len == 0)
            return 0;
        
        if (chunkRemaining == 0)
        {
            chunkRemaining = readChunkSize();
            if (chunkRemaining == 0)
            {
                // This is the equivalent of "-1" in stream oriented i/o.
                // this tells the caller that the data stream has ended.

                // Now if we got this *expecting* that we will receive
                // another 2 byte chunk size integer, we *could* have
                // received byte of value 8, which indicates that the user
                // session has expired.

                if (in.read() == 8)
                {
                     if (Logger.isLogging())
                         Logger.log("src/ZaldatixInputStream.java", 75, Logger.Info, "User Session Expired");
                     ZaldatixConst.setStatus("Expired");
                }

                // but, regardless, it doesn't matter at this point, we're
                // done reading.

                close();
                return -1;
            }
        }

        // now we know we have data to read. 
        int result;
        int bytesToRead = len;
        
        // Reads are clamped to the current chunk so the next chunk's size header is never handed
        // to the caller as data.
        if (chunkRemaining < len) bytesToRead = chunkRemaining;
       
        result = in.read(bs, off, bytesToRead);
        
        if (result == -1)
        {
            close();
            return -1;
        }
        // Uses the count actually read, which may be less than asked, so a partial read leaves the
        // rest of the chunk for later calls.
        chunkRemaining -= result;
        if (Logger.isLogging())
            Logger.log("src/ZaldatixInputStream.java", 95, Logger.Info, "read " + result + " bytes, left " 
                       + chunkRemaining + "  on channel: " + socket.channelNumber);

        socket.bytesReceived += result;
        socket.statsPending = true;
        return result;
    }

    public int available() throws IOException
    {
        // Locks the socket so the query does not interleave with other code that holds the socket
        // monitor.
        synchronized(socket)
        {
            int av = in.available();
            if (Logger.isLogging())
                Logger.log("src/ZaldatixInputStream.java", 106, Logger.Info, "available " + av + " bytes on channel: " + socket.channelNumber);
            return av;
        }
    }

  
    /* (non-Javadoc)
     * @see java.io.InputStream#close()
     */
    public void close() throws IOException
    {       
        socket.close();
    }
    
    /**
     * Chunked read of chunk size. Read two bytes and construct an integer.
     * The end of the stream in their place counts as the empty chunk.
     */
    private int readChunkSize() throws IOException
    {
        int sz;
        int low = in.read();
        int high = in.read();
        // Low byte first, so bytes 0x05 0x01 give 0x0105 = 261; the range is 0 to 65535.
        sz = (low < 0 || high < 0) ? 0 : (high << 8) + low;
        if (Logger.isLogging())
            Logger.log("src/ZaldatixInputStream.java", 122, Logger.Info, "chunk sz = " + sz + " bytes on channel: " + socket.channelNumber);
        return sz;
    }

}
