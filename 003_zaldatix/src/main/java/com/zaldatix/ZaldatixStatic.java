/*
 * Static helpers that send applet networking, resource loading and JavaScript bridge calls through
 * URL rewriting. URLs are wrapped in ZaldatixURL and turned into the URL from getHttpsUrl by
 * translateURL. Before any of that happens, openStream and openConnection call checkDestination,
 * which rejects a host that differs from the known remote host unless the build is signed.
 * Resource, bundle and class lookups try a relative name as given, then fall back to
 * Util.resolveResource or to a path with a DanaInfo segment inserted. JSObject calls strip CT=txt
 * markers and send cookie reads and writes to the page functions DanaGetCookie and DanaPutCookie.
 * The remaining helpers read and write little-endian numbers and build sockets and packets from
 * ZaldatixInetAddress host names.
 */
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

import netscape.javascript.JSObject;

public class ZaldatixStatic
{
  private static String[] unusedTable = null;
  private static String unusedName = null;
  private static String unusedText = null;
  private static boolean unusedFlag = false;

  /**
   * Maps each caller-supplied ClassLoader to the ZaldatixClassLoader built around it, so getBundle
   * creates a wrapper only once per loader. Nothing in this class removes entries.
   */
  private static Hashtable classLoaderCache = new Hashtable();

  /**
   * Returns at once on a signed build. Otherwise it decodes the URL host with decodeHostname and
   * compares it, ignoring case, with ZaldatixConst.getRemoteHost(). A null remote host lets every
   * destination through. A mismatch throws SecurityException, so openStream and openConnection
   * stop before opening anything.
   */
  public static void checkDestination(ZaldatixURL u)
    throws SecurityException
    {
      if (ZaldatixConst.isSigned())
        return;

      String host = u.getHost();

      host = decodeHostname(host);
      String remoteHost = ZaldatixConst.getRemoteHost();

      if ((remoteHost != null) && (!(remoteHost.equalsIgnoreCase(host)))) {
        String msg = "Security Exception, url host : " + host + ", downloaded from : " + remoteHost + " url: " + u.toString();
        // Logger.Error messages are written whether or not logging is enabled
        Logger.isLogging();
        Logger.log("src/ZaldatixStatic.java", 235, Logger.Error, msg);
        throw new SecurityException(msg);
      }
    }

  public static void checkDestination(URL u)
    throws SecurityException
    {
      // Wraps the plain URL so both overloads share one host check.
      checkDestination(new ZaldatixURL(u));
    }

  /**
   * Decodes base64 text into a display string rather than bytes. Characters other than letters,
   * digits, + and / are skipped, including = padding. charIndex counts only accepted characters,
   * so every four of them yield three octets. Example: "QUI=" gives values 16, 20, 8. The second
   * yields (16<<2)|(20>>4) = 65 'A', and the third yields (4<<4)|(8>>2) = 66 'B', so the result is
   * "AB".
   */
  public static String decodeBase64(String s)
  {
    int charIndex = -1;
    int prev = 0;
    String newBuf = "";
    String hex = "0123456789ABCDEF";

    for (int i = 0; i < s.length(); i++) {
      int value;
      char ch = s.charAt(i);
      if (Character.isUpperCase(ch)) {
        value = ch - 'A';
      } else if (Character.isLowerCase(ch)) {
        value = 26 + (ch - 'a');
      } else if (Character.isDigit(ch)) {
        value = 52 + (ch - '0');
      } else if (ch == '+') {
        value = 62;
      } else if (ch == '/') {
        value = 63;
      } 
      else {
        continue;
      }
      int octet = 0;
      charIndex++;
      // Position 0 only stores its six bits. Positions 1 and 2 each emit an octet and keep the
      // leftover low bits (4 bits, then 2) in prev. Position 3 completes the third octet and
      // clears prev.
      switch (charIndex % 4) {
        case 0:
          prev = value;
          continue;
        case 1:
          octet = prev << 2 | value >> 4;
          prev = value & 0xF;
          break;
        case 2:
          octet = prev << 4 | value >> 2;
          prev = value & 0x3;
          break;
        case 3:
          octet = prev << 6 | value;
          prev = 0;
      }

      // printable characters are kept, anything else is shown as <hex>
      if (((octet >= 32) && (octet <= 126)) || (octet == 13) || (octet == 10)) {
        newBuf = newBuf + (char) octet;
      } else {
        newBuf = newBuf + "<";
        // Two hex digits come from the high and low nibble: octet 7 becomes "<07>" and 200 becomes
        // "<C8>".
        newBuf = newBuf + hex.charAt(octet / 16 & 0xF);
        newBuf = newBuf + hex.charAt(octet & 0xF);
        newBuf = newBuf + ">";
      }
    }
    return newBuf;
  }

  /**
   * Returns the host unchanged unless it starts with '.'. Such names carry an encoded host after a
   * two-character prefix. The host must be non-empty, and it needs a second character when the
   * first is '.'.
   */
  public static String decodeHostname(String host)
  {
    String out = "";
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-.";
    if (host.charAt(0) != '.') {
      return host;
    }
    // ".b" prefix means base64, any other prefix means a position-shifted alphabet
    if (host.charAt(1) != 'b') {
      // Each character from index 2 onward is moved back in the 64-character alphabet by its own
      // offset, and the alphabet length is added once if the result falls below zero. Characters
      // outside the alphabet pass through unchanged. Example: ".xabc" leaves 'a' alone, moves 'b'
      // back 1 and 'c' back 2, giving "aaa".
      for (int i = 2; i < host.length(); i++) {
        char ch = host.charAt(i);
        int pos = alphabet.indexOf(ch);
        if (pos < 0) {
          out = out + ch;
        } else {
          int shifted = pos - (i - 2);
          if (shifted < 0) {
            shifted += alphabet.length();
          }
          out = out + alphabet.charAt(shifted);
        }
      }
      return out;
    }

    // The substitutes '.', '-' and '_' are mapped back to '=', '+' and '/' before decoding.
    // decodeBase64 then skips the '=' anyway.
    String hostname = host.substring(2);
    hostname = hostname.replace('.', '=');
    hostname = hostname.replace('-', '+');
    hostname = hostname.replace('_', '/');

    out = decodeBase64(hostname);
    return out;
  }

