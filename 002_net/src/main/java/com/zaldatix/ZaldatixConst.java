/*
 * Static access point for connection settings: protocol, host, port, loader id, socket support,
 * archive origin and signing state. Most getters first ask a ZaldatixConstInf delegate installed
 * with setDelegate and fall back to built-in fields when none is set. Host, archive and
 * remote-host lookups never consult the delegate. setHost overrides only the IVE host. Cookies and
 * URL opening are passed straight to Util.
 */
package com.zaldatix;

import java.net.URLConnection;

public class ZaldatixConst
{
    // init these with replaceable strings
    static final String g_hasSocket = "_hasSocket_";
    static final int g_loaderId = 196607;
    /**
     * Caches the signing probe: -1 means not yet probed, 1 means trusted and 0 means restricted.
     * The probe runs only on the first call.
     */
    private static int signedState = -1;
    static final String g_remoteHost = "_remoteHost_";
    static final String g_iveHost = "_iveHost_";
    static final String g_isFromArchive = "_isFromArchive_";

    // if non-null _delegate contains a pointer to an
    // object that knows how to accept our method calls.
    private static ZaldatixConstInf _delegate = null;
    
    // the current status string.
    private static String _status = " ";

    // override the host
    private static String _host = null;
    
    // default protocol when no delegate is set.
    private static String _protocol = "https";

    public static String getProtocol()
    {
        if (_delegate != null) {
            return _delegate.getProtocol();
        }
        
        return _protocol;
    }
    
    /**
     * A host given to setHost takes precedence over the built-in value; the delegate is not
     * consulted.
     */
    static String getIVEHost()
    {
        if (_host != null) {
            return _host;
        }
        
        return g_iveHost;
    }

    /**
     * Both this method and hasSocket read only the first character, and only an uppercase 'Y'
     * counts as true.
     */
    public static boolean isFromArchive()
    {
        char ch = g_isFromArchive.charAt(0);
        
        return (ch == 'Y');
    }
    
    public static String getRemoteHost()
    {
        return g_remoteHost;
    }
    
    /**
     * Always 443, regardless of the delegate or the protocol returned by getProtocol.
     */
    public static int getPort()
    {       
        return 443;
    }

    public static int getLoaderId()
    {
        if (_delegate != null) {
            return _delegate.getLoaderId();
        }
        
        return g_loaderId;
    }

    /**
     * Reading "user.home" throws under a restrictive security manager, and the catch records that
     * outcome as untrusted.
     */
    public static boolean isSigned() { 
        if (signedState < 0) {
            try {
                System.getProperty("user.home");
                System.out.println("Applet is signed and trusted");
                signedState = 1;
            } catch (Exception e) {
                System.out.println("Applet is unsigned or untrusted");
                signedState = 0;
            }
        }
        return signedState > 0; 
    }

    public static boolean hasSocket()
    {
        if (_delegate != null) {
            return _delegate.hasSocket();
        }
        
        char ch = g_hasSocket.charAt(0);
        
        return (ch == 'Y');
    }

    public static void setCookie(String cookie)
    {
    		Util.setCookie(cookie);
    }

    public static void setHost(String host)
    {
        _host = host;
    }
    
    /**
     * Keeps the value locally in every case and also forwards it when a delegate is set.
     */
    public static void setStatus(String st)
    {
        _status = st;
        
        if (_delegate != null) {
            _delegate.setStatus(st);
        }        
    }
    
    /**
     * Passing null restores the built-in fallbacks for every getter that checks the delegate.
     */
    public static void setDelegate(ZaldatixConstInf del)
    {
        _delegate = del;
    }

    public static ZaldatixConstInf getDelegate()
    {
        return _delegate;
    }
    
    public static String getName()
    {
        if (_delegate != null) {
            return _delegate.getName();
        }
        
        return "jcp";
    }

    public static URLConnection openURL(String relativePath, boolean isRead, boolean isWrite) 
    {
        return (Util.openURL(relativePath, isRead, isWrite));
    }

}
