package com.zaldatix;

import java.io.IOException;

/**
 * This class represents a client-side socket. Once created, a
 * ZaldatixClientSocket object can be used for zaldatix tunnel traffic.
 */

public class ZaldatixClientSocket extends ZaldatixSocket
{
    /** 
     * Create a Zaldatix client socket
    */
    public ZaldatixClientSocket()
    {
	// Every constructor only delegates; any connecting is done by ZaldatixSocket.
	super();
    }

    /** Create a socket and connect to the specified host and port.
     * @param host host to connect to
     * @param port port to connect to
     * @throws IOException
     */
    public ZaldatixClientSocket(String host, int port) throws IOException
    {
	super(host, port);
    }
    
    /** Open a connection on the specified host and port number
     * @param host host to connect to
     * @param port port to connect to
     * @param localAddr address to bind to
     * @param localPort port to bind to
     * @throws IOException
     */
    public ZaldatixClientSocket (String host, int port, ZaldatixInetAddress localAddr,
				 int localPort) throws IOException
    {
	super (host, port, localAddr, localPort);
    }

    /**
     * Create a stream socket and connect to the specified port number
     * at the specified IP address.
     */
    public ZaldatixClientSocket (ZaldatixInetAddress address, int port)
	throws IOException
    {
	super (address, port);
    }


    /** Create a socket and connect to the specified IP address
     * and port number.
     * @param address address to connect to
     * @param port port to connect to
     * @param stream passed on to the superclass constructor
     * @throws IOException
     */
    public ZaldatixClientSocket (ZaldatixInetAddress address, int port, boolean stream)
	throws IOException
    {	
	super (address, port, stream);
    }

    /** Create a socket and connect to the specified host
     *  @param host host to connect to
     **/
    public ZaldatixClientSocket(String host) throws IOException
    {
	super(host);
    }


    /** Returns true if connection is completed
     *
     * @return boolean
     */
    public boolean isConnected()
    {
	// Only STATE_CONNECTED counts; every other value of _state gives false.
	return super._state == STATE_CONNECTED  ?  true : false;
    }


}
