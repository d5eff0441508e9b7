package com.zaldatix;

import java.net.DatagramSocket;
import java.net.SocketException;

public class ZaldatixDatagramSocket extends DatagramSocket
{

    public ZaldatixDatagramSocket() throws SocketException
    {
        super();
        
        if (Logger.isLogging()) Logger.log("src/ZaldatixDatagramSocket.java", 16, 2,  "ZaldatixDatagramSocket()");
    }

        public ZaldatixDatagramSocket(int port) throws SocketException
    {
        super(port);
        
        if (Logger.isLogging()) Logger.log("src/ZaldatixDatagramSocket.java", 22, 2,  "ZaldatixDatagramSocket() " + port);
    }
    
    public ZaldatixDatagramSocket(int port, ZaldatixInetAddress laddr) throws SocketException
    {
        super(port);
        
        if (Logger.isLogging()) Logger.log("src/ZaldatixDatagramSocket.java", 28, 2,  "ZaldatixDatagramSocket() " + port + ", " + laddr);
    }
}