  /**
   * Replaces each '.' with the text "%2f" and copies every other character, so host a.b becomes
   * a%2fb inside the DanaInfo value built by addDanaInfo.
   */
  private static String escapeDots(String host) {
    StringBuffer sb = new StringBuffer("");
    for (int i = 0; i < host.length(); i++)
    {
      char ch = host.charAt(i);
      if (ch == '.') {
        sb.append("%2f");
      }
      else
        sb.append(ch);
    }
    return sb.toString();
  }

  /**
   * Wraps the packet's source or destination address in the ZaldatixInetAddress type used by the
   * other helpers.
   */
  public static ZaldatixInetAddress getAddress(DatagramPacket dGram)
  {
    return new ZaldatixInetAddress(dGram.getAddress());
  }

  /**
   * On a non-Sun JVM this loads with no class loader. Otherwise it passes Util's applet class
   * loader, which the three-argument getBundle wraps in a cached ZaldatixClassLoader.
   */
  public static ResourceBundle getBundle(String baseName)
    throws MissingResourceException
  {
    if (!isSunJvm()) {
      return getBundleNoClassLoader(baseName, Locale.getDefault());
    }
    return getBundle(baseName, Locale.getDefault(), Util.getAppletClassLoader());
  }

  public static ResourceBundle getBundle(String baseName, Locale locale) throws MissingResourceException
  {
    if (!isSunJvm()) {
      return getBundleNoClassLoader(baseName, locale);
    }
    return getBundle(baseName, locale, Util.getAppletClassLoader());
  }

  /**
   * On a Sun JVM this looks up or creates the ZaldatixClassLoader for the given loader and lets
   * ResourceBundle search through it. If creation throws, or on other JVMs, it falls back to the
   * plain loader. In that case a relative baseName is tried as given, and the name rewritten by
   * addDanaInfo is tried last. In that fallback, only the last lookup's MissingResourceException
   * reaches the caller.
   */
  public static ResourceBundle getBundle(String baseName, Locale locale, ClassLoader loader)
    throws MissingResourceException
    {
      ResourceBundle bundle = null;
      ZaldatixClassLoader nLoader = null;

      if (isSunJvm())
      {
        nLoader = (ZaldatixClassLoader)classLoaderCache.get(loader);
        if (nLoader == null)
        {
          if (Logger.isLogging()) {
            Logger.log("src/ZaldatixStatic.java", 919, Logger.Info, "Creating a new ZaldatixClassLoader");
          }
          try {
            // A failed construction is not cached, so the next call with the same loader tries
            // again.
            nLoader = new ZaldatixClassLoader(loader);
            classLoaderCache.put(loader, nLoader);
          }
          catch (Exception ex) {
            if (Logger.isLogging()) {
              Logger.log("src/ZaldatixStatic.java", 925, Logger.Info, "Failed to create a ZaldatixClassLoader: " + ex);
            }
            nLoader = null;
          }
        }
        else if (Logger.isLogging()) {
          Logger.log("src/ZaldatixStatic.java", 929, Logger.Info, "Using existing loader");
        }
      }

      if (nLoader != null) {
        bundle = ResourceBundle.getBundle(baseName, locale, nLoader);
        if (bundle != null) {
          if (Logger.isLogging())
            Logger.log("src/ZaldatixStatic.java", 952, Logger.Info, "getBundle succeeded for " + baseName);
        }
        else if (Logger.isLogging()) {
          Logger.log("src/ZaldatixStatic.java", 954, Logger.Info, "getBundle returned null for " + baseName);
        }

      }
      else
      {
        if (isRelativePath(baseName)) {
          try {
            bundle = ResourceBundle.getBundle(baseName, locale, loader);
          }
          catch (MissingResourceException ex) {
            bundle = null;
          }
        }

        // This step is reached for absolute, parent-relative or URL-like names, and also when the
        // relative lookup failed.
        if (bundle == null) {
          bundle = ResourceBundle.getBundle(addDanaInfo(baseName), locale, loader);
        }
      }
      return bundle;
    }

  /**
   * Uses the same two-step lookup as the fallback in getBundle, but relies on ResourceBundle's
   * default loader instead of a given one.
   */
  public static ResourceBundle getBundleNoClassLoader(String baseName, Locale locale)
    throws MissingResourceException
    {
      ResourceBundle bundle = null;

      if (isRelativePath(baseName)) {
        try {
          bundle = ResourceBundle.getBundle(baseName, locale);
        }
        catch (MissingResourceException ex) {
          bundle = null;
        }
      }

      if (bundle == null) {
        bundle = ResourceBundle.getBundle(addDanaInfo(baseName), locale);
      }
      return bundle;
    }

  /**
   * Returns the file part as ZaldatixURL interprets the URL, or "" if wrapping throws; the
   * exception is dropped without logging.
   */
  public static String getFile(URL url)
  {
    String s = "";
    try {
      s = new ZaldatixURL(url).getUrl().getFile();
    }
    catch (Exception e) {
    }
    return s;
  }

