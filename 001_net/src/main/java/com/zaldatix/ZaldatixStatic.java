package com.zaldatix;

import java.applet.Applet;
import java.applet.AppletContext;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

/**
 * A static utility class that handles the special transformations required
 * to run in the container.  These methods are called from the
 * instrumented classes in place of the standard calls for the same method.
 * Note that this is <b>not</b> multi-client safe since it uses several static
 * internal structures.
 */
public class ZaldatixStatic {
  private static String[] unusedTable = null;
  private static String unusedName = null;
  private static String unusedText = null;
  private static boolean unusedFlag = false;
  /**
   * Maps each caller ClassLoader to the ZaldatixClassLoader wrapping it. Entries are only ever
   * added in this class, so a wrapper lives as long as this class does. Hashtable is synchronized,
   * but a race can still create two wrappers for one loader, and the later put wins.
   */
  private static Hashtable loaderCache = new Hashtable();

  /**
   * Checks a given URL to see if it is allowed by the
   * container policy.
   *
   * @param my_url A zaldatix URL to check.
   */
  public static void checkDestination (ZaldatixURL my_url)
      throws SecurityException {
    // A signed container skips every destination check.
    if (ZaldatixConst.isSigned()) return;
    String my_host = my_url.getHost();
    try {
      // URLs whose translated form starts with "file:" are allowed without a host comparison. If
      // building that form fails, the exception is dropped and the host check below still runs.
      if (my_url.getHttpsUrl() != null &&
        my_url.getHttpsUrl().toString().indexOf("file:") == 0)
        return;
    } catch (MalformedURLException mue) {
    }
    // Decode the host first, so a proxy-encoded name is compared in its plain form.
    my_host = decodeHostname(my_host);
    String my_remote_host = ZaldatixConst.getRemoteHost();
    // With no remote host known, every destination passes. The comparison ignores case, so
    // "Example.COM" matches "example.com".
    if (my_remote_host != null && !my_remote_host.equalsIgnoreCase(my_host)) {
      String exception = "Security Exception, url host : " + my_host + 
        ", downloaded from : " + my_remote_host + " url: " + my_url.toString();
      // error-level messages are logged whether or not logging is enabled
      if (Logger.isLogging() || true) {
        Logger.log ("src/ZaldatixStatic.java", 236, Logger.Error, exception);
      }
      throw new SecurityException (exception);
    }
  }

  /**
   * Checks a given URL to see if it is allowed by the
   * container policy.
   *
   * @param my_url A URL to check.
   * @see ZaldatixStatic#checkDestination(ZaldatixURL)
   */
  public static void checkDestination (URL my_url) throws SecurityException {
    checkDestination(new ZaldatixURL(my_url));
  }

  /**
   * Helper method used in decoding hostnames in the proxy.
   */
  public static String decodeBase64(String encoded) {
    int charIndex = -1;
    int prev = 0;
    String s = "";
    String lookup = "0123456789ABCDEF";
    for (int i = 0; i < encoded.length(); i++) {
      char c = encoded.charAt(i);
      int val = 0;
      int decoded = 0;
      if (Character.isUpperCase(c)) {
	val = c - 'A';
      } else if (Character.isLowerCase(c)) {
	val = c - 'a' + 26;
      } else if (Character.isDigit(c)) {
	val = c - '0' + 52;
      } else if (c == '+') {
	val = 62;
      } else if (c == '/') {
	val = 63;
      } else continue;

      // Counts only the characters that were accepted, so skipped characters do not shift the
      // four-character grouping.
      charIndex++;

      switch(charIndex % 4) {
      // The first character of a group only carries bits into the next one and produces no output.
      case 0:
	prev = val;
	continue;

      case 1:
	// In every case the kept high bits plus the new bits stay within 0..255, so the hex digits
	// below index a table of 16 correctly.
	decoded = ((prev << 2) | (val >> 4));
	prev = val & 0xf;
	break;

      case 2:
	decoded = ((prev << 4) | (val >> 2));
	prev = val & 0x3;
	break;

      case 3:
	decoded = ((prev << 6) | val);
	prev=0;
	break;

      default:
	break;
      }

      // Non-printable bytes come out as two upper-case hex digits in angle brackets. For example,
      // 0 becomes "<00>" and 200 becomes "<C8>".
      if ((decoded >= 32 && decoded <= 126) || decoded == '\r' || decoded == '\n') {
	s += (char)decoded;
      } else {
	s += '<';
	s += lookup.charAt((decoded / 16) & 0xf);
	s += lookup.charAt(decoded & 0xf);
	s += '>';
      }
    }

    return s;
  }

  /**
   * Decodes the hostnames for the proxy.
   */
  public static String decodeHostname(String s) {
    String alphabet =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-.";

    if (s.charAt (0) != '.') {
      return s;
    }

    // ".b" means Base64 using the host-safe substitutes '.' for '=', '-' for '+' and '_' for '/'.
    // Those are mapped back before decoding.
    if (s.charAt (1) == 'b') {
      String enc = s.substring (2);
      enc = enc.replace ('.', '=');
      enc = enc.replace ('-', '+');
      enc = enc.replace ('_', '/');
      s = decodeBase64 (enc);
      return s;
    }

    // Any other scheme rotates each character back through the 64-character alphabet by its
    // position after the two-character prefix. Example: ".xBD" decodes to "BC", because 'B' is
    // shifted by 0 and 'D' by 1.
    String out = "";
    for (int i = 2; i < s.length (); i++) {
      char c = s.charAt (i);
      int index = alphabet.indexOf (c);
      // Characters outside the alphabet pass through and still use up a position.
      if (index < 0) {
	// Simply append this character.
	out = out + String.valueOf(c);
	continue;
      }

      int shifted = index - (i - 2);
      // Wraps once around the alphabet. Example: 'A' in the second position becomes '.', since
      // 0-1+64=63.
      if (shifted < 0)
	shifted = shifted + alphabet.length ();
      out = out + String.valueOf (alphabet.charAt (shifted));
    }

    return out;
  }

  /**
   * Replaces every '.' with the three characters "%2f". Example: "a.b" becomes "a%2fb".
   */
  private static String escapeDots (String s) {
    StringBuffer sb = new StringBuffer ("");
    for (int i=0; i<s.length(); i++) {
      char c = s.charAt (i);
      if (c == '.') {
	sb.append ("%2f");
      } else {
	sb.append (c);
      }
    }
    return (sb.toString());
  }
  
