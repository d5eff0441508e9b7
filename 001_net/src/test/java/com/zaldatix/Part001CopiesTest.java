package com.zaldatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import browser.PageObject;

/** Rewritten URLs, the page, the code base and the applet base class through part 001's ZaldatixStatic, Util and ZaldatixJApplet (over part 003's ZaldatixURL): part 003's tests. */
class Part001CopiesTest extends CopiesTest
{
    @Test
    void gatewayFromThePageKeepsItsPort() throws Exception
    {
        Field iveHost = Util.class.getDeclaredField("iveHost");
        iveHost.setAccessible(true);
        String param = Loopback.params.remove("zaldatix-ivehost");
        PageObject location = (PageObject) Loopback.window.getMember("location");
        location.setMember("host", "localhost:443");
        try {
            iveHost.set(null, null);
            assertEquals("localhost:443", Util.getIVEHost());
        }
        finally {
            location.setMember("host", "localhost");
            Loopback.params.put("zaldatix-ivehost", param);
            iveHost.set(null, param);
        }
    }

    @Test
    void bindToAnAddressInUseFails() throws Exception
    {
        try (ServerSocket used = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()); Socket s = new Socket()) {
            assertThrows(BindException.class, () -> ZaldatixStatic14.doBind(s, used.getLocalSocketAddress()));
        }
    }
}
