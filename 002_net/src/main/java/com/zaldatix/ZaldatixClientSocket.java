package com.zaldatix;

import java.io.IOException;

public class ZaldatixClientSocket extends ZaldatixSocket
{

    public ZaldatixClientSocket()
    {
        super();
    }

    public ZaldatixClientSocket(String s, int i)
        throws IOException
    {
        super(s, i);
    }

    public ZaldatixClientSocket(String s, int i,
                                ZaldatixInetAddress inetaddress, int j)
        throws IOException
    {
        super(s, i, inetaddress, j);
    }

    public ZaldatixClientSocket(ZaldatixInetAddress neoterisinetaddress, int i)
        throws IOException
    {
        super(neoterisinetaddress, i);
    }

    public ZaldatixClientSocket(ZaldatixInetAddress neoterisinetaddress, int i,
                                boolean flag)
        throws IOException
    {
        super(neoterisinetaddress, i, flag);
    }

    public ZaldatixClientSocket(String s)
        throws IOException
    {
        super(s);
    }
    public boolean isConnected()
    {
        // state 2 means connected
        return super._state == 2;
    }
}
