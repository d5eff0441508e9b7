/*
 * DatagramSocket subclass whose constructors create the socket through a superclass constructor
 * and, when Logger reports logging is on, log the call with its arguments.
 */
package com.zaldatix;

import java.net.DatagramSocket;
import java.net.SocketException;

public class ZaldatixDatagramSocket extends DatagramSocket
{

    /**
     * Binds to any free local port, as the no-argument DatagramSocket constructor does.
     */
    public ZaldatixDatagramSocket() throws SocketException
    {
        super();
        
        if (Logger.isLogging()) Logger.log("src/ZaldatixDatagramSocket.java", 16, Logger.Info,  "ZaldatixDatagramSocket()");
    }

        public ZaldatixDatagramSocket(int port) throws SocketException
    {
        super(port);
        
        if (Logger.isLogging()) Logger.log("src/ZaldatixDatagramSocket.java", 22, Logger.Info,  "ZaldatixDatagramSocket() " + port);
    }
    
    public ZaldatixDatagramSocket(int port, ZaldatixInetAddress laddr) throws SocketException
    {
        super(port);
        
        if (Logger.isLogging()) Logger.log("src/ZaldatixDatagramSocket.java", 28, Logger.Info,  "ZaldatixDatagramSocket() " + port + ", " + laddr);
    }
}