  public static String getHost(URL url)
  {
    String s = "";
    try {
      s = new ZaldatixURL(url).getUrl().getHost();
    }
    catch (Exception e) {
    }
    return s;
  }

  /**
   * Returns -1 if wrapping throws, and otherwise whatever getPort reports, which is also -1 when
   * the URL names no port.
   */
  public static int getPort(URL url)
  {
    int i = -1;
    try
    {
      i = new ZaldatixURL(url).getUrl().getPort();
    }
    catch (Exception e) {
    }
    return i;
  }

  /**
   * Unlike the other getters, this one logs the exception before returning "".
   */
  public static String getProtocol(URL url)
  {
    String s = "";
    try
    {
      s = new ZaldatixURL(url).getUrl().getProtocol();
    } catch (Exception e) {
      Logger.log("src/ZaldatixStatic.java", 180, e);
    }
    return s;
  }

  /**
   * Looks the resource up through the class and rewrites it with translateURL unless it already
   * contains DanaInfo, so this method does not rewrite it twice. A null lookup stays null, and a
   * malformed rewrite is logged and also yields null.
   */
  public static URL getResource(Class cl, String name)
  {
    URL resource = cl.getResource(name);
    if ((resource != null) && (resource.toString().indexOf("DanaInfo") < 0)) {
      try {
        resource = translateURL(resource);
      }
      catch (MalformedURLException ex) {
        Logger.isLogging();
        Logger.log("src/ZaldatixStatic.java", 722, Logger.Error, "Malformed url in getResource: " + ex);
        resource = null;
      }
    }
    return resource;
  }

  public static URL getResource(ClassLoader loader, String resourceName)
  {
    return getResource(loader, resourceName, true);
  }

  /**
   * A relative name is first tried on the loader as given. For any other name, or when that finds
   * nothing, the name is resolved with Util.resolveResource, after Util.uriEscape with "?=" on a
   * Sun JVM. The result is translated and, when useClassLoader is true, looked up again on the
   * loader by the file part of the translated URL. A malformed translation gives null.
   */
  public static URL getResource(ClassLoader loader, String resourceName, boolean useClassLoader)
  {
    URL resourceUrl = null;
    if (isRelativePath(resourceName)) {
      resourceUrl = loader.getResource(resourceName);
    }
    if (resourceUrl == null) {
      if (Logger.isLogging()) {
        Logger.log("src/ZaldatixStatic.java", 777, Logger.Info, "getResource Resolving resource: " + resourceName);
      }

      if (Util.isSunJVM()) {
        resourceName = Util.uriEscape(resourceName, "?=");
      }
      resourceUrl = Util.resolveResource(resourceName);
      if (resourceUrl != null) {
        if (Logger.isLogging()) {
          Logger.log("src/ZaldatixStatic.java", 785, Logger.Info, "Resolved resource URL: " + resourceUrl.toString());
        }
        try {
          resourceUrl = translateURL(resourceUrl);
          if (useClassLoader) {
            // This can replace the resolved URL with null if the loader has nothing at that path.
            resourceUrl = loader.getResource(resourceUrl.getFile());
          }
        }
        catch (MalformedURLException ex) {
          resourceUrl = null;
        }
      }
      else if (Logger.isLogging()) {
        Logger.log("src/ZaldatixStatic.java", 795, Logger.Info, "Failed to resolve resource: " + resourceName);
      }
    }
    return resourceUrl;
  }

  public static InputStream getResourceAsStream(ClassLoader loader, String resourceName)
  {
    return getResourceAsStreamImpl(loader, resourceName, true);
  }

  /**
   * Finds the URL without the final class-loader step (useClassLoader false) and opens it
   * directly. Only if no stream was obtained and useClassLoader is true does it ask the loader for
   * the original name. Open failures are logged and lead to that fallback or to null.
   */
  public static InputStream getResourceAsStreamImpl(ClassLoader loader, String resourceName, boolean useClassLoader)
  {
    InputStream in = null;
    URL resourceUrl = getResource(loader, resourceName, false);

    if (resourceUrl != null) {
      if (Logger.isLogging()) {
        Logger.log("src/ZaldatixStatic.java", 740, Logger.Info, "Getting resource stream from " + resourceUrl.toString());
      }

      try
      {
        in = resourceUrl.openStream();
        if (Logger.isLogging()) {
          Logger.log("src/ZaldatixStatic.java", 743, Logger.Info, "Got stream: " + in);
        }
      } catch (Exception e) {
        if (Logger.isLogging()) {
          Logger.log("src/ZaldatixStatic.java", 747, Logger.Info, "Failed to open a stream to " + resourceUrl.toString() + ": " + e);
        }
      }
    }
    if ((in == null) && (useClassLoader))
      in = loader.getResourceAsStream(resourceName);
    return in;
  }

