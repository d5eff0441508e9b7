/*
 * An applet as the gateway rewrites it: its socket, URL, applet and page calls
 * go to com.zaldatix. main plays the browser plug-in that runs it from the page
 * the gateway served, and starts the intranet servers it talks to: an echo
 * server, and a web server for its original code base (the class path, under
 * /app/). Run it under Xvfb, with the gateway stand-in on 127.0.0.1:443:
 *
 *   java example.RewrittenApplet CODEBASE ECHOPORT COOKIE [name value ...]
 *
 * CODEBASE is the original code base (http://127.0.0.1:PORT/app/), COOKIE the
 * page's document.cookie; the name/value pairs are more parameters of the
 * applet's tag, such as zaldatix-ivehost. The user answers the message box,
 * and signs in to the proxy (https.proxyHost) with proxy-user and
 * proxy-password when those are given.
 */
package example;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;
import com.zaldatix.Logger;
import com.zaldatix.MsgBox;
import com.zaldatix.Util;
import com.zaldatix.ZaldatixApplet;
import com.zaldatix.ZaldatixConst;
import com.zaldatix.ZaldatixConstInf;
import com.zaldatix.ZaldatixInetAddress;
import com.zaldatix.ZaldatixSocket;
import com.zaldatix.ZaldatixStatic;

import browser.AppletHost;
import browser.PageWindow;
import netscape.javascript.JSObject;

public class RewrittenApplet extends ZaldatixApplet
{
    static final String FILE = "src/RewrittenApplet.java";

    public void start()
    {
        super.start();
        try {
            Logger.log(FILE, 69, Logger.Info, "started, code base " + getCodeBase());
            System.out.println("log level from the gateway: 0x" + Integer.toHexString(Util.getLogLevel()));

            // the echo server beside the code base, and a name, through the gateway
            Socket s = new ZaldatixSocket(getCodeBase().getHost(), Integer.parseInt(getParameter("echo-port")));
            byte[] b = "hello through the tunnel".getBytes();
            s.getOutputStream().write(b);
            new DataInputStream(s.getInputStream()).readFully(b);
            s.close();
            System.out.println("echoed: " + new String(b));
            System.out.println("localhost is " + new ZaldatixInetAddress("localhost").getHostAddress());

            // an intranet URL, rewritten and back, and fetched
            URL url = new URL(getCodeBase(), "hello.txt");
            URL rewritten = ZaldatixStatic.translateURL(url);
            System.out.println("rewritten: " + rewritten);
            System.out.println("back: " + ZaldatixStatic.urlToString(rewritten));
            System.out.println("fetched: " + read(ZaldatixStatic.openStream(url)));
            ZaldatixStatic.showDocument(getAppletContext(), url);

            // the page
            JSObject window = JSObject.getWindow(this);
            JSObject document = (JSObject) ZaldatixStatic.jsGetMember(window, "document");
            System.out.println("cookie: " + ZaldatixStatic.jsGetMember(document, "cookie"));
            ZaldatixStatic.jsSetMember(document, "cookie", "visited=yes");
            ZaldatixStatic.jsEval(window, "alert('hello')");
            ZaldatixStatic.jsCall(window, "open", new Object[] { rewritten.toString() });

            // the code base: a resource by name, a class from where the gateway serves it
            System.out.println("resource: " + read(ZaldatixStatic.getResourceAsStream(getClass().getClassLoader(), "/app/hello.txt")));
            ClassLoader loader = new URLClassLoader(new URL[] { getOrigCodeBase() }, null);
            System.out.println("class: " + ZaldatixStatic.loadClass(loader, "example.Greeting").getConstructor().newInstance());
            System.out.println("code base " + getCodeBase() + ", document base " + getDocumentBase());
            Image logo = getImage(getCodeBase(), "logo.png");
            System.out.println("image: " + logo.getWidth(null) + "x" + logo.getHeight(null));

            Logger.log(FILE, 105, Logger.Info, "asking the user");
            System.out.println("answer: " + MsgBox.popup("The intranet answered.\nGo on?"));
        }
        catch (Exception e) {
            Logger.log(FILE, 109, e);
            e.printStackTrace();
        }
    }

