package com.zaldatix;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ZaldatixStatic14 {

    public static InetSocketAddress translateInetSocketAddress(ZaldatixInetAddress nAddr, int port) {
        try {
            // getByAddress pairs the given name with the raw bytes and does no lookup.
            // UnknownHostException only signals an address of illegal length, and it is rethrown
            // unchecked.
            InetAddress acquiredAddr = InetAddress.getByAddress(nAddr.getHostName(), nAddr.getAddress());
            return new InetSocketAddress(acquiredAddr, port);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("translateInetSocketAddress couldn't get remote address for " + nAddr.getHostName());
        }
    }
    
    public static InetSocketAddress translateInetSocketAddress(int port){
        return new InetSocketAddress(port);
    }
    
    public static InetSocketAddress translateInetSocketAddress(String host, int port){
        return translateInetSocketAddress(new ZaldatixInetAddress(host), port);
    }

    public static void doSocketConnect(Socket socket, SocketAddress socketAddress) throws IOException {
        doSocketConnect(socket, socketAddress, 0);
    }

    public static void doSocketConnect(Socket socket, SocketAddress socketAddress, int timeout) throws IOException {
        // The cast is not checked. A SocketAddress that is not an InetSocketAddress throws
        // ClassCastException, even when the plain-socket fallback would have been taken.
        InetSocketAddress remote = (InetSocketAddress) socketAddress;
        ZaldatixSocket nSocket;
        if(!(socket instanceof com.zaldatix.ZaldatixSocket)){
            if(Logger.isLogging()) {
                Logger.log("src/ZaldatixStatic14.java", 58, Logger.Info, "Socket passed to doSocketConnect is not a ZaldatixSocket, looking for a ZaldatixSocket which has this socket as its parent");
            }
            // An SSL socket made by ZaldatixStaticSocketFactory is recorded as the parent of its
            // ZaldatixSslTransportSocket. The connect must reach that transport, not the SSL
            // layer.
            nSocket = ZaldatixSocket.getSocketWithParent(socket);
            if(nSocket == null){
                if(Logger.isLogging()) {
                    Logger.log("src/ZaldatixStatic14.java", 61, Logger.Info, "Failed to find a ZaldatixSocket which has socket " + socket + " as its parent");
                }
                // If no ZaldatixSocket is found, the socket connects itself with the same timeout.
                // For Socket.connect, a timeout of 0 means wait without limit.
                socket.connect(socketAddress, timeout);
                return;
            }
        } else {
            nSocket = (ZaldatixSocket) socket;
        }

        // do socket connect
        nSocket.connectWithHostPort(new ZaldatixInetAddress(remote.getAddress()), remote.getPort(), timeout);
    }

    public static SocketAddress getRemoteSocketAddress(Socket socket) {
        SocketAddress sAddress = null;
        // Returns null for an unconnected socket and also when building the address fails, so
        // callers cannot tell these cases apart.
        if (isSocketConnected(socket)) {
            try {
                ZaldatixInetAddress nAddr = ZaldatixSocket.getInetAddress(socket);
                InetAddress acquiredAddr = InetAddress.getByAddress(nAddr.getHostName(), nAddr.getAddress());
                sAddress = new InetSocketAddress(acquiredAddr, socket.getPort());
            } catch (Exception e) {
                Logger.isLogging();
                Logger.log("src/ZaldatixStatic14.java", 86, Logger.Error, "Exception while creating SocketAddress: " + e);
                return null;
            }
        }
        return sAddress;
    }

    public static boolean isSocketConnected(Socket socket) {
        if (socket instanceof com.zaldatix.ZaldatixSocket) {
            return ((ZaldatixSocket) socket).isSocketConnected();
        } else {
            return socket.isConnected();
        }
    }

    public static InputSource translateInputSource() {
        return new InputSource();
    }

    public static InputSource translateInputSource(InputStream is) {
        return new InputSource(is);
    }

    public static InputSource translateInputSource(Reader reader) {
        return new InputSource(reader);
    }

    public static InputSource translateInputSource(String systemId) {
        InputSource source = new InputSource();
        setSystemId(source, systemId);
        return source;
    }
    
    public static void setSystemId(InputSource source, String systemId) {
        try {
            // The systemId is rewritten to ZaldatixURL's HTTPS form. On MalformedURLException the
            // raw systemId is kept so parsing still proceeds. Any other exception propagates.
            source.setSystemId(new com.zaldatix.ZaldatixURL(systemId).getHttpsUrl().toExternalForm());
        } catch (MalformedURLException e) {
            if(Logger.isLogging()) {
                Logger.log("src/ZaldatixStatic14.java", 130, Logger.Info, "Exception while translating InputSource: " + e);
            }
            source.setSystemId(systemId);
        }
    }

    public static void parse(Parser parser, String systemId) throws SAXException, IOException {
        parser.parse(translateInputSource(systemId));
    }

    public static void parse(Parser parser, InputSource source) throws SAXException, IOException {
        parser.parse(source);
    }

    public static void parse(XMLReader reader, String systemId) throws SAXException, IOException {
        reader.parse(translateInputSource(systemId));
    }

    public static void parse(XMLReader reader, InputSource source) throws SAXException, IOException {
        reader.parse(source);
    }

    public static NetworkInterface translateGetByInetAddress(ZaldatixInetAddress inetAddress)
          throws SocketException, NullPointerException {
        InetAddress realAddress;

          try {
              // This lookup uses no host name. The byte array must be 4 or 16 long, or it fails
              // and null is returned.
              realAddress = InetAddress.getByAddress(inetAddress.getAddress());
          } catch(Exception e) {
            Logger.isLogging();
            Logger.log("src/ZaldatixStatic14.java", 168, Logger.Error, "Exception while getting address from ZaldatixInetAddress: " + e);
            return null;
        }

        // This also returns null when no interface holds the address, the same result as the
        // failure above.
        return NetworkInterface.getByInetAddress(realAddress);
    }

}
