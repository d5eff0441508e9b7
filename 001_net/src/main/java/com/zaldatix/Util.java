/*
 * Static helpers shared by the applet client: a registry of the page's applets, environment facts
 * (OS, JVM vendor and version, browser) cached in static fields, lookup of the server host and
 * session cookie, and setup of server connections. Lookups usually start from getFirstApplet and
 * read applet parameters first. They then fall back to the page through JSObject, and for the host
 * and codebase to a bundled properties resource. openURL combines getIVEHost and getZaldatixDSID
 * into an https connection that does not follow redirects, and getLogSettingFromServer uses the
 * same host and cookie to fill the log level and timeouts. The is* OS checks need getOSName to
 * have classified the OS, and the browser checks need getUserAgent to have classified the browser;
 * each triggers that call itself while the type is still unknown.
 */
package com.zaldatix;

import java.applet.Applet;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Vector;

import netscape.javascript.JSObject;

public class Util
{
	/**
	 * Registered applets in addApplet order; element 0 is the one getFirstApplet and
	 * getOriginalCodeBase use. Access is synchronized on the vector itself.
	 */
	private static Vector applets = new Vector ();

	/**
	 * Cached cookie text in the form "DSID=value" with no trailing semicolon, set by
	 * getZaldatixDSID or setCookie and cleared by reset; openURL sends it as the Cookie header.
	 */
	private static String dsidCookie = null;

	private static final int BROWSER_UNKNOWN = 0;
	private static final int BROWSER_SAFARI = 1;
	private static final int BROWSER_MOZILLA = 2;
	private static final int BROWSER_IE = 3;
	private static String userAgent = "";
	/**
	 * Stays BROWSER_UNKNOWN until getUserAgent finds a known marker, so isIE, isMozilla and
	 * isSafari query the user agent again on each call while it is unknown.
	 */
	private static int browserType = BROWSER_UNKNOWN;

    private static final int OS_UNKNOWN = 0;
    private static final int OS_WINDOWS = 1;
    private static final int OS_LINUX = 2;
    private static final int OS_MAC_OSX = 3;
    private static final int OS_SOLARIS = 4;
    private static final int OS_OTHER = 5;
	private static String osName = null;
	private static String osVersion = null;
    /**
     * Set only by getOSName; OS_UNKNOWN means classification has not run yet, which is why each
     * is* OS check calls getOSName first.
     */
    private static int osType = OS_UNKNOWN;

	private static String javaVersion = null;
	private static String javaVendor = null;

	/**
	 * Fallback read timeout of 90000, applied whenever the server's settings cannot be read.
	 */
	private static final int DEFAULT_READ_TIMEOUT = 90000;
	/**
	 * -1 means "not fetched yet"; getLogLevel and getReadTimeout call getLogSettingFromServer
	 * while the value is negative.
	 */
	private static int logLevel = -1;
	private static int readTimeout = -1;

	/**
	 * Cached server host; the literal "_iveHost_" is treated as unset by getIVEHost.
	 */
	private static String iveHost = null;

	private static URL originalCodebase = null;

	/**
	 * Reflection handles for setNoRedirect, looked up on first use and then reused.
	 */
	private static Class httpUrlConnectionClass = null;
	private static Method setInstanceFollowRedirectsMethod = null;

	// Register an applet and return the number of applet objects on this page
	public static int
	addApplet (Applet a)
	{
		// The add is synchronized so it cannot interleave with removeApplet's scan; the returned
		// count includes the applet just added.
		synchronized (applets)
		{
			applets.addElement (a);
		}
		return applets.size ();
	}

	/**
	 * Formats the current local time as month/day hour:minute:second.millis with zero padding;
	 * e.g. March 5 at 09:07:03.045 gives "03/05 09:07:03.045". One is added to the month because
	 * Calendar.MONTH counts from zero.
	 */
	static String
	getTimestamp()
	{
		Calendar now = new GregorianCalendar();
		int m = now.get (Calendar.MONTH) + 1;
		int d = now.get (Calendar.DATE);
		int h = now.get (Calendar.HOUR_OF_DAY);
		int min = now.get (Calendar.MINUTE);
		int s = now.get (Calendar.SECOND);
		int ms = now.get (Calendar.MILLISECOND);

		return MessageFormat.format (
			"{0}/{1} {2}:{3}:{4}.{5}",
			new String[] {
				padNumber (m, 2),
				padNumber (d, 2),
				padNumber (h, 2),
				padNumber (min, 2),
				padNumber (s, 2),
				padNumber (ms, 3)});
	}

	/**
	 * Left-pads with spaces to the given width, e.g. ("42", 5) gives "   42"; strings already at
	 * or beyond the width come back unchanged.
	 */
	public static String fillString
		(String s, int width)
	{
		String spaces = "";
		int n = width - s.length ();
		if (n <= 0)
		{
			return s;
		}
		for (int i = 0; i < n; i++)
		{
			spaces += " ";
		}
		return spaces + s;
	}

	/**
	 * Return the Applet ClassLoader
	 *
	 */
	public static ClassLoader
	getAppletClassLoader ()
	{
		// Uses the class loader of the first usable registered applet. With none, it loads
		// ZaldatixApplet by name and returns that class's loader, or null if the lookup throws.
		Class c = null;
		Applet a = getFirstApplet ();
    if (a == null)
		{
			try
			{
				c = Class.forName ("com.zaldatix.ZaldatixApplet");
				return c.getClassLoader ();
			}
			catch (Exception e)
			{
				System.out.println ("Exception while getting classloader for com.zaldatix.ZaldatixApplet");
				return null;
			}
		}
		else
		{
			c = a.getClass ();
			return c.getClassLoader ();
		}
	}