    public static void main(String[] args) throws Exception
    {
        URL codeBase = new URL(args[0]);
        webServer(codeBase.getPort());
        echoServer(Integer.parseInt(args[1]));
        Map<String, String> params = new HashMap<String, String>();
        params.put("zaldatix-code-base", codeBase.toString());
        params.put("zaldatix-doc-base", new URL(codeBase, "index.html").toString());
        params.put("echo-port", args[1]);
        for (int i = 3; i + 1 < args.length; i += 2)
            params.put(args[i], args[i + 1]);
        PageWindow window = new PageWindow(params.get("zaldatix-ivehost"), args[2], params.get("zaldatix-useragent"));
        ZaldatixConst.setDelegate(new Session());

        // the gateway served the page: the applet's real code base is the rewritten one
        RewrittenApplet applet = new RewrittenApplet();
        AppletHost host = new AppletHost(applet, null, null, params, window);
        host.codeBase = ZaldatixStatic.translateURL(codeBase);
        host.documentBase = ZaldatixStatic.translateURL(new URL(codeBase, "index.html"));
        System.out.println("served from " + applet.getOrigCodeBase());
        click("OK");
        if (params.containsKey("proxy-user"))
            click("Login", params.get("proxy-user"), params.get("proxy-password"));
        applet.init();
        applet.start();
        applet.stop();
        applet.destroy();
        for (String r : window.received)
            System.out.println("page received: " + r);
        System.out.println("page cookie: " + window.document.getMember("cookie"));
        for (String r : host.shown)
            System.out.println("browser shows: " + r);
        System.out.println("waiting for the log upload (every 10 s)");
        Thread.sleep(11000);
        System.exit(0);
    }

    /** ZaldatixConst's delegate: what the host tells the library. This one has sockets, and keeps the status. */
    public static class Session implements ZaldatixConstInf
    {
        public volatile String status;

        public String getName() { return "jcp"; }
        public String getProtocol() { return "https"; }
        public String getIVEHost() { return null; }
        public int getLoaderId() { return 196607; }
        public int getDebugLevel() { return 0; }
        public void setStatus(String st) { status = st; }
        public boolean hasSocket() { return true; }
        public int getKeyValue(String key) { return 0; }
        public PrintWriter openFileToWrite(String fileName) { return null; }
    }

    /** An echo server on loopback; port 0 takes any. Returns its port. */
    public static int echoServer(int port) throws IOException
    {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket s = server.accept();
                daemon(() -> {
                    try (Socket c = s) {
                        c.getInputStream().transferTo(c.getOutputStream());
                    }
                });
            }
        });
        return server.getLocalPort();
    }

    /** A web server on loopback that serves the class path under /app/; port 0 takes any. Returns its port. */
    public static int webServer(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app/", x -> {
            InputStream in = RewrittenApplet.class.getResourceAsStream(x.getRequestURI().getPath().substring(4));
            byte[] body = in == null ? new byte[0] : in.readAllBytes();
            x.sendResponseHeaders(in == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    /** Once a window shows a button with this label, types the texts into its fields and clicks it, as the user would. */
    public static void click(String label, String... typed)
    {
        daemon(() -> {
            while (true) {
                List<Component> shown = new ArrayList<Component>();
                components(Window.getWindows(), shown);
                for (Component c : shown) {
                    if (!label.equals(c instanceof Button ? ((Button) c).getLabel()
                        : c instanceof AbstractButton ? ((AbstractButton) c).getText() : null))
                        continue;
                    Iterator<String> text = Arrays.asList(typed).iterator();
                    for (Component f : shown)
                        if (f instanceof JTextField && text.hasNext())
                            ((JTextField) f).setText(text.next());
                    Thread.sleep(300);
                    // the button's own click, not the mouse's: without a window manager the
                    // window may not be where Java thinks it is
                    if (c instanceof AbstractButton)
                        SwingUtilities.invokeLater(((AbstractButton) c)::doClick);
                    else
                        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
                            new ActionEvent(c, ActionEvent.ACTION_PERFORMED, ((Button) c).getActionCommand()));
                    return;
                }
                Thread.sleep(100);
            }
        });
    }

    static void components(Component[] components, List<Component> shown)
    {
        for (Component c : components) {
            if (c.isShowing()) {
                shown.add(c);
                if (c instanceof Container)
                    components(((Container) c).getComponents(), shown);
            }
        }
    }

    public static String read(InputStream in) throws IOException
    {
        try (InputStream i = in) {
            return new String(i.readAllBytes()).trim();
        }
    }

    public interface Job
    {
        void run() throws Exception;
    }

    public static void daemon(Job job)
    {
        Thread t = new Thread(() -> {
            try {
                job.run();
            }
            catch (IOException e) {
                // the other side went away
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