  /**
   * Reflective calls to JSObject.eval and JSObject.getMember are recognised by a substring of
   * Method.toString() and sent to jsEval and jsGetMember. Every other method is invoked normally.
   * The test is > 0 because modifiers and the return type come before the signature text.
   */
  public static Object invokeMethod(Method method, Object recv, Object[] args)
    throws IllegalAccessException, IllegalArgumentException, InvocationTargetException
    {
      if (Logger.isLogging()) {
        // Concatenating recv calls its toString, which can throw, so the message is built inside
        // try and the fallback prints (null) instead.
        try {
          if (Logger.isLogging())
            Logger.log("src/ZaldatixStatic.java", 567, Logger.Info, "invokeMethod: " + method + " : " + recv + " : " + (args == null ? 0 : args.length));
        }
        catch (Exception e) {
          if (Logger.isLogging()) {
            Logger.log("src/ZaldatixStatic.java", 570, Logger.Info, "invokeMethod: " + method + " : " + "(null)" + " : " + (args == null ? 0 : args.length));
          }
        }

      }

      String methodToString = method.toString();
      if (methodToString.indexOf("netscape.javascript.JSObject.eval(java.lang.String)") > 0)
        return jsEval((JSObject)recv, (String)args[0]);
      if (methodToString.indexOf("netscape.javascript.JSObject.getMember(java.lang.String)") > 0) {
        return jsGetMember((JSObject)recv, (String)args[0]);
      }
      return method.invoke(recv, args);
    }

  /**
   * True for MAYSCRIPT in any letter case, or for any name starting with the case-sensitive prefix
   * zaldatix-.
   */
  public static boolean isDSParam(String s)
  {
    if (s.equalsIgnoreCase("MAYSCRIPT"))
      return true;
    if (s.startsWith("zaldatix-"))
      return true;
    return false;
  }

  /**
   * Uses the same two signature matches as invokeMethod, so a caller can learn beforehand whether
   * invokeMethod will reroute the call.
   */
  public static boolean isInvokeOverridden(Method method) {
    if ((method.toString().indexOf("netscape.javascript.JSObject.eval(java.lang.String)") > 0) || (method.toString().indexOf("netscape.javascript.JSObject.getMember(java.lang.String)") > 0))
    {
      if (Logger.isLogging()) {
        Logger.log("src/ZaldatixStatic.java", 549, Logger.Info, "isInvokeOverridden: will override call to " + method.toString());
      }
      return true;
    }

    if (Logger.isLogging()) {
      Logger.log("src/ZaldatixStatic.java", 554, Logger.Info, "isInvokeOverridden: not overriding call to " + method.toString());
    }
    return false;
  }

  /**
   * A name counts as relative unless it starts with '/', "../", http:, https: or jar:. The name
   * must be non-empty, because charAt(0) is read first.
   */
  private static boolean isRelativePath(String name)
  {
    if ((name.charAt(0) == '/') || (name.startsWith("../")) || (name.startsWith("http:")) || (name.startsWith("https:")) || (name.startsWith("jar:")))
    {
      return false;
    }
    return true;
  }

  /**
   * Returns null for a null object. Otherwise every String argument is rewritten in place in objs
   * before the call is forwarded with jso.call.
   */
  public static Object jsCall(JSObject jso, String s, Object[] objs)
  {
    if (Logger.isLogging())
      Logger.log("src/ZaldatixStatic.java", 386, Logger.Info, "[JavaScript] jso: " + jso + " jsCall: " + s + ": " + (objs == null ? 0 : objs.length));

    if (jso == null) {
      return null;
    }
    if (objs != null) {
      String dsPath = "DanaInfo";
      String cndsPath = "CT";
      String dsPathValue = "txt";
      // Holds three spellings of the same pair: plain, and percent-encoded with upper-case and
      // lower-case hex. In each pair, the first entry marks a DanaInfo parameter and the second is
      // the CT=txt marker to remove.
      String[][] paramLists = { { "," + dsPath + "=", "," + cndsPath + "=" + dsPathValue }, { "%2C" + dsPath + "%3D", "%2C" + cndsPath + "%3D" + dsPathValue }, { "%2c" + dsPath + "%3d", "%2c" + cndsPath + "%3d" + dsPathValue } };

      // strip the content-type marker that follows each DanaInfo parameter in string arguments
      for (int i = 0; i < objs.length; i++)
      {
        Object arg = objs[i];
        if (!(arg instanceof String))
          continue;
        String str = (String)arg;
        int start = 0;

        if (Logger.isLogging())
          Logger.log("src/ZaldatixStatic.java", 403, Logger.Info, "objs[" + i + "]: " + str);
        // Repeats until no spelling occurs after start; a match at index 0 does not count.
        // Example: in "/x,DanaInfo=h,CT=txt/y", ",DanaInfo=" is found at 2 and ",CT=txt" at 13 is
        // cut out, giving "/x,DanaInfo=h/y". The search then resumes at 13, finds nothing, and
        // stores the result.
        while (true)
        {
          boolean found = false;
          for (int j = 0; j < paramLists.length; j++)
          {
            String dsInfo = paramLists[j][0];
            int idx = str.indexOf(dsInfo, start);
            if (idx > 0)
            {
              String cndsInfo = paramLists[j][1];
              int end = str.indexOf(cndsInfo, idx);
              if (end > 0) {
                str = str.substring(0, end) + str.substring(end + cndsInfo.length());
                start = end;
              } else {
                // If there is no marker after the parameter, the search moves past it so the same
                // match is not found again.
                start = idx + dsInfo.length();
              }

              found = true;
              break;
            }
          }

          if (!found) {
            objs[i] = str;
            break;
          }
        }
      }
    }
    return jso.call(s, objs);
  }

  /**
   * The tokenizer returns backslash and single quote as separate tokens, and each gets a leading
   * backslash so the text can sit inside a single-quoted JavaScript literal. Example: it's becomes
   * it\'s.
   */
  private static String escapeQuotes(String s)
  {
    StringTokenizer st = new StringTokenizer(s, "\\'", true);
    StringBuffer line = new StringBuffer();

    while (st.hasMoreTokens()) {
      String t = st.nextToken();
      if (t.compareTo("'") == 0) {
        line.append("\\'");
      } else if (t.compareTo("\\") == 0)
        line.append("\\\\");
      else
        line.append(t);
    }
    return line.toString();
  }

