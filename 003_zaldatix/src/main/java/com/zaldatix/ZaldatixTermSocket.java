package com.zaldatix;

import java.io.IOException;

public class ZaldatixTermSocket extends ZaldatixSocket
{
    private static final byte TYPE_TERM = 2;

    public ZaldatixTermSocket(ZaldatixInetAddress iAddress, int iPort) throws IOException
    {
        super(iAddress.getHostAddress(), iPort, iAddress, TYPE_TERM);
    }

    public ZaldatixTermSocket(String host, int iPort) throws IOException
    {
        super(host, iPort, new ZaldatixInetAddress(host), TYPE_TERM);
    }

}
