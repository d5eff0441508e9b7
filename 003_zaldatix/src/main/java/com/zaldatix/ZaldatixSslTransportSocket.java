package com.zaldatix;

import java.io.IOException;

/**
 * A tunnel channel with an SSLSocket layered over it (see
 * ZaldatixStaticSocketFactory). The SSL layer only takes a socket that
 * says it is connected.
 */
class ZaldatixSslTransportSocket extends ZaldatixSocket
{
  ZaldatixSslTransportSocket() {
    super();
  }

  ZaldatixSslTransportSocket(ZaldatixInetAddress addr, int port)
    throws IOException
  {
    super(addr, port);
  }

  ZaldatixSslTransportSocket(String host, int port)
    throws IOException
  {
    super(host, port);
  }

  ZaldatixSslTransportSocket(String host, int port, ZaldatixInetAddress clientHost, int clientPort)
    throws IOException
  {
    super(host, port, clientHost, clientPort);
  }

  public boolean isConnected() {
    return isSocketConnected();
  }
}