  /**
   * Tabs become spaces and line breaks become tabs, which keeps the script on one line inside the
   * quoted literal. If the script contains ",DanaInfo=", the first ",CT=txt+" is shortened by 7
   * characters, leaving the '+'. The escaped script is then wrapped in the page function
   * DanaEvalStrange and evaluated. Any exception is logged and yields null.
   */
  public static Object jsEval(JSObject jso, String s)
  {
    s = s.replace('\t', ' ');
    s = s.replace('\n', '\t');
    s = s.replace('\r', '\t');
    String dsPath = "DanaInfo";
    String dsPathValue = "txt";

    if (s.indexOf("," + dsPath + "=") > 0) {
      String cndsPath = "CT";

      int idx = s.indexOf("," + cndsPath + "=" + dsPathValue + "+");
      if (idx > 0) {
        s = s.substring(0, idx) + s.substring(idx + 7);
      }
    }

    try
    {
      String evalStr = "eval(DanaEvalStrange('" + escapeQuotes(s) + "'))";

      if (Logger.isLogging()) {
        Logger.log("src/ZaldatixStatic.java", 375, Logger.Info, "[JavaScript] jsEval: " + evalStr);
      }
      return jso.eval(evalStr);
    }
    catch (Exception ex) {
      if (Logger.isLogging()) {
        Logger.log("src/ZaldatixStatic.java", 379, Logger.Info, "jsEval exception: " + ex.getMessage());
      }
    }
    return null;
  }

  /**
   * A read of the cookie member goes to the page function DanaGetCookie through the window of the
   * first applet. On non-Sun JVMs this is an eval on window.document; on Sun JVMs it is
   * window.call with the original object. If the applet or window is missing, or the call throws,
   * the failure is logged and the plain getMember below runs.
   */
  public static Object jsGetMember(JSObject object, String name)
  {
    if ((object != null) && (name != null) && (name.equals("cookie"))) {
      if (Logger.isLogging()) {
        Logger.log("src/ZaldatixStatic.java", 455, Logger.Info, "[JavaScript] jsGetMember called with \"cookie\" member");
      }
      try
      {
        Applet applet = Util.getFirstApplet();
        if (applet == null) {
          Logger.isLogging();
          Logger.log("src/ZaldatixStatic.java", 459, Logger.Error, "Failed to get the applet");
        }
        else {
          JSObject window = JSObject.getWindow(applet);
          if (window != null) {
            if (!Util.isSunJVM())
            {
              String callStr = "DanaGetCookie(window.document);";
              if (Logger.isLogging()) {
                Logger.log("src/ZaldatixStatic.java", 471, Logger.Info, "Calling eval with: " + callStr);
              }
              return window.eval(callStr);
            }

            Object[] args = new Object[1];
            args[0] = object;
            if (Logger.isLogging()) {
              Logger.log("src/ZaldatixStatic.java", 475, Logger.Info, "Calling DanaGetCookie");
            }

            return window.call("DanaGetCookie", args);
          }

          Logger.isLogging();
          Logger.log("src/ZaldatixStatic.java", 465, Logger.Error, "Failed to get the window");
        }
      }
      catch (Exception ex)
      {
        Logger.isLogging();
        Logger.log("src/ZaldatixStatic.java", 480, Logger.Error, "[JavaScript] jsGetMember exception while calling DanaGetCookie: " + ex);
      }

    }

    if ((object != null) && (name != null) && 
      (Logger.isLogging())) {
      Logger.log("src/ZaldatixStatic.java", 488, Logger.Info, "[JavaScript] jsGetMember: get member " + name + " on object " + object.toString());
    }
    return object.getMember(name);
  }

  /**
   * Logs the name and removes the member directly; only cookie reads and writes are redirected.
   */
  public static void jsRemoveMember(JSObject object, String name)
  {
    if (Logger.isLogging()) {
      Logger.log("src/ZaldatixStatic.java", 441, Logger.Info, "[JavaScript] jsRemoveMember: " + name);
    }
    object.removeMember(name);
  }

  /**
   * A write to the cookie member goes to DanaPutCookie with 0 as the third argument. On non-Sun
   * JVMs the value is cast to String, escaped and embedded in an eval string; on Sun JVMs the
   * values are passed as call arguments. A successful call returns before setMember. A missing
   * applet or window, or any exception (including a failed cast), is logged and falls through to
   * the plain setMember.
   */
  public static void jsSetMember(JSObject object, String name, Object value)
  {
    if ((object != null) && (name != null) && (name.equals("cookie")))
    {
      if (Logger.isLogging()) {
        Logger.log("src/ZaldatixStatic.java", 499, Logger.Info, "[JavaScript] jsSetMember called with \"cookie\" member");
      }
      try
      {
        Applet applet = Util.getFirstApplet();
        if (applet == null) {
          Logger.isLogging();
          Logger.log("src/ZaldatixStatic.java", 503, Logger.Error, "Failed to get the applet");
        }
        else {
          JSObject window = JSObject.getWindow(applet);
          if (window != null) {
            if (!Util.isSunJVM())
            {
              String cookie = (String)value;
              // the cookie is placed inside a quoted JavaScript string literal
              if (cookie != null) {
                cookie = escapeQuotes(cookie);
              }
              String callStr = "DanaPutCookie(window.document, '" + cookie + "', " + 0 + ");";

              if (Logger.isLogging()) {
                Logger.log("src/ZaldatixStatic.java", 516, Logger.Info, "Calling eval with: " + callStr);
              }
              window.eval(callStr);
            } else {
              Object[] args = new Object[3];
              args[0] = object;
              args[1] = value;
              args[2] = new Integer(0);
              if (Logger.isLogging()) {
                Logger.log("src/ZaldatixStatic.java", 521, Logger.Info, "Calling DanaPutCookie with cookie " + value);
              }
              window.call("DanaPutCookie", args);
            }return;
          }
          Logger.isLogging();
          Logger.log("src/ZaldatixStatic.java", 509, Logger.Error, "Failed to get the window");
        }
      } catch (Exception ex) {
        Logger.isLogging();
        Logger.log("src/ZaldatixStatic.java", 527, Logger.Error, "[JavaScript] jsSetMember exception while calling DanaPutCookie: " + ex);
      }
    }

    if ((object != null) && (name != null) && (value != null))
    {
      if (Logger.isLogging()) {
        Logger.log("src/ZaldatixStatic.java", 535, Logger.Info, "[JavaScript] jsSetMember: set member " + name + " to value " + value + " on object " + object.toString());
      }
    }

    object.setMember(name, value);
  }

