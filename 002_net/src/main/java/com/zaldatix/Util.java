/*
 * Provides static helpers for code running inside browser applets: a registry of running applets,
 * reads of applet parameters and page script objects (gateway host, session cookie, user agent,
 * pinned certificate hash), OS and JVM detection, and connections to the gateway. Most state is
 * held in static caches (proxy settings, OS type, host, cookies, log level, timeout) that the
 * getters fill on first use, so calls can come in any order. Anything read from parameters or the
 * page stays null or empty until addApplet has registered an applet. Network access goes through
 * openURL, which builds an HTTPS URLConnection under /dana with a Cookie header, or through
 * openNCPConn, which opens a TLS socket checked against a pinned MD5 hash, optionally through a
 * proxy, and posts a request whose status must be 200. reset drops the cached cookies so the next
 * request reads them again from the page.
 */
package com.zaldatix;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import netscape.javascript.JSObject;

public class Util
{

    /**
     * Registered applets in order of registration; element 0 supplies parameters, page objects and
     * the codebase for the whole class. Every access in this class locks on the Vector itself.
     */
    private static Vector applets;
    /**
     * Cached session cookie as "DSID=value" text, not a bare value, because getCookie and the
     * parameter parsing keep the name; openURL sends it unchanged as the Cookie header.
     */
    private static String dsid;
    /**
     * Cached copy of the whole page cookie string, filled by getCookie(null) and sent by
     * getCookieHeader; reset clears it.
     */
    private static String allCookies;
    private static final int BROWSER_UNKNOWN = 0;
    private static final int BROWSER_SAFARI = 1;
    private static final int BROWSER_MOZILLA = 2;
    private static final int BROWSER_IE = 3;
    /**
     * Agent string from the applet parameter or the page's navigator; getUserAgent sets
     * browserType from it at the same time.
     */
    private static String userAgent;
    /**
     * Holds a BROWSER_ constant; it stays BROWSER_UNKNOWN until an agent string matches a token,
     * so the isX browser checks retry detection on each call until then.
     */
    private static int browserType;
    private static final int OS_UNKNOWN = 0;
    private static final int OS_WINDOWS = 1;
    private static final int OS_LINUX = 2;
    private static final int OS_MAC = 3;
    private static final int OS_SOLARIS = 4;
    private static final int OS_OTHER = 5;
    private static String osName;
    private static String osVersion;
    /**
     * Holds an OS_ constant; OS_UNKNOWN means getOSName has not run yet, and every isX OS check
     * tests for it first.
     */
    private static int osType;
    private static String javaVersion;
    private static String javaVendor;
    /**
     * Read timeout used whenever the server settings cannot be fetched or are not in the expected
     * format.
     */
    private static final int DEFAULT_TIMEOUT = 90000;
    /**
     * logLevel and readTimeout start at -1, meaning not yet fetched; their getters call
     * getLogSettingFromServer while the value is negative.
     */
    private static int logLevel;
    private static int readTimeout;
    /**
     * Gateway host name or address, wrapped in square brackets when it contains a colon after the
     * first character, so it can be put straight into a URL.
     */
    private static String iveHost;
    private static URL origCodebase;
    private static String certHash;
    /**
     * null means proxy lookup has not run; "DIRECT" means it ran and found no proxy; any other
     * value is the proxy address.
     */
    private static String proxyHost;
    /**
     * Stays -1 unless a proxy with a port was found.
     */
    private static int proxyPort;
    /**
     * TLS protocol name passed to SSLContext.getInstance in openNCPConn, chosen once in the static
     * block.
     */
    private static String tlsProtocol;
    /**
     * Reflection results cached by setNoRedirect so the class and method lookups happen once per
     * class load.
     */
    private static Class httpUrlConnectionClass;
    private static Method setFollowRedirectsMethod;

    static 
    {
        applets = new Vector();
        dsid = null;
        allCookies = null;
        userAgent = "";
        browserType = BROWSER_UNKNOWN;
        osName = null;
        osVersion = null;
        osType = OS_UNKNOWN;
        javaVersion = null;
        javaVendor = null;
        logLevel = -1;
        readTimeout = -1;
        iveHost = null;
        origCodebase = null;
        certHash = null;
        proxyHost = null;
        proxyPort = -1;
        // A java.version starting with "1.6." selects TLSv1; any other version string selects
        // TLSv1.2.
        String javaver = System.getProperty("java.version");
        if(javaver.startsWith("1.6."))
            tlsProtocol = "TLSv1";
        else
            tlsProtocol = "TLSv1.2";
        httpUrlConnectionClass = null;
        setFollowRedirectsMethod = null;
    }

    /**
     * Duplicates are not checked, so registering the same applet twice adds it twice. The return
     * value is the registry size after adding.
     */
    public static int addApplet(Applet applet)
    {
        synchronized(applets)
        {
            applets.addElement(applet);
        }
        return applets.size();
    }

    /**
     * Matches by toString text, not by identity, and removes only the first match; the return
     * value is the number of applets still registered.
     */
    public static int removeApplet(Applet applet)
    {
        synchronized(applets)
        {
            for(int i = 0; i < applets.size(); i++)
            {
                Applet registered = (Applet)applets.elementAt(i);
                if(applet.toString().compareTo(registered.toString()) == 0)
                {
                    applets.removeElementAt(i);
                    break;
                }
            }

            return applets.size();
        }
    }

    public static boolean hasApplets()
    {
        synchronized(applets)
        {
            return applets.size() > 0;
        }
    }

    /**
     * Returns element 0 only if it still answers getParameter; the parameter value is discarded,
     * and any exception from the call is taken to mean the applet can't be used, so null is
     * returned.
     */
    public static Applet getFirstApplet()
    {
        synchronized(applets)
        {
            if(applets.size() == 0)
                return null;
            Applet applet = (Applet)applets.elementAt(0);
            if(applet != null)
                try
                {
                    applet.getParameter("zaldatix-code-base");
                }
                catch(Exception _ex)
                {
                    return null;
                }
            return applet;
        }
    }

    /**
     * Only the two applet classes of this package supply a rewritten codebase; for any other
     * registered type the result stays null, and exceptions are logged and also give null.
     */
    public static URL getOriginalCodeBase()
    {
        synchronized(applets)
        {
            if(applets.size() == 0)
                return null;
            URL url = null;
            try
            {
                Applet applet = (Applet)applets.elementAt(0);
                if(applet instanceof ZaldatixApplet)
                    url = ((ZaldatixApplet)applet).getOrigCodeBase();
                else
                if(applet instanceof ZaldatixJApplet)
                    url = ((ZaldatixJApplet)applet).getOrigCodeBase();
            }
            catch(Exception _ex)
            {
                if(Logger.isLogging())
                    Logger.log("src/Util.java", 146, Logger.Info, "Util:getCodeBase:Unable to retrieve the rewritten-codebase.");
                url = null;
            }
            return url;
        }
    }

    /**
     * With no usable applet, the loader of the package's applet class is looked up by name
     * instead; null if that lookup fails.
     */
    public static ClassLoader getAppletClassLoader()
    {
        Applet applet = getFirstApplet();
        if(applet == null)
        {
            try
            {
                return Class.forName("com.zaldatix.ZaldatixApplet").getClassLoader();
            }
            catch(Exception _ex)
            {
                System.out.println("Exception while getting classloader for com.zaldatix.ZaldatixApplet");
            }
            return null;
        } else
        {
            return applet.getClass().getClassLoader();
        }
    }