	// Return the first applet, or null if it is no longer usable.
	public static Applet getFirstApplet ()
	{
		// The lock keeps the size check and elementAt(0) consistent with concurrent
		// addApplet/removeApplet calls.
		synchronized (applets)
		{
			if (applets.size () == 0)
			{
				return null;
			}
			else
			{
				Applet a = (Applet) applets.elementAt(0);
        if (a != null)
				{
					try
					{
						// Probe call whose result is discarded: if reading a parameter throws, the
						// applet is treated as no longer usable and null is returned instead of
						// it.
						a.getParameter("zaldatix-code-base");
					}
					catch (Exception e)
					{
						return null;
					}
				}

				return a;
			}
		}
	}

	/**
	 * Resolution order: cached value, ZaldatixConst.getIVEHost(), the applet's zaldatix-ivehost
	 * parameter, the page's document.location.host through JavaScript, and finally
	 * loadHostFromProperties. An empty string is returned when every source fails or any step
	 * throws.
	 */
	public static String getIVEHost() {
		if (iveHost != null && ! iveHost.equals("_iveHost_")) {
			return iveHost;
		}
		
		try {
			iveHost = ZaldatixConst.getIVEHost();
			if (! iveHost.equals("_iveHost_")) {
				return iveHost;
			}
			
			// Cleared so the checks below detect failure of the remaining sources instead of
			// keeping the placeholder.
			iveHost = null;
	    Applet a = getFirstApplet ();
	    if (a != null)
	    {
	    	iveHost = a.getParameter("zaldatix-ivehost");
			if (iveHost == null)
			{
				JSObject window = JSObject.getWindow(a);
				JSObject document = (JSObject) 
					window.getMember ("document");
				JSObject location = (JSObject) 
					document.getMember ("location");

				iveHost = (String) location.getMember ("host");

				// A host with two or more colons is taken as an IPv6 literal and bracketed for use
				// in a URL; e.g. "fe80::1" becomes "[fe80::1]", while "host:8443" has one colon
				// and is kept. Values already starting with '[' are left alone.
				if (iveHost.indexOf (":") != iveHost.lastIndexOf (":") && iveHost.charAt(0) != '[')
				{
					iveHost = '[' + iveHost + ']';
				}
            }
	    }
			
	    if (iveHost == null) {
	    	loadHostFromProperties();
	    }
	    
        if (iveHost == null)
	    {
		    System.out.println ("Failed to get IVE host from applet parameters or IVE properties");
		    return "";
	    }
	    
		System.out.println ("IVE Host: " + iveHost);
		return iveHost;
	}
		catch (Exception e)
		{
			System.out.println ("Cannot get IVE host: " + e);
			return "";
		}
	}

	/**
	 * The port is fixed at 443, matching the https URLs built elsewhere in this class.
	 */
	public static int
	getIVEPort ()
	{
		return 443;
	}

	/**
	 * Cached after the first read; if reading the system property throws, "" is cached so later
	 * calls do not retry.
	 */
	public static String getJavaVendor() {
		if (javaVendor != null) {
			return javaVendor;
		}
		try {
			javaVendor = System.getProperty("java.vendor");
		}
		catch (Exception e) {
			System.out.println ("Cannot get java.vendor: " + e);
			javaVendor = "";
		}
		return javaVendor;
	}

	public static String getJavaVersion() {
		if (javaVersion != null) {
			return javaVersion;
		}
		try {
			javaVersion = System.getProperty("java.version");
		}
		catch (Exception e) {
			System.out.println ("Cannot get java.version: " + e);
			javaVersion = "";
		}
		return javaVersion;
	}

	/**
	 * Zero-pads by adding 100 or 1000 and dropping the leading "1"; e.g. (7, 2) gives 107, then
	 * "07", and (45, 3) gives 1045, then "045". Any digits value other than 2 is handled as 3, and
	 * values above the limit are returned unpadded.
	 */
	static String
	padNumber
		(int n, int digits)
	{
		int limit = digits == 2 ? 100 : 1000;
		if (n > limit)
		{
			return "" + n;
		}
		else
		{
			n += limit;
			// skip leading "1".
			return ("" + n).substring (1, digits == 2 ? 3 : 4);
		}
	}

	/**
	 * Lazy loading of the log level
	 *
	 */
	public static int
	getLogLevel ()
	{
		// A negative level means the settings have not been fetched; one fetch fills both logLevel
		// and readTimeout.
		if (logLevel < 0)
		{
			getLogSettingFromServer ();
		}
		
		return logLevel;
	}
	