  /**
   * Logs the index and value, then forwards to setSlot unchanged.
   */
  public static void jsSetSlot(JSObject jso, int index, JSObject value)
  {
    if (Logger.isLogging()) {
      Logger.log("src/ZaldatixStatic.java", 446, Logger.Info, "[JavaScript] jsSetSlot: " + index + ": " + value);
    }
    jso.setSlot(index, value);
  }

  /**
   * A relative name is tried on the loader first. A miss, or a non-relative name, is resolved with
   * Util.resolveResource and translated, and the file part of the translated URL is passed to
   * loadClass as the class name. An unresolved name or a malformed translation ends in
   * ClassNotFoundException naming the original input.
   */
  public static Class loadClass(ClassLoader loader, String name)
    throws ClassNotFoundException
    {
      if (isRelativePath(name)) {
        try {
          return loader.loadClass(name);
        }
        catch (ClassNotFoundException ex) {
          if (Logger.isLogging()) {
            Logger.log("src/ZaldatixStatic.java", 809, Logger.Info, "Class not found for " + name);
          }
        }
      }

      if (Logger.isLogging()) {
        Logger.log("src/ZaldatixStatic.java", 817, Logger.Info, "loadClass resolving resource: " + name);
      }
      URL resourceUrl = Util.resolveResource(name);
      if (resourceUrl != null) {
        if (Logger.isLogging()) {
          Logger.log("src/ZaldatixStatic.java", 822, Logger.Info, "Resolved class name to URL: " + resourceUrl.toString());
        }
        try {
          resourceUrl = translateURL(resourceUrl);
          return loader.loadClass(resourceUrl.getFile());
        }
        catch (MalformedURLException ex) {
          resourceUrl = null;
        }
      }
      else if (Logger.isLogging()) {
        Logger.log("src/ZaldatixStatic.java", 831, Logger.Info, "Failed to resolve class name: " + name);
      }

      throw new ClassNotFoundException("Failed to find class: " + name);
    }

  /**
   * Checks the host before doing anything else, so a disallowed destination throws
   * SecurityException and no connection object is created. The connection is opened on the URL
   * that getHttpsUrl returns.
   */
  public static URLConnection openConnection(URL u)
    throws IOException
    {
      if (Logger.isLogging()) {
        Logger.log("src/ZaldatixStatic.java", 142, Logger.Info, "openConnection: " + u);
      }
      ZaldatixURL zaldatixURL = new ZaldatixURL(u);
      checkDestination(zaldatixURL);
      return zaldatixURL.getHttpsUrl().openConnection();
    }

  public static InputStream openStream(URL u)
    throws IOException
    {
      if (Logger.isLogging()) {
        Logger.log("src/ZaldatixStatic.java", 135, Logger.Info, "openStream: " + u);
      }
      // Uses the same destination check as openConnection, then opens the stream from getHttpsUrl.
      ZaldatixURL zaldatixURL = new ZaldatixURL(u);
      checkDestination(zaldatixURL);
      return zaldatixURL.getHttpsUrl().openStream();
    }

  /**
   * Turns end of stream into IOException instead of returning -1. The read value from 0 to 255 is
   * narrowed to a byte, so 200 comes back as -56.
   */
  public static byte readByte(InputStream in)
    throws IOException
    {
      int num = in.read();
      if (num < 0) {
        throw new IOException("Read byte error");
      }
      return (byte)num;
    }

  /**
   * Reads four bytes, least significant first. Example: bytes 1, 0, 0, 0 give 1, and 0, 0, 0, 128
   * give 128 << 24, which is Integer.MIN_VALUE. Running out of input after fewer bytes throws
   * EOFException, and the bytes already read are consumed.
   */
  public static int readInt(InputStream in)
    throws IOException
    {
      int[] bytes = new int[4];

      for (int i = 0; i < bytes.length; i++) {
        bytes[i] = in.read();
        if (bytes[i] < 0) {
          throw new EOFException("EOF");
        }
      }
      return (bytes[3] << 24) + (bytes[2] << 16) + (bytes[1] << 8) + bytes[0];
    }

  /**
   * Reads a little-endian 16-bit value: bytes 0x34, 0x12 give 0x1234, and 0xFF, 0xFF give -1 after
   * the cast.
   */
  public static short readShort(InputStream in)
    throws IOException
    {
      int[] bytes = new int[2];

      bytes[0] = in.read();
      if (bytes[0] < 0) {
        throw new EOFException("EOF");
      }
      bytes[1] = in.read();
      if (bytes[1] < 0) {
        throw new EOFException("EOF");
      }
      return (short)((bytes[1] << 8) + bytes[0]);
    }

