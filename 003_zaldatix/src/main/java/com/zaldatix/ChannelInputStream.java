package com.zaldatix;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a channel's data as the reader puts it into the socket's input
 * buffer; waits for more while the channel is open, for at most the
 * socket's timeout.
 */
class ChannelInputStream extends InputStream
{
  private ZaldatixSocket sock;

  ChannelInputStream(ZaldatixSocket sock) {
    this.sock = sock;
  }

  public int read() throws IOException {
    byte[] b = new byte[1];
    return (read(b, 0, 1) < 0) ? -1 : (b[0] & 0xFF);
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    synchronized (sock) {
      long deadline = (sock.soTimeout > 0) ? System.currentTimeMillis() + sock.soTimeout : 0;
      while (sock.inputBuffer.available() == 0) {
        if (sock.inputShutdown || sock._state >= ZaldatixSocket.STATE_CLOSING) {
          return -1;
        }
        long wait = 0;
        if (deadline != 0) {
          wait = deadline - System.currentTimeMillis();
          if (wait <= 0) {
            throw ZaldatixSocket.createTimeoutException("Read timed out");
          }
        }
        try {
          sock.wait(wait);
        } catch (InterruptedException e) {
          throw new java.io.InterruptedIOException("Read interrupted");
        }
      }
      return sock.inputBuffer.readInto(b, off, len);
    }
  }

  public int available() {
    synchronized (sock) {
      return sock.inputBuffer.available();
    }
  }
}