	/**
	 * Fetches the log level and read timeout from the IVE server.
	 *
	 * @return Returns 1 if successful, returns 0 on failure.
	 */
	public static int
	getLogSettingFromServer ()
	{
		// Where we can find the log information.
		URL url = null;
		// Requests csdbg.cgi for this application's name and sends the DSID cookie when one is
		// found. An application/octet-stream reply holds two big-endian ints: the log level, then
		// the read timeout. On another content type or any exception, both values fall back to 0
		// and DEFAULT_READ_TIMEOUT, so getLogLevel and getReadTimeout do not fetch again.
		try
		{
			String name = ZaldatixConst.getName ();
			String iveHost = getIVEHost ();

			url = new URL ("https://" + iveHost + "/dana/cs/csdbg.cgi" + "?app=" + name);
			URLConnection uc = url.openConnection ();
			uc.setDoInput (true);
			uc.setDoOutput (false);
			uc.setUseCaches (false);
			uc.setAllowUserInteraction (false);
		
			String dsid = Util.getZaldatixDSID (false);
			if (dsid != null) {
				uc.setRequestProperty("Cookie", dsid);
			}

			InputStream in = uc.getInputStream ();
			String contentType = uc.getContentType ();

			// A null content type throws here and reaches the catch below, which applies the same
			// defaults.
			if (contentType.compareTo ("application/octet-stream") != 0)
			{
				System.out.println ("Cannot get run level: " + contentType);
				logLevel = 0; // set default
				readTimeout = DEFAULT_READ_TIMEOUT;
				return 0;
			}

			DataInputStream din = new DataInputStream (in);
			logLevel = din.readInt ();
			int timeout = din.readInt ();
			System.out.println ("Run Level:" + logLevel + ", read timeout:" + timeout);

			// A zero or negative timeout leaves readTimeout as it was; if it was still -1, the
			// next getReadTimeout call fetches again.
			if (timeout > 0)
			{
				readTimeout = timeout;
			}

			return 1;
		}
		catch (Exception e)
		{
			System.out.println ("Get run level: " + url + " error: " + e);
			logLevel = 0; // set default
			readTimeout = DEFAULT_READ_TIMEOUT;
			return 0;
		}
	}
	
	/**
	 * Order: cached cookie, then null when no applet exists, when the user-agent parameter shows
	 * Firefox 1.0, or when on IE unless forceCookie is set. After that it tries document.cookie
	 * through JavaScript and then the zaldatix-dsid parameter. A cookie found by either source is
	 * cached in dsidCookie.
	 */
	public static String
	getZaldatixDSID (boolean forceCookie)
	{
		if (dsidCookie != null)
		{
			return dsidCookie;
		}

		Applet a = getFirstApplet ();
    if (a == null)
		{
			return null;
		}

		// No DSID lookup for Firefox 1.0
		String ua = a.getParameter ("zaldatix-useragent");
		if (ua != null && ua.indexOf ("Firefox/1.0") > 0) {
			System.out.println ("Firefox detected...");
			return null;
		}
	
		if (!forceCookie && Util.isIE()) {
			return null;
		}	
	
		try
		{
			String cookieStr = null;
			JSObject window = JSObject.getWindow (a);
      if (window != null)
			{
				JSObject document = (JSObject) 
					window.getMember ("document");
				cookieStr = (String) document.getMember ("cookie");
				if (cookieStr != null)
				{
					int index = cookieStr.indexOf ("DSID=");
					if (index >= 0)
					{
						// Takes the text from "DSID=" up to the next ';' or the end; e.g.
						// "lang=en; DSID=abc123; path=x" yields "DSID=abc123". The search for ';'
						// starts at the '=' sign.
						int endIndex = cookieStr.indexOf (";", index + 4);
						if (endIndex < 0)
						{
							dsidCookie = cookieStr.substring (index);
						}
						else
						{
							dsidCookie = cookieStr.substring (index, endIndex);
						}
					}
				}
			}
		}
		// JS not available.  let it slide.
		catch (Exception e)
		{
		}
			
		// Reached when JavaScript is unavailable, threw, or the page cookie has no DSID; the
		// parameter below is the last source.
		if (dsidCookie != null)
		{
			return dsidCookie;
		}

		String dsid = a.getParameter ("zaldatix-dsid");
		if (dsid == null)
		{
			return null;
		}

		// make sure it is a valid dsid first.
		int index = dsid.indexOf ("DSID=");
		if (index < 0)
		{
			return null;
		}

		int endIndex = dsid.indexOf (";", index + 4);
		if (endIndex < 0)
		{
			dsidCookie = dsid.substring (index);
		}
		else
		{
			dsidCookie = dsid.substring (index, endIndex);
		}

		return dsidCookie;
	}

	/**
	 * Get Web Navigation Prefix
	 *
	 */
	public static String getZaldatixPrefix () {
		// Returns the zaldatix-prefix parameter of the first applet, or null when there is no
		// applet or no parameter; each outcome is logged when logging is on.
		Applet a = getFirstApplet ();
		if (a == null) {
			if (Logger.isLogging ()) {
				Logger.log ("src/Util.java", 663, Logger.Info, "getZaldatixPrefix: no applet available");
			}
			return null;
		}

		String prefix = a.getParameter ("zaldatix-prefix");
		if (prefix != null) {
			if (Logger.isLogging ())
			{
				Logger.log ("src/Util.java", 669, Logger.Info, "getZaldatixPrefix: got prefix: " + prefix);
			}
			return prefix;
		}
		else {
			if (Logger.isLogging ()) {
				Logger.log ("src/Util.java", 673, Logger.Info, "getZaldatixPrefix: no prefix parameter");
			}
			return null;
		}
	}

	public static int getZaldatixServiceId () {
		Applet a = getFirstApplet ();
		if (a == null) {
			if (Logger.isLogging ()) {
				Logger.log ("src/Util.java", 641, Logger.Info, "getZaldatixServiceId: no applet available");
			}
			return -1;
		}

		// Returns -1 for no applet, a missing parameter, or text that does not parse as a decimal
		// int.
		String id = a.getParameter ("zaldatix-serviceid");
		if (id != null)
		{
			if (Logger.isLogging ()) {
				Logger.log ("src/Util.java", 647, Logger.Info, "getZaldatixServiceId: got service ID: " + id);
			}
			try {
				return Integer.parseInt (id);
			}
			catch (NumberFormatException e) {
				return -1;
			}
		}
		else {
			if (Logger.isLogging ()) {
				Logger.log ("src/Util.java", 655, Logger.Info, "getZaldatixServiceId: no service ID parameter");
			}
			return -1;
		}
	}

