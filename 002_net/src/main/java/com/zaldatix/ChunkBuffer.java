package com.zaldatix;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A ChunkBuffer acts as a circular buffer to buffer incoming data for
 * reading and buffer outgoing data for sending.  It's implemented as
 * an array of byte[] blocks, and maintains pointers into the array for
 * where the next read or next write goes.
 */
public class ChunkBuffer {
    public static final int MAX_POOL_SIZE = 100;
    
    public static final int BLOCK_SIZE = 1024;
    
    byte[][] blocks;

    // pos for next read
    short readPos;
    // block for next read
    short readBlock; 
    // pos for next write
    short writePos;
    // block for next write
    short writeBlock;
    
    static byte[][] pool = new byte[MAX_POOL_SIZE][];
    static int poolSize = 0;
    
    /**
     * Create a ChunkBuffer that uses at most bufferSize blocks.
     */
    public ChunkBuffer(int bufferSize) {
        blocks = new byte[bufferSize][];
        readBlock = 0;
        readPos = 0;
        writeBlock = 0;
        writePos = 0;
    }
    
    /** 
     * @return the number of bytes available for reading.
     */
    public int available() {
        int i = (writeBlock - readBlock) * BLOCK_SIZE + writePos - readPos;
        if (i < 0)
            i += blocks.length * BLOCK_SIZE;
        return i;
    }

    /**
     * @return the amount of space in the buffer for new writes.
     */
    public int free() {
        // note we must treat writePos == readPos as empty.
        return blocks.length * BLOCK_SIZE - available() - 1;
    }
    
    /**
     * Release all blocks that we hold.  Note we can't just clear
     * all our pointers.  This may be a ChunkBuffer being discarded
     * that's still got some unread data in it - it would be good
     * if we could free those blocks.  If this ChunkBuffer is still
     * in use, setting this ChunkBuffer to empty would effectively
     * be a ChunkBuffer.skip() to the current write point.  If we
     * just freed all blocks, the free blocks could be reused
     * and continued use of this ChunkBuffer would see new data
     * magically written to it.  Things would get very confused.
     */ 
    public void releaseAll() {
        for (int i = 0; i < blocks.length; i++) {
            if (blocks[i] != null) {
                freeBlock(blocks[i]);
                blocks[i] = null;
            }
        }
    }
    
    /**
     * @return the next byte available for reading, 
     * or -1 if there are no bytes available for reading.
     */
    public int read() {
        int i = available(); 
        if (i == 0)
            return -1;
        i = blocks[readBlock][readPos++] & 0xff;
        if (readPos == BLOCK_SIZE) {
            if (writeBlock != readBlock) {
                freeBlock(blocks[readBlock]);
                blocks[readBlock] = null;
            }
            readPos = 0;
            readBlock++;
            if (readBlock == blocks.length) {
                readBlock = 0;
            }
        }
        return i;
    }
    
    /**
     * Copy the next bytes we could read into dst.
     * @param dst array to read into
     * @param off position in array to start
     * @param len number of bytes to read
     * @return the number of bytes copied into dst.
     */
    public int readInto(byte[] dst, int off, int len) {
        int i = available(); 
        if (i == 0)
            return 0;
        if (len > i) {
            len = i;
        }
        i = len;
        while (len > 0) {
            int n = BLOCK_SIZE - readPos;
            if (n > len)
                n = len;
            System.arraycopy(blocks[readBlock], readPos, dst, off, n);
            off += n;
            len -= n;
            readPos += n;
            if (readPos == BLOCK_SIZE) {
                if (writeBlock != readBlock) {
                    freeBlock(blocks[readBlock]);
                    blocks[readBlock] = null;
                }
                readPos = 0;
                readBlock++;
                if (readBlock == blocks.length) {
                    readBlock = 0;
                }
            }
        }
        return i;
    }
    
    /**
     * Copy bytes into the ChunkBuffer for writing later.
     * @param src array to copy from
     * @param off position in array to start
     * @param len number of bytes to write
     * @return true if the write succeded, false if there wasn't
     * enough space in the buffer.
     */
    public boolean write(byte[] src, int off, int len) {
        if (free() < len)
            return false;
        while (len > 0) {
            int n = BLOCK_SIZE - writePos;
            if (n > len)
                n = len;
            if (writePos == 0 && (writeBlock != readBlock || readPos == 0)) {
                blocks[writeBlock] = allocBlock();
            }
            System.arraycopy(src, off, blocks[writeBlock], writePos, n);
            off += n;
            len -= n;
            writePos += n;
            if (writePos == BLOCK_SIZE) {
                writePos = 0;
                writeBlock++;
                if (writeBlock == blocks.length) {
                    writeBlock = 0;
                }
            }
        }
        return true;
    }

    /**
     * Copy bytes from the ChunkBuffer directly to the OutputStream.
     * @param off how far into the buffer to start copying
     * @param len number of bytes to copy
     * @param os OutputStream to copy to
     * @return true if the buffer has at least off + len bytes, false
     *         otherwise.  If false, nothing is copied.
     * @throws IOException if writing to the OutputStream fails.
     */
    public boolean writeTo(int off, int len, OutputStream os) 
    throws IOException 
    {
        if (off + len > available())
            return false;
        
        int rb = readBlock;
        int rp = readPos;
        while (off > 0) {
            if (off < BLOCK_SIZE - rp) {
                rp += off;
                break;
            }
            off -= BLOCK_SIZE - rp;
            rp = 0;
            rb++;
            if (rb == blocks.length) {
                rb = 0;
            }
        }

        // rb is the pos into blocks at page where to start writing
        // rp is the pos into block at block[rb] where to start writing
        while (len > 0) {
            int n = BLOCK_SIZE - rp;
            if (n > len)
                n = len;
            os.write(blocks[rb], rp, n);
            len -= n;
            rp += n;
            if (rp == BLOCK_SIZE) {
                rp = 0;
                rb++;
                if (rb == blocks.length) {
                    rb = 0;
                }
            }
        }
        return true;
    }
    
    /**
     * Drop bytes from the ChunkBuffer
     * @param len of bytes to drop.
     */
    public void skip(int len) {
        int i = available();
        if (len > i) 
            len = i;
        while (len > 0) {
            if (len < BLOCK_SIZE - readPos) {
                readPos += len;
                break;
            }
            len -= BLOCK_SIZE - readPos;
            if (writeBlock != readBlock || writePos == 0) {
                freeBlock(blocks[readBlock]);
                blocks[readBlock] = null;
            }
            readPos = 0;
            readBlock++;
            if (readBlock == blocks.length) {
                readBlock = 0;
            }
        }
    }

    static synchronized byte[] allocBlock() {
        if (0 == poolSize)
            return new byte[BLOCK_SIZE];
        else
            return pool[--poolSize];
    }
    
    static synchronized void freeBlock(byte[] block) {
        if (poolSize == MAX_POOL_SIZE)
            return;
        pool[poolSize++] = block;
    }   
}
