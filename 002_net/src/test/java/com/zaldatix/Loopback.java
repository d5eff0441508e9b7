package com.zaldatix;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import browser.AppletHost;
import browser.PageWindow;
import example.RewrittenApplet;
import gateway.Gateway;

/**
 * What the tests share, set up once per test JVM since the library keeps its
 * settings in statics: the gateway stand-in on a free port, reached through a
 * CONNECT relay set as the https proxy (the code fixes the gateway port at
 * 443), the example's intranet servers, and one applet on a page whose
 * original code base is the web server's /app/.
 */
class Loopback
{
    static final String DSID = "DSID=5e55101";
    static final String USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64; rv:115.0) Gecko/20100101 Firefox/115.0";
    static Path dir;
    static Properties settings = new Properties();
    static RewrittenApplet.Session session = new RewrittenApplet.Session();
    static PageWindow window = new PageWindow("localhost", DSID, USER_AGENT);
    static ZaldatixApplet applet;
    static AppletHost host;
    static URL codeBase;
    static int echoPort;
    static Map<String, String> params = new HashMap<String, String>();

    static final String[] PROXY = { "https.proxyHost", "https.proxyPort", "http.nonProxyHosts" };
    static String[] proxy;
    static String[] proxyBefore = new String[PROXY.length];
    static SSLSocketFactory factory;
    static SSLSocketFactory factoryBefore;

    /** Sets up once; sets the JVM's https proxy and trust for a test class. */
    static synchronized void start() throws Exception
    {
        boolean first = dir == null;
        if (first)
            setUp();
        factoryBefore = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(factory);
        for (int i = 0; i < PROXY.length; i++)
            proxyBefore[i] = System.setProperty(PROXY[i], proxy[i]);
        if (first) {
            ZaldatixConst.setDelegate(session);
            applet = new ZaldatixApplet();
            host = new AppletHost(applet, null, null, params, window);
            host.codeBase = ZaldatixStatic.translateURL(codeBase);
            host.documentBase = ZaldatixStatic.translateURL(new URL(codeBase, "index.html"));
        }
    }

    /** Gives the JVM's https proxy and trust back to the other tests. */
    static synchronized void stop()
    {
        HttpsURLConnection.setDefaultSSLSocketFactory(factoryBefore);
        for (int i = 0; i < PROXY.length; i++) {
            if (proxyBefore[i] == null)
                System.clearProperty(PROXY[i]);
            else
                System.setProperty(PROXY[i], proxyBefore[i]);
        }
    }

    private static void setUp() throws Exception
    {
        dir = Files.createTempDirectory("loopback");
        System.setProperty("user.home", dir.toString());
        File keystore = dir.resolve("gw.p12").toFile();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "gw",
            "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-keystore",
            keystore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        factory = ctx.getSocketFactory();

        settings.setProperty("keystore", keystore.getPath());
        settings.setProperty("storepass", "changeit");
        settings.setProperty("dsid", DSID.substring(5));
        settings.setProperty("loglevel", "0x10002");
        settings.setProperty("upload", dir.resolve("upload.log").toString());
        Gateway gateway = new Gateway(settings);
        Thread t = new Thread(gateway);
        t.setDaemon(true);
        t.start();
        proxy = new String[] { "127.0.0.1", String.valueOf(relay(gateway.getPort())), "" };

        echoPort = RewrittenApplet.echoServer(0);
        codeBase = new URL("http://127.0.0.1:" + RewrittenApplet.webServer(0) + "/app/");
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(ks.getCertificate("gw").getEncoded()))
            md5.append(String.format("%02x", b));
        params.put("zaldatix-code-base", codeBase.toString());
        params.put("zaldatix-doc-base", codeBase + "index.html");
        params.put("zaldatix-ivehost", "localhost");
        params.put("zaldatix-useragent", USER_AGENT);
        params.put("zaldatix-cert-md5", md5.toString());
    }

    /** An https proxy that takes every CONNECT to the gateway's port. */
    static int relay(int gatewayPort) throws Exception
    {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        RewrittenApplet.daemon(() -> {
            while (true) {
                Socket client = server.accept();
                RewrittenApplet.daemon(() -> {
                    InputStream in = client.getInputStream();
                    for (int last = 0, c; last != 0x0D0A0D0A; last = last << 8 | c)
                        if ((c = in.read()) < 0)
                            return;
                    Socket gw = new Socket(InetAddress.getLoopbackAddress(), gatewayPort);
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                    RewrittenApplet.daemon(() -> {
                        try (Socket c = client; Socket g = gw) {
                            g.getInputStream().transferTo(c.getOutputStream());
                        }
                    });
                    in.transferTo(gw.getOutputStream());
                    gw.shutdownOutput();
                });
            }
        });
        return server.getLocalPort();
    }

    static String read(InputStream in) throws Exception
    {
        return RewrittenApplet.read(in);
    }
}