	/**
	 * Reads os.name and os.version once and classifies them by substring in a fixed order: Linux,
	 * Mac OS X, then Windows markers, then SunOS. Because "NT", "2000", "95", "98" and "XP" count
	 * as Windows, any other name containing them is classified as Windows. Unmatched names,
	 * missing properties and any throwable all become "Other".
	 */
	public static String getOSName() {
		if (osName != null) {
			return osName;
		}
    
		try {
			osName = System.getProperty("os.name");
			osVersion = System.getProperty("os.version");
            // osType becomes OS_WINDOWS only when both properties are present, so isWindows8 and
            // isXP can read osVersion once they have confirmed Windows.
            if (osName == null || osVersion == null)
            {
                osName = "Other";
                osType = OS_OTHER;
                return osName;
            }
            if (osName.indexOf("Linux") >= 0) {
                osType = OS_LINUX;
            } else
            if (osName.indexOf("Mac OS X") >= 0) {
                osType = OS_MAC_OSX;
            } else
			if (
				osName.indexOf("Windows") >=0 ||
				osName.indexOf("NT") >= 0 ||
				osName.indexOf("2000") >= 0 ||
				osName.indexOf("95") >= 0 ||
				osName.indexOf("98") >= 0 ||
				osName.indexOf("XP") >= 0
				)
			{
                osType = OS_WINDOWS;
            } else
			if (osName.indexOf("SunOS") >= 0)
			{
				osType = OS_SOLARIS;
			}
			else
			{
				osName = "Other";
                osType = OS_OTHER;
			}
		}
		catch (Exception e) {
			osName = "Other";
            osType = OS_OTHER;
		}
		catch (Throwable t) {
			osName = "Other";
            osType = OS_OTHER;
		}
		return osName;
	}

	/**
	 * Retrieve the original code base URL.
	 * Try to get the code base from the applet first, then try to
	 * get it from the bundled properties.
	 *
	 */
	public static URL getOrigCodebase () {
		// Cached once set. The first usable applet's codebase is used if there is one; otherwise
		// loadHostFromProperties sets originalCodebase (and iveHost) as a side effect. The result
		// may stay null.
		if (originalCodebase == null) {
			Applet a = getFirstApplet ();
			if (a != null) {
				originalCodebase = a.getCodeBase();
			} else {
			    loadHostFromProperties();
			}
		}
		return originalCodebase;
	}

	/**
	 * Retrieve the original code base URL from the first applet.
	 *
	 */
	public static URL getOriginalCodeBase ()
	{
		// Asks the first registered applet for its own original codebase when it is a
		// ZaldatixApplet or ZaldatixJApplet. Any other applet type gives null, and nothing is
		// cached here.
		synchronized (applets)
		{
			if (applets.size () == 0)
			{
				return null;
			}
			else
			{
				URL url = null;
				try	{
					Applet a = (Applet) applets.elementAt(0);
					if (a instanceof ZaldatixApplet) {
						url = ((ZaldatixApplet)a).getOrigCodeBase();
					} else if (a instanceof ZaldatixJApplet) {
						url = ((ZaldatixJApplet)a).getOrigCodeBase();
					}
				}
				catch (Exception e) {
					if (Logger.isLogging())
					{
						Logger.log ("src/Util.java", 123, Logger.Info, "Util:getCodeBase:Unable to retrieve the rewritten-codebase.");
					}
					url = null;
				}
				return url;
			}
		}
	}

	/**
	 * Loads the bundled properties resource located beside this class and sets iveHost (bracketed
	 * like in getIVEHost when it looks like IPv6) and originalCodebase. A missing resource, or a
	 * stream that cannot be read, leaves both fields unchanged.
	 */
	private static void loadHostFromProperties() {
	    InputStream in = null;
	    try {
	    	in = Class.forName("com.zaldatix.Util").getResourceAsStream("juniper_instr.properties");
	    }
	    catch (Exception e) {
	    	System.err.println( "Exception while getting properties stream: " + e);
	    	return;
	    }

	    if (in != null) {
	    	Properties properties = new Properties();
	    	try {
	    		properties.load(in);
	    	}
	    	catch (IOException e) {
	    		System.err.println( "Exception while loading the properties from stream: " + e);
	    		return;
	    	}

	    	iveHost = properties.getProperty("iveHost");
	    	if (iveHost.indexOf (":") != iveHost.lastIndexOf (":") && iveHost.charAt(0) != '[') {
	    		iveHost = '[' + iveHost + ']';
			}

	        String codebase = properties.getProperty("codebase");
	        System.out.println("Got IVE host (" + iveHost + ") and codebase (" + codebase + ") from IVE");
	        URL url;
	        try {
	        		// The codebase property is appended directly after the host, so it must begin
	        		// with '/'; the result is passed through ZaldatixURL before being stored.
	        		url = new URL("https://" + iveHost + codebase);
	        		ZaldatixURL nurl = new ZaldatixURL(url);
	        		originalCodebase = nurl.getUrl();
	        		System.out.println("Final original codebase: " + originalCodebase);
	        }
	        catch (MalformedURLException e) {
	        		System.err.println("Failed to create a URL from: https://" + iveHost + codebase);
	        }
	      }
	}

	public static int getReadTimeout() {
		// Lazily fetched together with the log level; setReadTimeout can set it directly and skip
		// the fetch.
		if (readTimeout < 0) {
			getLogSettingFromServer ();
		}
		return readTimeout;
	}

	static String stackTraceToString (Throwable t)
	{
		try
		{
			// Captures the printed stack trace in memory; an empty string is returned if printing
			// fails.
			ByteArrayOutputStream out = new ByteArrayOutputStream ();
			t.printStackTrace (new PrintWriter (out, true));
			return out.toString ();
		}
		catch (Throwable t1)
		{
			return "";
		}
	}

