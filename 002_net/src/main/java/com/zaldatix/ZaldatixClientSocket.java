/*
 * Client-side ZaldatixSocket. Every constructor passes its arguments straight to the matching
 * superclass constructor, and isConnected reads the superclass state.
 */
package com.zaldatix;

import java.io.IOException;

public class ZaldatixClientSocket extends ZaldatixSocket
{

    public ZaldatixClientSocket()
    {
        super();
    }

    public ZaldatixClientSocket(String host, int port)
        throws IOException
    {
        super(host, port);
    }

    public ZaldatixClientSocket(String host, int port,
                                ZaldatixInetAddress localAddr, int localPort)
        throws IOException
    {
        super(host, port, localAddr, localPort);
    }

    public ZaldatixClientSocket(ZaldatixInetAddress addrByName, int port)
        throws IOException
    {
        super(addrByName, port);
    }

    public ZaldatixClientSocket(ZaldatixInetAddress addrByName, int port,
                                boolean stream)
        throws IOException
    {
        super(addrByName, port, stream);
    }

    public ZaldatixClientSocket(String host)
        throws IOException
    {
        super(host);
    }
    /**
     * True only while the inherited _state equals STATE_CONNECTED; any other state gives false.
     */
    public boolean isConnected()
    {
        return super._state == STATE_CONNECTED;
    }
}
