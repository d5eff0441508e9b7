/*
 * Stand-in for the IVE, the SSL-VPN gateway the client parts talk to: an
 * HTTPS server on loopback that does the real work of each endpoint they
 * call. Its key comes from a keystore made at run time (keytool).
 *
 *   java gateway.Gateway port P keystore F storepass S [name value ...]
 *
 * The other name/value pairs are settings of the endpoints (see HostCheck,
 * NcPackage, Tunnel, ClientLog, Multiplexer); Rewriter serves every other path.
 */
package gateway;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Gateway implements Runnable
{
    /** One endpoint: it answers a request, or takes over its connection. */
    public interface Handler
    {
        void handle(Request request) throws IOException;
    }

    private final ServerSocket server;
    private final Map<String, Handler> routes = new LinkedHashMap<String, Handler>();

    public Gateway(Properties settings) throws Exception
    {
        char[] pass = settings.getProperty("storepass").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(settings.getProperty("keystore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = ctx.getServerSocketFactory().createServerSocket(
            Integer.parseInt(settings.getProperty("port", "0")), 50, InetAddress.getLoopbackAddress());

        HostCheck hostCheck = new HostCheck(settings);
        routes.put("/dana-na/hc/tnchcupdate.cgi", hostCheck::update);
        routes.put("/dana-na/hc/hcupdate.cgi", hostCheck::checkUserSession);
        routes.put("/dana-cached/nc/ncLinuxApp.jar", new NcPackage(settings)::serve);
        routes.put("/dana/js", new Tunnel(settings)::open);
        ClientLog clientLog = new ClientLog(settings);
        routes.put("/dana/cs/csdbg.cgi", clientLog::level);
        routes.put("/dana/cs/ncpupload.cgi", clientLog::upload);
        Multiplexer mux = new Multiplexer(settings);
        routes.put("/dana/jr", mux::read);
        routes.put("/dana/jw", mux::write);
        routes.put("/dana/jz", mux::closeAll);
        routes.put("/dana/home/norefr.cgi", mux::checkSession);
        routes.put("/", new Rewriter()::fetch);
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    /** Accepts connections until the server socket is closed. */
    public void run()
    {
        acceptEach(server, "gateway", this::serve);
    }

    /** Serves each connection a server socket accepts on a thread of its own, until it is closed. */
    static void acceptEach(ServerSocket server, String name, Consumer<Socket> serve)
    {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve.accept(s), name + " " + s.getPort());
                t.setDaemon(true);
                t.start();
            }
            catch (IOException e) {
                if (!server.isClosed())
                    e.printStackTrace();
            }
        }
    }

    public void close() throws IOException
    {
        server.close();
    }

    private void serve(Socket s)
    {
        try (Socket sock = s) {
            Request request = Request.read(sock);
            if (request == null)
                return;
            log(request.method + " " + request.path + (request.query == null ? "" : "?" + request.query));
            Handler handler = null;
            for (Map.Entry<String, Handler> route : routes.entrySet()) {
                if (request.path.startsWith(route.getKey())) {
                    handler = route.getValue();
                    break;
                }
            }
            if (handler == null)
                request.reply(404, "text/plain", "no such endpoint\n".getBytes());
            else
                handler.handle(request);
        }
        catch (IOException e) {
            log("connection ended: " + e);
        }
    }

    static void log(String msg)
    {
        System.out.println("gateway: " + msg);
        System.out.flush();
    }

    public static void main(String[] args) throws Exception
    {
        Properties settings = new Properties();
        for (int i = 0; i + 1 < args.length; i += 2)
            settings.setProperty(args[i], args[i + 1]);
        Gateway gw = new Gateway(settings);
        log("listening on 127.0.0.1:" + gw.getPort());
        gw.run();
    }
}
