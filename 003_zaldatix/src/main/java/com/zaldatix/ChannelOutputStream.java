package com.zaldatix;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Puts a channel's data into the socket's output buffer for the writer to
 * send; waits while the buffer is full.
 */
class ChannelOutputStream extends OutputStream
{
  private ZaldatixSocket sock;

  ChannelOutputStream(ZaldatixSocket sock) {
    this.sock = sock;
  }

  public void write(int b) throws IOException {
    write(new byte[] {(byte) b}, 0, 1);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    synchronized (sock) {
      while (len > 0) {
        if (sock.outputShutdown || sock._state >= ZaldatixSocket.STATE_CLOSING || sock.outputBuffer == null) {
          throw new IOException("Socket closed");
        }
        int n = Math.min(len, sock.outputBuffer.free());
        if (n == 0) {
          try {
            sock.wait();
          } catch (InterruptedException e) {
            throw new java.io.InterruptedIOException("Write interrupted");
          }
          continue;
        }
        sock.outputBuffer.write(b, off, n);
        off += n;
        len -= n;
        sock.notifyAll();
      }
    }
  }
}
