package com.zaldatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.awt.Image;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import browser.AppletHost;
import gateway.Rewriter;
import netscape.javascript.JSObject;

/** The page, the code base and the applet base class, as a rewritten applet uses them. */
class AppletTest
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
    void pageReceivesTheCalls()
    {
        int from = Loopback.window.received.size();
        JSObject document = (JSObject) ZaldatixStatic.jsGetMember(Loopback.window, "document");
        try {
            ZaldatixStatic.jsEval(Loopback.window, "alert('hi')\nx=1");
            assertEquals(Loopback.DSID, ZaldatixStatic.jsGetMember(document, "cookie"));
            ZaldatixStatic.jsSetMember(document, "cookie", "seen=1; path=/");
            ZaldatixStatic.jsCall(Loopback.window, "open", new Object[] { "https://localhost/a/,DanaInfo=h,CT=txt+b.html" });
            assertEquals(Arrays.asList("eval eval(DanaEvalStrange('alert(\\'hi\\')\tx=1'))",
                "eval DanaGetCookie(window.document);",
                "eval DanaPutCookie(window.document, 'seen=1; path=/', 0);",
                "call open[https://localhost/a/,DanaInfo=h+b.html]"), Loopback.window.received.subList(from, from + 4));
            assertEquals(Loopback.DSID + "; seen=1", document.getMember("cookie"));
        }
        finally {
            document.setMember("cookie", Loopback.DSID);
        }
    }

    @Test
    void resourceAndClassComeThroughTheCodeBase() throws Exception
    {
        ClassLoader servedFrom = new URLClassLoader(new URL[] { Loopback.applet.getOrigCodeBase() }, null);
        ClassLoader loader = new ZaldatixClassLoader(servedFrom);
        assertEquals("Hello from the intranet.", Loopback.read(loader.getResourceAsStream("/app/hello.txt")));
        Class<?> greeting = loader.loadClass("example.Greeting");
        assertNotSame(example.Greeting.class, greeting);
        assertEquals("Greeting from " + Loopback.host.codeBase, greeting.getConstructor().newInstance().toString());
    }

    @Test
    void appletKeepsItsOriginalCodeBase() throws Exception
    {
        ZaldatixApplet applet = new ZaldatixApplet();
        AppletHost host = new AppletHost(applet, Loopback.host.codeBase, Loopback.host.documentBase,
            Loopback.host.params, Loopback.window);
        applet.init();
        applet.start();
        assertEquals(Loopback.codeBase.toString(), applet.getCodeBase().toString());
        assertEquals(Loopback.codeBase + "index.html", applet.getDocumentBase().toString());
        assertEquals(host.codeBase, applet.getOrigCodeBase());
        int served = Rewriter.fetched.size();
        Image logo = applet.getImage(applet.getCodeBase(), "logo.png");
        assertEquals(16, logo.getWidth(null));
        assertEquals(Loopback.codeBase + "logo.png", Rewriter.fetched.get(served));
        applet.stop();
        applet.destroy(); // clean-up only: Loopback's applet stays on the page
    }
}