  /**
   * Loops until exactly len bytes are stored from buf[off] on, because one read may return fewer.
   * If the stream ends first, EOFException is thrown and the partial data stays in buf. A
   * zero-byte read is logged and retried, and a len of 0 returns at once.
   */
  public static void readn(InputStream in, byte[] buf, int off, int len)
    throws IOException
    {
      int bytesRead = 0;

      while (bytesRead < len) {
        int num = in.read(buf, off + bytesRead, len - bytesRead);
        if (num < 0) {
          throw new EOFException("EOF");
        }
        if ((num == 0) && (Logger.isLogging())) {
          Logger.log("src/ZaldatixStatic.java", 91, Logger.Info, "readn: got a zero-length read  after reading " + bytesRead + " bytes of " + len + ", trying again...");
        }

        bytesRead += num;
      }
    }

  /**
   * Returns a path with no '/' unchanged, and also one that already holds ",DanaInfo=". Otherwise
   * ",DanaInfo=<remote host with dots escaped>,CT=java+" is inserted just before the last '/'.
   * Example with remote host h.x: a/b/c.properties becomes
   * a/b,DanaInfo=h%2fx,CT=java+/c.properties.
   */
  private static String addDanaInfo(String path)
  {
    String dsInfo = "DanaInfo";
    String cndsInfo = "CT";
    String dsInfoValue = "java";
    String dsValue = "";
    if (path.indexOf("/") < 0) {
      return path;
    }

    if (path.indexOf("," + dsInfo + "=") < 0) {
      String normhost = escapeDots(ZaldatixConst.getRemoteHost());

      dsValue = "," + dsInfo + "=" + normhost + "," + cndsInfo + "=" + dsInfoValue + "+";
      // 47 is the character code of '/'.
      int idx = path.lastIndexOf(47);

      // insert the DanaInfo parameter before the last path segment
      path = path.substring(0, idx) + dsValue + path.substring(idx);
    }
    return path;
  }

  /**
   * Resolves the wrapped host name with InetAddress.getByName. If that fails, the error is logged
   * and the packet keeps its previous address.
   */
  public static void setAddress(DatagramPacket dGram, ZaldatixInetAddress address)
  {
    try
    {
      dGram.setAddress(InetAddress.getByName(address.getHostName()));
    }
    catch (UnknownHostException e) {
      Logger.isLogging();
      Logger.log("src/ZaldatixStatic.java", 682, Logger.Error, "UnknownHostException for host " + address.getHostName() + " while setting DatagramPacket address");
    }
  }

  /**
   * For a Cookie header whose value lacks DSID=, the value gets the cookie from
   * Util.getZaldatixDSID(true) in front, joined by "; DSCK:". Example: cookie D and value a=1 give
   * "D; DSCK:a=1". The value is set unchanged when no cookie is found, when it is null, when it
   * already carries DSID=, or when the header is not Cookie.
   */
  public static void setRequestProperty(HttpURLConnection hcon, String key, String value)
  {
    if ((hcon instanceof HttpURLConnection) &&
      ("Cookie".equalsIgnoreCase(key)) && (value != null) && (value.indexOf("DSID=") < 0))
    {
      String zaldatixDSIDCookie = Util.getZaldatixDSID(true);
      if (zaldatixDSIDCookie != null) {
        value = zaldatixDSIDCookie + "; DSCK:" + value;

        if (Logger.isLogging())
          Logger.log("src/ZaldatixStatic.java", 353, Logger.Info, "setRequestProperty - dsid cookie found  ");
      }
      else if (Logger.isLogging()) {
        Logger.log("src/ZaldatixStatic.java", 355, Logger.Info, "setRequestProperty - dsid cookie not found  ");
      }
      hcon.setRequestProperty(key, value);
      return;
    }

    hcon.setRequestProperty(key, value);
  }

  /**
   * Overloads are chosen by static type, so this cast is what sends a URLConnection that is really
   * HTTP to the cookie-aware overload.
   */
  public static void setRequestProperty(URLConnection hcon, String key, String value)
  {
    if ((hcon instanceof HttpURLConnection))
      setRequestProperty((HttpURLConnection)hcon, key, value);
    else
      hcon.setRequestProperty(key, value);
  }

  public static void showDocument(AppletContext ac, URL url)
  {
    showDocument(ac, url, null);
  }

  /**
   * A URL without ",DanaInfo=" is first rewritten by translateURL. The first ",CT=txt" (7
   * characters) is then cut out and the URL rebuilt, and the page is shown in target, or in the
   * default frame when target is null. Any failure is logged, and then nothing is shown.
   */
  public static void showDocument(AppletContext ac, URL url, String target) {
    try {
      if (Logger.isLogging()) {
        Logger.log("src/ZaldatixStatic.java", 1016, Logger.Info, "Show document " + url + " : " + target);
      }
      String s_url = url.toString();

      if (s_url.indexOf(",DanaInfo=") < 0) {
        url = translateURL(url);
        s_url = url.toString();
      }
      if (Logger.isLogging()) {
        Logger.log("src/ZaldatixStatic.java", 1023, Logger.Info, "URL is: " + url);
      }
      int idx = s_url.indexOf(",CT=txt");
      if (idx > 0) {
        s_url = s_url.substring(0, idx) + s_url.substring(idx + 7);
        url = new URL(s_url);
      }

      if (target != null)
        ac.showDocument(url, target);
      else
        ac.showDocument(url);
    }
    catch (Exception ex) {
      Logger.log("src/ZaldatixStatic.java", 1034, ex);
    }
  }

