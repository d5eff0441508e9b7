/*
 * A Swing applet as the gateway rewrites it, on ZaldatixJApplet: its URL,
 * page, resource, log and dialog calls go to com.zaldatix, and it reads IE's
 * proxy settings through ZaldatixMSUtils as on the MS JVM (from the registry
 * folder -Dcom.ms.lang.RegKey names, when given). It opens no socket: part
 * 003's run lacks the tunnel's writer (part 001). main plays the browser
 * plug-in and serves the original code base as part 002's RewrittenApplet
 * does. Run it under Xvfb, with the gateway stand-in on 127.0.0.1:443, in
 * part 003's run or, with part 001's classes first, in part 001's:
 *
 *   java example.RewrittenJApplet CODEBASE COOKIE [name value ...]
 */
package example;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import com.ms.lang.RegKey;
import com.zaldatix.Logger;
import com.zaldatix.MsgBox;
import com.zaldatix.Util;
import com.zaldatix.ZaldatixConst;
import com.zaldatix.ZaldatixJApplet;
import com.zaldatix.ZaldatixMSUtils;
import com.zaldatix.ZaldatixStatic;

import browser.AppletHost;
import browser.PageWindow;
import netscape.javascript.JSObject;

public class RewrittenJApplet extends ZaldatixJApplet
{
    static final String FILE = "src/RewrittenJApplet.java";
    static final String SETTINGS = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";

    public void start()
    {
        super.start();
        try {
            Logger.log(FILE, 42, Logger.Info, "started, code base " + getCodeBase());
            System.out.println("log level from the gateway: 0x" + Integer.toHexString(Util.getLogLevel()));
            URL url = new URL(getCodeBase(), "hello.txt");
            URL rewritten = ZaldatixStatic.translateURL(url);
            System.out.println("rewritten: " + rewritten);
            System.out.println("back: " + ZaldatixStatic.urlToString(rewritten));
            System.out.println("fetched: " + RewrittenApplet.read(ZaldatixStatic.openStream(url)));

            JSObject window = JSObject.getWindow(this);
            JSObject document = (JSObject) ZaldatixStatic.jsGetMember(window, "document");
            System.out.println("cookie: " + ZaldatixStatic.jsGetMember(document, "cookie"));
            ZaldatixStatic.jsSetMember(document, "cookie", "visited=yes");
            ZaldatixStatic.jsCall(window, "open", new Object[] { rewritten.toString() });

            System.out.println("resource: " + RewrittenApplet.read(ZaldatixStatic.getResourceAsStream(getClass().getClassLoader(), "/app/hello.txt")));
            ClassLoader loader = new URLClassLoader(new URL[] { getOrigCodeBase() }, null);
            System.out.println("class: " + ZaldatixStatic.loadClass(loader, "example.Greeting").getConstructor().newInstance());
            System.out.println("code base " + getCodeBase() + ", document base " + getDocumentBase() + ", served from " + getOrigCodeBase());
            System.out.println("image: " + getImage(getCodeBase(), "logo.png").getWidth(null) + " wide");

            if (System.getProperty("com.ms.lang.RegKey") != null) {
                RegKey key = (RegKey) ZaldatixMSUtils.new_RegKey(1, SETTINGS, 0);
                System.out.println("IE proxy: ProxyEnable " + ZaldatixMSUtils.getIntValue(key, "ProxyEnable")
                    + ", ProxyServer " + ZaldatixMSUtils.getStringValue(key, "ProxyServer")
                    + ", AutoConfigURL " + ZaldatixMSUtils.getStringValue(key, "AutoConfigURL"));
                key = (RegKey) ZaldatixMSUtils.new_RegKey(1, SETTINGS + "\\Connections", 0);
                System.out.println("IE connection flags: " + ZaldatixMSUtils.getBinaryValue(key, "DefaultConnectionSettings")[8]);
            }
            Logger.log(FILE, 70, Logger.Info, "asking the user");
            System.out.println("answer: " + MsgBox.popup("The intranet answered.\nGo on?"));
        }
        catch (Exception e) {
            Logger.log(FILE, 74, e);
            e.printStackTrace();
        }
    }

    public static void main(String[] args) throws Exception
    {
        URL codeBase = new URL(args[0]);
        RewrittenApplet.webServer(codeBase.getPort());
        Map<String, String> params = new HashMap<String, String>();
        params.put("zaldatix-code-base", codeBase.toString());
        params.put("zaldatix-doc-base", new URL(codeBase, "index.html").toString());
        for (int i = 2; i + 1 < args.length; i += 2)
            params.put(args[i], args[i + 1]);
        PageWindow window = new PageWindow(params.get("zaldatix-ivehost"), args[1], params.get("zaldatix-useragent"));
        ZaldatixConst.setDelegate(new RewrittenApplet.Session());

        // the gateway served the page: the applet's real code base is the rewritten one
        RewrittenJApplet applet = new RewrittenJApplet();
        AppletHost host = new AppletHost(applet, null, null, params, window);
        host.codeBase = ZaldatixStatic.translateURL(codeBase);
        host.documentBase = ZaldatixStatic.translateURL(new URL(codeBase, "index.html"));
        RewrittenApplet.click("OK");
        applet.init();
        applet.start();
        applet.stop();
        applet.destroy();
        System.out.println("applets on the page after destroy: " + (Util.hasApplets() ? "some" : "none"));
        for (String r : window.received)
            System.out.println("page received: " + r);
        System.out.println("page cookie: " + window.document.getMember("cookie"));
        System.out.println("waiting for the log upload (every 10 s)");
        Thread.sleep(11000);
        System.exit(0);
    }
}
