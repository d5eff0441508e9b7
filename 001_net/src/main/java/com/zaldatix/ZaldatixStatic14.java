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
import java.net.URL;
import java.net.UnknownHostException;

import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 *     Methods that apply to all JREs from 1.4 onwards
 */
public class ZaldatixStatic14 {

/**
* Creates an instance of InetSocketAddress using the InetAddress and port
* given as parameters.
*
* @param inetAddr ZaldatixInetAddress
* @param port int
    */
    public static InetSocketAddress translateInetSocketAddress(ZaldatixInetAddress inetAddr, int port) {
        try {
            InetSocketAddress inetSocketAddress = null;
            // A null address yields the wildcard address on the given port. A port outside
            // 0..65535 makes InetSocketAddress throw IllegalArgumentException.
            if (null == inetAddr) {
                if (Logger.isLogging()) {
                    Logger.log("src/ZaldatixStatic14.java", 24, Logger.Info, "null inet address");
                }
                inetSocketAddress = new InetSocketAddress(port);
            }
            else {
                // getByAddress with a host name does no lookup. It fails only when the raw address
                // is neither 4 nor 16 bytes long.
                InetAddress inetAddress = InetAddress.getByAddress(inetAddr.getHostName(), inetAddr.getAddress());
                inetSocketAddress = new InetSocketAddress(inetAddress, port);
            }
            return inetSocketAddress;
        }
        catch (UnknownHostException e) {
            // Rethrown unchecked so callers need no UnknownHostException handler. inetAddr is
            // non-null on this path.
            throw new IllegalArgumentException("translateInetSocketAddress couldn't get remote address for "+inetAddr.getHostName());
        }
    }

/**
* Creates an instance of InetSocketAddress with the specified port number
* and a wildcard IP address.
*
* @param port
    */
    public static InetSocketAddress translateInetSocketAddress(int port) {
        return new InetSocketAddress(port);
    }

/**
* Creates an InetSocketAddress from a hostname and a port number.
*
* @param host
* String The Hostname
* @param port int The port number
    */
    public static InetSocketAddress translateInetSocketAddress(String host, int port) {
        // new never yields null, so this overload never takes the wildcard branch.
        return translateInetSocketAddress(new ZaldatixInetAddress(host), port);
    }

/**
* Connects this socket to the specified remote port on the specified
* remote host and with an infinite connection timeout.
*
* @exception   IOException   if an I/O error occurs when connecting to the
* remote host.
*
* @param remoteAddr
* SocketAddress the remote address
    */
    public static void doSocketConnect(Socket socket, SocketAddress remoteAddr) throws IOException {
        // A timeout of 0 means Socket.connect waits indefinitely.
        doSocketConnect(socket, remoteAddr, 0);
    }

/**
* Connects this socket to the specified remote port on the specified
* remote host with the given connection timeout.
*
* @exception   IOException   if an I/O error occurs when connecting to the
* remote host.
*
* @param remoteAddr SocketAddress the remote address
* @param timeout
* int the timeout(in milliseconds)
    */
    public static void doSocketConnect(Socket socket, SocketAddress remoteAddr, int timeout) throws IOException {
        // remoteAddr must be an InetSocketAddress. Any other type throws ClassCastException before
        // any connect is attempted.
        InetSocketAddress remote = (InetSocketAddress)remoteAddr;
        
        /* If we're connecting with a plain old socket, try to find a ZaldatixSocket which is plugged
           into this one and let it do the connect.
        */
        ZaldatixSocket zaldatixSock;
        if (!(socket instanceof ZaldatixSocket)) {
            if (Logger.isLogging()) {
                Logger.log("src/ZaldatixStatic14.java", 63, Logger.Info, "Socket passed to doSocketConnect is not a ZaldatixSocket, looking for a ZaldatixSocket which has this socket as its parent");
            }
            // A plain socket with no ZaldatixSocket plugged into it connects directly, with the
            // timeout unchanged.
            zaldatixSock = ZaldatixSocket.getSocketWithParent(socket);
            if (zaldatixSock == null) {
                if (Logger.isLogging()) {
                    Logger.log("src/ZaldatixStatic14.java", 66, Logger.Info, "Failed to find a ZaldatixSocket which has socket "+socket+" as its parent");
                }
                socket.connect(remoteAddr, timeout);
                return;
            }
        }
        else {
            zaldatixSock = (ZaldatixSocket)socket;
        }
        // Only the address and port of remote are handed to the ZaldatixSocket, together with the
        // same timeout.
        zaldatixSock.connectWithHostPort(new ZaldatixInetAddress(remote.getAddress()), remote.getPort(), timeout);
    }

