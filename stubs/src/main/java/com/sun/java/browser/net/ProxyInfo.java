/*
 * Stand-in for the Java plug-in's com.sun.java.browser.net.ProxyInfo:
 * one proxy that the browser would use for a URL.
 */
package com.sun.java.browser.net;

public class ProxyInfo
{
    private final String host;
    private final int port;

    ProxyInfo(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }
}