  /**
   * A receive packet needs no address, so the buffer is wrapped directly.
   */
  public static DatagramPacket translateDatagramPacket(byte[] buf, int length)
  {
    return new DatagramPacket(buf, length);
  }

  /**
   * Resolves the ZaldatixInetAddress host name to a real InetAddress; an unknown host is reported
   * as SocketException.
   */
  public static DatagramPacket translateDatagramPacket(byte[] buf, int length, ZaldatixInetAddress address, int port)
    throws SocketException
    {
      try
      {
        return new DatagramPacket(buf, length, InetAddress.getByName(address.getHostName()), port);
      }
      catch (UnknownHostException e) {
        throw new SocketException("DatagramPacket UnknownHost");
      }
    }

  public static ServerSocket translateServerSocket(int port)
    throws IOException
    {
      return new ServerSocket(port);
    }

  public static ServerSocket translateServerSocket(int port, int backlog)
    throws IOException
    {
      return new ServerSocket(port, backlog);
    }

  /**
   * Resolves the bind address from its host name; an unknown host is reported as a plain
   * IOException.
   */
  public static ServerSocket translateServerSocket(int port, int backlog, ZaldatixInetAddress address)
    throws IOException
    {
      try
      {
        return new ServerSocket(port, backlog, InetAddress.getByName(address.getHostName()));
      }
      catch (UnknownHostException e) {
        throw new IOException("ServerSocket UnknownHost");
      }
    }

  /**
   * Each translateURL overload ends in ZaldatixURL.getHttpsUrl; this string form calls it
   * directly.
   */
  public static URL translateURL(String s) throws MalformedURLException
  {
    if (Logger.isLogging()) {
      Logger.log("src/ZaldatixStatic.java", 616, Logger.Info, "translateURL string: " + s);
    }
    return new ZaldatixURL(s).getHttpsUrl();
  }

  /**
   * Builds the URL from its parts with java.net.URL, so an unknown protocol throws
   * MalformedURLException before translation.
   */
  public static URL translateURL(String protocol, String host, int port, String file)
    throws MalformedURLException
    {
      return translateURL(new URL(protocol, host, port, file), (URLStreamHandler)null);
    }

  public static URL translateURL(String protocol, String host, int port, String file, URLStreamHandler handler)
    throws MalformedURLException
    {
      return translateURL(new URL(protocol, host, port, file), handler);
    }

  public static URL translateURL(String protocol, String host, String file)
    throws MalformedURLException
    {
      return translateURL(new URL(protocol, host, file), (URLStreamHandler)null);
    }

  public static URL translateURL(URL url)
    throws MalformedURLException
    {
      return translateURL(url, (URLStreamHandler)null);
    }

  public static URL translateURL(URL url, String s)
    throws MalformedURLException
    {
      return translateURL(url, s, null);
    }

  /**
   * A null base means s is an absolute spec. Otherwise a null s throws MalformedURLException, and
   * s is resolved against the base as returned by ZaldatixURL.getUrl before translation.
   */
  public static URL translateURL(URL url, String s, URLStreamHandler handler)
    throws MalformedURLException
    {
      if (Logger.isLogging()) {
        Logger.log("src/ZaldatixStatic.java", 644, Logger.Info, "translateURL u, s: " + url + ":" + s);
      }
      if (url == null) {
        return translateURL(new URL(s), handler);
      }
      ZaldatixURL u = new ZaldatixURL(url);
      if (s == null) {
        throw new MalformedURLException("URL spec is null");
      }
      return translateURL(new URL(u.getUrl(), s), handler);
    }

  public static URL translateURL(URL url, URLStreamHandler handler)
    throws MalformedURLException
    {
      if (Logger.isLogging()) {
        Logger.log("src/ZaldatixStatic.java", 603, Logger.Info, "translateURL:" + url.toString());
      }
      return new ZaldatixURL(url).getHttpsUrl();
    }

  /**
   * Logs the exception and returns "" when wrapping or conversion throws.
   */
  public static String urlToExternalForm(URL url)
  {
    try {
      return new ZaldatixURL(url).getUrl().toExternalForm();
    }
    catch (Exception e) {
      Logger.log("src/ZaldatixStatic.java", 200, e);
    }
    return "";
  }

  public static String urlToString(URL url)
  {
    try
    {
      return new ZaldatixURL(url).getUrl().toString();
    } catch (Exception e) {
      Logger.log("src/ZaldatixStatic.java", 190, e);
    }
    return "";
  }

  private static boolean isSunJvm()
  {
    return Util.isSunJVM();
  }

  public static void writeByte(int b, OutputStream out)
    throws IOException
    {
      out.write(b);
    }

  public static void writeBytes(byte[] b, int offset, int len, OutputStream out)
    throws IOException
    {
      out.write(b, offset, len);
    }

  public static void writeBytes(byte[] b, OutputStream out)
    throws IOException
    {
      out.write(b, 0, b.length);
    }

  /**
   * Writes the low byte first. OutputStream.write keeps only the low eight bits of each shifted
   * value, so 0x12345678 goes out as 78 56 34 12, matching readInt.
   */
  public static void writeInt(int i, OutputStream out)
    throws IOException
    {
      out.write(i);
      out.write(i >> 8);
      out.write(i >> 16);
      out.write(i >> 24);
    }

  /**
   * Writes two bytes, low byte first, matching readShort.
   */
  public static void writeShort(int i, OutputStream out)
    throws IOException
    {
      out.write(i);
      out.write(i >> 8);
    }
}