	/**
	 * Takes the zaldatix-useragent parameter, otherwise navigator.userAgent through JavaScript,
	 * then sets browserType by the first match in order "MSIE ", "Safari", "Mozilla". A string
	 * containing both Safari and Mozilla is therefore classed as Safari, and a string with none of
	 * the markers leaves the type unknown. Any exception gives null.
	 */
	public static String getUserAgent(Applet a) {
		if (userAgent == null) {
			return userAgent;
		}
		try {
			// Try to get it from the applet parameter first.
			userAgent = a.getParameter("zaldatix-useragent");
			if (userAgent == null) {
				// if we did not get a parameter, try JS window.navigator.

				JSObject window = JSObject.getWindow(a);
				if (window == null) {
					System.out.println ("Cannot get JS");
					userAgent = null;
					return null;
				}

				JSObject nav = (JSObject) window.getMember ("navigator");

				if (nav == null) {
					System.out.println ("Cannot get navigator");
					userAgent = null;
					return null;
				}

				userAgent = (String) nav.getMember ("userAgent");
			}

			if (userAgent == null) {
				return null;
			}

			if (userAgent.indexOf("MSIE ") >= 0) {
				browserType = BROWSER_IE;
			} else if (userAgent.indexOf("Safari") >= 0) {
				browserType = BROWSER_SAFARI;
			} else if (userAgent.indexOf("Mozilla") >= 0) {
				browserType = BROWSER_MOZILLA;
			}

			return userAgent;
		}
		catch (Exception e) {
			userAgent = null;
			return userAgent;
		}
	}

	public static String getUserHome() {
    try {
      // If reading user.home throws, a fixed temp directory for the platform is returned instead.
      return System.getProperty("user.home");
    }
    catch (Throwable e) {
    	System.out.println ("Cannot get user.home: " + e);
    	if (isWin32()) {
    		return "C:\\temp";
    	}
    	else {
    		return "/tmp";
    	}
    }
	}
	
	/**
	 * Get VDI Session's instance ID 
	 *
	 */
	public static String getVdiInstanceId() {
		// Same lookup pattern as getZaldatixPrefix, for the zaldatix-vdi-instanceid parameter;
		// null when absent.
		Applet a = getFirstApplet ();
		if (a == null) {
			if (Logger.isLogging ()) {
				Logger.log ("src/Util.java", 681, Logger.Info, "getVdiInstanceId: no applet available");
			}
			return null;
		}

		String id = a.getParameter ("zaldatix-vdi-instanceid");
		if (id != null)
		{
			if (Logger.isLogging ()) {
				Logger.log ("src/Util.java", 687, Logger.Info, "getVdiInstanceId: got instanceId: " + id);
			}
			
			return id;
		}
		else {
			if (Logger.isLogging ()) {
				Logger.log ("src/Util.java", 691, Logger.Info, "getVdiInstanceId: no 'zaldatix-vdi-instanceid' parameter");
			}
			return null;
		}
		
	}
	
	public static int getWriteTimeout() {
		// Writes use the same timeout as reads, so the same lazy fetch can be triggered from here.
		return getReadTimeout();
	}

	public static boolean hasApplets()
	{
		boolean hasApplets = false;

		synchronized (applets)
		{
			hasApplets =
				(applets.size() > 0);
		}

		return hasApplets;
	}

	/**
	 * Logs b in rows of 16 bytes. Each row starts with the decimal offset of its first byte, then
	 * lists hex pairs, then the printable characters, with '.' for the rest. A positive limit
	 * below len caps the bytes shown; e.g. len 40, limit 20 gives one full row, then a row for
	 * bytes 16 to 19 followed by "... (20) bytes not shown".
	 */
	public static void hexDump (byte[] b, int len, int limit) {
		if (!Logger.isLogging ()) {
			return;
		}
		int i = 0;
		int count = len;
		StringBuffer hex = new StringBuffer ("0: ");
		StringBuffer printable = new StringBuffer ();
		if (limit > 0 && limit < count) {
			count = limit;
		}
		for (i = 0; i < count; i++) {
			char ch = (char) b[i];
			if (ch < 127 && ch >= ' ') {
				printable.append (ch);
			} else {
				printable.append ('.');
			}
			// Bytes from 0x80 sign-extend when cast to char, but the 0xf masks keep only the low
			// byte's nibbles; e.g. byte 0xAB becomes char 0xFFAB and prints "ab", and fails the
			// printable test, so it shows as '.'.
			char h = (char) (ch >> 4 & 0xf);
			char l = (char) (ch & 0xf);
			hex.append (Integer.toHexString (h));
			hex.append (Integer.toHexString (l));
			hex.append (" ");
			if ((i + 1) % 16 == 0) {
				hex.append (printable.toString ());
				if (Logger.isLogging ()) {
					Logger.log ("src/Util.java", 1059, Logger.Data, hex.toString ());
				}
				hex = new StringBuffer ((i + 1) + ": ");
				printable = new StringBuffer ();
			}
		}
		// After the loop i equals count, so i < len holds only when the limit cut the dump short.
		if (i < len) {
			if (Logger.isLogging ()) {
				Logger.log ("src/Util.java", 1068, Logger.Data, hex.toString () + "... (" + (len - i) +
						") bytes not shown");
			}
		} else {
			if (Logger.isLogging ()) {
				Logger.log ("src/Util.java", 1070, Logger.Data, hex.toString ());
			}
		}
	}

