package com.zaldatix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import gateway.Rewriter;

/** URLs rewritten to go through the gateway, and back. */
class RewriteTest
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
        URL rewritten = ZaldatixStatic.translateURL(original);
        assertEquals("https://localhost:443/app/,DSID=5e55101,DanaInfo=127.0.0.1,Port=" + original.getPort()
            + ",CT=txt+hello.txt?x=1", rewritten.toString());
        assertEquals(original.toString(), ZaldatixStatic.urlToString(rewritten));
        assertEquals("127.0.0.1", ZaldatixStatic.getHost(rewritten));
        // escaped by the page, with upper case hex digits
        assertEquals(original.toString(), ZaldatixStatic.urlToString(new URL("https://localhost:443/app/%2CDanaInfo%3D127.0.0.1%2CPort%3D"
            + original.getPort() + "%2Bhello.txt?x=1")));
        int served = Rewriter.fetched.size();
        assertEquals("Hello from the intranet.", Loopback.read(ZaldatixStatic.openStream(original)));
        assertEquals(original.toString(), Rewriter.fetched.get(served));
    }

    @Test
    void schemesPortsAndTheGatewayItself() throws Exception
    {
        URL secure = new URL("https://127.0.0.1/a/b.jsp");
        URL rewritten = ZaldatixStatic.translateURL(secure);
        assertEquals("https://localhost:443/a/,DSID=5e55101,DanaInfo=127.0.0.1,SSL,CT=txt+b.jsp", rewritten.toString());
        assertEquals(secure.toString(), ZaldatixStatic.urlToString(rewritten));
        assertEquals("https://localhost:443/dana/home/", ZaldatixStatic.translateURL("https://localhost/dana/home/").toString());
        assertEquals("https://localhost:443/a/,DSID=5e55101,DanaInfo=127.0.0.1,Port=8080,CT=txt+/",
            ZaldatixStatic.translateURL("http", "127.0.0.1", 8080, "/a/").toString());

        int shown = Loopback.host.shown.size();
        ZaldatixStatic.showDocument(Loopback.host, secure, "_blank");
        assertEquals("_blank https://localhost:443/a/,DSID=5e55101,DanaInfo=127.0.0.1,SSL+b.jsp", Loopback.host.shown.get(shown));
    }

    @Test
    void archivesOfTheApplet() throws Exception
    {
        // each archive of the tag goes as java, the first one too; an absolute one is taken as it stands
        Loopback.params.put("zaldatix-archive", "lib.jar,http://127.0.0.1:8080/cdn/extra.jar");
        try {
            assertEquals("https://localhost:443/app/,DSID=5e55101,DanaInfo=127.0.0.1,Port=" + Loopback.codeBase.getPort()
                + ",CT=java+lib.jar", ZaldatixStatic.translateURL(new URL(Loopback.codeBase, "lib.jar")).toString());
            assertEquals("jar:http://127.0.0.1:8080/cdn/extra.jar!/a/B.class",
                ZaldatixStatic.translateURL(new URL("jar:" + Loopback.codeBase + "extra.jar!/a/B.class")).toString());
        }
        finally {
            Loopback.params.remove("zaldatix-archive");
        }
    }
}