  /**
   * Get the address from a DatagramPacket
   *
   * @param dp The DatagramPacket to get the address from.
   * @return The ZaldatixInetAddress that is the address from the DatagramPacket.
   */
  public static ZaldatixInetAddress getAddress (DatagramPacket dp) {
    return (new ZaldatixInetAddress(dp.getAddress()));
  }
  
  /**
   * Get a resource bundle.
   *
   * @param s The resource name.
   * @return The resuorce bundle.
   * @exception MissingResourceException If no bundle can be found.
   */
  public static ResourceBundle getBundle(String s) throws MissingResourceException {
    // Outside the Sun JVM the bundle is looked up without the applet class loader.
    if (!isSunJvm())
      return getBundleNoClassLoader (s, Locale.getDefault());
    return (getBundle(s, Locale.getDefault(),
          Util.getAppletClassLoader()));
  }
  
  /**
   * Get a resource bundle.
   *
   * @param s The resource name.
   * @param l The Locale to get the resource with.
   * @return The resource bundle.
   * @exception MissingResourceException If no bundle can be found.
   */
  public static ResourceBundle getBundle(String s, Locale l) throws MissingResourceException {
    if (!isSunJvm())
      return getBundleNoClassLoader (s, l);
    return (getBundle(s, l, Util.getAppletClassLoader()));
  }
  
  /**
   * Get a resource bundle. Wraps the given ClassLoader in a
   * ZaldatixClassLoader, caches it, and uses it.
   *
   * @param s The resource name.
   * @param l The Locale to get the resource with.
   * @param cl The ClassLoader to use.
   * @return The resource bundle.
   * @exception MissingResourceException If no bundle can be found.
   */
  public static ResourceBundle getBundle(String s, Locale l, 
	    ClassLoader cl) throws MissingResourceException {
    ResourceBundle rb = null;
    ZaldatixClassLoader myLoader = null;
    // Only the Sun JVM wraps the loader. Elsewhere myLoader stays null and the plain lookups below
    // are used.
    if (isSunJvm()) {
      myLoader = (ZaldatixClassLoader)loaderCache.get (cl);
      if (myLoader == null) {
	if (Logger.isLogging()) {
	  Logger.log ("src/ZaldatixStatic.java", 943, Logger.Info, "Creating a new ZaldatixClassLoader");
	}
	// If creating the wrapper fails, nothing is cached and the plain lookup below is used instead.
	try {
	  myLoader = new ZaldatixClassLoader (cl);
	  loaderCache.put (cl, myLoader);
	} catch (Exception e) {
	  if (Logger.isLogging()) {
	    Logger.log ("src/ZaldatixStatic.java", 949, Logger.Info, "Failed to create a ZaldatixClassLoader: " + e);
	  }
	  myLoader = null;
	}
      } else {
	if (Logger.isLogging()) Logger.log ("src/ZaldatixStatic.java", 953, Logger.Info, "Using existing loader");
      }
    }

    // Relative names are tried as given first. The DanaInfo form is tried only when that lookup
    // finds nothing; a failure there propagates as MissingResourceException.
    if (myLoader == null) {
      // If we have a relative path, try without DanaInfo
      if (isRelativePath(s)) {
	try {
	  rb = ResourceBundle.getBundle (s, l, cl);
	} catch (MissingResourceException mre) {
	  rb = null;
	}
      }
      if (rb == null) {
	rb = ResourceBundle.getBundle(addDanaInfo(s), l, cl);
      }
      return (rb);
    }

    rb = ResourceBundle.getBundle (s, l, myLoader);
    if (rb != null) {
      if (Logger.isLogging()) 
	Logger.log ("src/ZaldatixStatic.java", 976, Logger.Info, "getBundle succeeded for " + s);
    } else {
      if (Logger.isLogging()) 
	Logger.log ("src/ZaldatixStatic.java", 978, Logger.Info, "getBundle returned null for " + s);
    }
    return (rb);
  }
  
  /**
   * Get a resource bundle when you don't have a ClassLoader
   *
   * @param s The resource name.
   * @param l The Locale to get the resource with.
   * @return The resource bundle.
   * @exception MissingResourceException If no bundle can be found.
   */
  public static ResourceBundle getBundleNoClassLoader(String s, Locale l) 
    throws MissingResourceException {
    // Same order as the ClassLoader variant: the plain relative name first, then the name with
    // DanaInfo inserted.
    ResourceBundle rb = null;
    // If we have a relative path, try without DanaInfo
    if (isRelativePath(s)) {
      try {
        rb = ResourceBundle.getBundle (s, l);
      } catch (MissingResourceException mre) {
        rb = null;
      }
    }
    if (rb == null) {
      rb = ResourceBundle.getBundle(addDanaInfo(s), l);
    }
    return rb;
  }
  
  /**
   * Get the file from a URL.
   *
   * @param u The URL to get the file from.
   * @return The file of the URL.
   */		
  public static String getFile(URL u) {
    // Any failure while translating yields "" rather than an exception, so callers cannot tell it
    // apart from an empty file part.
    try {
      return (new ZaldatixURL(u)).getUrl().getFile();
      
    } catch (Exception e) {
      return "";
    }
  }
	
  /**
   * Get the host from a URL.
   *
   * @param u The URL to get the host from.
   * @return The host of the URL.
   */		
  public static String getHost(URL u) {
    try {
      return (new ZaldatixURL(u)).getUrl().getHost();
      
    } catch (Exception e) {
      return "";
    }
  }
		
  /**
   * Get the port from a URL.
   *
   * @param u The URL to get the port from.
   * @return The port of the URL.
   */		
  public static int getPort(URL u) {
    // Returns -1 on failure, the same value URL.getPort uses for "no port".
    try {
      return (new ZaldatixURL(u)).getUrl().getPort();
      
    } catch (Exception e) {
      return -1;
    }
  }
  
  /**
   * Get the protocol of a URL.
   *
   * @param u The URL to get the protocol from.
   * @return The protocol of the URL.
   */		
  public static String getProtocol(URL u) {
    try {
      return (new ZaldatixURL(u)).getUrl().getProtocol();
      
    } catch (Exception e) {
      Logger.log("src/ZaldatixStatic.java", 181, e);
      return "";
    }	
  }
  