	/**
	 * Returns false off Windows without looking at the user agent; on Windows it classifies the
	 * browser on first use through the first applet.
	 */
	public static boolean isIE() {
    if (!isWin32()) return false;
    if (browserType == BROWSER_UNKNOWN) {
       Applet a = getFirstApplet ();
       if (a == null)
       {
         return false;
       }
       getUserAgent(a);
    }
    return (browserType == BROWSER_IE);
  }

  public static boolean isLinux() {
    if (osType == OS_UNKNOWN) {
			getOSName();
    }
		return (osType == OS_LINUX);
  }

  public static boolean isMacOSX() {
		if (osType == OS_UNKNOWN) {
			getOSName ();
    }
		return (osType == OS_MAC_OSX);
  }

  public static boolean isMozilla() {
    if (browserType == BROWSER_UNKNOWN) {
       Applet a = getFirstApplet ();
       if (a == null)
       {
         return false;
       }
       getUserAgent(a);
    }
    return (browserType == BROWSER_MOZILLA);
  }

  public static boolean isSafari() {
    if (browserType == BROWSER_UNKNOWN) {
      Applet a = getFirstApplet ();
      if (a == null)
      {
        return false;
      }
      getUserAgent(a);
    }
    return (browserType == BROWSER_SAFARI);
  }

  private static boolean isPathSeparator (char c)
  {
    return c == '/' || c == '\\';
  }

  public static boolean isSolaris() {
    if (osType == OS_UNKNOWN) {
      getOSName();
    }
    return (osType == OS_SOLARIS);
  }

  /**
   * True when the vendor string contains "Sun Micro", "Oracle" or "Apple".
   */
  public static boolean isSunJVM() {
      getJavaVendor();
      if (javaVendor.indexOf ("Sun Micro") >= 0  || javaVendor.indexOf ("Oracle") >= 0)
      {
          return true;
      }
      else
      if (javaVendor.indexOf ("Apple") >= 0)
      {
          return true;
      }
      return false;
  }
  
  public static boolean isVista()
  {
		if (osType == OS_UNKNOWN) {
			getOSName();
        }
        if (osType != OS_WINDOWS)
		{
            return false;
        }
        // True only on Windows and when the name contains "Vista".
        if (osName.indexOf("Vista") >= 0) {
            return true;
        }
        return false;
	}

  public static boolean isWin32() {
		if (osType == OS_UNKNOWN) {
			getOSName();
		}
		return (osType == OS_WINDOWS);
  }

  public static boolean isWin98() {
		if (osType == OS_UNKNOWN) {
			getOSName();
        }
    if (osType == OS_WINDOWS) {
      // True when "98" or "95" appears after the first character of the OS name.
      return osName.indexOf("98") > 0 || osName.indexOf("95") > 0;
    }
    else {
      return false;
    }
  }
  
  public static boolean isWindows7()
  {
		if (osType == OS_UNKNOWN) {
			getOSName();
        }
        if (osType != OS_WINDOWS)
		{
            return false;
        }
        if (osName.indexOf ("Windows 7") >= 0)
		{
            return true;
		}
		return false;
	}

  public static boolean isWindows8()
  {
		if (osType == OS_UNKNOWN) {
			getOSName();
        }
        if (osType != OS_WINDOWS)
		{
            return false;
        }
        // Matches either "Windows NT" with a version starting with "6.2" or a name containing
        // "Windows 8".
        if ((osName.indexOf("Windows NT") >= 0 && osVersion.startsWith("6.2")) ||
                (osName.indexOf ("Windows 8") >= 0))
{
            return true;
		}
		return false;
	}

	public static boolean isXP()
	{
		if (osType == OS_UNKNOWN) {
			getOSName();
        }
        if (osType != OS_WINDOWS)
		{
            return false;
        }
        // Matches a name containing "XP", or one containing "NT" whose version contains "5.1".
        if (osName.indexOf("XP") >= 0 ||
                (osName.indexOf ("NT") >= 0 && osVersion.indexOf("5.1") >= 0))

		{
            return true;
		}
		return false;
	}

	public static String mergeDotsAndSlashes (String url) {
		// Do the query suffix first.
		int index = url.indexOf ("?");
		String suffix = "";
		if (index != -1) {
			suffix = url.substring (index);
			url = url.substring (0, index);
		}
		// Do simple slash-dot-slash case first.
		url = mergeSlashDotSlash(url);
		// Try do handle more complex cases like ../../foo/index.html
		index = url.indexOf("../");
		while (index > 0) {
			int prev = url.lastIndexOf("/", index - 2);
			if (prev <= "https://".length()) {
				int next = url.indexOf("/", "https://".length());
				int last = url.lastIndexOf("/");
				url = url.substring(0, next) + url.substring(last);
				break;
			}
			url = url.substring(0, prev) + url.substring(index + 2);
			index = url.indexOf("../");
		}

		// handle the // case
		index = url.indexOf ("//", "https://".length ());
		while (index > 0) {
			url = url.substring (0, index) + url.substring (index + 1);
			index = url.indexOf ("//", "https://".length ());
		}

		return url + suffix;
	}

	// Merge "/./" into "/". We can only handle simple case like a folder/index.html
	public static String mergeSlashDotSlash (String url) {
		// Removes each "./" that starts the string or follows a '/' or '\'. The i-- together with
		// s being refreshed re-checks the same position after a removal, so "././x" becomes "x".
		// "../" is left alone because its second dot follows a dot, not a separator.
		for (int i = 0, s = url.length(); i < s - 1; i++) {
			if (url.charAt(i) == '.' && isPathSeparator(url.charAt(i + 1)) && 
                (i == 0 || isPathSeparator(url.charAt (i-1))))
    		{
    			if (i == 0)	{
    				url = url.substring(i + 2);
        		}
        		else {
    				url = url.substring(0, i) + url.substring(i + 2);
    			}
    			i--;
    			s = url.length();
    		}
		}
		return url;
	}

