package example;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import com.zaldatix.Logger;
import com.zaldatix.ZaldatixConst;
import com.zaldatix.ZaldatixConstInf;
import com.zaldatix.ZaldatixSocket;
import com.zaldatix.ZaldatixStaticSocketFactory;
import com.zaldatix.ZaldatixTermSocket;

/**
 * Part 003's multiplexed tunnel as a rewritten applet uses it, carried by
 * Reader2 (POST /dana/jr) and ZaldatixWriter (POST /dana/jw) through the
 * gateway: two sockets at once, a name lookup, closing, TLS through
 * ZaldatixStaticSocketFactory, a refused open, and the end of the session.
 *
 *   example.Tunnel ivehost H:P port N keystore F storepass S [dsid D] [log_level L]
 *
 * Local servers listen on 127.0.0.1: N echoes, N+1 answers in upper case,
 * N+2 echoes over TLS with the keystore's key; nothing listens on N+3
 * (port 0: any free ports). The session's DSID is D, or made up.
 */
public class Tunnel
{
    public static void main(String[] args) throws Exception
    {
        Properties settings = new Properties();
        for (int i = 0; i + 1 < args.length; i += 2)
            settings.setProperty(args[i], args[i + 1]);
        run(settings, System.out);
    }

    public static void run(Properties settings, PrintStream out) throws Exception
    {
        int port = Integer.parseInt(settings.getProperty("port"));
        ZaldatixConst.setHost(settings.getProperty("ivehost"));
        ZaldatixConst.setCookie("DSID=" + settings.getProperty("dsid", Long.toHexString(new Random().nextLong())));
        ZaldatixConst.setDelegate(new Status(out));
        Logger.setConfigurationLevel(Integer.parseInt(settings.getProperty("log_level", "0")));

        InetAddress lo = InetAddress.getLoopbackAddress();
        int echo = serve(new ServerSocket(at(port, 0), 5, lo), false);
        int upper = serve(new ServerSocket(at(port, 1), 5, lo), true);
        char[] pass = settings.getProperty("storepass").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(settings.getProperty("keystore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        int secure = serve(tls.getServerSocketFactory().createServerSocket(at(port, 2), 5, lo), false);
        ServerSocket none = new ServerSocket(at(port, 3), 5, lo);
        none.close();

        Socket one = new ZaldatixSocket("127.0.0.1", echo);
        Socket two = new ZaldatixTermSocket("127.0.0.1", upper);
        out.println("open: " + one + " and " + two);
        byte[] bulk = new byte[100000];
        new Random(1).nextBytes(bulk);
        new Thread(() -> {
            try {
                one.getOutputStream().write(bulk);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
        send(two, "hello two");
        out.println("upper case server: " + line(two));
        byte[] back = one.getInputStream().readNBytes(bulk.length);
        out.println("echo server: " + back.length + " bytes back, " + (Arrays.equals(bulk, back) ? "same" : "DIFFERENT"));

        byte[][] addrs = ZaldatixSocket.getAllHostAddresses("localhost");
        out.println("lookup localhost: " + InetAddress.getByAddress(addrs[0]).getHostAddress());

        one.close();
        two.close();
        out.println("closed; read after close: " + one.getInputStream().read());

        SSLSocket ssl = (SSLSocket) ZaldatixStaticSocketFactory.createSocket(
            (SSLSocketFactory) SSLSocketFactory.getDefault(), "127.0.0.1", secure);
        send(ssl, "hello tls");
        out.println("tls " + ssl.getSession().getProtocol() + " with "
            + ssl.getSession().getPeerPrincipal().getName() + ": " + line(ssl));
        ssl.close();

        try {
            new ZaldatixSocket("127.0.0.1", none.getLocalPort());
        }
        catch (IOException e) {
            out.println("open closed port " + none.getLocalPort() + ": " + e.getMessage());
        }

        Socket last = new ZaldatixSocket("127.0.0.1", echo);
        out.println("waiting for the session to end");
        out.println("read: " + last.getInputStream().read());
    }

    /** Port N+i, or any free port when N is 0. */
    static int at(int port, int i)
    {
        return (port == 0) ? 0 : port + i;
    }

    /** Echoes each connection's bytes (in upper case if asked) on a thread of its own; returns the port. */
    static int serve(ServerSocket server, boolean upper)
    {
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> {
                        try (Socket sock = s) {
                            InputStream in = sock.getInputStream();
                            OutputStream o = sock.getOutputStream();
                            byte[] buf = new byte[4096];
                            int n;
                            while ((n = in.read(buf)) > 0)
                                o.write(upper ? new String(buf, 0, n).toUpperCase().getBytes() : buf, 0, n);
                        }
                        catch (IOException e) {
                        }
                    });
                    c.setDaemon(true);
                    c.start();
                }
            }
            catch (IOException e) {
            }
        });
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    static void send(Socket s, String text) throws IOException
    {
        PrintWriter w = new PrintWriter(s.getOutputStream());
        w.print(text + "\n");
        w.flush();
    }

    static String line(Socket s) throws IOException
    {
        return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
    }

    /** The page's side of ZaldatixConst: shows each new status. */
    static class Status implements ZaldatixConstInf
    {
        private final PrintStream out;
        private String last = "";

        Status(PrintStream out)
        {
            this.out = out;
        }

        public synchronized void setStatus(String st)
        {
            if (!st.equals(last))
                out.println("status: " + st);
            last = st;
        }

        public String getName()
        {
            return "jcp";
        }

        public String getProtocol()
        {
            return "https";
        }

        public String getIVEHost()
        {
            return null;
        }

        public int getLoaderId()
        {
            return 1;
        }

        public int getDebugLevel()
        {
            return 0;
        }

        public boolean hasSocket()
        {
            return false;
        }

        public int getKeyValue(String key)
        {
            return -1;
        }

        public PrintWriter openFileToWrite(String fileName)
        {
            return null;
        }
    }
}