    /**
     * Reading the property can throw when the code lacks permission; then a fixed temporary
     * directory is chosen by OS type.
     */
    public static String getUserHome()
    {
        try
        {
            return System.getProperty("user.home");
        }
        catch(Throwable throwable)
        {
            System.out.println((new StringBuffer()).append("Cannot get user.home: ").append(throwable).toString());
        }
        if(isWin32())
            return "C:\\temp";
        else
            return "/tmp";
    }

    /**
     * Resolves the proxy once per class load: proxyHost is set to "DIRECT" before any lookup, so a
     * failed or empty lookup still counts as done and later calls return at once. The
     * https.proxyHost and https.proxyPort system properties are tried first, then the default
     * ProxySelector for the gateway URI.
     */
    private static void initProxySettings()
    {
        if(proxyHost != null)
            return;
        proxyHost = "DIRECT";
        try
        {
            String proxyHostProp;
            proxyHostProp = System.getProperty("https.proxyHost");
            if(proxyHostProp != null)
            {
                if(System.getProperty("https.proxyPort") != null)
                {
                    // Integer.getInteger parses the property; a non-numeric value makes it return
                    // null, the unboxing throws, and the catch below logs it before the selector
                    // is tried.
                    proxyPort = Integer.getInteger("https.proxyPort");
                    proxyHost = proxyHostProp;
                    if(Logger.isLogging())
                        Logger.log("src/Util.java", 199, Logger.Info, (new StringBuffer()).append("Proxy settings from System Properties: proxyHost: ").append(proxyHost).append(" proxyPort: ").append(proxyPort).toString());
                    return;
                }
                // A host without a port is logged and ignored, and control falls through to the
                // selector lookup.
                Logger.log("src/Util.java", 202, Logger.Error, "https.proxyPort not configured!");
            }
        }
        catch(Exception e)
        {
            Logger.log("src/Util.java", 206, Logger.Error, (new StringBuffer()).append("Failed to get System Property proxy settings: ").append(e).toString());
        }

        try
        {
            URI uri = new URI((new StringBuffer()).append("https://").append(getIVEHost()).toString());
            Class selector_class = Class.forName("java.net.ProxySelector");
            Method gmd = selector_class.getDeclaredMethod("getDefault", null);
            Object selector = gmd.invoke(null, null);
            Method sm = selector_class.getDeclaredMethod("select", new Class[] {
                URI.class
            });
            List list = (List)sm.invoke(selector, new Object[] {
                uri
            });
            if(list.size() == 0)
            {
                if(Logger.isLogging())
                    Logger.log("src/Util.java", 225, Logger.Info, "No proxies configured... ");
                return;
            }
            Object proxy;
            Class proxy_class = Class.forName("java.net.Proxy");
            Method pm = proxy_class.getDeclaredMethod("address", null);
            proxy = pm.invoke(list.get(0), null);
            // A direct entry in the list has no address, so this path also leaves proxyHost as
            // "DIRECT" and proxyPort at -1.
            if(proxy == null)
            {
                Logger.log("src/Util.java", 236, Logger.Error, "Failed to get first proxy from the list!");
                return;
            }
            Class isa_class = Class.forName("java.net.InetSocketAddress");
            Method ga = isa_class.getDeclaredMethod("getAddress", null);
            Method gp = isa_class.getDeclaredMethod("getPort", null);
            InetAddress addr = (InetAddress)ga.invoke(proxy, null);
            // The resolved IP address text is stored, not the proxy's host name.
            proxyHost = addr.getHostAddress();
            if(proxyHost.equalsIgnoreCase("DIRECT"))
                return;
            proxyPort = ((Integer)gp.invoke(proxy, null)).intValue();
            if(Logger.isLogging())
                Logger.log("src/Util.java", 255, Logger.Info, (new StringBuffer()).append("Proxy settings from proxySelector: proxyHost: ").append(proxyHost).append(" proxyPort: ").append(proxyPort).toString());
        }
        catch(Exception e)
        {
            Logger.log("src/Util.java", 258, Logger.Error, (new StringBuffer()).append("Sun Plugin ProxySelector class not found, e: ").append(e).toString());
        }
    }

    /**
     * null means connect directly, either because no proxy was found or because resolution threw.
     */
    public static String getProxyHost()
    {
        try
        {
            initProxySettings();
        }
        catch(Throwable throwable)
        {
            Logger.log("src/Util.java", 267, Logger.Error, (new StringBuffer()).append("Cannot get https.proxyHost: ").append(throwable).toString());
            return null;
        }
        if(proxyHost == null || proxyHost.equalsIgnoreCase("DIRECT"))
            return null;
        else
            return proxyHost;
    }

    /**
     * Returns -1 when no proxy port is known or resolution threw.
     */
    public static int getProxyPort()
    {
        try
        {
            initProxySettings();
        }
        catch(Throwable throwable)
        {
            Logger.log("src/Util.java", 280, Logger.Error, (new StringBuffer()).append("Cannot get https.proxyPort: ").append(throwable).toString());
            return -1;
        }
        return proxyPort;
    }

