package com.zaldatix;

import java.io.IOException;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class ZaldatixStaticSocketFactory {
    /**
     * The factory itself never creates the socket. Non-SSL factories always get a ZaldatixSocket,
     * and SSL factories get an SSL layer over a ZaldatixSslTransportSocket.
     */
    public static Socket createSocket(SocketFactory sf) throws IOException {
        if (sf instanceof javax.net.ssl.SSLSocketFactory) {
            return createSocket((javax.net.ssl.SSLSocketFactory) sf);
        } else {
            return new ZaldatixSocket();
        }
    }

    public static Socket createSocket(SocketFactory sf, ZaldatixInetAddress host,
            int port) throws IOException {
        if (sf instanceof javax.net.ssl.SSLSocketFactory) {
            return createSocket((javax.net.ssl.SSLSocketFactory) sf, host, port);
        } else {
            return new ZaldatixSocket(host, port);
        }
    }

    public static Socket createSocket(SocketFactory sf, ZaldatixInetAddress host,
            int port, ZaldatixInetAddress clientHost, int clientPort)
            throws IOException {
        if (sf instanceof javax.net.ssl.SSLSocketFactory) {
            return createSocket((javax.net.ssl.SSLSocketFactory) sf, host, port, clientHost,
                    clientPort);
        } else {
            // Only the host name of host is used here, not its address bytes.
            return new ZaldatixSocket(host.getHostName(), port,
                    clientHost, clientPort);
        }
    }

    public static Socket createSocket(SocketFactory sf, String host,
            int port) throws IOException {
        if (sf instanceof javax.net.ssl.SSLSocketFactory) {
            return createSocket((javax.net.ssl.SSLSocketFactory) sf, host, port);
        } else {
            return new ZaldatixSocket(host, port);
        }
    }

    public static Socket createSocket(SocketFactory sf, String host,
                            int port, ZaldatixInetAddress clientHost,
                            int clientPort) 
                                throws IOException,
                                       java.net.UnknownHostException {
        if (sf instanceof javax.net.ssl.SSLSocketFactory) {
            return createSocket((javax.net.ssl.SSLSocketFactory) sf, host, port, clientHost,
                    clientPort);
        } else {
            return new ZaldatixSocket(host, port, clientHost, clientPort);
        }
    }

    public static Socket createSocket(SSLSocketFactory sf) throws IOException {
        ZaldatixSocket nSocket;
        if(Logger.isLogging()) {
            Logger.log("src/ZaldatixStaticSocketFactory.java", 35, Logger.Info, "Creating an unconnected SSL socket on top of an unconnected"
                    + " Zaldatix socket...");
        }
        nSocket = new ZaldatixSslTransportSocket();
        // Wrapping an existing socket in SSLSocketFactory.createSocket may require it to appear
        // connected. The transport claims that only for this call and is reset straight after, so
        // later checks see its real state.
        nSocket.masqueradeAsConnected(true);
        // No peer is known yet, so host is null and port is 0. With autoClose true, closing the
        // SSL socket also closes the transport.
        Socket sslsocket = sf.createSocket(nSocket, null, 0, true);
        nSocket.masqueradeAsConnected(false);
        if (sslsocket != null) {
            // This parent link is what lets ZaldatixStatic14.doSocketConnect find the transport
            // when the returned SSL socket is connected.
            nSocket.setParent(sslsocket);
        }
        return sslsocket;
    }

    public static Socket createSocket(SSLSocketFactory sf, ZaldatixInetAddress host,
            int port) throws IOException {
        // The transport is made for host:port, and the SSL layer is given the same host name and
        // port as its peer.
        return sf.createSocket(new ZaldatixSslTransportSocket(host, port), host.getHostName(),
                port, true);
    }

    public static Socket createSocket(SSLSocketFactory sf, ZaldatixInetAddress host,
            int port, ZaldatixInetAddress clientHost, int clientPort)
            throws IOException {
        return sf.createSocket(new ZaldatixSslTransportSocket(host.getHostName(), port,
                clientHost, clientPort), host.getHostName(), port, true);
    }

    public static Socket createSocket(SSLSocketFactory sf, String host,
            int port) throws IOException, java.net.UnknownHostException {
        return sf.createSocket(new ZaldatixSslTransportSocket(host, port), host,
                port, true);
    }

    public static Socket createSocket(SSLSocketFactory sf, String host,
            int port, ZaldatixInetAddress clientHost, int clientPort) throws IOException {
        return sf.createSocket(new ZaldatixSslTransportSocket(host, port, clientHost, clientPort), host, port, true);
    }

    public static Socket createSocket(SSLSocketFactory sf, Socket osocket, String host, int port,
            boolean autoClose) throws IOException {
        return sf.createSocket(osocket, host, port, autoClose);
    }

}