  /**
   * Get a resource using a URL.
   *
   * @param c The class to get the resource from.
   * @param s A string of the URL to resolve.
   * @return A resolved URL.
   */		
  public static URL getResource(Class c, String s) {
    // A URL that already contains "DanaInfo" has been translated before and is returned as-is, so
    // the translation is never applied twice.
    URL url = c.getResource (s);
    if (url == null || url.toString().indexOf ("DanaInfo") >= 0) return (url);
    try {
      url = translateURL (url);
    } catch (MalformedURLException mue) {
      // The error is logged unconditionally, and the caller sees null as if the resource were
      // absent.
      if (Logger.isLogging() || true) 
	Logger.log ("src/ZaldatixStatic.java", 746, Logger.Error,
		    "Malformed url in getResource: " + mue);
      url = null;
    }
    return (url);
  }
  
  /**
   * Get a resource using a URL.
   *
   * @param l The ClassLoader that is being used.
   * @param s A string of the URL to resolve.
   * @return A resolved URL.
   */		
  public static URL getResource (ClassLoader l, String s) {
    return (getResource (l, s, true));
  }
   
  /**
   * Get a resource using a URL.
   *
   * @param l The ClassLoader that is being used.
   * @param s A string of the URL to resolve.
   * @param reloadResource whether the translated URL is looked up again
   *    through the ClassLoader; getResourceAsStream(ClassLoader, String)
   *    passes false.
   * @return A resolved URL.
   */		
  public static URL getResource (ClassLoader l, String s, boolean reloadResource) {
    URL url = null;
    if (isRelativePath (s)) url = l.getResource (s);
    if (url != null) return url;

    if (Logger.isLogging()) Logger.log ("src/ZaldatixStatic.java", 801, Logger.Info, "getResource Resolving resource: " + s);
    // On the Sun JVM, escape '?' and '=' before resolving the resource.
    if (Util.isSunJVM ()) s = Util.uriEscape(s, "?=");
    url = Util.resolveResource (s);
    if (url != null) {
      if (Logger.isLogging())
	Logger.log ("src/ZaldatixStatic.java", 809, Logger.Info, "Resolved resource URL: " + url.toString());
      try {
        url = translateURL(url);
        // When reloadResource is set, the translated path is looked up again through the loader,
        // which may return null.
        if (reloadResource) {
          url = l.getResource(url.getFile());
        }
      } catch (MalformedURLException mue) {
        url = null;
      }
    } else {
      if (Logger.isLogging())
      Logger.log ("src/ZaldatixStatic.java", 819, Logger.Info, "Failed to resolve resource: " + s);
    }
    return (url);
  }

  
  /**
   * Gets a resource as an input stream.
   *
   * @param l The ClassLoader that is being used.
   * @param s An input stream.
   * @return The resource as an input stream.
   */		
  public static InputStream getResourceAsStream(ClassLoader l, String s) {
    return (getResourceAsStreamImpl (l, s, true));
  }

  /**
   * The translated URL is opened directly, without the loader re-lookup. The loader is asked for
   * the untranslated name only when canUseCl is set.
   */
  public static InputStream getResourceAsStreamImpl(ClassLoader l, String s, boolean canUseCl) {
    URL resURL = getResource (l, s, false);
    if (resURL != null) {
      if (Logger.isLogging()) Logger.log ("src/ZaldatixStatic.java", 764, Logger.Info, "Getting resource stream from " + resURL.toString());
      try {
        InputStream iis = resURL.openStream();
        if (Logger.isLogging()) Logger.log ("src/ZaldatixStatic.java", 767, Logger.Info, "Got stream: " + iis);
        return iis;
      } catch (Exception e) {
        if (Logger.isLogging()) 
          Logger.log ("src/ZaldatixStatic.java", 771, Logger.Info, "Failed to open a stream to " + resURL.toString() + ": " + e);
      }
    }
    if (!canUseCl) return (null);
    return (l.getResourceAsStream (s));
  }