    /**
     * On failure an empty string is cached so that later calls do not retry and do not return
     * null.
     */
    public static String getJavaVendor()
    {
        if(javaVendor != null)
            return javaVendor;
        try
        {
            javaVendor = System.getProperty("java.vendor");
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("Cannot get java.vendor: ").append(exception).toString());
            javaVendor = "";
        }
        return javaVendor;
    }

    public static String getJavaVersion()
    {
        if(javaVersion != null)
            return javaVersion;
        try
        {
            javaVersion = System.getProperty("java.version");
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("Cannot get java.version: ").append(exception).toString());
            javaVersion = "";
        }
        return javaVersion;
    }

    /**
     * True when the vendor string contains any of three vendor substrings; getJavaVendor is called
     * first so the field is filled.
     */
    public static boolean isSunJVM()
    {
        getJavaVendor();
        return javaVendor.indexOf("Sun Micro") >= 0 || javaVendor.indexOf("Oracle") >= 0 || javaVendor.indexOf("Apple") >= 0;
    }

    /**
     * The agent comes from the zaldatix-useragent parameter, or else from
     * window.navigator.userAgent through JSObject. Each missing link, and any exception, stores
     * and returns null.
     */
    public static String getUserAgent(Applet applet)
    {
        if(userAgent == null)
            return userAgent;
        try
        {
            userAgent = applet.getParameter("zaldatix-useragent");
            if(userAgent == null)
            {
                JSObject jsobject = JSObject.getWindow(applet);
                if(jsobject == null)
                {
                    System.out.println("Cannot get JS");
                    userAgent = null;
                    return null;
                }
                jsobject = (JSObject)jsobject.getMember("navigator");
                if(jsobject == null)
                {
                    System.out.println("Cannot get navigator");
                    userAgent = null;
                    return null;
                }
                userAgent = (String)jsobject.getMember("userAgent");
            }
            if(userAgent == null)
                return null;
            // Token tests run in a fixed order and the first match wins, so an agent carrying both
            // the BROWSER_SAFARI token and the BROWSER_MOZILLA token is classed BROWSER_SAFARI.
            // Agents matching none leave browserType unknown.
            if(userAgent.indexOf("MSIE ") >= 0 || userAgent.indexOf("Trident") >= 0)
                browserType = BROWSER_IE;
            else
            if(userAgent.indexOf("Safari") >= 0)
                browserType = BROWSER_SAFARI;
            else
            if(userAgent.indexOf("Mozilla") >= 0)
                browserType = BROWSER_MOZILLA;
            return userAgent;
        }
        catch(Exception _ex)
        {
            userAgent = null;
        }
        return userAgent;
    }

    /**
     * On any OS other than OS_WINDOWS this is false without looking at the agent; with no usable
     * applet it is also false.
     */
    public static boolean isIE()
    {
        if(!isWin32())
            return false;
        if(browserType == BROWSER_UNKNOWN)
        {
            Applet applet = getFirstApplet();
            if(applet == null)
                return false;
            getUserAgent(applet);
        }
        return browserType == BROWSER_IE;
    }

    public static boolean isMozilla()
    {
        if(browserType == BROWSER_UNKNOWN)
        {
            Applet applet = getFirstApplet();
            if(applet == null)
                return false;
            getUserAgent(applet);
        }
        return browserType == BROWSER_MOZILLA;
    }

    public static boolean isSafari()
    {
        if(browserType == BROWSER_UNKNOWN)
        {
            Applet applet = getFirstApplet();
            if(applet == null)
                return false;
            getUserAgent(applet);
        }
        return browserType == BROWSER_SAFARI;
    }

    /**
     * True only when the browser type is BROWSER_MOZILLA or BROWSER_SAFARI; both checks may
     * trigger agent detection.
     */
    public static boolean needToAddDSIDToURL()
    {
        return isMozilla() || isSafari();
    }

    /**
     * Runs detection once and caches osName, osVersion and osType. A missing property, a name
     * matching no family, or any throwable all give "Other" with OS_OTHER. Families are tested in
     * order, so a name matching an earlier test never reaches the OS_WINDOWS tokens.
     */
    public static String getOSName()
    {
        if(osName != null)
            return osName;
        try
        {
            osName = System.getProperty("os.name");
            osVersion = System.getProperty("os.version");
            if(osName == null || osVersion == null)
            {
                osName = "Other";
                osType = OS_OTHER;
                return osName;
            }
            if(osName.indexOf("Linux") >= 0)
                osType = OS_LINUX;
            else
            if(osName.indexOf("Mac OS X") >= 0)
                osType = OS_MAC;
            else
            if(osName.indexOf("Windows") >= 0 || osName.indexOf("NT") >= 0 || osName.indexOf("2000") >= 0 || osName.indexOf("95") >= 0 || osName.indexOf("98") >= 0 || osName.indexOf("XP") >= 0)
                osType = OS_WINDOWS;
            else
            if(osName.indexOf("SunOS") >= 0)
                osType = OS_SOLARIS;
            else
            {
                osName = "Other";
                osType = OS_OTHER;
            }
        }
        catch(Exception exception)
        {
            osName = "Other";
            osType = OS_OTHER;
        }
        catch(Throwable throwable)
        {
            osName = "Other";
            osType = OS_OTHER;
        }
        return osName;
    }

    public static boolean isLinux()
    {
        if(osType == OS_UNKNOWN)
            getOSName();
        return osType == OS_LINUX;
    }

    public static boolean isWin32()
    {
        if(osType == OS_UNKNOWN)
            getOSName();
        return osType == OS_WINDOWS;
    }

    public static boolean isWin98()
    {
        if(osType == OS_UNKNOWN)
            getOSName();
        // The indexOf > 0 test requires the token to appear after the first character of the name.
        return osType == OS_WINDOWS && (osName.indexOf("98") > 0 || osName.indexOf("95") > 0);
    }

    public static boolean isMacOSX()
    {
        if(osType == OS_UNKNOWN)
            getOSName();
        return osType == OS_MAC;
    }

    public static boolean isSolaris()
    {
        if(osType == OS_UNKNOWN)
            getOSName();
        return osType == OS_SOLARIS;
    }

    public static boolean isXP()
    {
        if(osType == OS_UNKNOWN)
            getOSName();
        if(osType != OS_WINDOWS)
            return false;
        // && binds tighter than ||, so this is true for an XP token anywhere in the name, or for
        // an NT token together with an os.version containing "5.1".
        return osName.indexOf("XP") >= 0 || osName.indexOf("NT") >= 0 && osVersion.indexOf("5.1") >= 0;
    }

    public static boolean isVista()
    {
        if(osType == OS_UNKNOWN)
            getOSName();
        if(osType != OS_WINDOWS)
            return false;
        else
            return osName.indexOf("Vista") >= 0;
    }

    public static boolean isWindows7()
    {
        if(osType == OS_UNKNOWN)
            getOSName();
        if(osType != OS_WINDOWS)
            return false;
        return osName.indexOf("Windows 7") >= 0;
    }

    public static boolean isWindows8()
    {
        if(osType == OS_UNKNOWN)
            getOSName();
        if(osType != OS_WINDOWS)
            return false;
        // Matches either an NT name whose os.version starts with "6.2" or a name carrying the
        // version token directly.
        return osName.indexOf("Windows NT") >= 0 && osVersion.startsWith("6.2") ||
               osName.indexOf("Windows 8") >= 0;
    }

    public static boolean isWindows10()
    {
        if(osType == OS_UNKNOWN)
            getOSName();
        if(osType != OS_WINDOWS)
            return false;
        return osName.indexOf("Windows 10") >= 0;
    }

    /**
     * Tries these sources in order, stopping at the first: the cached value, ZaldatixConst, the
     * zaldatix-ivehost parameter, the page's document.location.host, then the properties resource.
     * It never returns null; failure gives "" and leaves iveHost null, so the next call tries
     * again.
     */
    public static String getIVEHost()
    {
        if(iveHost != null && !iveHost.equals("_iveHost_"))
            return iveHost;
        try
        {
            iveHost = ZaldatixConst.getIVEHost();
            // A constant equal to "_iveHost_" is treated as unset: iveHost is cleared and the
            // applet sources are tried.
            if(!iveHost.equals("_iveHost_"))
            {
                return iveHost;
            } else
            {
                iveHost = null;
            }
            Applet applet = getFirstApplet();
            if(applet != null)
            {
                iveHost = applet.getParameter("zaldatix-ivehost");
                if(iveHost == null)
                {
                    JSObject jsobject = JSObject.getWindow(applet);
                    jsobject = (JSObject)jsobject.getMember("document");
                    jsobject = (JSObject)jsobject.getMember("location");
                    iveHost = (String)jsobject.getMember("host");
                    // Brackets a colon-bearing host unless it is already bracketed; for example
                    // "fe80::1" becomes "[fe80::1]".
                    if(iveHost.indexOf(":") > 0 && iveHost.charAt(0) != '[')
                    {
                        iveHost = (new StringBuffer()).append("[").append(iveHost).append("]").toString();
                    }
                }
            }
            // loadIveHostFromProperties sets iveHost itself (and origCodebase) when the resource
            // is found.
            if(iveHost == null)
                loadIveHostFromProperties();
            if(iveHost == null)
            {
                System.out.println("Failed to get IVE host from applet parameters or IVE properties");
                return "";
            }
            else
                System.out.println((new StringBuffer()).append("IVE Host: ").append(iveHost).toString());
            return iveHost;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("Cannot get IVE host: ").append(exception).toString());
        }
        return "";
    }

    /**
     * Without an applet the properties resource is loaded, which fills origCodebase as a side
     * effect; the result is null if that also fails.
     */
    public static URL getOrigCodebase()
    {
        if(origCodebase != null)
            return origCodebase;
        Applet applet = getFirstApplet();
        if(applet != null)
            origCodebase = applet.getCodeBase();
        else
            loadIveHostFromProperties();
        return origCodebase;
    }

    public static int getIVEPort()
    {
        return 443;
    }

    /**
     * Replaces the cached cookie text; openURL then sends it unchanged, so it should include the
     * name, e.g. "DSID=abc".
     */
    public static void setCookie(String cookie)
    {
        dsid = cookie;
    }

    /**
     * The first call, while logLevel is still negative, makes a blocking request to the gateway.
     */
    public static int getLogLevel()
    {
        if(logLevel < 0)
            getLogSettingFromServer();
        return logLevel;
    }

    /**
     * Triggers the server fetch while readTimeout is negative; setReadTimeout with a non-negative
     * value avoids that request.
     */
    public static int getReadTimeout()
    {
        if(readTimeout < 0)
            getLogSettingFromServer();
        return readTimeout;
    }

    public static void setReadTimeout(int timeout)
    {
        readTimeout = timeout;
    }

    /**
     * Shares the read timeout; there is no separate write setting.
     */
    public static int getWriteTimeout()
    {
        return getReadTimeout();
    }

    /**
     * Checks, in order, the cache, then the registered applet, then an agent-parameter token, then
     * the browser type unless forceCookie, then the page cookie, then the zaldatix-dsid parameter.
     * The result keeps the "DSID=" prefix. For example the parameter "a=1; DSID=abc; b=2" has
     * "DSID=" at 5, the search for ";" starts at 9 and finds 13, giving "DSID=abc".
     */
    public static String getZaldatixDSID(boolean forceCookie)
    {
        if(dsid != null)
            return dsid;
        Applet applet = getFirstApplet();
        if(applet == null)
            return null;
        String ua = applet.getParameter("zaldatix-useragent");
        // An agent parameter containing this version token after its first character makes the
        // method return null without reading cookies.
        if(ua != null && ua.indexOf("Firefox/1.0") > 0)
        {
            System.out.println("Firefox detected...");
            return null;
        }
        // With a BROWSER_IE agent the page cookie is not read unless the caller forces it;
        // getCookieHeader always forces.
        if(!forceCookie && isIE())
            return null;
        dsid = getCookie("DSID");
        if(dsid != null)
            return dsid;
        String dsidParam = applet.getParameter("zaldatix-dsid");
        if(dsidParam == null)
            return null;
        int index = dsidParam.indexOf("DSID=");
        if(index < 0)
            return null;
        int endIndex = dsidParam.indexOf(";", index + 4);
        // With no ";" after the name the value runs to the end of the parameter.
        if(endIndex < 0)
            dsid = dsidParam.substring(index);
        else
            dsid = dsidParam.substring(index, endIndex);
        return dsid;
    }

    /**
     * Reads document.cookie through the first applet's window. With a name it returns the
     * "name=value" slice up to the next ";". For example "x=1; DSID=abc" with name DSID finds
     * index 5, no ";" follows, so "DSID=abc" is returned. With a null name it returns the whole
     * string and caches it in allCookies.
     */
    private static String getCookie(String cookieName)
    {
        String value_cookie = null;
        if(Logger.isLogging())
            Logger.log("src/Util.java", 704, Logger.Info, (new StringBuffer()).append("Retriving ").append(cookieName).append(" cookie.").toString());
        Applet applet = getFirstApplet();
        if(applet == null)
        {
            if(Logger.isLogging())
                Logger.log("src/Util.java", 707, Logger.Info, "Unable to get applet.");
            return null;
        }
        try
        {
            JSObject jsobject = JSObject.getWindow(applet);
            if(jsobject == null)
            {
                Logger.log("src/Util.java", 732, Logger.Error, "Not able to get JSObject of applet." );
                return value_cookie;
            }
            jsobject = (JSObject)jsobject.getMember("document");
            String cookies = (String)jsobject.getMember("cookie");
            if(cookies != null && cookieName != null)
            {
                int i = cookies.indexOf((new StringBuffer()).append(cookieName).append("=").toString());
                if(i >= 0)
                {
                    // The search for the terminating ";" starts after the name, so a ";" inside
                    // the value ends it early.
                    int j = cookies.indexOf(";", i + cookieName.length());
                    if(j < 0)
                        value_cookie = cookies.substring(i);
                    else
                        value_cookie = cookies.substring(i, j);
                } else
                {
                    if(Logger.isLogging())
                        Logger.log("src/Util.java", 725, Logger.Info, (new StringBuffer()).append("Cookie ").append(cookieName).append(" not found.").toString());
                    return value_cookie;
                }
            } else
            if(cookies != null && cookieName == null)
            {
                // Without a cookie name, the whole cookie string is returned
                allCookies = cookies;
                value_cookie = cookies;
            }
        }
        catch(Exception _ex)
        {
            // Any script-bridge failure is logged and the result stays null.
            Logger.log("src/Util.java", 735, Logger.Error, (new StringBuffer()).append("Error occurred while retriving ").append(cookieName).append(" cookie.").toString());
        }
        return value_cookie;
    }
    
    /**
     * Prefers the cached full cookie string, then a fresh read of all page cookies, and finally
     * just the DSID cookie with forceCookie set. Empty strings count as missing, and the result
     * may still be null.
     */
    private static String getCookieHeader()
    {
        String cookies = null;
        if(allCookies!=null && !allCookies.equals("")){
            cookies = allCookies;
            if(Logger.isLogging())
                Logger.log("src/Util.java",748,Logger.Info,"Got cookies g_allCookies");
        }else{
            allCookies = getCookie(null);
            if(allCookies!=null && !allCookies.equals("")){
                cookies = allCookies;
                if(Logger.isLogging())
                    Logger.log("src/Util.java", 753, Logger.Info, "Got all cookies from browser");
            } else {
                cookies = getZaldatixDSID(true);
                if(Logger.isLogging())
                    Logger.log("src/Util.java", 756, Logger.Info, "Tried to get atleast DSID cookie");
            }
        }
        return cookies;
    }
    
    /**
     * Clears only the session cookies; the host, proxy, certificate hash and timeouts stay cached.
     * openNCPConn calls this when the session has expired.
     */
    public static void reset()
    {
        dsid = null;
        allCookies = null;
    }

    /**
     * Renders at most the first 80 bytes, keeping printable ASCII (32 to 126) and writing "." for
     * any other byte; for example bytes 72, 105, 10 give "Hi.". The array must hold at least
     * min(len, 80) bytes.
     */
    public static String toString(byte bytes[], int len)
    {
        if(len > 80)
            len = 80;
        
        String s = "";
        for(int j = 0; j < len; j++)
        {
            byte b = bytes[j];
            if(b > 31 && b < 127)
                s = (new StringBuffer()).append(s).append((new Character((char)b)).toString()).toString();
            else
                s = (new StringBuffer()).append(s).append(".").toString();
        }

        return s;
    }

    /**
     * Right-aligns by prepending spaces up to width; "ab" with width 5 gives "   ab". Longer
     * strings come back unchanged and are not cut.
     */
    public static String fillString(String s, int width)
    {
        int n = width - s.length();
        if(n <= 0)
            return s;
        String spaces = "";
        for(int k = 0; k < n; k++)
            spaces = (new StringBuffer()).append(spaces).append(" ").toString();

        return (new StringBuffer()).append(spaces).append(s).toString();
    }

    /**
     * Zero-pads by adding 100 (2 digits) or 1000 (any other count) and dropping the leading digit.
     * For example 7 with 2 digits gives "107" and then "07", and 45 with 3 gives "1045" and then
     * "045". Values above the limit come back unpadded.
     */
    static String padNumber(int n, int digits)
    {
        int limit = digits != 2 ? 1000 : 100;
        if(n > limit)
            return (new StringBuffer()).append("").append(n).toString();
        String padded = (new StringBuffer()).append("").append(limit + n).toString();
        return padded.substring(1, digits != 2 ? 4 : 3);
    }

    /**
     * Builds "MM/DD hh:mm:ss.mmm" from local time; 1 is added to the month because Calendar months
     * count from 0, and milliseconds are padded to three digits.
     */
    static String getTimestamp()
    {
        java.util.Calendar calendar = new GregorianCalendar();
        return MessageFormat.format("{0}/{1} {2}:{3}:{4}.{5}", new Object[] {
            padNumber(calendar.get(Calendar.MONTH) + 1, 2), padNumber(calendar.get(Calendar.DATE), 2), padNumber(calendar.get(Calendar.HOUR_OF_DAY), 2), padNumber(calendar.get(Calendar.MINUTE), 2), padNumber(calendar.get(Calendar.SECOND), 2), padNumber(calendar.get(Calendar.MILLISECOND), 3)
        });
    }

    /**
     * Returns -1 when no applet is registered, the zaldatix-serviceid parameter is missing, or its
     * value isn't a decimal integer.
     */
    public static int getZaldatixServiceId()
    {
        Applet applet = getFirstApplet();
        if(applet == null)
        {
            if(Logger.isLogging())
                Logger.log("src/Util.java", 824, Logger.Info, "getZaldatixServiceId: no applet available");
            return -1;
        }
        String id = applet.getParameter("zaldatix-serviceid");
        if(id != null)
        {
            if(Logger.isLogging())
                Logger.log("src/Util.java", 830, Logger.Info, (new StringBuffer()).append("getZaldatixServiceId: got service ID: ").append(id).toString());
            try
            {
                return Integer.parseInt(id);
            }
            catch(NumberFormatException _ex)
            {
                return -1;
            }
        }
        if(Logger.isLogging())
            Logger.log("src/Util.java", 838, Logger.Info, "getZaldatixServiceId: no service ID parameter");
        return -1;
    }

    /**
     * Returns the zaldatix-prefix parameter as is, or null when there is no applet or no
     * parameter.
     */
    public static String getZaldatixPrefix()
    {
        Applet applet = getFirstApplet();
        if(applet == null)
        {
            if(Logger.isLogging())
                Logger.log("src/Util.java", 846, Logger.Info, "getZaldatixPrefix: no applet available");
            return null;
        }
        String prefix = applet.getParameter("zaldatix-prefix");
        if(prefix != null)
        {
            if(Logger.isLogging())
                Logger.log("src/Util.java", 852, Logger.Info, (new StringBuffer()).append("getZaldatixPrefix: got prefix: ").append(prefix).toString());
            return prefix;
        }
        if(Logger.isLogging())
            Logger.log("src/Util.java", 856, Logger.Info, "getZaldatixPrefix: no prefix parameter");
        return null;
    }
    
    /**
     * Returns the zaldatix-vdi-instanceid parameter as is, or null when there is no applet or no
     * parameter.
     */
    public static String getVdiInstanceId() {        
        Applet applet = getFirstApplet();
        if(applet == null)
        {
            if(Logger.isLogging())
                Logger.log("src/Util.java", 864, Logger.Info, "getVdiInstanceId: no applet available");
            return null;
        }
        String id = applet.getParameter("zaldatix-vdi-instanceid");
        if(id != null)
        {
            if(Logger.isLogging())
                Logger.log("src/Util.java", 870, Logger.Info, (new StringBuffer()).append("getVdiInstanceId: got instanceId: ").append(id).toString());
            return id;
        }
        if(Logger.isLogging())
            Logger.log("src/Util.java", 874, Logger.Info, "getVdiInstanceId: no 'zaldatix-vdi-instanceid' parameter");
        return null;
    }

    /**
     * Pinned MD5 hash of the gateway certificate, from the zaldatix-cert-md5 parameter unless
     * setCertHash ran first. Only a found value is cached, so while it's null each call reads the
     * parameter again. A null result makes openNCPConn fall back to default validation with a host
     * name check.
     */
    private static String getCertHash()
    {
        if(certHash != null)
            return certHash;
        Applet applet = getFirstApplet();
        if(applet == null)
        {
            Logger.log("src/Util.java", 885, Logger.Error, "getZaldatixPrefix: no applet available");
            return null;
        }
        certHash = applet.getParameter("zaldatix-cert-md5");
        if(certHash != null)
        {
            if(Logger.isLogging())
                Logger.log("src/Util.java", 891, Logger.Info, (new StringBuffer()).append("found param zaldatix-cert-md5: ").append(certHash).toString());
            return certHash;
        }
        Logger.log("src/Util.java", 893, Logger.Error, "zaldatix-cert-md5 param missing!");
        return certHash;
    }

    /**
     * Overrides the pinned hash; the value is compared as lower-case hex without separators, since
     * that is the form checkServerTrusted builds.
     */
    public static void setCertHash(String hash)
    {
        certHash = hash;
    }

    /**
     * Strips a leading "thread " in any letter case, so "Thread 5" gives "5"; any throwable gives
     * "Unknown".
     */
    public static String threadName()
    {
        String name;
        try
        {
            name = Thread.currentThread().getName();
            String prefix = "thread ";
            int prefixLength = prefix.length();
            if(name.regionMatches(true, 0, prefix, 0, prefixLength))
                return name.substring(prefixLength);
            else
                return name;
        }
        catch(Throwable throwable)
        {
            return "Unknown";
        }
    }

    /**
     * Fetches /dana/cs/csdbg.cgi?app=<name> from the gateway with the session cookies. The
     * response must be application/octet-stream holding two 4-byte big-endian integers: the log
     * level, then the read timeout. It returns 1 on success; any failure sets level 0 with the
     * default timeout and returns 0.
     */
    public static int getLogSettingFromServer()
    {
        URL url = null;
        try
        {
            String name = ZaldatixConst.getName();
            String host = getIVEHost();
            url = new URL((new StringBuffer()).append("https://").append(host).append("/dana/cs/csdbg.cgi?app=").append(name).toString());
            URLConnection urlconnection = url.openConnection();
            urlconnection.setDoInput(true);
            urlconnection.setDoOutput(false);
            urlconnection.setUseCaches(false);
            urlconnection.setAllowUserInteraction(false);
            String cookies = getCookieHeader();
            if(cookies != null)
                urlconnection.setRequestProperty("Cookie", cookies);
            InputStream inputstream = urlconnection.getInputStream();
            String contentType = urlconnection.getContentType();
            // A missing content type makes compareTo throw, which lands in the catch and applies
            // the defaults.
            if(contentType.compareTo("application/octet-stream") != 0)
            {
                System.out.println((new StringBuffer()).append("Cannot get run level: ").append(contentType).toString());
                logLevel = 0;
                readTimeout = DEFAULT_TIMEOUT;
                return 0;
            }
            DataInputStream datainputstream = new DataInputStream(inputstream);
            logLevel = datainputstream.readInt();
            int timeout = datainputstream.readInt();
            System.out.println((new StringBuffer()).append("Run Level:").append(logLevel).append(", read timeout:").append(timeout).toString());
            // A timeout of zero or less is ignored; if readTimeout was still -1 it stays so, and
            // the next getReadTimeout call fetches again.
            if(timeout > 0)
                readTimeout = timeout;
            return 1;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("Get run level: ").append(url).append(" error: ").append(exception).toString());
        }
        logLevel = 0;
        readTimeout = DEFAULT_TIMEOUT;
        return 0;
    }

    /**
     * Uses a 5-second join wait.
     */
    static void stopThread(Thread thread)
    {
        stopThread(thread, 5);
    }

    /**
     * Stops a thread only when it is in the caller's thread group. It joins for timeout seconds,
     * then interrupts and waits one more second, and calls Thread.stop only if the thread is still
     * alive after that. Null or finished threads return at once.
     */
    static void stopThread(Thread thread, int timeout)
    {
        if(thread == null || !thread.isAlive())
            return;
        String name = thread.getName();
        if(Logger.isLogging())
            Logger.log("src/Util.java", 979, Logger.Info, "Stop thread: {0} timeout {1}", new Object[] {
                name, new Integer(timeout)
            });
        try
        {
            // Threads in another group are left running and only logged; if this check itself
            // throws, the method goes on to stop the thread anyway.
            Thread current = Thread.currentThread();
            ThreadGroup currentGroup = current.getThreadGroup();
            ThreadGroup threadGroup = thread.getThreadGroup();
            if(currentGroup != threadGroup)
            {
                if(Logger.isLogging())
                    Logger.log("src/Util.java", 988, Logger.Info, "Cannot stop thread {0} grp {1}, my {3} grp {2} ", new Object[] {
                        name, threadGroup, current, currentGroup
                    });
                return;
            }
        }
        catch(Throwable throwable)
        {
            Logger.log("src/Util.java", 992, Logger.Error, (new StringBuffer()).append("Caught throwable: ").append(throwable).toString());
        }
        // The timeout is given in seconds; 5 becomes 5000 ms for join.
        timeout *= 1000;
        try
        {
            Logger.log("src/Util.java", 1001, Logger.Error, "Join thread {0}, timeout {1}, mem {2}", new Object[] {
                name, new Integer(timeout), new Long(Runtime.getRuntime().totalMemory())
            });
            thread.join(timeout);
            if(thread.isAlive())
            {
                thread.interrupt();
                thread.join(1000L);
                if(thread.isAlive())
                {
                    thread.stop();
                    Logger.log("src/Util.java", 1008, Logger.Error, (new StringBuffer()).append("Stopped blocking thread ").append(name).toString());
                }
            }
        }
        catch(Exception exception)
        {
            // If a join is interrupted or fails, the thread is stopped at once with no further
            // waiting.
            try
            {
                thread.stop();
                Logger.log("src/Util.java", 1014, Logger.Error, (new StringBuffer()).append("Stopped blocking thread ").append(name).toString());
            }
            catch(Throwable _ex)
            {
            }
        }
        catch(Throwable throwable)
        {
            Logger.log("src/Util.java", 1018, Logger.Error, (new StringBuffer()).append("Caught throwable: ").append(throwable).toString());
        }
        if(Logger.isLogging())
            Logger.log("src/Util.java", 1020, Logger.Info, (new StringBuffer()).append("Thread stopped: ").append(name).toString());
    }

    /**
     * Captures the printed stack trace as text; any failure while printing gives "".
     */
    static String stackTraceToString(Throwable throwable)
    {
        String result=""; try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            throwable.printStackTrace(new PrintWriter(bytearrayoutputstream, true));
            result=bytearrayoutputstream.toString();
        }
        catch(Throwable _ex)
        {
        }
        return result;
    }

    /**
     * Turns off automatic redirects on HTTP connections by calling
     * setInstanceFollowRedirects(false) through reflection, using the lookups cached in the static
     * fields. The locals of the same names shadow those fields after they're filled. Connections
     * of other types are left alone, and any lookup or invoke failure is only logged.
     */
    public static void setNoRedirect(URLConnection connection)
    {
        Class httpUrlConnectionClass = null;
        Method setFollowRedirectsMethod = null;
        if(Util.httpUrlConnectionClass == null)
        {
            try
            {
                Util.httpUrlConnectionClass = Class.forName("java.net.HttpURLConnection");
            }
            catch(Exception cnfe)
            {
                if(Logger.isLogging())
                    Logger.log("src/Util.java", 1052, Logger.Info, "Cannot find class java.net.HttpURLConnection");
                return;
            }
        }
        httpUrlConnectionClass = Util.httpUrlConnectionClass;
        if(!httpUrlConnectionClass.isInstance(connection))
            return;
        if(Util.setFollowRedirectsMethod == null)
        {
            try
            {
                Class[] paramTypes = new Class[1];
                paramTypes[0] = Boolean.TYPE;
                Util.setFollowRedirectsMethod = httpUrlConnectionClass.getMethod("setInstanceFollowRedirects", paramTypes);
            }
            catch(Exception nsme)
            {
                if(Logger.isLogging())
                    Logger.log("src/Util.java", 1068, Logger.Info, "Cannot find method setInstanceFollowRedirects");
                return;
            }
        }
        setFollowRedirectsMethod = Util.setFollowRedirectsMethod;
        try
        {
            Object[] args = new Object[1];
            args[0] = new Boolean(false);
            setFollowRedirectsMethod.invoke((HttpURLConnection)connection, args);
        }
        catch(Exception se)
        {
            if(Logger.isLogging())
                Logger.log("src/Util.java", 1081, Logger.Info,
                    "Cannot invoke method setInstanceFollowRedirects for HttpURLConnection: " +
                    se.getMessage());
        }
    }

    public static URLConnection openURL(String relativePath, boolean isRead, boolean isWrite)
    {
        try
        {
            URL url = new URL((new StringBuffer()).append("https://").append(getIVEHost()).append("/dana").append(relativePath).toString());
            URLConnection urlconnection = url.openConnection();
            urlconnection.setDoInput(isRead);
            urlconnection.setDoOutput(isWrite);
            urlconnection.setUseCaches(false);
            urlconnection.setAllowUserInteraction(false);
            urlconnection.setRequestProperty("Content-Type", "application/octet-stream");
            urlconnection.setRequestProperty("NCP-Version", "1");
            setNoRedirect(urlconnection);
            if(dsid != null){
                urlconnection.setRequestProperty("Cookie", dsid);
            } else {
                String cookies = getCookieHeader();
                if(cookies!=null)
                    urlconnection.setRequestProperty("Cookie", cookies);
            }
            if(Logger.isLogging())
                Logger.log("src/Util.java", 1109, Logger.Info, (new StringBuffer()).append("openURL: ").append(url.toString()).toString());
            return urlconnection;
        }
        catch(Exception exception)
        {
            Logger.log("src/Util.java", 1112, Logger.Error, (new StringBuffer()).append("openURL exception: ").append(exception.getMessage()).toString());
        }
        return null;
    }

    /**
     * Opens a TLS socket to the gateway, directly or through the HTTPS proxy, and posts /dana/js
     * with the service byte and cookies. The status line is checked for 200 and the response
     * headers are consumed. The returned socket is positioned at the response body. A non-200
     * status marks the session Expired and clears the cookie caches; any other failure marks
     * status Error. Every failure is rethrown as IOException carrying only the message.
     */
    public static SSLSocket openNCPConn(byte svc) throws IOException
    {
        boolean session_expired = false;
        try
        {
            // The single trust manager pins the server by hash instead of trusting a CA chain, and
            // falls back to the platform default when no hash is configured.
            X509TrustManager xTrustManager[] = {
                new X509TrustManager() {
                    // Returns no issuers; the pinning check below never consults this list.
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }
                    // Only used when this side authenticates a client; a client socket never calls
                    // it.
                    public void checkClientTrusted(
                            java.security.cert.X509Certificate[] certs,
                            String authType) {
                    }

                    // Hashes the DER encoding of the leaf certificate (certs[0]) with MD5 and
                    // compares the lower-case hex against the pinned value. A mismatch, an
                    // encoding failure or a missing digest algorithm all throw
                    // CertificateException, which aborts the handshake.
                    public void checkServerTrusted(
                            java.security.cert.X509Certificate[] certs,
                            String authType) throws java.security.cert.CertificateException
                    {
                        byte[] encc;
                        try  {
                            encc = certs[0].getEncoded();
                        }
                        catch(Exception ex)
                        {
                            Logger.log("src/Util.java", 1139, Logger.Error, "getEncoded exception: " +
                                ex);
                            throw new CertificateException("getEncoded");
                        }
                        try
                        {
                            MessageDigest md5 = MessageDigest.getInstance("MD5");
                            byte[] enc = md5.digest(encc);
                            StringBuffer digeststr = new StringBuffer("");
                            for (int i = 0; i < enc.length; ++i) {
                                // Adding 0x100 forces three hex digits so the first can be
                                // dropped, giving two zero-padded digits per byte: 0x0a becomes
                                // 266, "10a", then "0a".
                                digeststr.append(Integer.toString((enc[i] & 0xff) + 0x100, 16).substring(1));
                            }

                            String cert_hash = digeststr.toString();
                            String ive_cert_hash = getCertHash();
                            if(ive_cert_hash == null)
                            {
                                // No pinned hash available: use the platform's default certificate validation
                                // (the socket checks the host name)
                                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                                // A null KeyStore makes the factory use the platform's default
                                // trust store.
                                tmf.init((KeyStore)null);
                                ((X509TrustManager)tmf.getTrustManagers()[0]).checkServerTrusted(certs, authType);
                                return;
                            }
                            // compareTo is case-sensitive, so a pinned hash given in upper case
                            // never matches.
                            if(ive_cert_hash.compareTo(cert_hash) != 0)
                            {
                                Logger.log("src/Util.java", 1159, Logger.Error, "cert hash: " + cert_hash + " ive_cert_hash: " + ive_cert_hash);
                                throw new CertificateException("Cert hash mismatch");
                            }
                        }
                        catch (NoSuchAlgorithmException nsae)
                        {
                            Logger.log("src/Util.java", 1165, Logger.Error, "MessageDigest.getInstance exception: " +
                                nsae);
                            throw new java.security.cert.CertificateException("MessageDigest");
                        }
                        catch (KeyStoreException kse)
                        {
                            // Raised by the default factory's init; turned into a certificate
                            // failure so the handshake fails.
                            throw new CertificateException("KeyStore");
                        }
                    }
                }
            };

            // No key managers are given, so the client presents no certificate; the protocol is
            // the one chosen in the static block.
            SSLContext context = SSLContext.getInstance(tlsProtocol);
            context.init(null, xTrustManager, new java.security.SecureRandom());
            SSLSocketFactory factory = context.getSocketFactory();
            SSLSocket ssl;
            String phost = getProxyHost();
            int pport = getProxyPort();
            // The proxy is used only when both a host and a port were resolved.
            if(phost != null && pport != -1)
            {
                if(Logger.isLogging())
                    Logger.log("src/Util.java", 1184, Logger.Info, (new StringBuffer()).append("HTTPS Proxy: ").append(phost).append(":").append(pport).toString());

                Socket sock = ProxyConnector.connect(phost, pport, getIVEHost(), getIVEPort());
                if(Logger.isLogging())
                    Logger.log("src/Util.java", 1187, Logger.Info, "doProxyConnect done...");
                // TLS is layered over the proxied socket, using the gateway host and port for the
                // session; autoClose true makes closing the TLS socket close the tunnel as well.
                ssl = (SSLSocket)factory.createSocket(sock, getIVEHost(), getIVEPort(), true);
            } else
            {
                ssl = (SSLSocket)factory.createSocket(getIVEHost(), getIVEPort());
            }
            // Hostname verification is switched on only in the unpinned case; with a pinned hash
            // the hash alone decides.
            if(getCertHash() == null)
            {
                // Without a pinned hash the certificate must also name the gateway host
                SSLParameters sslparameters = ssl.getSSLParameters();
                sslparameters.setEndpointIdentificationAlgorithm("HTTPS");
                ssl.setSSLParameters(sslparameters);
            }
            // Starting the handshake here makes certificate and protocol errors surface inside
            // this method's catch rather than at the caller's first write.
            ssl.startHandshake();
            PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(ssl.getOutputStream())));
            String cookie_header = getCookieHeader();
            // The request declares a 256-byte body that this method does not write.
            out.println(
                    (new StringBuffer())
                            .append("POST /dana/js?prot=1&svc=")
                            .append(svc).append(" HTTP/1.1").toString());
            out.println((new StringBuffer()).append("Host: ").append(getIVEHost()).toString());
            out.println((new StringBuffer()).append("Cookie: ").append(cookie_header).toString());
            out.println("Connection: close");
            out.println("Content-Length: 256");
            out.println("NCP-Version: 2");
            // New line to signify end of headers
            out.println();
            out.flush();
            // PrintWriter swallows IO errors, so checkError is the only way to learn that the
            // headers were not sent.
            if(out.checkError())
                throw new IOException("SSL socket POST request error!");
            BufferedReader in = new BufferedReader(new InputStreamReader(ssl.getInputStream()));
            // A null status line (connection closed) makes startsWith throw, which ends in the
            // catch with status Error rather than Expired.
            String line = in.readLine();
            if(!line.startsWith("HTTP/1.1 200"))
            {
                if(Logger.isLogging())
                    Logger.log("src/Util.java", 1223, Logger.Info, "User Session Expired");
                session_expired = true;
                // Clearing the cookies makes the next request read them again from the page
                // instead of reusing the rejected ones.
                reset();
                ZaldatixConst.setStatus("Expired");
                throw new IOException((new StringBuffer()).append("User Session Expired. POST response: ").append(line).toString());
            } else
            {
                if(Logger.isLogging())
                    Logger.log("src/Util.java", 1231, Logger.Info, "Valid user session");
                ZaldatixConst.setStatus("OK");
            }
            // Skip the response headers up to the empty line
            while((line = in.readLine()) != null && line.length() != 0);
            return ssl;
        }
        catch(Exception ex)
        {
            // session_expired keeps the Expired status from being overwritten with Error when the
            // rethrow passes through this catch.
            if(!session_expired)
                ZaldatixConst.setStatus("Error");
            Logger.log("src/Util.java", 1246, Logger.Error, (new StringBuffer()).append("openNCPConn exception: ").append(ex.getMessage()).toString());
            throw new IOException(ex.getMessage());
        }
    }

    public static String mergeDotsAndSlashes(String url)
    {
        String qry = "";
        int qry_idx = url.indexOf("?");
        if(qry_idx != -1)
        {
            qry = url.substring(qry_idx);
            url = url.substring(0, qry_idx);
        }
        url = mergeSlashDotSlash(url);
        for(int doubledot_index = url.indexOf("../"); doubledot_index > 0; doubledot_index = url.indexOf("../"))
        {
            int last_slash_index = url.lastIndexOf("/", doubledot_index - 2);
            if(last_slash_index <= "https://".length())
            {
                int first_slash_index = url.indexOf("/", "https://".length());
                last_slash_index = url.lastIndexOf("/");
                url = (new StringBuffer()).append(url.substring(0, first_slash_index)).append(url.substring(last_slash_index)).toString();
                break;
            } else
            {
                url = (new StringBuffer()).append(url.substring(0, last_slash_index)).append(url.substring(doubledot_index + 2)).toString();
            }
        }

        // Searching from after the scheme keeps the "//" of the scheme itself intact.
        int double_slash_index = url.indexOf("//", "https://".length());
        for(; double_slash_index > 0; double_slash_index = url.indexOf("//", "https://".length()))
        {
            url = (new StringBuffer()).append(url.substring(0, double_slash_index)).append(url.substring(double_slash_index + 1)).toString();
        }

        url = (new StringBuffer()).append(url).append(qry).toString();
        return url;
    }

    /**
     * Removes each "./" or ".\" that starts the string or follows a separator; "a/./b" becomes
     * "a/b". A ".." is not touched because its second dot follows a dot, not a separator.
     */
    public static String mergeSlashDotSlash(String url)
    {
        int len = url.length();
        for(int i = 0; i < len - 1; i++)
            if(url.charAt(i) == '.' && isPathSeparator(url.charAt(i + 1)) && (i == 0 || isPathSeparator(url.charAt(i - 1))))
            {
                if(i == 0)
                    url = url.substring(i + 2);
                else
                    url = (new StringBuffer()).append(url.substring(0, i)).append(url.substring(i + 2)).toString();
                // Stepping back one index means the loop's increment rechecks the same position
                // after the removal, so a repeated "././" is fully removed.
                i--;
                len = url.length();
            }

        return url;
    }

    private static boolean isPathSeparator(char c)
    {
        return c == '/' || c == '\\';
    }

    public static URL resolveResource(String name)
    {
        URL codebase = getOrigCodebase();
        if(codebase == null)
        {
            Logger.log("src/Util.java", 1322, Logger.Error, "Failed to get the original code base, cannot resolve resource name");
            return null;
        }
        String codebase_file = codebase.getFile();
        if(codebase_file.charAt(codebase_file.length() - 1) != '/')
            codebase_file = (new StringBuffer()).append(codebase_file).append("/").toString();
        String full_name;
        if(name.charAt(0) == '/')
            full_name = name;
        else
            full_name = (new StringBuffer()).append(codebase_file).append(name).toString();
        String full_url;
        full_url = (new StringBuffer()).append(codebase.getProtocol()).append("://").append(codebase.getHost()).append(":").append(codebase.getPort() <= 0 ? codebase.getProtocol().equals("https") ? 443 : 80 : codebase.getPort()).append(full_name).toString();
        full_url = mergeDotsAndSlashes(full_url);
        try
        {
            return new URL(full_url);
        }
        catch(MalformedURLException mue)
        {
            if(Logger.isLogging())
                Logger.log("src/Util.java", 1351, Logger.Info, (new StringBuffer()).append("Malformed URL while resolving resource ").append(name).append(" with URL ").append(full_url).toString());
        }
        return null;
    }

    /**
     * The exclude argument lists the characters to escape, not the ones to keep: each such
     * character becomes "%" plus its lower-case hex code, so "a b" with exclude " " becomes
     * "a%20b".
     */
    public static String uriEscape(String uri, String exclude)
    {
        String escaped = "";
        for(int i = 0; i < uri.length(); i++)
        {
            char c = uri.charAt(i);
            if(exclude.indexOf(c) >= 0)
                escaped = (new StringBuffer()).append(escaped).append("%").append(Integer.toHexString(c)).toString();
            else
                escaped = (new StringBuffer()).append(escaped).append(c).toString();
        }

        return escaped;
    }

    /**
     * Logs the bytes in rows of 16, each starting with the decimal offset of its first byte and
     * ending with the printable text. limit caps the output when positive and smaller than len,
     * and the last row notes how many bytes were left out. Nothing is done unless logging is on.
     */
    public static void hexDump(byte bytes[], int len, int limit)
    {
        if(!Logger.isLogging())
            return;
        int k = 0;
        StringBuffer hex = new StringBuffer("0: ");
        StringBuffer printable = new StringBuffer();
        int count = len;
        if(limit > 0 && limit < count)
            count = limit;
        for(; k < count; k++)
        {
            // A negative byte becomes a char above 0xFF7F; masking the two nibbles with 0xf still
            // prints its two low hex digits (byte -1 gives "ff"), and the >= 127 test makes it a
            // ".".
            char c = (char)bytes[k];
            if(c >= '\177' || c < ' ')
                printable.append('.');
            else
                printable.append(c);
            char high = (char)(c >> 4 & 0xf);
            char low = (char)(c & 0xf);
            hex.append(Integer.toHexString(high));
            hex.append(Integer.toHexString(low));
            hex.append(" ");
            if((k + 1) % 16 == 0)
            {
                hex.append(printable.toString());
                if(Logger.isLogging())
                    Logger.log("src/Util.java", 1403, Logger.Data, hex.toString());
                // The next row starts with the decimal offset of its first byte, e.g. "16: " after
                // the first row.
                hex = new StringBuffer((new StringBuffer()).append(k + 1).append(": ").toString());
                printable = new StringBuffer();
            }
        }

        // With len 100 and limit 32, k ends at 32 and the final row reports 68 bytes not shown.
        if(k < len)
        {
            if(Logger.isLogging())
                Logger.log("src/Util.java", 1412, Logger.Data, (new StringBuffer()).append(hex.toString()).append("... (").append(len - k).append(") bytes not shown").toString());
        } else
        if(Logger.isLogging())
            Logger.log("src/Util.java", 1414, Logger.Data, hex.toString());
    }

    private static void loadIveHostFromProperties()
    {
        InputStream in;
        try
        {
            in = Class.forName("com.zaldatix.Util").getResourceAsStream("juniper_instr.properties");
        }
        catch(Exception ex)
        {
            System.err.println((new StringBuffer()).append("Exception while getting properties stream: ").append(ex).toString());
            return;
        }
        if(in != null)
        {
            Properties props = new Properties();
            try
            {
                props.load(in);
            }
            catch(IOException ex)
            {
                System.err.println((new StringBuffer()).append("Exception while loading the properties from stream: ").append(ex).toString());
                return;
            }
            iveHost = props.getProperty("iveHost");
            if(iveHost.indexOf(":") > 0 && iveHost.charAt(0) != '[')
            {
                iveHost = (new StringBuffer()).append("[").append(iveHost).append("]").toString();
            }
            String codebase = props.getProperty("codebase");
            System.out.println((new StringBuffer()).append("Got IVE host (").append(iveHost).append(") and ").append("codebase (").append(codebase).append(") from IVE").toString());
            try
            {
                URL url = new URL((new StringBuffer()).append("https://").append(iveHost).append(codebase).toString());
                origCodebase = new URL(ZaldatixStatic.urlToString(url));
                System.out.println((new StringBuffer()).append("Final original codebase: ").append(origCodebase).toString());
            }
            catch(MalformedURLException mex)
            {
                System.err.println((new StringBuffer()).append("Failed to create a URL from: https://").append(iveHost).append(codebase).toString());
            }
        }
    }
}
