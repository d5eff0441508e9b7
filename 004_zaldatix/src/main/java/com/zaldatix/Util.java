/*
 * Collects lazily cached facts about the hosting applet, browser, OS, JVM, proxy and gateway host,
 * and uses them to build HTTPS requests and a TLS control connection to that gateway. Applets
 * register in a shared vector, and the first one supplies parameters, page cookies and the
 * JavaScript window, so many getters return null, -1 or an empty string when none is registered.
 * Most values are computed on first use and then reused; the session cookies are the exception,
 * since reset() clears them after an expired session. Small string helpers for URL path
 * normalization, escaping, padding and hex dumps sit alongside.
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
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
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
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import netscape.javascript.JSObject;

public class Util {
    /**
     * Registered applets in registration order; every method that reads or changes it synchronizes
     * on the vector itself, and element 0 is the applet that all parameter and page lookups go
     * through.
     */
    static private Vector applets = new Vector();
    /**
     * Both cookie fields hold a whole name=value pair as cut from the page cookie string or a
     * parameter, so they can be sent directly as a Cookie header value.
     */
    static private String dsid = null; // DSID cookie
    static private String smSession = null; // SMSESSION cookie

    static private final int BROWSER_NONE = 0;
    static private final int BROWSER_SAFARI = 1;
    static private final int BROWSER_MOZILLA = 2;
    static private final int BROWSER_IE = 3;

    /**
     * Non-null at start so the first getUserAgent call performs the lookup; every failed lookup
     * sets it to null.
     */
    static private String userAgent = ""; 

    /**
     * Stays BROWSER_NONE until an agent string matches a token, and isIE, isMozilla and isSafari
     * repeat the lookup for as long as it does.
     */
    static private int browserType = BROWSER_NONE;

    static private final int OS_UNKNOWN = 0;
    static private final int OS_WINDOWS = 1;
    static private final int OS_LINUX = 2;
    static private final int OS_MAC = 3; 
    static private final int OS_SOLARIS = 4;
    static private final int OS_OTHER = 5;

    static private String osName = null;
    static private String osVersion = null;
    /**
     * OS_UNKNOWN means getOSName has not run yet; every OS predicate checks for it and triggers
     * the lookup lazily.
     */
    static private int osType = OS_UNKNOWN;
    static private String javaVersion = null;
    static private String javaVendor = null;

    /**
     * Read timeout applied whenever getLogSettingFromServer fails or the server answers with an
     * unexpected content type.
     */
    static final private int DEFAULT_TIMEOUT = 90000;
    /**
     * A negative value means the setting has not been fetched, so the matching getter calls
     * getLogSettingFromServer first.
     */
    static private int logLevel = -1;
    static private int readTimeout = -1;

    static private String iveHost = null;
    static private URL origCodebase = null;
    /**
     * Lowercase hex MD5 of the gateway certificate; compared case-sensitively against the computed
     * hash, so the parameter must be lowercase to match.
     */
    static private String certHash = null;

    /**
     * Null means the proxy lookup has not run; "DIRECT" means it ran and found no usable proxy,
     * and getProxyHost turns that into null.
     */
    static private String proxyHost = null;
    static private int proxyPort = -1;
    /**
     * Reflection handles cached by setNoRedirect so the class and method are looked up only once.
     */
    static private Class httpConnectionClass = null;
    static private Method setInstanceFollowRedirects = null;

    /**
     * Duplicates are allowed; the returned value is the count after adding.
     */
    public static int addApplet(Applet app) {
        synchronized(applets) {
            applets.addElement(app);
            return applets.size();
        }
    }

    /**
     * Matches by equal toString text, not by identity, and removes only the first match; the
     * return is the count left.
     */
    public static int removeApplet(Applet app) {
        synchronized (applets) {
            for (int i = 0; i < applets.size(); i++) {
                Applet c = (Applet) applets.elementAt(i);
                if (app.toString().compareTo(c.toString()) == 0) {
                    applets.removeElementAt(i);
                    break;
                }
            }
            return applets.size();
        }
    }

    public static boolean hasApplets() {
        synchronized (applets) {
            return applets.size() > 0;
	}
    }

    /**
     * The getParameter call is only a probe: if the applet can no longer answer, the exception
     * makes this return null, though the applet stays in the vector.
     */
    public static Applet getFirstApplet() {
        synchronized (applets) {
            if (applets.size() == 0)
                return null;
            Applet applet = (Applet) applets.elementAt(0);
            try {
                if (applet != null) {
                    applet.getParameter("zaldatix-code-base");
                }
            } catch (Exception ue) {
                // if applet can no longer be referenced then return null
                return null;
            }
            return applet;
        } 
    }

    /**
     * Only the two known applet classes can report their original codebase; for any other first
     * applet, or on an exception, the result is null.
     */
    public static URL getOriginalCodeBase() {
        synchronized (applets) {
            if (applets.size() == 0)
                return null;
            URL codeBase = null;
            try {
                Applet applet = (Applet)applets.elementAt(0);
                if (applet instanceof ZaldatixApplet) {
                    codeBase = ((ZaldatixApplet)applet).getOrigCodeBase();
                } else if (applet instanceof ZaldatixJApplet) {
                    codeBase = ((ZaldatixJApplet)applet).getOrigCodeBase();
                }
                // For other applets we don't know how to get original codebase
            } catch (Exception e) {
                if (Logger.isLogging()) {
                    Logger.log("src/Util.java", 134, Logger.Info, "Util:getCodeBase:Unable to retrieve the rewritten-codebase.");
                }
                codeBase = null;
            }
            return codeBase;
        }
    }

    /**
     * With no registered applet, falls back to the loader of ZaldatixApplet, found by name.
     */
    public static ClassLoader getAppletClassLoader() {
        Applet appletRef = getFirstApplet();
        if (appletRef == null) {
            try {
                Class classRef = Class.forName("com.zaldatix.ZaldatixApplet");
                return  classRef.getClassLoader();
            } catch (Exception e) {
                System.out.println("Exception while getting classloader for com.zaldatix.ZaldatixApplet");
                return null;
            }
        }
        return  appletRef.getClass().getClassLoader();
    }

    /**
     * A Throwable here, for example from a security restriction on reading properties, selects a
     * fixed temp directory chosen by isWin32.
     */
    public static String getUserHome() {
        try {
            return System.getProperty("user.home");
        } catch (Throwable ee) {
            System.out.println("Cannot get user.home: " + ee);
            if (isWin32())
                return "C:\\temp";
            else
                return "/tmp";
        }
    }

    /**
     * Resolution order: the https.proxyHost and https.proxyPort system properties first, then the
     * default ProxySelector for the gateway URI, reached by reflection. The result is cached in
     * proxyHost and proxyPort for all later calls.
     */
    private static void initProxySettings() {
        if (proxyHost != null) {
            // already checked
            return;
        }
        // Marked as checked before any lookup, so a failure below is not retried on later calls.
        proxyHost = "DIRECT";
        try {
            String sysProxy = System.getProperty("https.proxyHost");
            if (sysProxy != null) {
                if (System.getProperty("https.proxyPort") != null) {
                    // Integer.getInteger returns null for a non-numeric port, and the unboxing
                    // then throws; the catch below logs it and falls through to the selector with
                    // proxyHost still "DIRECT".
                    proxyPort = Integer.getInteger("https.proxyPort").intValue();
                    proxyHost = sysProxy;
                    if (Logger.isLogging())
                        Logger.log("src/Util.java", 187, Logger.Info, "Proxy settings from System Properties: proxyHost: " + proxyHost + " proxyPort: " + proxyPort);
                    return;
                }
                Logger.log("src/Util.java", 190, Logger.Error, "https.proxyPort not configured!");
            }
        } catch (Exception ee) {
            Logger.log("src/Util.java", 194, Logger.Error, "Failed to get System Property proxy settings: " + ee);
        }
        try {
            // The selector picks proxies per destination, so the URI names the gateway this class
            // connects to.
            URI uri = new URI("https://" + getIVEHost());
            Class proxySelector = Class.forName("java.net.ProxySelector");
            Method getDefault = proxySelector.getDeclaredMethod("getDefault");
            Object defaultSelector = getDefault.invoke(null); // null because getDefault() is static
            Method select = proxySelector.getDeclaredMethod("select", new Class[]{URI.class});
            List proxies = (List)select.invoke(defaultSelector, new Object[]{uri});
            // No proxies at all leaves proxyHost at "DIRECT".
            if (proxies.size() == 0) {
                if (Logger.isLogging())
                    Logger.log("src/Util.java", 213, Logger.Info, "No proxies configured... ");
                return;
            }
            Class proxy = Class.forName("java.net.Proxy");
            Method address = proxy.getDeclaredMethod("address");
            // Only the first proxy in the list is used; Proxy.address() is null for a direct
            // entry, which leaves proxyHost at "DIRECT".
            Object addr = address.invoke(proxies.get(0));
            if (addr == null) {
                Logger.log("src/Util.java", 224, Logger.Error, "Failed to get first proxy from the list!");
                return;
            }
            Class inetsocketaddress = Class.forName("java.net.InetSocketAddress");
            Method getaddress = inetsocketaddress.getDeclaredMethod("getAddress");
            Method getport = inetsocketaddress.getDeclaredMethod("getPort");
            InetAddress ia = (InetAddress)getaddress.invoke(addr);
            // The proxy is stored as its numeric address text, not the host name it was configured
            // with.
            proxyHost = ia.getHostAddress();
            if (proxyHost.equalsIgnoreCase("DIRECT"))
                return;
            proxyPort = ((Integer)getport.invoke(addr)).intValue();
            if (Logger.isLogging())
                Logger.log("src/Util.java", 243, Logger.Info, "Proxy settings from proxySelector: proxyHost: " + proxyHost + " proxyPort: " + proxyPort);
        } catch (Exception ee) {
            // Any failure in the reflective path keeps whatever values were already assigned
            // above.
            Logger.log("src/Util.java", 246, Logger.Error, "Sun Plugin ProxySelector class not found, e: " + ee);
        }
    }

    public static String getProxyHost() {
        try {
            initProxySettings();
            // Folds both "not configured" and "DIRECT" into null, so callers only test for null.
            return (proxyHost != null && !proxyHost.equalsIgnoreCase("DIRECT")) ? proxyHost : null;
        } catch (Throwable e) {
            Logger.log("src/Util.java", 255, Logger.Error, "Cannot get https.proxyHost: " + e);
        }
        return null;
    }

    public static int getProxyPort() {
        try {
            initProxySettings();
            return proxyPort;
        } catch (Throwable e) {
            Logger.log("src/Util.java", 268, Logger.Error, "Cannot get https.proxyPort: " + e);
        }
        return -1;
    }

    public static String getJavaVendor() {
        if (javaVendor != null) return javaVendor;
	try {
	    javaVendor = System.getProperty("java.vendor");
	} catch (Exception ee) {
	    System.out.println("Cannot get java.vendor: " + ee);
            javaVendor = "";
	}
	return javaVendor;
    }

    public static String getJavaVersion() {
        if (javaVersion != null) return javaVersion;
	try {
	    javaVersion = System.getProperty("java.version");
	} catch (Exception ee) {
	    System.out.println("Cannot get java.version: " + ee);
            javaVersion = "";
	}
	return javaVersion;
    }

    /**
     * getJavaVendor fills the cache first; the result is true when the vendor string contains any
     * of the three vendor names tested and false otherwise.
     */
    public static boolean isSunJVM() {
        getJavaVendor();
        if (javaVendor.indexOf("Sun Micro") < 0 &&
            javaVendor.indexOf("Oracle") < 0) {
            if (javaVendor.indexOf("Apple") >= 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The agent string comes from the zaldatix-useragent parameter, else from navigator.userAgent
     * through the page's JavaScript window. It is then classified by substring: the BROWSER_IE
     * tokens are tested first and BROWSER_SAFARI before BROWSER_MOZILLA, so a string holding both
     * of the last two tokens counts as BROWSER_SAFARI; a string matching none leaves browserType
     * unchanged.
     */
    public static String getUserAgent(Applet appletRef) {
        if (userAgent == null) {
            return userAgent;
        }
        try {
            userAgent = appletRef.getParameter("zaldatix-useragent");
            if (userAgent == null) {
                JSObject win = JSObject.getWindow(appletRef);
                if (win == null) {
                    System.out.println("Cannot get JS");
                    userAgent = null;
                    return null;
                }
                JSObject nav = (JSObject)win.getMember("navigator");
                if (nav == null) {
                    System.out.println("Cannot get navigator");
                    userAgent = null;
                    return null;
                }
                userAgent = (String) nav.getMember("userAgent");
            }
            if (userAgent == null)
                return null;

            // Parse userAgent string for browser identification
            if (userAgent.indexOf("MSIE ") >= 0 || userAgent.indexOf("Trident") >= 0) {
                browserType = BROWSER_IE;
            } else if (userAgent.indexOf("Safari") >= 0) {
                browserType = BROWSER_SAFARI;
            } else if (userAgent.indexOf("Mozilla") >= 0) {
                browserType = BROWSER_MOZILLA;
            }
            return userAgent;
        } catch (Exception ee) {
            userAgent = null;
            return userAgent;
        }
    }

    /**
     * Returns false on any non-Windows OS without looking up the agent string at all.
     */
    public static boolean isIE() {
        if (!isWin32()) return false;

        if (browserType == BROWSER_NONE) {
            Applet appletRef = getFirstApplet();
            if (appletRef == null)
                return false;
            getUserAgent(appletRef);
        }
        return (browserType == BROWSER_IE);
    }

    public static boolean isMozilla() {
        if (browserType == BROWSER_NONE) {
            Applet appletRef = getFirstApplet();
            if (appletRef == null)
                return false;
            getUserAgent(appletRef);
        }
        return (browserType == BROWSER_MOZILLA);
    }

    public static boolean isSafari() {
        if (browserType == BROWSER_NONE) {
            Applet appletRef = getFirstApplet();
            if (appletRef == null)
                return false;
            getUserAgent(appletRef);
        }
        return (browserType == BROWSER_SAFARI);
    }

    public static boolean needToAddDSIDToURL() {
        return isMozilla() || isSafari();
    }

    /**
     * Classifies os.name by substring in a fixed order (Linux, then Mac, then several Windows
     * tokens, then SunOS); an unmatched name, a missing os.name or os.version, or any Throwable
     * replaces osName with "Other", so later substring checks in the OS predicates see "Other".
     */
    public static String getOSName() {
        if (osName != null)
            return osName;
        try {
            osName = System.getProperty("os.name");
            osVersion = System.getProperty("os.version");
            if (osName == null || osVersion == null) {
                osName = "Other";
                osType = OS_OTHER;
                return osName;
            }
            // Parse osName for platform identification
            if (osName.indexOf("Linux") >= 0)
                osType = OS_LINUX;
            else if (osName.indexOf("Mac OS X") >= 0)
                osType = OS_MAC;
            else if (osName.indexOf("Windows") >= 0
                     || osName.indexOf("NT") >= 0
                     || osName.indexOf("2000") >= 0
                     || osName.indexOf("95") >= 0
                     || osName.indexOf("98") >= 0
                     || osName.indexOf("XP") >= 0)
                osType = OS_WINDOWS;
            else if (osName.indexOf("SunOS") >= 0)
                osType = OS_SOLARIS;
            else {
                osName = "Other";
                osType = OS_OTHER;
            }
        } catch (Exception ee) {
            osName = "Other";
            osType = OS_OTHER;
        } catch (Throwable ee) {
            osName = "Other";
            osType = OS_OTHER;
        }
        return osName;
    }

    public static boolean isLinux() {
        if (osType == OS_UNKNOWN) 
            getOSName();
        return osType == OS_LINUX;
    }

    public static boolean isWin32() {
        if (osType == OS_UNKNOWN)
            getOSName();
	return osType == OS_WINDOWS;
    }
    
    public static boolean isWin98() {
        if (osType == OS_UNKNOWN)
            getOSName();
	// Requires the token after position 0, so a name starting with it does not count.
	return osType == OS_WINDOWS &&
            (osName.indexOf("98") > 0 || osName.indexOf("95") > 0);
    }
    
    public static boolean isMacOSX() {
        if (osType == OS_UNKNOWN)
            getOSName();
	return osType == OS_MAC;
    }

    public static boolean isSolaris() {
        if (osType == OS_UNKNOWN)
            getOSName();
	return osType == OS_SOLARIS;
    }

    public static boolean isXP() {
        if (osType == OS_UNKNOWN)
            getOSName();
        if (osType != OS_WINDOWS)
            return false;
        // Either token in the name or an NT name whose version contains "5.1"; for example os.name
        // "Windows NT" with os.version "5.1" returns true.
        return osName.indexOf("XP") >= 0
            || (osName.indexOf("NT") >= 0 && osVersion.indexOf("5.1") >= 0);
    }

    public static boolean isVista() {
        if (osType == OS_UNKNOWN)
            getOSName();
        if (osType != OS_WINDOWS)
            return false;
        return osName.indexOf("Vista") >= 0;
    }

    public static boolean isWindows7(){
        if(osType == OS_UNKNOWN)
            getOSName();
        if(osType != OS_WINDOWS)
            return false;
        return osName.indexOf("Windows 7") >= 0;

    }

    public static boolean isWindows8(){
        if(osType == OS_UNKNOWN)
            getOSName();
        if(osType != OS_WINDOWS)
            return false;
        // Matches an NT name whose version starts with "6.2", or a name that contains the version
        // token directly.
        return (osName.indexOf("Windows NT") >= 0 && osVersion.startsWith("6.2")) || osName.indexOf("Windows 8") >= 0;

    }

    /**
     * Lookup order: cached value, the ZaldatixConst host, the zaldatix-ivehost parameter, the
     * page's location.host, and finally the bundled properties. The "_iveHost_" value is never
     * accepted as a result. A failure returns "" but leaves iveHost null, so the next call tries
     * again.
     */
    public static String getIVEHost() {
        if (iveHost != null && !iveHost.equals("_iveHost_"))
            return iveHost;
	try {
            iveHost = ZaldatixConst.getIVEHost();
	    if (!iveHost.equals("_iveHost_")) return iveHost;
            iveHost = null; // not valid if not set
	    Applet appletRef = getFirstApplet();
	    if (appletRef != null) {
		iveHost = appletRef.getParameter("zaldatix-ivehost");
		if (iveHost == null) {
		    JSObject win = JSObject.getWindow(appletRef);
		    JSObject doc = (JSObject)win.getMember("document");
                    JSObject loc = (JSObject)doc.getMember("location");
                    iveHost = (String)loc.getMember("host");
		    // A host containing a colon and not already starting with '[' is wrapped in brackets;
		    // for example fe80::1 becomes [fe80::1].
		    if (iveHost.indexOf(":") > 0 && iveHost.charAt(0) != '[') {
			// IPv6 address
			iveHost = "[" + iveHost + "]";
		    }
		}
            }
            if (iveHost == null) {
                loadIveHostFromProperties();
            }
            if (iveHost == null) {
                System.out.println("Failed to get IVE host from applet parameters or IVE properties");
                return "";
            }
	    System.out.println("IVE Host: " + iveHost);
            return iveHost;
    	} catch (Exception ee) {
	    System.out.println("Cannot get IVE host: " + ee);
	    return "";
	}
    }

    /**
     * Cached once non-null; without an applet it loads the bundled properties, which also
     * overwrites iveHost as a side effect.
     */
    public static URL getOrigCodebase() {
        if (origCodebase == null) {
            Applet appletRef = getFirstApplet();
            if (appletRef != null) {
                origCodebase = appletRef.getCodeBase();
            } else {
                loadIveHostFromProperties();
            }
        }
        return origCodebase;
    }

    public static int getIVEPort() {
	return 443;
    }

    /**
     * Overrides the cached DSID, which openURL and openNCPConn then send in preference to any page
     * lookup.
     */
    public static void setCookie(String cookie) {
        dsid = cookie;
    }

    public static int getLogLevel() {
        if (logLevel < 0) {
            getLogSettingFromServer();
        }
        return logLevel;
    }

    public static int getReadTimeout() {
        if (readTimeout < 0) {
            getLogSettingFromServer();
        }
        return readTimeout;
    }

    public static void setReadTimeout(int timeout) {
        readTimeout = timeout;
    }
    
    /**
     * Shares the read timeout, so it triggers the same server fetch when that value is unset.
     */
    public static int getWriteTimeout() {
        return getReadTimeout();
    }

    /**
     * Sources in order: cached value, the page's DSID cookie, then the zaldatix-dsid parameter.
     * The result always includes the "DSID=" prefix, and once found it is cached, so later calls
     * return it whatever forceGet says. forceGet only bypasses the isIE early exit.
     */
    public static String getZaldatixDSID(boolean forceGet) {
	if (dsid != null) return dsid;
        Applet appletRef = getFirstApplet();
        if (appletRef == null)
            return null;

        String userAgent = appletRef.getParameter("zaldatix-useragent");
        // An agent parameter containing this version token after position 0 makes the method give
        // up before any cookie lookup.
        if (userAgent != null && userAgent.indexOf("Firefox/1.0") > 0) {
	    System.out.println("Firefox detected...");
            return null;
	}

        if (!forceGet && Util.isIE()) {
	    return null;
	}


        // default cookie
        dsid = getCookie("DSID");
        if (dsid != null) {
            return dsid;
        }
 
        // try the zaldatix-dsid parameter
        String cookie = appletRef.getParameter("zaldatix-dsid");
	if (cookie == null) return null;

	String marker = "DSID=";
	int idx = cookie.indexOf(marker);
	if (idx < 0) return null;

	// Cuts from the marker to the next ';'; for example "a=1; DSID=abc; b=2" yields "DSID=abc",
	// and a marker in the last pair takes the rest of the string.
	int endIdx = cookie.indexOf(";", idx + marker.length());
	if (endIdx < 0)
	    dsid = cookie.substring(idx);
	else dsid = cookie.substring(idx, endIdx);
	return dsid;
    }

    /**
     * A null result is not cached, so a missing cookie is looked up again on each call.
     */
    private static String getSmSession() {
        if (smSession != null) return smSession;

        smSession = getCookie("SMSESSION");
        return smSession;
    }

    /**
     * Reads document.cookie through the JavaScript bridge and returns the first name=value pair
     * found, or null when it is absent or on any error. The search for ';' starts at the '=' after
     * the name; for "x=1; DSID=abc; y=2" and name DSID the result is "DSID=abc".
     */
    private static String getCookie(String name) {
        String cookie = null;
        if (Logger.isLogging()) {
            Logger.log("src/Util.java", 691, Logger.Info, "Retriving " + name + " cookie.");
        }

        Applet applet = getFirstApplet();
        if (applet == null) {
            if (Logger.isLogging()) {
                Logger.log("src/Util.java", 694, Logger.Info, "Unable to get applet.");
            }
            return null;
        }

        try {
            JSObject win = JSObject.getWindow(applet);
            if (win != null) {
                JSObject doc = (JSObject)win.getMember("document");
                String cookies = (String) doc.getMember("cookie");
                if (cookies != null) {
		    // Search for name cookie
		    String keyword = name + "=";
		    int idx = cookies.indexOf(keyword);
		    if (idx >= 0) {
                        // it may be followed by ";"
                        int endIdx = cookies.indexOf(";", idx + name.length());
                        if (endIdx < 0) {
                            cookie = cookies.substring(idx);
                        } else {
                            cookie = cookies.substring(idx, endIdx);
                        }
                    } else {
                        if (Logger.isLogging()) {
                            Logger.log("src/Util.java", 712, Logger.Info, "Cookie " + name + " not found.");
                        }
                    }
                }
            } else {
                Logger.log("src/Util.java", 716, Logger.Error, "Not able to get JSObject of applet.");
            }
        } catch (Exception e) {
            Logger.log("src/Util.java", 719, Logger.Error, "Error occurred while retriving " + name + " cookie.");
        }
        return cookie;
    }

    /**
     * Clears only the two session cookies; every other cached value survives.
     */
    public static void reset() {
	dsid = null;
        smSession = null;
    }

    /**
     * Produces at most 80 characters, mapping printable ASCII through and everything else to '.';
     * bytes of 0x80 and above are negative in Java and so also become '.'.
     */
    public static String toString(byte[] bytes, int len) {
	if (len > 80) len = 80;
	String s = "";
	for (int i = 0; i < len; i++) {
	    if (bytes[i] > 0x1F && bytes[i] < 0x7f) {
		s += new Character((char)bytes[i]).toString();
	    } else {
		s += ".";
	    }
	}
	return s;
    }


    /**
     * Left-pads with spaces to right-align; for example "42" at width 5 gives "   42", and a
     * string already at or past the width is returned unchanged.
     */
    public static String fillString(String str, int width) {
	int n = width - str.length();
	if (n <= 0) return str;
	String s = "";
	for (int i = 0; i < n; i++)
	    s += " ";
	s += str;
	return s;
    }

    /**
     * Zero-pads by adding 100 or 1000 and dropping the leading digit; for example 7 with 2 digits
     * gives "107", then "07", and 45 with 3 digits gives "1045", then "045".
     */
    static String padNumber(int n, int digits) {
        int limit = (digits == 2)? 100 : 1000;
        String rc = null;
        if (n > limit) {
            rc = "" + n;
        } else {
            rc = "" + (limit + n);
            rc = rc.substring(1, (digits == 2)? 3 : 4);
        }
        return rc;
    }

    /**
     * Month gets +1 because Calendar months count from zero; the result has the form month/day
     * hour:minute:second.millis with two-digit fields and three-digit millis.
     */
    static String getTimestamp() {
        Calendar cal = new GregorianCalendar();
        return MessageFormat.format("{0}/{1} {2}:{3}:{4}.{5}",
            new Object[] {
                padNumber(cal.get(Calendar.MONTH)+1, 2), 
                padNumber(cal.get(Calendar.DATE), 2), 
                padNumber(cal.get(Calendar.HOUR_OF_DAY), 2),
                padNumber(cal.get(Calendar.MINUTE), 2), 
                padNumber(cal.get(Calendar.SECOND), 2), 
                padNumber(cal.get(Calendar.MILLISECOND), 3)
        });
    }

    /**
     * Returns -1 when there is no applet, no zaldatix-serviceid parameter, or a value that is not
     * a decimal int.
     */
    public static int getZaldatixServiceId() {
        Applet appletRef = getFirstApplet();
        if (appletRef == null) {
            if (Logger.isLogging())
                Logger.log("src/Util.java", 786, Logger.Info, "getZaldatixServiceId: no applet available");
            return -1;
        }

        String sid = appletRef.getParameter("zaldatix-serviceid");
        if (sid != null) {
            if (Logger.isLogging())
                Logger.log("src/Util.java", 792, Logger.Info, "getZaldatixServiceId: got service ID: " + sid);

	    try {
		return Integer.parseInt(sid);
            } catch (NumberFormatException n) {
                return -1;
            }
        }

        if (Logger.isLogging())
            Logger.log("src/Util.java", 800, Logger.Info, "getZaldatixServiceId: no service ID parameter");
        return -1;
    }

    public static String getZaldatixPrefix() {
        Applet appletRef = getFirstApplet();
        if (appletRef == null) {
            if (Logger.isLogging())
                Logger.log("src/Util.java", 808, Logger.Info, "getZaldatixPrefix: no applet available");
            return null;
        }

        String prefix= appletRef.getParameter("zaldatix-prefix");
        if (prefix != null) {
            if (Logger.isLogging())
                Logger.log("src/Util.java", 814, Logger.Info, "getZaldatixPrefix: got prefix: " + prefix);
            return prefix;
        }

        if (Logger.isLogging())
            Logger.log("src/Util.java", 818, Logger.Info, "getZaldatixPrefix: no prefix parameter");
        return null;
    }

    public static String getVdiInstanceId() {
        Applet appletRef = getFirstApplet();
        if (appletRef == null) {
            if (Logger.isLogging())
                Logger.log("src/Util.java", 826, Logger.Info, "getVdiInstanceId: no applet available");
            return null;
        }

        String id= appletRef.getParameter("zaldatix-vdi-instanceid");
        if (id != null) {
            if (Logger.isLogging())
                Logger.log("src/Util.java", 832, Logger.Info, "getVdiInstanceId: got instanceId: " + id);
            return id;
        }

        if (Logger.isLogging())
            Logger.log("src/Util.java", 836, Logger.Info, "getVdiInstanceId: no 'zaldatix-vdi-instanceid' parameter");
        return null;

    }

    /**
     * A null parameter is not cached, so the lookup repeats on every call. A null result is what
     * makes openNCPConn fall back to platform certificate validation with a host name check.
     */
    private static String getCertHash() {
        if (certHash != null)
            return certHash;

        Applet appletRef = getFirstApplet();
        if (appletRef == null) {
            Logger.log("src/Util.java", 847, Logger.Error, "getZaldatixPrefix: no applet available");
            return null;
        }

        certHash = appletRef.getParameter("zaldatix-cert-md5");
        if (certHash != null) {
            if (Logger.isLogging())
		Logger.log("src/Util.java", 853, Logger.Info, "found param zaldatix-cert-md5: " + certHash);
        } else {
            Logger.log("src/Util.java", 855, Logger.Error, "zaldatix-cert-md5 param missing!");
	}

        return certHash;
    }

    /**
     * Takes precedence over the applet parameter; setting null makes the next getCertHash read the
     * parameter again.
     */
    public static void setCertHash(String hash) {
	certHash = hash;
    }

    /**
     * The prefix test ignores case; for example "Thread worker-1" gives "worker-1", while a name
     * without the prefix is returned as is.
     */
    public static String threadName() {
        // returns JVM thread name without a leading "thread " prefix
        try {
            String name = Thread.currentThread().getName();
            String prefix = "thread ";
            int prefixLength = prefix.length();
            if (!name.regionMatches(true, 0, prefix, 0, prefixLength)) {
                return name;
            }
            return name.substring(prefixLength);
	} catch (Throwable t) {
            return "Unknown";
	}
    }

    /**
     * Fetches /dana/cs/csdbg.cgi for this app name, sending the DSID cookie when one is available.
     * The body must be application/octet-stream holding two big-endian ints, log level then
     * timeout. Returns 1 on success; on any failure it sets level 0 and the default timeout and
     * returns 0.
     */
    public static int getLogSettingFromServer() {
        URL url = null;
        try {
            String app = ZaldatixConst.getName();
	    String host = getIVEHost();
            url = new URL("https://" + host + "/dana/cs/csdbg.cgi?app=" + app);
            URLConnection conn = url.openConnection();

            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);

	    String dsid = getZaldatixDSID (false);
	    if (dsid != null) {
		conn.setRequestProperty("Cookie", dsid);
	    }
        
            InputStream is = conn.getInputStream();
            String contentType = conn.getContentType();
            // A missing content type makes compareTo throw, which ends in the same fallback
            // through the catch.
            if (contentType.compareTo("application/octet-stream") != 0) {
                System.out.println("Cannot get run level: " + contentType);
                logLevel = 0;
                readTimeout = DEFAULT_TIMEOUT;
                return 0;
            }
            
            DataInputStream dis = new DataInputStream(is);
	    logLevel = dis.readInt();
	    int timeout = dis.readInt();
	    System.out.println("Run Level:" + logLevel + ", read timeout:" + timeout);

	    // A timeout of zero or less keeps the previous readTimeout, which may still be the
	    // unfetched -1.
	    if (timeout > 0)
                readTimeout = timeout;
            return 1;

	} catch (Exception ee) {
            System.out.println("Get run level: " + url + " error: " + ee);
            logLevel = 0;
            readTimeout = DEFAULT_TIMEOUT;
            return 0;
	}
    }

    static void stopThread(Thread thread) {
        stopThread(thread, 5);
    }

    /**
     * Escalates in steps: wait up to the given seconds for the thread to end, then interrupt and
     * wait one more second, then stop it. It refuses to touch a thread outside the caller's thread
     * group, but if the group check itself throws it carries on.
     */
    static void stopThread(Thread thread, int seconds) {
        if (thread == null) return;
        if (!thread.isAlive()) return;

        String name = thread.getName();
        if (Logger.isLogging())
            Logger.log("src/Util.java", 940, Logger.Info, "Stop thread: {0} timeout {1}", new Object[]{name, new Integer(seconds)});

        try {
            Thread current = Thread.currentThread();
            ThreadGroup currentGroup = current.getThreadGroup();
            ThreadGroup threadGroup = thread.getThreadGroup();
            if (currentGroup != threadGroup) {
                if (Logger.isLogging())
                    Logger.log("src/Util.java", 949, Logger.Info, "Cannot stop thread {0} grp {1}, my {3} grp {2} ", new Object[]{name, threadGroup, current, currentGroup});
                return;
            }
	} catch (Throwable t) {
            Logger.log("src/Util.java", 953, Logger.Error, "Caught throwable: " + t);
	}

	int timeout = seconds * 1000;
	try {
            Logger.log("src/Util.java", 962, Logger.Error, "Join thread {0}, timeout {1}, mem {2}", new Object[]{name, new Integer(timeout), new Long(Runtime.getRuntime().totalMemory())});
            thread.join(timeout);
            if (thread.isAlive()) {
                thread.interrupt();
                thread.join(1000);
		if (thread.isAlive()) {
                    thread.stop();
                    Logger.log("src/Util.java", 969, Logger.Error, "Stopped blocking thread " + name);
		}
            }
	} catch (Exception ee) {
            try {
                thread.stop();
                Logger.log("src/Util.java", 975, Logger.Error, "Stopped blocking thread " + name);
            } catch (Throwable t) {
            }
	} catch (Throwable t) {
            Logger.log("src/Util.java", 979, Logger.Error, "Caught throwable: " + t);
	}
        if (Logger.isLogging())
            Logger.log("src/Util.java", 981, Logger.Info, "Thread stopped: " + name);
    }

    static String stackTraceToString(Throwable e) {
        String result = "";
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Autoflush makes the println calls inside printStackTrace reach the byte stream
            // before it is read; any failure returns "".
            e.printStackTrace(new PrintWriter(os, true));
            result = os.toString();
        } catch (Throwable ee) {
        }
        return result;
    }
    
    /**
     * Turns off redirect following through reflection, caching the class and method; non-HTTP
     * connections and lookup failures leave the connection unchanged.
     */
    public static void setNoRedirect(URLConnection conn) {
        if (httpConnectionClass == null) {
            try {
                httpConnectionClass = Class.forName("java.net.HttpURLConnection");
            } catch (Exception ee) {
                if (Logger.isLogging())
                    Logger.log("src/Util.java", 1013, Logger.Info, "Cannot find class java.net.HttpURLConnection");
                return;
            }
        }
        if (!httpConnectionClass.isInstance(conn)) {
            //not supported
            return;
        }

        if (setInstanceFollowRedirects == null) {
            try {
                Class arg[] = { Boolean.TYPE }; 
                setInstanceFollowRedirects = httpConnectionClass.getMethod("setInstanceFollowRedirects", arg);
            } catch (Exception ee) {
                if (Logger.isLogging())
                    Logger.log("src/Util.java", 1029, Logger.Info, "Cannot find method setInstanceFollowRedirects");
                return;
            }
        }

        try {
            Object args[] = new Object[1];
            args[0] = new Boolean(false);
            setInstanceFollowRedirects.invoke((HttpURLConnection)conn, args);
	} catch (Exception ee) {
            if (Logger.isLogging())
                Logger.log("src/Util.java", 1042, Logger.Info, "Cannot invoke method setInstanceFollowRedirects for HttpURLConnection: " + ee.getMessage());
            return;
        }
    }

    public static URLConnection openURL(String request,
				 boolean input,
				 boolean output) {
	try {
	    String host = getIVEHost();
            URL url = new URL("https://" + host + "/dana" + request);
            URLConnection conn = url.openConnection();

            conn.setDoInput(input);
            conn.setDoOutput(output);
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);

            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("NCP-Version", "1");

            // don't follow redirects
            Util.setNoRedirect(conn);

	    // The DSID set through setCookie wins; otherwise the page lookup runs without forceGet, so
	    // a request may go out with no cookie.
	    if (dsid != null)
                conn.setRequestProperty("Cookie", dsid);
            else {
                String ds = getZaldatixDSID(false);
                if (ds != null) {
                    conn.setRequestProperty("Cookie", ds);
		}
	    }
            if (Logger.isLogging())
                Logger.log("src/Util.java", 1069, Logger.Info, "openURL: " + url.toString());
            return conn;

	} catch (Exception ee) {
            Logger.log("src/Util.java", 1072, Logger.Error, "openURL exception: " + ee.getMessage());
            return null;
	} 
    }

    /**
     * Opens a TLS socket to the gateway, directly or through the HTTPS proxy, sends a POST naming
     * the service byte, and checks for a 200 status. It returns the socket positioned just after
     * the response headers. Every failure is rethrown as an IOException carrying only the message,
     * and ZaldatixConst's status is set to "OK", "Expired" or "Error".
     */
    public static SSLSocket openNCPConn (byte svc) throws IOException {
	// Set before the expiry exception so the catch block does not overwrite the "Expired" status
	// with "Error".
	int userExpired = 0;
        try {
//
// Create a trust manager that checks the server certificate's MD5 hash
// against the zaldatix-cert-md5 parameter, or without it validates the
// certificate as the platform does
//
            TrustManager[] trustManagers = new TrustManager[] {
		new X509TrustManager() {
                    public X509Certificate[] getAcceptedIssuers() {
			return null;
                    }
                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                    }
                    // Only the leaf certificate certs[0] is hashed. With a configured hash it must
                    // match exactly and no chain validation happens; without one, the platform's
                    // default trust manager decides.
                    public void checkServerTrusted(X509Certificate[] certs, String authType)
                            throws CertificateException {
                        byte[] encoded = null;
                        try {
                            encoded = certs[0].getEncoded();
                        } catch (Exception ee) {
                            Logger.log("src/Util.java", 1099, Logger.Error, "getEncoded exception: " + ee);
                            throw new CertificateException("getEncoded");
                        }
                        try {
                            MessageDigest md = MessageDigest.getInstance("MD5");
                            byte[] digest = md.digest(encoded);
                            StringBuffer sb = new StringBuffer();
                            for (int i = 0; i < digest.length; i++) {
                                // Adding 0x100 keeps a leading zero and substring(1) drops the
                                // extra digit; for example byte 0x0A gives "10a", then "0a".
                                String num = Integer.toString((digest[i] & 0x0FF) + 0x100, 16).substring(1);
                                sb.append(num);
                            }
                            String computedHash = sb.toString();
                            String cert_hash = getCertHash();
                            if (cert_hash != null) {
                                if (cert_hash.compareTo(computedHash) != 0) {
                                    Logger.log("src/Util.java", 1119, Logger.Error, "cert hash: " + computedHash + " ive_cert_hash: " + cert_hash);
                                    throw new CertificateException("Cert hash mismatch");
                                }
                            } else {
                                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                                // A null KeyStore makes the factory use the platform's default
                                // trusted certificates.
                                tmf.init((KeyStore) null);
                                ((X509TrustManager) tmf.getTrustManagers()[0]).checkServerTrusted(certs, authType);
                            }
                        } catch (NoSuchAlgorithmException ee) {
                            Logger.log("src/Util.java", 1125, Logger.Error, "MessageDigest.getInstance exception: " + ee);
                            throw new CertificateException("MessageDigest");
                        } catch (KeyStoreException ee) {
                            throw new CertificateException("KeyStore");
                        }
                    }
		}
            };

//
// Install the hash-checking trust manager
//
            SSLContext sc = SSLContext.getInstance("SSL");
            // No key managers are passed, so the client presents no certificate.
            sc.init(null, trustManagers, new SecureRandom());
            SSLSocketFactory factory = sc.getSocketFactory();

	    SSLSocket ssl = null;
	    String proxyHost = getProxyHost();
	    int proxyPort = getProxyPort();
	    // The proxy is used only when both host and port are known; otherwise the connection goes
	    // straight to the gateway.
	    if (proxyHost != null && proxyPort != -1) {
                if (Logger.isLogging())
                    Logger.log("src/Util.java", 1144, Logger.Info, "HTTPS Proxy: " + proxyHost + ":" + proxyPort);
                Socket socket = ProxyConnector.connect(proxyHost, proxyPort, getIVEHost(), getIVEPort());
                if (Logger.isLogging())
                    Logger.log("src/Util.java", 1147, Logger.Info, "doProxyConnect done...");
                // TLS is layered over the tunnel socket returned by ProxyConnector, and autoClose
                // true means closing the TLS socket also closes the tunnel.
                ssl = (SSLSocket) factory.createSocket(socket, getIVEHost(), getIVEPort(), true);
            } else {
                ssl = (SSLSocket) factory.createSocket(getIVEHost(), getIVEPort());
            }
            if (getCertHash() == null) {
                // without a pinned hash the certificate must also name the gateway host
                SSLParameters params = ssl.getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS");
                ssl.setSSLParameters(params);
            }

	    // Forcing the handshake here makes certificate and host name failures surface before any
	    // request bytes are written.
	    ssl.startHandshake();
            PrintWriter out = new PrintWriter(
                new BufferedWriter(
                    new OutputStreamWriter(
                        ssl.getOutputStream())));
	    // The forced lookup ignores the early exit in getZaldatixDSID; the two cookies are joined
	    // with ';' into one header value.
	    String zaldatixDSID = dsid != null? dsid : getZaldatixDSID(true);
	    String cookie = smSession != null? (zaldatixDSID + ";" +smSession) : zaldatixDSID + ";" + getSmSession();
            // The service byte is concatenated as a signed decimal number.
            out.println("POST /dana/js?prot=1&svc=" + svc + " HTTP/1.1");
	    out.println("Host: " + getIVEHost());
            out.println("Cookie: " + cookie);
            out.println("Connection: close");
            out.println("Content-Length: 256");
	    out.println("NCP-Version: 2");
            out.println();
	    out.flush();
	    // PrintWriter does not throw on write errors, so the error flag is the only sign that the
	    // request failed to send.
	    if (out.checkError()) {
                throw new IOException("SSL socket POST request error!");
	    }

            BufferedReader in = new BufferedReader(new InputStreamReader(ssl.getInputStream()));

	    String result = in.readLine();
	    // A closed stream gives a null line and the resulting exception takes the generic error
	    // path; any other non-200 status is treated as an expired session.
	    if (!result.startsWith("HTTP/1.1 200")) {
                if (Logger.isLogging())
                    Logger.log("src/Util.java", 1192, Logger.Info, "User Session Expired");
		userExpired = 1;
		// Reset cookies after the user session expired
                reset();
		ZaldatixConst.setStatus("Expired");
                throw new IOException ("User Session Expired. POST response: " + result);
	    }
	    if (Logger.isLogging())
                Logger.log("src/Util.java", 1200, Logger.Info, "Valid user session");

            ZaldatixConst.setStatus("OK");

	    // skip the HTTP response headers
            while (true) {
                String line = in.readLine();
		if (line == null || line.length() == 0)
                    break;
	    }
            return ssl;
        } catch (Exception ee) {
	    if (userExpired == 0) ZaldatixConst.setStatus("Error");
            Logger.log("src/Util.java", 1215, Logger.Error, "openNCPConn exception: " + ee.getMessage());
            throw new IOException(ee.getMessage());
        } 
    }

    public static String mergeDotsAndSlashes(String s) {
        int idx = s.indexOf("?");
        String query = "";
        if (idx != -1) {
            query = s.substring(idx);
            s = s.substring(0, idx);
        }
        String path = mergeSlashDotSlash(s);

        int index = path.indexOf("../");
        while (index > 0) {
            int prevSlash = path.lastIndexOf("/", index - 2);
            String merged = null;
            if (prevSlash <= "https://".length()) {
                // index is close to begining of string
                // special case: merge with "protocol://host"
                int host = path.indexOf("/", "https://".length());
                int last = path.lastIndexOf("/");
                path = path.substring(0, host) + path.substring(last);
                break;
            } else {
                // standard case
                merged = path.substring(0, prevSlash) + path.substring(index+2);
            }
            path = merged;
            index = path.indexOf("../");
        }
        index = path.indexOf("//", "https://".length());
        while (index > 0) {
            path = path.substring(0, index) + path.substring(index+1);
            index = path.indexOf("//", "https://".length());
        }
        return path + query;
    }

    /**
     * Removes a '.' followed by a slash when it starts the string or follows a slash, treating
     * backslash as a slash too; for example "/a/./b" becomes "/a/b", while "../" is left for the
     * caller because neither of its dots qualifies.
     */
    public static String mergeSlashDotSlash(String s) {
        int i = 0;
        int max = s.length()-1;
        while (i < max) {
            if (s.charAt(i) == '.' && isSlash(s.charAt(i+1)) && (i == 0 || isSlash(s.charAt(i-1)))) {
                String merged = null;
                if (i == 0) {
                    merged = s.substring(i+2);
                } else {
                    merged = s.substring(0, i) + s.substring(i+2);
                }
                s = merged;
                // Steps back one position so the character that moved into place is checked again.
                i--;
                max = s.length()-1;
            }
            i++;
        }
        return s;
    }

    private static boolean isSlash(char c) {
        return c == '/' || c == '\\';
    }

    public static URL resolveResource(String name) {
        URL codeBase = Util.getOrigCodebase();
        if (codeBase == null) {
            Logger.log("src/Util.java", 1291, Logger.Error, "Failed to get the original code base, cannot resolve resource name");
            return null;
        }

        String path = codeBase.getFile();
        if (path.charAt(path.length()-1) != '/') {
            path = path + "/";
        }

        String res = !(name.charAt(0) == '/')? path+name : name;
        String url = codeBase.getProtocol() + "://" + codeBase.getHost() +
                     ":" + (codeBase.getPort() > 0 ? codeBase.getPort() : (codeBase.getProtocol().equals("https")? 443 : 80)) +
                     res;
        
        url = mergeDotsAndSlashes(url);
        URL resolved = null;
        try {
            resolved = new URL(url);
        } catch (MalformedURLException ee) {
            if (Logger.isLogging())
                Logger.log("src/Util.java", 1320, Logger.Info, "Malformed URL while resolving resource " + name + " with URL " + url);
        }
        return resolved;
    }

    /**
     * Characters that appear in the second argument are replaced by '%' and their hex code,
     * without zero padding, and all others pass through; for example "a b" with " " gives "a%20b".
     */
    public static String uriEscape(String src, String unreserved) {
        String ret = "";
        char[] chars = src.toCharArray();
        for (int i = 0; i<chars.length; i++) {
            if (unreserved.indexOf(chars[i]) >= 0)
                ret = ret + "%" + Integer.toHexString(chars[i]);
            else
                ret = ret + chars[i];
        }
        return ret;
    }

    /**
     * Logs rows of 16 bytes, each prefixed with its starting offset and followed by its ASCII
     * form, so the second row starts with "16: ". A positive max below size limits the output, and
     * the count of unshown bytes is reported.
     */
    public static void hexDump(byte bytes[], int size, int max) {
        if (!Logger.isLogging())
            return;

        int i = 0;
        StringBuffer hexRow = new StringBuffer("0: ");
        StringBuffer ascii = new StringBuffer();

        int sz = size;
        if (max > 0 && max < size) {
            sz = max;
        }
        for (i = 0; i < sz; i++) {
            // Negative bytes sign-extend into the char, but the masks keep only the low byte's two
            // hex digits, and the range test turns them into '.'.
            char c = (char)bytes[i];
            if (c >= 0x7F || c < 0x20) {
                ascii.append('.');
            } else {
                ascii.append(c);
            }
            char high = (char)((c >> 4) & 0xF);
            char low = (char)(c & 0xF);
            hexRow.append(Integer.toHexString(high));
            hexRow.append(Integer.toHexString(low));
            hexRow.append(" ");

            if ((i + 1) % 16 == 0) {
                hexRow.append(ascii.toString());
                if (Logger.isLogging())
                    Logger.log("src/Util.java", 1372, Logger.Data, hexRow.toString());
                hexRow = new StringBuffer((i+1) + ": ");
                ascii = new StringBuffer();
            }
        }
        if (i < size) {
            if (Logger.isLogging())
                Logger.log("src/Util.java", 1381, Logger.Data, hexRow.toString() + "... (" + (size - i) + ") bytes not shown");
        } else {
            if (Logger.isLogging())
                Logger.log("src/Util.java", 1383, Logger.Data, hexRow.toString());
        }
    }

    private static void loadIveHostFromProperties() {
        InputStream is = null;
        try {
            is = Class.forName("com.zaldatix.Util").getResourceAsStream("juniper_instr.properties");
        } catch (Exception e) {
            System.err.println("Exception while getting properties stream: " + e);
            return;
        }
        if (is != null) {
            Properties p = new Properties();
            try { p.load(is); } catch(IOException e) {
                System.err.println("Exception while loading the properties from stream: " + e);
                return;
            }
            iveHost = p.getProperty("iveHost");
            if (iveHost.indexOf(":") > 0 && iveHost.charAt(0) != '[') {
                // IPv6 address
                iveHost = "[" + iveHost + "]";
            }
            String codebase = p.getProperty("codebase");
            System.out.println ("Got IVE host (" + iveHost + ") and " +
                    "codebase ("+ codebase + ") from IVE");
            try {
                URL url = new URL("https://" + iveHost +  codebase);
                origCodebase = (new ZaldatixURL(url)).getFallbackURL();
                System.out.println ("Final original codebase: " + origCodebase);
            } catch (MalformedURLException e) {
                System.err.println ("Failed to create a URL from: https://" + iveHost +  codebase);
            }
        }
    }
}