	public static boolean needToAddDSIDToURL ()	{
		// True when the browser was classified as Mozilla or Safari.
		if (!isMozilla() && !isSafari()) {
			return false;
		}
		
		return true;
	}

	/**
	 * Open a connection to the IVE
	 *
	 */
	public static URLConnection openURL(String relativePath, boolean isRead, boolean isWrite)
	{
		try
		{
			URL url;

			url = new URL ("https://" + getIVEHost () + "/dana" + relativePath);

			URLConnection uc = url.openConnection();
			uc.setDoInput(isRead);
			uc.setDoOutput(isWrite);
			uc.setUseCaches(false);
			uc.setAllowUserInteraction(false);
			uc.setRequestProperty("Content-Type", "application/octet-stream");

			uc.setRequestProperty("NCP-Version", "1");

			// With redirects disabled, a redirect reply reaches the caller as a response instead
			// of being followed.
			setNoRedirect (uc);

			if (dsidCookie != null)
			{
				uc.setRequestProperty("Cookie", dsidCookie);
			}
			else
			{
				// With no cached cookie, the lookup runs without forcing, so on IE no cookie
				// header is added.
				String dsid = Util.getZaldatixDSID(false);
				if (dsid != null)
				{
					uc.setRequestProperty("Cookie", dsid);
				}
			}

			if (Logger.isLogging ())
			{
				Logger.log ("src/Util.java", 899, Logger.Info,  "openURL: " + url.toString ());
			}

			return uc;
		}
    catch (Exception e)
    {
      // errors are always logged
      Logger.isLogging ();
      Logger.log ("src/Util.java", 902, Logger.Error,  "openURL exception: " + e.getMessage ());
		}
		return null;
	}

	// Unregister an applet and return the number of applet objects on this page
	public static int
	removeApplet (Applet a)
	{
		// Matches by toString() text rather than by reference and removes only the first match;
		// the remaining count is returned under the same lock.
		synchronized (applets)
		{
			for (int i = 0; i < applets.size (); i++)
			{
				Applet applet = (Applet) applets.elementAt (i);
				if (a.toString ().compareTo (applet.toString ()) == 0)
				{
					applets.removeElementAt(i);
					break;
				}
			}

			return applets.size ();
		}
	}

	public static void reset() {
		// After clearing, the next getZaldatixDSID call reads the cookie from the page or
		// parameters again.
		dsidCookie = null;
	}

	/**
	 * Resolve a relative resource name, which means remove all the .. and . from the resource
	 * name so that the resource name is a full path name.
	 *
	 * @param resource String of the resource name to be resolved
	 * @return The URL created from the resource name String
	 */
	public static URL resolveResource (String resource) {
		URL url = getOrigCodebase();
		if (url == null) {
			// errors are always logged
			Logger.isLogging ();
			Logger.log ("src/Util.java", 978, Logger.Error,  "Failed to get the original code base, cannot resolve resource name");
			return null;
		}

		String url_file = url.getFile();

		// Ensures the codebase path ends with '/' so a relative name joins as a child, not as a
		// sibling of the last segment.
		if (url_file.charAt(url_file.length()-1) != '/') {
			url_file = url_file + "/";
		}

		String file;

		if (resource.charAt(0) == '/') {
			file = resource;
		}
		else {
      file = url_file + resource;
		}

		String merged = mergeDotsAndSlashes (url.getProtocol () + "://" + url.getHost () + ":" +
			(url.getPort () > 0? url.getPort ():
			 (url.getProtocol ().equals ("https")? 443:80)) +
        file);

    try{
			return new URL (merged);
		}
		catch (MalformedURLException e) {
		}
		if (Logger.isLogging ()) {
			Logger.log ("src/Util.java", 1007, Logger.Info, "Malformed URL while resolving resource " + resource + " with URL " +
				merged);
		}
		return null;
	}

	/**
	 * Set the cookie
	 *
	 * @param c String of the cookie value
	 * @return void
	 */
	public static void setCookie (String c) {
		dsidCookie = c;
	}

	/**
	 * Calls setInstanceFollowRedirects(false) through reflection, caching the class and method
	 * after the first successful lookup. Non-HTTP connections are left unchanged, and lookup or
	 * invoke failures are logged and then ignored.
	 */
	public static void setNoRedirect (URLConnection uc)	{
		// setInstanceFollowRedirects is looked up and invoked via reflection.

		if (httpUrlConnectionClass == null) {
			try	{
				httpUrlConnectionClass = Class.forName ("java.net.HttpURLConnection");
			}
			catch (Exception e) {
				if (Logger.isLogging ()) {
					Logger.log ("src/Util.java", 843, Logger.Info, "Cannot find class java.net.HttpURLConnection");
				}
				return;
			}
		}
		if (!httpUrlConnectionClass.isInstance (uc)) {
			return;
		}
		
		if (setInstanceFollowRedirectsMethod == null) {
			try {
				Class parameterTypes[] = new Class[1];
				parameterTypes[0] = Boolean.TYPE;
				setInstanceFollowRedirectsMethod = httpUrlConnectionClass.getMethod ("setInstanceFollowRedirects", parameterTypes);
			}
			catch (Exception e) {
				if (Logger.isLogging ()) {
					Logger.log ("src/Util.java", 859, Logger.Info, "Cannot find method setInstanceFollowRedirects");
				}
				return;
			}
		}

		try	{
			Object args[] = new Object[1];
			args[0] = new Boolean (false);
      setInstanceFollowRedirectsMethod.invoke ((HttpURLConnection) uc, args);
		}
		catch (Exception e) {
			if (Logger.isLogging ()) {
				Logger.log ("src/Util.java", 872, Logger.Info, "Cannot invoke method setInstanceFollowRedirects for HttpURLConnection: " +
							e.getMessage ());
				}
			return;
		}
	}

