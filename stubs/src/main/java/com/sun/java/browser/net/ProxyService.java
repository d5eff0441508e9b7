/*
 * Stand-in for the Java plug-in's com.sun.java.browser.net.ProxyService:
 * the proxies for a URL, as java.net.ProxySelector (the JVM's proxy
 * settings) gives them.
 */
package com.sun.java.browser.net;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ProxyService
{
    public static ProxyInfo[] getProxyInfo(URL url) throws Exception
    {
        List<ProxyInfo> infos = new ArrayList<ProxyInfo>();
        for (Proxy proxy : ProxySelector.getDefault().select(url.toURI())) {
            if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
                InetSocketAddress address = (InetSocketAddress) proxy.address();
                infos.add(new ProxyInfo(address.getHostString(), address.getPort()));
            }
        }
        return infos.toArray(new ProxyInfo[0]);
    }
}