  /**
   * Invokes a method, routing JSObject eval, getMember and getWindow calls
   * through the handlers in this class.
   *
   * @param m The method to invoke.
   * @param o The object to invoke the method on.
   * @param args The arguments of the call.
   * @return The result of the call.
   */
  public static Object invokeMethod (Method m, Object o, Object[] args)
      throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
    if (Logger.isLogging()) {
      try {
        if (Logger.isLogging()) Logger.log ("src/ZaldatixStatic.java", 570,
          Logger.Info, "invokeMethod: " + m + " : " + o + " : " + (args == null ? 0 : args.length));
      } catch (Exception e) {
        if (Logger.isLogging()) Logger.log ("src/ZaldatixStatic.java", 573,
          Logger.Info, "invokeMethod: " + m + " : (null)" + " : " + (args == null ? 0 : args.length));
      }
    }
    // These signature checks must match isInvokeOverridden. The indexOf(...) > 0 test relies on
    // Method.toString beginning with the modifiers and return type.
    String signature = m.toString();
    if (signature.indexOf("netscape.javascript.JSObject.eval(java.lang.String)") > 0)
      return (jsEval((JSObject) o, (String) args[0]));
    if (signature.indexOf("netscape.javascript.JSObject.getMember(java.lang.String)") > 0)
      return (jsGetMember((JSObject) o, (String) args[0]));
    if (signature.indexOf("netscape.javascript.JSObject.getWindow") > 0) {
      // Looked up before the branches because either applet branch may substitute it.
      Applet applet = Util.getFirstApplet();
      // an applet without a working parameter lookup is replaced by the first applet
      if (args[0] instanceof ZaldatixApplet) {
        // The parameter lookup serves only as a probe. A NullPointerException from it swaps in the
        // first applet before getWindow is invoked.
        try {
          ((Applet) args[0]).getParameter("zaldatix-code-base");
        } catch (NullPointerException npe) {
          args[0] = applet;
        }
        return (m.invoke(o, (Applet) args[0]));
      }
      if (args[0] instanceof ZaldatixJApplet) {
        try {
          ((JApplet) args[0]).getParameter("zaldatix-code-base");
        } catch (NullPointerException npe) {
          args[0] = (JApplet) applet;
        }
        return (m.invoke(o, (JApplet) args[0]));
      }
    }
    return (m.invoke(o, args));
  }

  /**
   * Checks whether an applet parameter belongs to the container.
   *
   * @param param The parameter name.
   * @return True for MAYSCRIPT and parameters starting with "zaldatix-".
   */
  public static boolean isDSParam (String param) {
    // "MAYSCRIPT" matches in any case, while the "zaldatix-" prefix is case-sensitive.
    if (param.equalsIgnoreCase("MAYSCRIPT"))
      return true;
    if (param.startsWith("zaldatix-"))
      return true;
    return false;
  }
  
  /**
   * Checks to see if a method call is to be overridden by the system.
   *
   * @param m A method.
   * @return True if the method is to be overridden by the
   * system.
   */		
  public static boolean isInvokeOverridden (Method m) {
    // Must stay in step with the signatures handled in invokeMethod. A call reported as overridden
    // but not handled there is passed to Method.invoke unchanged.
    if (!(m.toString().indexOf(
          "netscape.javascript.JSObject.eval(java.lang.String)") > 0 ||
          m.toString().indexOf(
          "netscape.javascript.JSObject.getMember(java.lang.String)") > 0 ||
          m.toString().indexOf(
          "netscape.javascript.JSObject.getWindow") > 0)) {
      if (Logger.isLogging()) Logger.log ("src/ZaldatixStatic.java", 557,
        Logger.Info, "isInvokeOverridden: not overriding call to " + m.toString());
      return false;
    }
    if (Logger.isLogging()) Logger.log ("src/ZaldatixStatic.java", 552,
      Logger.Info, "isInvokeOverridden: will override call to " + m.toString());
    return (true);
  }
  
  /** 
   * Checks to see whether the URL is a relative path or a fully qualified
   * path.
   *
   * @param urlPath A URL path to check.
   * @return True or false based on whether the URL is relative.
   */		
  private static boolean isRelativePath (String urlPath) {
    if (urlPath.charAt (0) == '/' ||
        urlPath.startsWith("../") ||
        urlPath.startsWith ("http:") ||
        urlPath.startsWith ("https:")  ||
        urlPath.startsWith ("jar:"))
      return false;
    return true;
  }
	
  /**
   * Calls a JavaScript function after removing the ",CT=txt" markers
   * that follow DanaInfo in string arguments.
   *
   * @param jso The JavaScript client.
   * @param s The name of the function to be called.
   * @param objs The arguments.
   * @return An object that resulted from the execution of the JavaScript.
   */		
  public static Object jsCall (JSObject jso, String s, Object[] objs) {
    if (Logger.isLogging()) 
      Logger.log ("src/ZaldatixStatic.java", 387, Logger.Info, "[JavaScript] jso: " + jso + " jsCall: " + s + ": " + (objs == null ? 0 : objs.length));
    // A null JavaScript object makes the call a no-op returning null.
    if (jso==null) {
      return null;
    }
    if (objs != null) {
      // String arguments are rewritten in place, so the caller's array is changed too.
      for (int i=0; i<objs.length; i++) {
        Object arg = objs[i];
        if (arg instanceof String) {
          // Each pair is a start marker and the end marker removed after it: in plain form,
          // upper-case percent-encoded and lower-case percent-encoded.
          String knownDSI[][] = {{",DanaInfo=", ",CT=txt"}, {"%2CDanaInfo%3D", "%2CCT%3Dtxt"},
              {"%2cDanaInfo%3d", "%2cCT%3dtxt"}};
          String str = (String) arg;
          int indexOfDanaInfo = 0;
          if (Logger.isLogging()) Logger.log("src/ZaldatixStatic.java", 404, Logger.Info, "objs[" + i + "]: " + str);
          // Removes the end marker after every start marker but keeps the DanaInfo part. Example:
          // "/a,DanaInfo=h,CT=txt/b" becomes "/a,DanaInfo=h/b".
          while (true) {
            boolean found = false;
            for (int j=0; j<knownDSI.length; j++) {
              int tmpIndexOfDanaInfo = str.indexOf (knownDSI[j][0], indexOfDanaInfo);
              // A start marker at index 0 is not treated as found.
              if (tmpIndexOfDanaInfo > 0) {
                int tmpIndexOfEndDanaInfo = str.indexOf (knownDSI[j][1],
                    tmpIndexOfDanaInfo);
                if (tmpIndexOfEndDanaInfo > 0) {
                  str = str.substring (0, tmpIndexOfEndDanaInfo) +
                      str.substring (tmpIndexOfEndDanaInfo+knownDSI[j][1].length());
                  // The cursor only moves forward, past the end marker's old position or past the
                  // start marker, so the loop ends once no start marker is found at or beyond it.
                  indexOfDanaInfo = tmpIndexOfEndDanaInfo;
                } else
                  indexOfDanaInfo = tmpIndexOfDanaInfo + knownDSI[j][0].length();
                found = true;
                break;
              }
            }
            if (!found) break;
          }
          objs[i] = str;
        }
      }
    }
    return (jso.call(s, objs));
  }
	
  /**
   * Escapes single quotes and backslashes so the text can be placed in a
   * single-quoted JavaScript string.  Used as a helper to jsEval.
   *
   * @param JS The text to be escaped.
   * @return JS with single quotes and backslashes escaped.
   */		
  private static String escapeQuotes (String JS) {
    // Delimiters are returned as tokens of their own, so each quote or backslash is escaped on its
    // own. Example: it's becomes it\'s and a\b becomes a\\b.
    StringTokenizer st = new StringTokenizer (JS, "\\\'", true);
    StringBuffer sb = new StringBuffer ();

    while (st.hasMoreTokens()) {
      String tok = st.nextToken ();
      if (tok.compareTo ("\'") == 0) {
	sb.append ("\\'");
      } else if (tok.compareTo ("\\") == 0) {
	sb.append ("\\\\");
      } else {
	sb.append (tok);
      }

    }

    return (sb.toString());
  }
	
  /**
   * Used to capture a JavaScript eval.
   *
   * @param jso The JavaScript client.
   * @param JS The JavaScript to be eval'ed.
   * @return An object that came from the evaluation of the given JavaScript.
   */		
  public static Object jsEval(JSObject jso, String JS) {
    // Tabs become spaces before line breaks become tabs. In the other order the converted line
    // breaks would turn into spaces as well. After this step the script holds no CR or LF inside
    // the single-quoted literal.
    JS = JS.replace('\t', ' ');
    JS = JS.replace('\n', '\t');
    JS = JS.replace('\r', '\t');
        
    // Remove DanaInfo and text
    if (JS.indexOf(",DanaInfo=") > 0) {
      int indexOfCT = JS.indexOf(",CT=txt+");

      if (indexOfCT > 0) {
        // Skips 7 characters, the length of ",CT=txt". The '+' that followed stays in place.
        JS = JS.substring(0, indexOfCT) + JS.substring(indexOfCT + 7);
      }
    }

    try {
      // The escaped text becomes a single-quoted argument to the page function DanaEvalStrange,
      // and its result is evaluated. Any exception from eval yields null.
      JS = "eval(DanaEvalStrange('"+escapeQuotes (JS)+"'))";
      if (Logger.isLogging()) Logger.log ("src/ZaldatixStatic.java", 376, Logger.Info, "[JavaScript] jsEval: " + JS);
      return (jso.eval(JS));
    } catch (Exception e) {
      if (Logger.isLogging()) Logger.log ("src/ZaldatixStatic.java", 380, Logger.Info, "jsEval exception: " + e.getMessage());
      return null;
    }
  }
	
  /**
   * Used to capture a JavaScript getMember; the "cookie" member is read
   * through DanaGetCookie.
   *
   * @param jso The JavaScript client.
   * @param s The name of the member.
   * @return An object that was the result of the JavaScript provided.
   */		
  public static Object jsGetMember(JSObject jso, String s) {
    // Reads of "cookie" go through the page's DanaGetCookie function on the first applet's window.
    // Every other member, and every failed attempt, falls through to a plain getMember.
    if (jso != null && s != null && s.equals("cookie")) {
      if (Logger.isLogging()) Logger.log ("src/ZaldatixStatic.java", 456,
        Logger.Info, "[JavaScript] jsGetMember called with \"cookie\" member");
      try {
        Applet applet = Util.getFirstApplet();
        if (applet == null) {
          if (Logger.isLogging() || true) Logger.log ("src/ZaldatixStatic.java", 460,
            Logger.Error, "Failed to get the applet");
        } else {
          JSObject window = JSObject.getWindow (applet);
          if (window != null) {
            // Outside the Sun JVM the script reads window.document and ignores jso. On the Sun
            // JVM, jso is passed as the argument.
            if (!Util.isSunJVM ()) {
              String script = "DanaGetCookie(window.document);";
              if (Logger.isLogging()) 
                Logger.log ("src/ZaldatixStatic.java", 472, Logger.Info, "Calling eval with: " + script);
              return (window.eval (script));
            }
            Object [] args = { jso };
            if (Logger.isLogging())
              Logger.log ("src/ZaldatixStatic.java", 476, Logger.Info, "Calling DanaGetCookie");
            return (window.call ("DanaGetCookie", args));
          } else {
            if (Logger.isLogging() || true) Logger.log ("src/ZaldatixStatic.java", 466,
              Logger.Error, "Failed to get the window");
          }
        }
      } catch (Exception e) {
        if (Logger.isLogging() || true) Logger.log ("src/ZaldatixStatic.java", 481,
          Logger.Error, 
          "[JavaScript] jsGetMember exception while calling DanaGetCookie: " + 
          e);
      }
    }
    if (jso != null && s != null && Logger.isLogging()) Logger.log ("src/ZaldatixStatic.java", 489,
      Logger.Info, "[JavaScript] jsGetMember: get member " + s + " on object " + jso.toString());
    return jso.getMember(s);
  }
	
  /**
   * Remove a JavaScript member from the DOM.
   *
   * @param jso The JavaScript client.
   * @param s The JavaScript member to be removed from the DOM.
   */		
  public static void jsRemoveMember (JSObject jso, String s) {
    if (Logger.isLogging()) Logger.log ("src/ZaldatixStatic.java", 442, Logger.Info, "[JavaScript] jsRemoveMember: " + s);
    jso.removeMember(s);
  }
	
  /**
   * Sets a member in the JavaScript DOM.
   *
   * @param jso The JavaScript client.
   * @param s The name of the member to be set.
   * @param value The object that is to be set.
   */		
  public static void jsSetMember (JSObject jso, String s, Object value) {
    // Writes of "cookie" go through DanaPutCookie with a trailing 0. The method returns only after
    // that call. A missing applet or window, or any exception (including a non-String value here),
    // falls through to a plain setMember.
    if (jso != null && s != null && s.equals ("cookie")) {
      if (Logger.isLogging()) Logger.log ("src/ZaldatixStatic.java", 500,
        Logger.Info, "[JavaScript] jsSetMember called with \"cookie\" member");
      try {
        Applet applet = Util.getFirstApplet ();
        if (applet == null) {
          if (Logger.isLogging() || true) Logger.log ("src/ZaldatixStatic.java", 504,
            Logger.Error, "Failed to get the applet");
        } else {
          JSObject window = JSObject.getWindow (applet);
          if (window != null) {
            if (!Util.isSunJVM ()) {
              String script = 
                "DanaPutCookie(window.document, '" +
                escapeQuotes (String.valueOf ((String) value)) + "', 0);";
              if (Logger.isLogging()) 
                Logger.log ("src/ZaldatixStatic.java", 517, Logger.Info, "Calling eval with DanaPutCookie");
              window.eval (script);
            } else {
              Object [] args = { jso, value, new Integer (0) };
              if (Logger.isLogging()) Logger.log ("src/ZaldatixStatic.java", 522,
                Logger.Info, "Calling DanaPutCookie");
              window.call ("DanaPutCookie", args);
            }
            return;
          } else
            if (Logger.isLogging() || true) Logger.log ("src/ZaldatixStatic.java", 510,
              Logger.Error, "Failed to get the window");
        }
      } catch (Exception e) {
        if (Logger.isLogging() || true) Logger.log ("src/ZaldatixStatic.java", 528,
          Logger.Error, 
          "[JavaScript] jsSetMember exception while calling DanaPutCookie: " + e);
      }
    }
    if (jso != null && s != null && value != null &&
        Logger.isLogging()) Logger.log ("src/ZaldatixStatic.java", 536,
      Logger.Info, "[JavaScript] jsSetMember: set member " + s + " to value " + value + 
        " on object " + jso.toString());
    jso.setMember(s, value);
  }
	
  /**
   * Sets a JavaScript slot in the DOM.
   *
   * @param jso The JavaScript client.
   * @param index The index of the slot.
   * @param value The object to set to the specified index.
   */		
  public static void jsSetSlot (JSObject jso, int index, JSObject value) {
    if (Logger.isLogging()) Logger.log ("src/ZaldatixStatic.java", 447,
      Logger.Info, "[JavaScript] jsSetSlot: " + index + ": " + value);
    jso.setSlot(index, value);
  }

  /**
   * Relative names are tried with the loader first. Otherwise the name is resolved, translated and
   * loaded by the translated file path. A malformed translation ends in ClassNotFoundException.
   */
  public static Class loadClass (ClassLoader loader, String className)
      throws ClassNotFoundException {
    if (isRelativePath (className)) {
      try {
        return (loader.loadClass (className));
      } catch (ClassNotFoundException e) {
        if (Logger.isLogging()) {
          Logger.log ("src/ZaldatixStatic.java", 833, Logger.Info, "Class not found for " + className);
        }
      }
    }
    URL clsURL = null;
    if (Logger.isLogging()) Logger.log("src/ZaldatixStatic.java", 841, Logger.Info, "loadClass resolving resource: " + className);
    clsURL = Util.resolveResource (className);
    if (clsURL != null) {
      if (Logger.isLogging()) {
        Logger.log ("src/ZaldatixStatic.java", 846, Logger.Info, "Resolved class name to URL: " + clsURL.toString());
      }
      try {
        clsURL = translateURL (clsURL);
        return (loader.loadClass (clsURL.getFile()));
      } catch (MalformedURLException mue) { }
    } else {
      if (Logger.isLogging()) {
        Logger.log ("src/ZaldatixStatic.java", 855, Logger.Info, "Failed to resolve class name: " + className);
      }
    }
    throw (new ClassNotFoundException ("Failed to find class: " + 
      className));
  }
  
  /**
   * Open a url connection.
   *
   * @param url The URL to open the connection to.
   * @return The URLConnection to the URL.
   * @exception IOException Passed on from the standard openConnection.
   */
  public static URLConnection openConnection(URL url) throws IOException {
    if (Logger.isLogging()) Logger.log ("src/ZaldatixStatic.java", 143, Logger.Info, "openConnection: " + url);
    ZaldatixURL zaldatixURL = new ZaldatixURL(url);
    checkDestination(zaldatixURL);
    return(zaldatixURL.getHttpsUrl().openConnection());
  }
  
  /**
   * Open a url stream.
   *
   * @param url  The URL to open the stream to.
   * @return An InputStream from the URL resource.
   * @exception IOException Passed on from the standard openStream.
   */
  public static InputStream openStream(URL url) throws IOException {
    if (Logger.isLogging ()) Logger.log ("src/ZaldatixStatic.java", 136, Logger.Info, "openStream: " + url);
    ZaldatixURL zaldatixURL = new ZaldatixURL(url);
    checkDestination(zaldatixURL);
    return(zaldatixURL.getHttpsUrl().openStream());
  }

  /**
   * Read a byte from an input stream.
   *
   * @param in An InputStream.
   * @return One byte read from the InputStream.
   * @exception IOException If the read fails.
   */
  public static byte readByte (InputStream in) throws IOException {
    // End of stream is reported as a plain IOException, unlike the EOFException from readInt and
    // readShort.
    int value = in.read();
    if (value < 0) {
      throw (new IOException ("Read byte error"));
    }
    return ((byte) value);
  }
  
  /**
   * Read an integer from an input stream.
   *
   * @param in An InputStream.
   * @return One integer read from the InputStream.
   * @exception IOException If the read fails.
   */
  public static int readInt (InputStream in) throws IOException {
    int valn[] = new int [4];

    for (int i=0; i < 4; i++) {
      valn[i] = in.read ();
      if (valn[i] < 0) {
        throw (new EOFException ("EOF"));
      }
    }
 
    return ((valn [3] << 24) +
        (valn [2] << 16) +
        (valn [1] << 8) +
        valn [0]);
  }
  
  /**
   * Read a short from an input stream.
   *
   * @param in An InputStream.
   * @return One short read from the InputStream.
   * @exception IOException If the read fails.
   */
  public static short readShort (InputStream in) throws IOException {
    int valn[] = new int [2];

    valn[0] = in.read ();
    if (valn[0] < 0) {
      throw (new EOFException ("EOF"));
    }

    valn[1] = in.read ();
    if (valn[1] < 0) {
      throw (new EOFException ("EOF"));
    }
    return ((short)((valn [1] << 8) +
      valn [0]));
  }

  /**
   * Read n bytes from an input stream.
   *
   * @param in An InputStream.
   * @param buff A buffer to read the bytes into.
   * @param offset Where in the buffer to start reading.
   * @param requestedLen how many bytes to read.
   * @exception IOException If the read fails.
   */
  public static void readn (InputStream in, byte[] buff, int offset, 
      int requestedLen) throws IOException {
    int readLen = 0;
    while (readLen < requestedLen) {
      int tmpReadLen = in.read(buff, offset + readLen, requestedLen - readLen);
      if (tmpReadLen < 0)
        throw new EOFException("EOF");
      if (tmpReadLen == 0 && Logger.isLogging())
        Logger.log("src/ZaldatixStatic.java", 92, Logger.Info, "readn: got a zero-length read " +
          " after reading " + readLen + " bytes of " +
          requestedLen + ", trying again...");
      readLen += tmpReadLen;
    }
  }
	
  /**
   * Adds the string DanaInfo to a string of the URL.
   *
   * @param s A string of the URL.
   * @return A string of the URL with DanaInfo.
   */		
  private static String addDanaInfo (String s) {
    // Names without a '/' are returned unchanged.
    if (s.indexOf("/") < 0)
      return (s);

    if (s.indexOf (",DanaInfo=") < 0) {

    	// The marker goes before the last path segment. Example: "com/x/Res" with remote host
    	// "a.b" becomes "com/x,DanaInfo=a%2fb,CT=java+/Res".
    	String theRemoteHost = escapeDots(ZaldatixConst.getRemoteHost());
    	String danaInfoTxt = ",DanaInfo=" + theRemoteHost + ",CT=java+";

      int lastSlash = s.lastIndexOf('/');
      String withDanaInfo = s.substring(0, lastSlash);
      withDanaInfo += danaInfoTxt;
      withDanaInfo = withDanaInfo + s.substring(lastSlash, s.length());
      s = withDanaInfo;

    }

    return s;
  }
  
  /**
   * Set the address of a DatagramPacket to the given ZaldatixInetAddress.
   *
   * @param dp The DatagramPacket to set the address on.
   * @param nia The ZaldatixInetAddress to set the address from.
   */
  public static void setAddress (DatagramPacket dp, ZaldatixInetAddress nia) {
    // An unresolvable host is logged and leaves the packet's address unchanged.
    try {
      dp.setAddress(InetAddress.getByName(nia.getHostName()));
    } catch (UnknownHostException uhe) {
      if (Logger.isLogging() || true) Logger.log ("src/ZaldatixStatic.java", 706, Logger.Error,
        "UnknownHostException for host " + nia.getHostName() + " while setting " +
        "DatagramPacket address");
    }
  }
		 		
  /**
   * Set the request property of a Java client.
   *
   * @param httpconn The HttpURLConnection.
   * @param key The field name.
   * @param value The field value.
   */		
  public static void setRequestProperty (HttpURLConnection httpconn,
      String key, String value) {
    // A Cookie header (name in any case) that carries no "DSID=" gets the DSID cookie prepended.
    // Example: "a=1" becomes dsid + "; DSCK:a=1". Without a DSID the value is sent unchanged.
    if (httpconn instanceof HttpURLConnection &&
        "Cookie".equalsIgnoreCase(key) &&
        value != null &&
        value.indexOf ("DSID=") < 0) {
      String dsid = Util.getZaldatixDSID (true);
      if (dsid != null) {
        value = dsid + "; DSCK:" + value;
        if (Logger.isLogging()) Logger.log ("src/ZaldatixStatic.java", 354,
          Logger.Info, "setRequestProperty - dsid cookie found  ");
      } else if (Logger.isLogging()) Logger.log ("src/ZaldatixStatic.java", 356,
        Logger.Info, "setRequestProperty - dsid cookie not found  ");
      httpconn.setRequestProperty(key, value);
    } else {
      httpconn.setRequestProperty(key, value);
    }

  }

  /**
   * Set the request property of a Java client.
   *
   * @param urlc The URLConnection.
   * @param key The field name.
   * @param value The field value.
   */		
  public static void setRequestProperty (URLConnection urlc, 
      String key, String value) {
    // Non-HTTP connections skip the cookie handling.
    if (urlc instanceof HttpURLConnection)
      setRequestProperty((HttpURLConnection) urlc, key, value);
    else
      urlc.setRequestProperty(key, value);
  }
	
  /**
   * Shows a URL through the specified applet context using the specified target
   *
   * @param ac The AppletContext.
   * @param u The URL to show.
   */		
  public static void showDocument(AppletContext ac, URL u) {
    showDocument (ac, u, null);
  }

  /**
   * Shows a URL through the specified applet context using the specified
   * target.
   *
   * @param ac The AppletContext.
   * @param u The URL to show.
   * @param target The target. 
   */		
  public static void showDocument(AppletContext ac, URL u,
      String target) {
    // Any failure is logged and nothing is shown. No exception reaches the caller.
    try {
      if (Logger.isLogging()) Logger.log ("src/ZaldatixStatic.java", 1040, Logger.Info,
        "Show document " + u + " : " + target);
      String uurl = u.toString ();
      // URLs that already carry ",DanaInfo=" are not translated again.
      if (uurl.indexOf (",DanaInfo=") < 0) {
        u = translateURL (u);
        uurl = u.toString ();
      }
      if (Logger.isLogging()) Logger.log ("src/ZaldatixStatic.java", 1047,
        Logger.Info, "URL is: " + u.toString());

      // Only the first ",CT=txt" is removed, and only when it appears after index 0.
      String badtext = ",CT=txt";
      int badindex = uurl.indexOf (badtext);
      if (badindex > 0)
        u = new URL (uurl.substring (0, badindex) +
          uurl.substring (badindex+badtext.length()));
      if (target != null)
        ac.showDocument (u, target);
      else
        ac.showDocument (u);
    } catch (Exception e) {
      Logger.log ("src/ZaldatixStatic.java", 1058, e);
    }
  }
	
  /**
   * Create a DatagramPacket.
   *
   * @param buff The buffer.
   * @param l The length of the packet.
   * @return A DatagramPacket.
   */		
  public static DatagramPacket translateDatagramPacket(byte[] buff, int l) {
    return (new DatagramPacket(buff, l));		
  }
  
  /**
   * Creates a DatagramPacket.
   *
   * @param buff  The buffer.
   * @param l The length of the packet.
   * @param nia The destination address.
   * @param p The destination port.
   * @return A DatagramPacket
   * @exception SocketException If the host is unknown.
   */		
  public static DatagramPacket translateDatagramPacket(byte[] buff, int l, ZaldatixInetAddress nia, int p) throws SocketException {
    // The host name is resolved here, and an unknown host becomes SocketException.
    try {
      return new DatagramPacket(buff, l, InetAddress.getByName(nia.getHostName()), p);
    } catch (UnknownHostException e) {
      throw (new SocketException ("DatagramPacket UnknownHost"));
    }
  }
	
  /**
   * This method is used to assign a new ServerSocket.
   *
   * @param port The port.
   * @return A ServerSocket.
   */		
  public static ServerSocket translateServerSocket(int port) throws IOException {
    return new ServerSocket(port);
  }
	
  /**
   * This method is used to assign a new ServerSocket.
   *
   * @param port A port.
   * @param backlog A backlog.
   * @return A ServerSocket.
   */		
  public static ServerSocket translateServerSocket(int port, int backlog) throws IOException {
    return new ServerSocket(port, backlog);
  }
	
  /**
   * This method is used to assign a new ServerSocket.
   *
   * @param port A port.
   * @param backlog A backlog.
   * @param bindAddr The address to bind to.
   * @return A ServerSocket.
   */
  public static ServerSocket translateServerSocket(int port, int backlog, ZaldatixInetAddress bindAddr) throws IOException { 
    try {
      // An unknown bind host becomes IOException, which matches the declared throws clause.
      return new ServerSocket(port, backlog, InetAddress.getByName(bindAddr.getHostName()));
    } catch (UnknownHostException e) {
      throw (new IOException ("ServerSocket UnknownHost"));
    }
  }
  
  /**
   * Translate a String to a translated URL.
   *
   * @param s A string of the URL to be translated.
   * @return The translated URL.
   * @exception MalformedURLException Passed on from the ZaldatixURL class.
   */		
  public static URL translateURL (String s) throws MalformedURLException {
    if (Logger.isLogging()) Logger.log ("src/ZaldatixStatic.java", 640,
        Logger.Info, "translateURL string: " + s);
    return (new ZaldatixURL(s).getHttpsUrl());
  }
	
  /**
   * Translate resource parameters into a ZaldatixURL.  
   *
   * @param protocol the protocol of the URL (i.e. "http").
   * @param server the server of the URL.
   * @param resource the remainder of the URL after the server and protocol (i.e. "/index.html").
   * @return a ZaldatixURL.
   * @exception MalformedURLException Passed on from the ZaldatixURL class.
   */		
  public static URL translateURL (String protocol, String server, String resource) throws MalformedURLException {
    return (translateURL(new URL (protocol, server, resource), (URLStreamHandler)null));
  }
  
  /**
   * Translate resource parameters into a ZaldatixURL.  
   *
   * @param protocol the protocol of the URL (i.e. "http").
   * @param server the server of the URL.
   * @param port the port of the URL (i.e. "80").
   * @param resource the remainder of the URL after the server and protocol (i.e. "/index.html").
   * @return a ZaldatixURL.
   * @exception MalformedURLException Passed on from the ZaldatixURL class.  
   */		
  public static URL translateURL (String protocol, String server, int port, String resource) throws MalformedURLException {
    return (translateURL(new URL (protocol, server, port, resource), (URLStreamHandler)null));
  }
  /**
   * Translate resource parameters into a ZaldatixURL.  
   *
   * @param protocol the protocol of the URL (i.e. "http").
   * @param server the server of the URL.
   * @param port the port of the URL (i.e. "80").
   * @param resource the remainder of the URL after the server and protocol (i.e. "/index.html").
   * @param handler the handler for the ZaldatixURL.
   * @return a ZaldatixURL.
   * @exception MalformedURLException Passed on from the ZaldatixURL class.  
   */		
  public static URL translateURL (String protocol, String server, int port, String resource, URLStreamHandler handler) throws MalformedURLException {
    return (translateURL(new URL (protocol, server, port,resource), handler));
  }
  
  /**
   * Translate a URL to a ZaldatixURL.
   *
   * @param url The URL to be translated.
   * @return A ZaldatixURL.
   * @exception MalformedURLException Passed on from ZaldatixURL.
   */		
  public static URL translateURL (URL url) throws MalformedURLException {
    return (translateURL(url, (URLStreamHandler)null));
  }
	
  /**
   * Translate a URL into a ZaldatixURL.
   *
   * @param url The base URL.
   * @param relurl The URL spec, relative to the base URL.
   * @return A ZaldatixURL.
   * @exception MalformedURLException Passed on from ZaldatixURL.
   */		
  public static URL translateURL(URL url, String relurl) throws MalformedURLException {
    return (translateURL (url, relurl, null));
  }
	
  /**
   * Translate a URL into a ZaldatixURL.
   *
   * @param url The base URL; if null, relurl is used on its own.
   * @param relurl The URL spec, relative to the base URL.
   * @param handler The handler to be used for ZaldatixURL.
   * @return A ZaldatixURL.
   * @exception MalformedURLException Passed on from ZaldatixURL, or thrown if
   *      relurl is null.  This behavior follows that of the java.net.URL
   *      constructor that accepts parameters (URL context, String spec,
   *      URLStreamHandler handler) with null relurl.
   */		
  public static URL translateURL(URL url, String relurl, URLStreamHandler handler) throws MalformedURLException {
    if (Logger.isLogging()) Logger.log ("src/ZaldatixStatic.java", 668, Logger.Info, "translateURL u, s: " + url + ":" + relurl);
    // With no base URL, relurl is parsed on its own and must be absolute.
    if (url == null) {
      return (translateURL(new URL(relurl), handler));
    }
    ZaldatixURL baseurl = new ZaldatixURL(url);
    if (relurl == null) throw (new MalformedURLException ("URL spec is null"));
    // relurl is resolved against the untranslated form of the base, and only the combined URL is
    // translated.
    return (translateURL(new URL(baseurl.getUrl(), relurl), handler));
  }	
	
  /**
   * Translate a URL into a ZaldatixURL
   *
   * @param url The URL to be translated.
   * @param handler The handler to be used for ZaldatixURL.
   * @return A ZaldatixURL.
   * @exception MalformedURLException Passed on from ZaldatixURL.
   */		
  public static URL translateURL(URL url, URLStreamHandler handler) throws MalformedURLException {
    if (Logger.isLogging()) Logger.log ("src/ZaldatixStatic.java", 627,
        Logger.Info, "translateURL:" + url.toString());
    return (new ZaldatixURL(url).getHttpsUrl());
  }
  
  /**
   * Get the URL as an external form.
   *
   * @param u The URL to get the form from.
   * @return The string of the URL as an external form.
   */		
  public static String urlToExternalForm(URL u) {
    try {
      return (new ZaldatixURL(u)).getUrl().toExternalForm();
    } catch (Exception e) {
      Logger.log("src/ZaldatixStatic.java", 201, e);
      return "";
    }
  }
  
  /**
   * Convert a URL to a string of the URL.
   *
   * @param u The URL to convert.
   * @return The string of the URL.
   */		
  public static String urlToString(URL u) {
    try {
      return (new ZaldatixURL(u)).getUrl().toString();
    } catch (Exception e) {
      Logger.log("src/ZaldatixStatic.java", 191, e);
      return "";
    }
  }

  private static boolean isSunJvm () {
    return Util.isSunJVM ();
  }

  /**
   * Write a byte on an output strem.
   *
   * @param b The byte to write.
   * @param out The outputstream to write it on.
   * @exception IOException
   */
  public static void writeByte (int b, OutputStream out) 
      throws IOException {
    out.write (b);
  }

  /**
   * Write an array of bytes on an output stream.
   *
   * @param bytes A byte array to write.
   * @param offset Where to start reading the array to write out.
   * @param len How many bytes to write.
   * @param out The outputstream to write it out on.
   * @exception IOException
   */
  public static void writeBytes (byte bytes[], int offset,
      int len, OutputStream out) 
      throws IOException {
    out.write (bytes, offset, len);
  }
  
  /**
   * Write an array of bytes on an output stream.
   *
   * @param out The outputstream to write it out on.
   * @exception IOException
   */
  public static void writeBytes (byte bytes[], OutputStream out)
      throws IOException {
    out.write (bytes, 0, bytes.length);
  }

  /**
   * Write an int on an output strem.
   *
   * @param b The int to write.
   * @param out The outputstream to write it on.
   * @exception IOException
   */
  public static void writeInt (int b, OutputStream out) 
      throws IOException {
    out.write (b);
    out.write (b >> 8);
    out.write (b >> 16);
    out.write (b >> 24);
  }

  /**
   * Write a short on an output strem.
   *
   * @param b The short to write.
   * @param out The outputstream to write it on.
   * @exception IOException
   */
  public static void writeShort (int b, OutputStream out) 
      throws IOException {
    out.write (b);
    out.write (b >> 8);
  }
}
