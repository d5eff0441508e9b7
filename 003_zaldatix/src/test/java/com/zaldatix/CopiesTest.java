package com.zaldatix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import browser.AppletHost;
import gateway.Rewriter;
import netscape.javascript.JSObject;

/**
 * Rewritten URLs, the page, the code base and the applet base class through the copies live in this part's run: part 003's ZaldatixStatic,
 * ZaldatixURL and ZaldatixJApplet over part 002's Util. Part 001 runs these
 * with its own ZaldatixStatic, Util and ZaldatixJApplet first.
 */
class CopiesTest
{
    @BeforeAll
    static void start() throws Exception
    {
        Loopback.start();
    }

    @AfterAll
    static void stop()
    {
        Loopback.stop();
    }

    @Test
    void rewrittenBackAndFetched() throws Exception
    {
        URL original = new URL(Loopback.codeBase, "hello.txt?x=1");
        String info = ",DSID=5e55101,DanaInfo=127.0.0.1,Port=" + original.getPort() + ",CT=txt+";
        URL rewritten = ZaldatixStatic.translateURL(original);
        assertEquals("https://localhost:443/app/" + info + "hello.txt?x=1", rewritten.toString());
        assertEquals(original.toString(), ZaldatixStatic.urlToString(rewritten));
        int served = Rewriter.fetched.size();
        assertEquals("Hello from the intranet.", Loopback.read(ZaldatixStatic.openStream(original)));
        assertEquals(original.toString(), Rewriter.fetched.get(served));
        // a folder ends at the DanaInfo (part 002 adds a slash after it)
        assertEquals("https://localhost:443/app/" + info, ZaldatixStatic.translateURL(Loopback.codeBase).toString());
    }

    @Test
    void gatewayUrlsReadBack() throws Exception
    {
        // a gateway URL without DanaInfo stays as it is
        String home = "https://localhost:8443/dana/home/index.cgi";
        assertEquals(home, ZaldatixStatic.urlToString(new URL(home)));
        // DanaInfo escaped in upper case, as browsers escape it
        assertEquals("http://127.0.0.1:18502/app/hello.txt", ZaldatixStatic.urlToString(
            new URL("https://localhost/app/%2CDanaInfo%3D127.0.0.1%2CPort%3D18502%2CCT%3Dtxt%2Bhello.txt")));
    }

    @Test
    void pageReceivesTheCalls()
    {
        int from = Loopback.window.received.size();
        JSObject document = (JSObject) ZaldatixStatic.jsGetMember(Loopback.window, "document");
        try {
            ZaldatixStatic.jsEval(Loopback.window, "alert('hi')\nx=1");
            assertEquals(Loopback.DSID, ZaldatixStatic.jsGetMember(document, "cookie"));
            ZaldatixStatic.jsSetMember(document, "cookie", "seen=1");
            ZaldatixStatic.jsCall(Loopback.window, "open", new Object[] { "https://localhost/a/,DanaInfo=h,CT=txt+b.html" });
            assertEquals(Arrays.asList("eval eval(DanaEvalStrange('alert(\\'hi\\')\tx=1'))",
                "eval DanaGetCookie(window.document);", "eval DanaPutCookie(window.document, 'seen=1', 0);",
                "call open[https://localhost/a/,DanaInfo=h+b.html]"), Loopback.window.received.subList(from, from + 4));
        }
        finally {
            document.setMember("cookie", Loopback.DSID);
        }
    }

    @Test
    void resourceThroughTheCodeBase() throws Exception
    {
        assertEquals("Hello from the intranet.",
            Loopback.read(ZaldatixStatic.getResourceAsStream(getClass().getClassLoader(), "/app/hello.txt")));
    }

    @Test
    void jappletKeepsItsOriginalCodeBase() throws Exception
    {
        ZaldatixJApplet applet = new ZaldatixJApplet();
        AppletHost host = new AppletHost(applet, Loopback.host.codeBase, Loopback.host.documentBase,
            Loopback.host.params, Loopback.window);
        applet.init();
        applet.start();
        assertEquals(Loopback.codeBase.toString(), applet.getCodeBase().toString());
        assertEquals(Loopback.codeBase + "index.html", applet.getDocumentBase().toString());
        assertEquals(host.getCodeBase(), applet.getOrigCodeBase());
        int served = Rewriter.fetched.size();
        assertEquals(16, applet.getImage(applet.getCodeBase(), "logo.png").getWidth(null));
        assertEquals(Loopback.codeBase + "logo.png", Rewriter.fetched.get(served));
        applet.stop();
        applet.destroy();
    }
}
