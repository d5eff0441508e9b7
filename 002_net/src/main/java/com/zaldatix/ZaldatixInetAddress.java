package com.zaldatix;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Defines a "stub" that corresponds to InetAddress: an address whose name
 * is resolved by the IVE, not by this machine. The name is looked up only
 * when its address is asked for, since the lookup itself opens a socket
 * through the IVE.
 */
public class ZaldatixInetAddress
{
    String hostName;
    byte[] address;

    public ZaldatixInetAddress(String host)
    {
        hostName = host;
        address = stringToIP(host);
    }

    public ZaldatixInetAddress(InetAddress inetAddress)
    {
        hostName = inetAddress.getHostName();
        address = inetAddress.getAddress();
    }

    public String getHostName()
    {
        return hostName;
    }

    /** The IP address, resolved through the IVE; null if it can't be. */
    public byte[] getAddress()
    {
        if (address == null) {
            try {
                address = ZaldatixSocket.getHostAddress(hostName);
            }
            catch (UnknownHostException e) {
                Logger.log("src/ZaldatixInetAddress.java", 40, e);
            }
        }
        return address;
    }

    /** The IP address in dotted form; the name if it can't be resolved. */
    public String getHostAddress()
    {
        byte[] ip = getAddress();
        if (ip == null)
            return hostName;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < ip.length; i++) {
            if (i > 0)
                sb.append('.');
            sb.append(ip[i] & 0xFF);
        }
        return sb.toString();
    }

    /** The bytes of a dotted IPv4 literal, or null if host is not one. */
    public static byte[] stringToIP(String host)
    {
        if (host == null)
            return null;
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4)
            return null;
        byte[] ip = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (parts[i].length() == 0 || parts[i].length() > 3)
                return null;
            for (int j = 0; j < parts[i].length(); j++) {
                if (!Character.isDigit(parts[i].charAt(j)))
                    return null;
            }
            int n = Integer.parseInt(parts[i]);
            if (n > 255)
                return null;
            ip[i] = (byte) n;
        }
        return ip;
    }

    public static ZaldatixInetAddress getLocalHost()
    {
        try {
            return new ZaldatixInetAddress(InetAddress.getLocalHost());
        }
        catch (UnknownHostException e) {
            return new ZaldatixInetAddress(InetAddress.getLoopbackAddress());
        }
    }
}