    public static SocketAddress getRemoteSocketAddress(Socket socket) {
        // Returns null when the socket is not connected or when building the address fails.
        if (isSocketConnected(socket)) {

            try {
                ZaldatixInetAddress zaldatixAddr = ZaldatixSocket.getInetAddress(socket);
                InetAddress inetAddress = InetAddress.getByAddress(zaldatixAddr.getHostName(), zaldatixAddr.getAddress());
                return new InetSocketAddress(inetAddress, socket.getPort());
            }
            catch (Exception e) {
                if (!Logger.isLogging()) {}
                Logger.log("src/ZaldatixStatic14.java", 91, Logger.Error, "Exception while creating SocketAddress: "+e);
            }
        }
        return null;
    }

/**
* Returns true iff the socket is connected
*
* @return
* true iff the socket is connected
    */
    public static boolean isSocketConnected(Socket socket) {
        // A ZaldatixSocket answers through its own isSocketConnected, not Socket.isConnected.
        if (socket instanceof ZaldatixSocket) {
            return ((ZaldatixSocket)socket).isSocketConnected();
        }
        else {
            return socket.isConnected();
        }        
    }

/**
* Creates an uninitialized InputSource
    */
    public static InputSource translateInputSource() {
        return new InputSource();
    }

/**
* Creates an InputSource from a Java InputStream
*
* @param bytestream
* InputStream the Java InputStream
    */
    public static InputSource translateInputSource(InputStream bytestream) {
        return new InputSource(bytestream);
    }

/**
* Creates an Input Source from a Java Reader
*
* @param reader
* Reader The Java Reader
    */
    public static InputSource translateInputSource(Reader reader) {
        return new InputSource(reader);
    }

/**
* Creates an Input Source from a URL represented as a string
    */
    public static InputSource translateInputSource(String systemId) {
        InputSource inputSource = new InputSource();
        setSystemId(inputSource, systemId);
        return inputSource;
    }

    /**
     * The system id is translated before it is stored. On a malformed URL the failure is only
     * logged, and the InputSource keeps its previous system id.
     */
    public static void setSystemId(InputSource inputSource, String systemId) {
        try {
            inputSource.setSystemId(ZaldatixStatic.translateURL(systemId).toExternalForm());
        }
        catch (MalformedURLException e) {
            if (Logger.isLogging()) {
                Logger.log("src/ZaldatixStatic14.java", 135, Logger.Info, "Exception while translating InputSource: "+e);
            }
        }
    }

/**
* Parse an XML document using a SAX1 parser.
*
* @param systemId System identifier for the document
* @exception SAXException Any SAX exception, possibly
* wrapping another exception.
* @exception IOException An IO exception from the parser,
* possibly from a byte stream or character stream
* supplied by the application.
*/
    public static void parse(Parser parser, String systemId) throws SAXException, IOException {
        // String system ids are translated. The InputSource overloads pass caller-built sources
        // through untouched.
        parser.parse(ZaldatixStatic14.translateInputSource(systemId));
    }

/**
* Parse an XML document using a SAX1 parser.
*
* @param input input source for the document entity.
* @exception SAXException Any SAX exception, possibly
* wrapping another exception.
* @exception IOException An IO exception from the parser,
* possibly from a byte stream or character stream
* supplied by the application.
*/
    public static void parse(Parser parser, InputSource input) throws SAXException, IOException {
        parser.parse(input);
    }

/**
* Parse an XML document using a SAX2 parser.
*
* @param systemId System identifier for the document
* @exception SAXException Any SAX exception, possibly
* wrapping another exception.
* @exception IOException An IO exception from the parser,
* possibly from a byte stream or character stream
* supplied by the application.
*/
    public static void parse(XMLReader xmlReader, String systemId) throws SAXException, IOException {
        xmlReader.parse(ZaldatixStatic14.translateInputSource(systemId));
    }

/**
* Parse an XML document using a SAX2 parser.
*
* @param input input source for the document entity.
* @exception SAXException Any SAX exception, possibly
* wrapping another exception.
* @exception IOException An IO exception from the parser,
* possibly from a byte stream or character stream
* supplied by the application.
*/
    public static void parse(XMLReader xmlReader, InputSource input) throws SAXException, IOException {
        xmlReader.parse(input);
    }

/**
* Searches for the network interface with the specified byte address.
*/
    public static NetworkInterface translateGetByInetAddress(ZaldatixInetAddress zaldatixAddr) throws SocketException,
            NullPointerException {
        InetAddress inetAddress;
        try {
            // Any failure is logged and returns null. Callers also get null from
            // NetworkInterface.getByInetAddress when no interface has the address, so null has two
            // meanings.
            inetAddress = InetAddress.getByAddress(zaldatixAddr.getAddress());
        }
        catch (Exception e) {
            if (!Logger.isLogging()) {}
            Logger.log("src/ZaldatixStatic14.java", 173, Logger.Error, "Exception while getting address from ZaldatixInetAddress: "+e);
            return null;
        }
        return NetworkInterface.getByInetAddress(inetAddress);
    }

    public static int getDefaultPort(URL url) {
        try {
            // The URL is rebuilt from its string form. -1 on failure matches what getDefaultPort
            // returns for a protocol without a default port.
            return new URL(ZaldatixStatic.urlToString(url)).getDefaultPort();
        }
        catch (Exception e) {
            return -1;
        }
    }

    public static void doBind(Socket socket, SocketAddress localAddr) throws IOException {
        try {
            // Failures are logged and rethrown unchanged. Precise rethrow lets "throw e" compile
            // with only IOException declared, because the try body throws nothing else that is
            // checked.
            socket.bind(localAddr);
        }
        catch (Exception e) {
            if (Logger.isLogging()) {
                Logger.log("src/ZaldatixStatic14.java", 195, Logger.Info, "Cannot bind a socket to a local address:"+e);
            }
            throw e;
        }
    }
}
