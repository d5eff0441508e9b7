/*
 * Part 004's own runtime classes on a page (run them first on the class
 * path): an applet whose tag names neither the gateway nor the user agent,
 * so Util reads them and the session cookies from the page; a
 * ZaldatixClientSocket to an echo server through the gateway, which checks
 * the gateway's certificate against zaldatix-cert-md5; and a class of the
 * original code base (a web server for the class path, under /app/) loaded
 * through ZaldatixClassLoader. Run it under Xvfb, with the gateway stand-in
 * on 127.0.0.1:443:
 *
 *   java example.RuntimePage CODEBASE ECHOPORT COOKIE PAGEHOST USERAGENT [name value ...]
 *
 * CODEBASE is the original code base (http://127.0.0.1:PORT/app/); COOKIE,
 * PAGEHOST and USERAGENT are the page's document.cookie, location.host (the
 * gateway) and navigator.userAgent; the name/value pairs are more parameters
 * of the applet's tag, such as zaldatix-cert-md5.
 */
package example;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import com.zaldatix.Util;
import com.zaldatix.ZaldatixApplet;
import com.zaldatix.ZaldatixClassLoader;
import com.zaldatix.ZaldatixClientSocket;
import com.zaldatix.ZaldatixConst;
import com.zaldatix.ZaldatixStatic;

import browser.AppletHost;
import browser.PageWindow;

public class RuntimePage
{
    public static void main(String[] args) throws Exception
    {
        URL codeBase = new URL(args[0]);
        RewrittenApplet.webServer(codeBase.getPort());
        int echoPort = RewrittenApplet.echoServer(Integer.parseInt(args[1]));
        Map<String, String> params = new HashMap<String, String>();
        params.put("zaldatix-code-base", codeBase.toString());
        for (int i = 5; i + 1 < args.length; i += 2)
            params.put(args[i], args[i + 1]);
        RewrittenApplet.Session session = new RewrittenApplet.Session();
        ZaldatixConst.setDelegate(session);
        ZaldatixApplet applet = new ZaldatixApplet();
        AppletHost host = new AppletHost(applet, null, null, params, new PageWindow(args[3], args[2], args[4]));
        host.codeBase = ZaldatixStatic.translateURL(codeBase);

        System.out.println("gateway from the page: " + Util.getIVEHost());
        System.out.println("user agent from the page: " + Util.getUserAgent(applet) + ", Mozilla: " + Util.isMozilla());
        System.out.println("session from the page: " + Util.getZaldatixDSID(true));
        byte[] b = "hello through the client socket".getBytes();
        try (ZaldatixClientSocket s = new ZaldatixClientSocket("127.0.0.1", echoPort)) {
            System.out.println("connected: " + s.isConnected());
            s.getOutputStream().write(b);
            new DataInputStream(s.getInputStream()).readFully(b);
            System.out.println("echoed: " + new String(b));
        }
        catch (IOException e) {
            System.out.println("refused: " + e.getMessage() + ", status " + session.status);
        }
        ClassLoader loader = new ZaldatixClassLoader(new URLClassLoader(new URL[] { host.codeBase }, null));
        System.out.println("class: " + loader.loadClass("example.Greeting").getConstructor().newInstance());
        System.exit(0);
    }
}