	/**
	 * Set the read timeout
	 *
	 * @param timeout Read timeout value
	 * @return void
	 */
	public static void setReadTimeout (int timeout) {
		readTimeout = timeout;
	}


	static void
	stopThread
		(Thread workerThread)
	{
		// Default grace period of 5 seconds.
		stopThreadWithTimeout (workerThread, 5);
	}

	static void
	stopThread
		(Thread workerThread, int timeoutInSec)
	{
		stopThreadWithTimeout (workerThread, timeoutInSec);
	}

	/**
	 * Escalates in steps: join for the timeout, then interrupt and wait one more second, then
	 * Thread.stop. Null or finished threads are skipped, and so are threads whose ThreadGroup
	 * differs from the caller's. A timeoutInSec of 0 gives join(0), which waits until the thread
	 * ends.
	 */
	static void
	stopThreadWithTimeout
		(Thread workerThread, int timeoutInSec)
	{

		if (workerThread == null || !workerThread.isAlive())
		{
			return;
		}

		String name = workerThread.getName();

		if (Logger.isLogging())
		{
			Logger.log("src/Util.java", 770, Logger.Info, "Stop thread: {0} timeout {1}",
                                                                new Object[] {name, new Integer(timeoutInSec)});
		}

		// sanity checks first
		try {
		    Thread  current = Thread.currentThread();
			ThreadGroup currentGroup = current.getThreadGroup();
			ThreadGroup threadGroup = workerThread.getThreadGroup();
			if (currentGroup != threadGroup)
			{
				if (Logger.isLogging())
				{
					Logger.log("src/Util.java", 779, Logger.Info, "Cannot stop thread {0} grp {1}, my {3} grp {2} ",
									new Object[] {name, threadGroup, current, currentGroup});
				}
				return;
			}
		} catch (Throwable t)
		{
			// errors are always logged
			Logger.isLogging ();
			Logger.log("src/Util.java", 783, Logger.Error, "Caught throwable: " + t);
		}

		int timeout = timeoutInSec * 1000;

		try
		{
			Logger.isLogging ();
			Logger.log("src/Util.java", 792, Logger.Error, "Join thread {0}, timeout {1}, mem {2}",
							new Object[] {name, new Integer(timeout), new Long(Runtime.getRuntime().totalMemory())});

			workerThread.join(timeout);

			if (workerThread.isAlive())
			{
				workerThread.interrupt();
				workerThread.join(1000);
				if (workerThread.isAlive())
				{
					workerThread.stop();
					Logger.isLogging ();
					Logger.log("src/Util.java", 799, Logger.Error, "Stopped blocking thread " + name);
				}
			}
		}
		catch (Exception e)
		{
			// Reached when join throws, e.g. InterruptedException if the calling thread is
			// interrupted; the worker is then stopped at once.
			try
			{
				// just in case join failed - force it to stop right now
				workerThread.stop();
				Logger.isLogging ();
				Logger.log("src/Util.java", 805, Logger.Error, "Stopped blocking thread " + name);
			}
			catch (Throwable t)
			{
				// ignored
			}
		}
		catch (Throwable t)
		{
			Logger.isLogging ();
			Logger.log("src/Util.java", 809, Logger.Error, "Caught throwable: " + t);
		}
		
		if (Logger.isLogging ())
		{
			Logger.log("src/Util.java", 811, Logger.Info, "Thread stopped: " + name);
		}
	}

	// return a thread id, not the whole thread name like "thread 2"
	public static String threadName()
	{
		// Removes a leading "thread " in any letter case, e.g. "Thread 2" gives "2"; other names
		// are returned unchanged and a failure gives "Unknown".
		String threadName = null;

		try {
			threadName = Thread.currentThread().getName();
			int prefixLength = "thread ".length();
			if (threadName.regionMatches (true, 0, "thread ", 0, prefixLength))
			{
				threadName = threadName.substring(prefixLength);
			}
		} catch (Throwable t) {
			threadName = "Unknown";
		}

		return threadName;
	}

	public static String toString (byte[] b, int len)
	{
		// Renders at most the first 80 bytes; bytes are signed, so values from 0x80 are negative
		// and print as '.'.
		String s = "";
		if (len > 80) len = 80; /* limit it to 80 bytes max */
		for (int i = 0; i < len; i++)
		{
			byte c = b[i];
			// printable between 32 and 126.
			if (c > 31 && c < 127)
			{
				s += new Character ((char) c).toString ();
			}
			else
			{
				s += '.';
			}
		}
		return s;
	}

	/**
	 * Percent-escape every character of uri that appears in exclude.
	 *
	 */
	public static String uriEscape (String uri, String exclude) {
      // Each character found in exclude becomes '%' followed by its lowercase hex code, e.g. ' '
      // becomes "%20" and ':' becomes "%3a"; all other characters are copied as they are.
      String escaped = "";
      for (int i = 0; i < uri.length(); i++) {
		char chr = uri.charAt(i);
		if (exclude.indexOf(chr) >= 0) {
          escaped = escaped + '%' + Integer.toHexString(chr);
        }
        else {
          escaped += chr;
        }
      }
      return escaped;
    }

}
