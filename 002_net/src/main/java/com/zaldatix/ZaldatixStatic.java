/*
 * Static helpers that stand in for URL, socket, JavaScript-bridge, resource and resource-bundle
 * calls made by applet code, plus little-endian read and write primitives for streams. URL calls
 * go through ZaldatixURL: translateURL returns its rewritten URL, the accessor helpers read its
 * fallback URL, and openStream/openConnection run checkDestination before anything is opened.
 * JavaScript calls reach jsEval, jsGetMember and the other js helpers, either directly or through
 * invokeMethod. These helpers cut ",CT=txt" markers out of code and arguments, escape code for an
 * eval wrapper, and send document cookie access to page-side functions. Resource, class and bundle
 * lookups try the caller's class loader for relative names first, then resolve the name through
 * Util and translate the result. The only mutable state shared between calls is the loaders table,
 * which caches one ZaldatixClassLoader per class loader.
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

import javax.swing.JApplet;

import netscape.javascript.JSObject;

/**
 * Static replacement methods for URL, network, JavaScript and resource APIs.
 */
public class ZaldatixStatic
{
	private static final String MODULE = "src/ZaldatixStatic.java";

	/**
	 * Reads four bytes as a little-endian int, with the first byte least significant. For example,
	 * bytes 01 00 00 00 give 1. An end of stream before all four bytes arrive throws EOFException.
	 */
	public static int readInt(InputStream in) throws IOException {
		int[] b = new int[4];
		for (int i=0; i<4; i++) {
			b[i] = in.read();
			if (b[i] < 0)
				throw new EOFException("EOF");
		}
		return (b[3]<<24)+(b[2]<<16)+(b[1]<<8)+b[0];
	}
	
	/**
	 * Unlike the other readers, end of stream here throws a plain IOException rather than
	 * EOFException. The mask keeps only the low eight bits before the cast.
	 */
	public static byte readByte(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0)
			throw new IOException("Read byte error");
		return (byte)(b & 0xff);
	}
	
	/**
	 * Reads a little-endian 16-bit value, low byte first. For example, bytes FF 7F give 32767.
	 * Bytes 00 80 give 0x8000, which the short cast turns into -32768.
	 */
	public static short readShort(InputStream in) throws IOException {
		int[] b = new int[2];
		b[0] = in.read();
		if (b[0] < 0)
			throw new EOFException("EOF");
		b[1] = in.read();
		if (b[1] < 0)
			throw new EOFException("EOF");
		return (short)((b[1]<<8)+b[0]);
	}
		
	/**
	 * Fills exactly length bytes of b starting at offset, looping because a single read may return
	 * fewer bytes than asked. If the stream ends early, EOFException is thrown, and the bytes
	 * already copied stay in b.
	 */
	public static void readn(InputStream in, byte[] b, int offset, int length) throws IOException {
		int count = 0;
		while (count < length) {
			int ret = in.read(b, offset + count, length - count);
			if (ret < 0) {
				throw new EOFException("EOF");
			}
			// A zero-length read adds nothing to count, so the loop just logs it and asks again
			// for the same remaining range.
			if (ret == 0) {
				if (Logger.isLogging())
					Logger.log(MODULE, 92, Logger.Info, "readn: got a zero-length read  after reading "+count+" bytes of "+length+", trying again...");
			} else {
				count += ret;
			}
		}
	}
	
	public static void writeByte(int b, OutputStream out) throws IOException {
		out.write(b);
	}
	
	/**
	 * Writes the low 16 bits little-endian, because OutputStream.write(int) keeps only the low
	 * eight bits of its argument. For example, 0x1234 goes out as 0x34 and then 0x12, which
	 * matches readShort.
	 */
	public static void writeShort(int b, OutputStream out) throws IOException {
		int val = b;
		out.write(val);
		val >>= 8;
		out.write(val);
	}
	
	/**
	 * Writes all 32 bits little-endian in four single-byte writes, the inverse of readInt. For
	 * example, 1 goes out as 01 00 00 00.
	 */
	public static void writeInt(int b, OutputStream out) throws IOException {
		int val = b;
		out.write(val);
		val >>= 8;
		out.write(val);
		val >>= 8;
		out.write(val);
		val >>= 8;
		out.write(val);
	}
	
	public static void writeBytes(byte[] b, OutputStream out) throws IOException {
		out.write(b, 0, b.length);
	}
	
	public static void writeBytes(byte[] b, int offset, int length, OutputStream out) throws IOException {
		out.write(b, offset, length);
	}
	
	/**
	 * Open an input stream to a URL using the ZaldatixURL replacement API.
	 */
	public static java.io.InputStream openStream(URL url) throws IOException {
		if (Logger.isLogging())
			Logger.log(MODULE, 136, Logger.Info, "openStream: "+url);
		
		ZaldatixURL nurl = new ZaldatixURL(url);		
		// The destination check runs before the stream is opened, so a SecurityException stops the
		// request before any connection is made.
		checkDestination(nurl);
		return nurl.getURL().openStream();
	}

	/**
	 * Open a connection to a URL using the ZaldatixURL replacement API.
	 */
	public static java.net.URLConnection openConnection(URL url) throws IOException {
		if (Logger.isLogging())
			Logger.log(MODULE, 143, Logger.Info, "openConnection: "+url);
		
		ZaldatixURL nurl = new ZaldatixURL(url);
		// As in openStream, the SecurityException from the check propagates to the caller, and no
		// connection object is returned.
		checkDestination(nurl);
		return nurl.getURL().openConnection();
	}
	
	/**
	 * The component getters read the fallback URL that ZaldatixURL produces, so callers see those
	 * parts rather than the rewritten ones. Any failure yields an empty string here, or -1 for the
	 * port, and these three getters do not log it.
	 */
	public static String getFile(URL url) {
		try {
			return new ZaldatixURL(url).getFallbackURL().getFile();
		} catch (Exception e) {
			return "";
		}
	}
	
	public static String getHost(URL url) {
		try {
			return new ZaldatixURL(url).getFallbackURL().getHost();
		} catch	(Exception e) {
			return "";
		}
	}
	
	public static int getPort(URL url) {
		try {
			return new ZaldatixURL(url).getFallbackURL().getPort();
		} catch	(Exception e) {
			return -1;
		}
	}	
	
	public static String getProtocol(URL url) {
		try {
			return new ZaldatixURL(url).getFallbackURL().getProtocol();
		} catch	(Exception e) {
			// Unlike the getFile, getHost and getPort getters, this one and the two below log the
			// exception before returning an empty string.
			Logger.log(MODULE, 181, e);
			return "";
		}
	}
	
	public static String urlToString(URL url) {
		try {
			return new ZaldatixURL(url).getFallbackURL().toString();
		} catch	(Exception e) {
			Logger.log(MODULE, 191, e);
			return "";
		}		
	}
	
	public static String urlToExternalForm(URL url) {
		try {
			return new ZaldatixURL(url).getFallbackURL().toExternalForm();
		} catch	(Exception e) {
			Logger.log(MODULE, 201, e);
			return "";
		}		
	}
	
	public static void checkDestination(URL url) throws SecurityException {
		ZaldatixURL nurl = new ZaldatixURL(url);
		checkDestination(nurl);
	}

	/**
	 * A signed build skips every check. Otherwise file: URLs pass, and any other URL must have a
	 * decoded host that equals the remote host ignoring case. When ZaldatixConst has no remote
	 * host, every host passes.
	 */
	public static void checkDestination(ZaldatixURL url) throws SecurityException {
		String host;
		
		if (ZaldatixConst.isSigned())
			return;
		
		// The host is read before the file: test, so it is taken even for local URLs that return
		// early below.
		host = url.getHost();
		
		try {
			if (url.getURL() != null && 
				url.getURL().toString().indexOf("file:") == 0) {
				return;
			}
		} catch (MalformedURLException e) {}
		
		// The host may carry one of the encodings handled by decodeHostname, so it is decoded
		// before being compared with the remote host.
		host = decodeHostname(host);
		
		String remoteHost = ZaldatixConst.getRemoteHost();
		if (remoteHost==null || remoteHost.equalsIgnoreCase(host)) {
			return;
		}
				
		String msg = "Security Exception, url host : " + host + ", downloaded from : " + remoteHost + " url: " + url.toString();
		Logger.log(MODULE, 236, Logger.Error, msg);
		throw new SecurityException(msg);
	}
	
	/**
	 * The host must be non-empty, because charAt(0) is read unconditionally. Any host that starts
	 * with '.' is taken as encoded, and its second character picks the scheme: 'b' means base64,
	 * and anything else is handled as the rotation scheme.
	 */
	public static String decodeHostname(String host) {
	    final String validCharacters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-.";
		String out = "";
		
		// Look at the start of the hostname to see how it is encoded.
		if (host.charAt(0) != '.') // 'none' encoding, hostname is as-is
	        return host;
	    else if (host.charAt(1) =='b') { // 'b' encoding, base64 encoded hostname
	        String hostname = host.substring(2); // shave the marker
	        // Maps the URL-safe substitutes back to base64 characters. decodeBase64 then skips the
	        // '=' padding, because it matches none of its character classes.
	        hostname = hostname.replace('.', '=');
	        hostname = hostname.replace('-', '+');
	        hostname = hostname.replace('_', '/');
	        out = decodeBase64(hostname);
	        return out;	        
	    }
	    
	    // treat as 'a' encoding, character rotation
	    for (int i=2; i<host.length(); i++) {
	        char c = host.charAt(i);
	        int pos = validCharacters.indexOf(c);
	
	        if (pos < 0)
	            out += c;
	        else {
	            pos -= (i-2);
	            if (pos < 0)
	                pos += validCharacters.length();
	            out += validCharacters.charAt(pos);
	        }
	    }
	
	    return out;
	}
	
	/**
	 * Decodes base64 by carrying leftover bits in prev across each group of four characters. For
	 * example, "TWE" gives T=19, W=22 and E=4. The first octet is (19<<2)|(22>>4)=77, which is
	 * 'M', and the second is (6<<4)|(4>>2)=97, which is 'a', so the result is "Ma".
	 */
	public static String decodeBase64(String hostname) {
	    final String hex = "0123456789ABCDEF";
	
	    int charIndex = -1;
	    int prev = 0;            // bits carried over from the previous character
	    String out = "";
	
	    for (int j=0; j<hostname.length(); j++) {
	        char c = hostname.charAt(j);
	        int octet = 0;
	        int value;               // 6-bit base64 value
	        if (Character.isUpperCase(c))
	            value = (c - 'A');
	        else if (Character.isLowerCase(c))
	            value = ((c - 'a') + 26);
	        else if (Character.isDigit(c))
	            value = ((c - '0') + 52);
	        else if (c == '+')
	            value = 62;
	        else if (c == '/')
	            value = 63;
	        else 
	            continue;
	
	        charIndex++;
	        switch (charIndex%4) 
	    	{
	    	case 0: {
	            prev = value;
	            // The first character of a group only supplies bits, so no octet is written for
	            // it.
	            continue;
	    	}
	    	case 1: {
	            octet = ((prev<<2)|(value>>4));
	            prev = (value & 0xf);
	            break;
	    	}
	    	case 2: {
	            octet = ((prev<<4)|(value>>2));
	            prev = (value & 0x3);
	            break;
	    	}
	    	case 3: {
	            octet = ((prev<<6)|(value>>0));
	            prev = (value & 0x0);
	            break;
	    	}
	    	}
	
	    	// Parse output octet
	    	if ((octet >= 32 && octet <= 126) ||
	                octet == 13 ||
	                octet == 10) {
	            out += (char)octet;
	        }
	    	else {
	            out += "<";
	            out += hex.charAt((octet / 16) & 0x0f);
	            out += hex.charAt((octet / 1) & 0x0f);
	            out += ">";
	        }
	    }
	
	    return out;
	}
	
	/**
	 * Routes HTTP connections to the cookie-aware overload below, and sets every other property
	 * unchanged.
	 */
	public static void setRequestProperty(URLConnection conn, String key, String value) {
		if (conn instanceof HttpURLConnection) {
			setRequestProperty((HttpURLConnection)conn, key, value);
		}
		else {
			conn.setRequestProperty(key, value);
		}
	}
	
	public static void setRequestProperty(HttpURLConnection conn, String key, String value) {
		// Only Cookie headers that have a value and no "DSID=" are rewritten. Everything else is
		// passed straight through.
		if (!(conn instanceof HttpURLConnection) || 
			!"Cookie".equalsIgnoreCase(key) || 
			value == null || value.indexOf("DSID=") >= 0) {
			conn.setRequestProperty(key, value);
			return;
		}
		
		String dsidCookie = Util.getZaldatixDSID(true);
		if (dsidCookie != null) {
			// The returned DSID cookie string goes first, followed by "; DSCK:" and the caller's
			// original cookie text. If no DSID cookie is found, the value is sent unchanged.
			value = dsidCookie + "; DSCK:" + value;
			if (Logger.isLogging())
				Logger.log(MODULE, 354, Logger.Info, "setRequestProperty - dsid cookie found  ");
		}
		else {
			if (Logger.isLogging())
				Logger.log(MODULE, 356, Logger.Info, "setRequestProperty - dsid cookie not found  ");
		}
		conn.setRequestProperty(key, value);
	}
	
	public static Object jsEval(JSObject jso, String jsCode) {
		// Tabs become spaces and line breaks become tabs, so the code fits on one line inside the
		// single-quoted string built below.
		String jsl = jsCode.replace('\t', ' ').replace('\n', '\t').replace('\r', '\t');
		
		int ctPos;
		// Only when ",DanaInfo=" appears does the first ",CT=txt+" get cut. Skipping seven
		// characters removes ",CT=txt" and keeps the '+' that follows it.
		if (jsl.indexOf(",DanaInfo=") > 0 &&
			(ctPos = jsl.indexOf(",CT=txt+")) > 0) {
			jsl = jsl.substring(0, ctPos) + jsl.substring(ctPos + 7);
		}
		
		try {
			// The code is escaped and handed to the page-side DanaEvalStrange function, and its
			// result is evaluated in the page. Any exception is logged and turns into a null
			// result.
			String evalStr = "eval(DanaEvalStrange('" + escapeQuotes(jsl) + "'))";
			if (Logger.isLogging())
				Logger.log(MODULE, 376, Logger.Info, "[JavaScript] jsEval: "+evalStr);
			return jso.eval(evalStr);
		}
		catch (Exception e) {
			if (Logger.isLogging())
				Logger.log(MODULE, 380, Logger.Info, "jsEval exception: "+e.getMessage());
			return null;
		}
	}
	
	/**
	 * A null jso returns null without calling anything. String arguments are edited in place
	 * inside the caller's args array before the call.
	 */
	public static Object jsCall(JSObject jso, String method, Object[] args) {
		if (Logger.isLogging())
			Logger.log(MODULE, 387, Logger.Info, "[JavaScript] jso: "+jso+" jsCall: "+method+": "+(args==null?0:args.length));
		if (jso == null)
			return null;

		if (args != null) {
			for (int i = 0; i < args.length; ++i) {
				Object arg = args[i];
				if (arg instanceof String) {
					String [][] changeTable = { 
						{",DanaInfo=", ",CT=txt"},
						{"%2CDanaInfo%3D", "%2CCT%3Dtxt"},
						{"%2cDanaInfo%3d", "%2cCT%3dtxt"}
					};

					int start = 0;
					String value = (String)arg;
					boolean changed;
					if (Logger.isLogging())
						Logger.log(MODULE, 404, Logger.Info, "objs["+i+"]: "+value);
					// For each pattern pair, finds the ",DanaInfo=" form after start, then deletes
					// the first matching ",CT=txt" form after it. The loop repeats while any
					// pattern still matches. start always moves forward, and it is shared across
					// the three encodings, so the scan ends.
					do {
						changed = false;
						for (int j = 0; !changed && j < changeTable.length; ++j) {
							int pos = value.indexOf(changeTable[j][0], start);
							if (pos > 0) {
								int pos2 = value.indexOf(changeTable[j][1], pos);
								if (pos2 > 0) {
									value = value.substring(0, pos2) + value.substring(pos2 + changeTable[j][1].length());
									start = pos2;
								}
								else
									start = pos + changeTable[j][0].length();
								changed = true;
							}
						}
					} while (changed);
					args[i] = value;
				}
			}
		}

		return jso.call(method, args);
	}
	
	public static void jsRemoveMember(JSObject jso, String name) {
		if (Logger.isLogging())
			Logger.log(MODULE, 442, Logger.Info, "[JavaScript] jsRemoveMember: "+name);
		jso.removeMember(name);
	}
	
	public static void jsSetSlot(JSObject jso, int index, JSObject value) {
		if (Logger.isLogging())
			Logger.log(MODULE, 447, Logger.Info, "[JavaScript] jsSetSlot: "+index+": "+value);
		jso.setSlot(index, value);
	}
	
	/**
	 * A "cookie" read is answered by the page-side DanaGetCookie through the first applet's
	 * window. Other JVMs evaluate it on window.document, while the Sun JVM passes jso as the
	 * argument. If the applet or window is missing, or the call throws, the method falls back to a
	 * plain getMember.
	 */
	public static Object jsGetMember(JSObject jso, String name) {
		if (jso != null && name != null && name.equals("cookie")) {
			if (Logger.isLogging()) {
				Logger.log(MODULE, 456, Logger.Info, "[JavaScript] jsGetMember called with \"cookie\" member");
			}
			try {
				Applet applet = Util.getFirstApplet();
				if (applet == null) {
					Logger.log(MODULE, 460, Logger.Error, "Failed to get the applet");
				}
				else {
					JSObject w = JSObject.getWindow(applet);
					if (w != null) {
						if (!Util.isSunJVM()) {
							String jsl = "DanaGetCookie(window.document);";
							if (Logger.isLogging())
								Logger.log(MODULE, 472, Logger.Info, "Calling eval with: "+jsl);
							return w.eval(jsl);
						}
						else {
							Object[] args = new Object[1];
							args[0] = jso;
							if (Logger.isLogging())
								Logger.log(MODULE, 476, Logger.Info, "Calling DanaGetCookie");
							return w.call("DanaGetCookie", args);
						}
					}
					else
						Logger.log(MODULE, 466, Logger.Error, "Failed to get the window");
				}
			}
			catch (Exception e) {
				Logger.log(MODULE, 481, Logger.Error, "[JavaScript] jsGetMember exception while calling DanaGetCookie: " + e);
			}				
		}

		if (jso != null && name != null && Logger.isLogging())
			Logger.log(MODULE, 489, Logger.Info, "[JavaScript] jsGetMember: get member "+name+" on object "+jso.toString());
		// This line is also reached for non-cookie names and after a failed cookie lookup. jso
		// must be non-null here.
		return jso.getMember(name);
	}
	
	/**
	 * A "cookie" write goes to the page-side DanaPutCookie with a third argument of 0, and the
	 * method returns as soon as that call is made. A missing applet or window, or an exception,
	 * falls through to a plain setMember.
	 */
	public static void jsSetMember(JSObject jso, String name, Object value) {
		if (jso != null && name != null && name.equals("cookie")) {
			if (Logger.isLogging()) {
				Logger.log(MODULE, 500, Logger.Info, "[JavaScript] jsSetMember called with \"cookie\" member");
			}
			try {
				Applet applet = Util.getFirstApplet();
				if (applet == null) {
					Logger.log(MODULE, 504, Logger.Error, "Failed to get the applet");
				}
				else {
					JSObject w = JSObject.getWindow(applet);
					if (w != null) {
						if (!Util.isSunJVM()) {
							// value must be a String or null, because of the cast. It is escaped
							// so that it can sit inside the single-quoted literal.
							String jsl = "DanaPutCookie(window.document, '"+escapeQuotes(String.valueOf((String)value))+"', 0);";
							if (Logger.isLogging())
								Logger.log(MODULE, 517, Logger.Info, "Calling eval with: "+jsl);
							w.eval(jsl);
						}
						else {
							Object[] args = new Object[3];
							args[0] = jso;
							args[1] = value;
							args[2] = new Integer(0);
							if (Logger.isLogging())
								Logger.log(MODULE, 522, Logger.Info, "Calling DanaPutCookie with cookie "+value);
							w.call("DanaPutCookie", args);
						}
						return;
					}
					else
						Logger.log(MODULE, 510, Logger.Error, "Failed to get the window");
				}
			}
			catch (Exception e) {
				Logger.log(MODULE, 528, Logger.Error, "[JavaScript] jsSetMember exception while calling DanaPutCookie: " + e);
			}				
		}		

		if (jso != null && name != null && value != null && Logger.isLogging())
			Logger.log(MODULE, 536, Logger.Info, "[JavaScript] jsSetMember: set member "+name+" to value "+value+" on object "+jso.toString());
		jso.setMember(name, value);
	}
	
	/**
	 * Method.toString puts modifiers and the return type before the declaring class, so a real
	 * match is always past index 0. That is why "> 0" counts as found and "<= 0" as not found.
	 * Only eval, getMember and getWindow are reported as overridden.
	 */
	public static boolean isInvokeOverridden(Method m) {
		if (m.toString().indexOf("netscape.javascript.JSObject.eval(java.lang.String)") <= 0 &&
			m.toString().indexOf("netscape.javascript.JSObject.getMember(java.lang.String)") <= 0 &&
			m.toString().indexOf("netscape.javascript.JSObject.getWindow") <= 0) {
			if (Logger.isLogging())
				Logger.log(MODULE, 557, Logger.Info, "isInvokeOverridden: not overriding call to "+m.toString());
			return false;
		}
		
		if (Logger.isLogging())
			Logger.log(MODULE, 552, Logger.Info, "isInvokeOverridden: will override call to "+m.toString());
		return true;
	}
	
	public static Object invokeMethod(Method m, Object recv, Object[] args)
		throws IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		
		if (Logger.isLogging()) {
			try {
				if (Logger.isLogging())
					Logger.log(MODULE, 570, Logger.Info, "invokeMethod: "+m+" : "+recv+" : "+(args==null?0:args.length));
			} catch (Exception e) {
				if (Logger.isLogging())
					Logger.log(MODULE, 573, Logger.Info, "invokeMethod: "+m+" : (null)"+" : "+(args==null?0:args.length));
			}				
		}
		
		String method = m.toString();
		
		// The same three signatures that isInvokeOverridden accepts are dispatched here. Every
		// other method is invoked unchanged through reflection.
		if (method.indexOf("netscape.javascript.JSObject.eval(java.lang.String)") > 0) {
			return jsEval((JSObject)recv, (String)args[0]);
		}
		else if (method.indexOf("netscape.javascript.JSObject.getMember(java.lang.String)") > 0) {
			return jsGetMember((JSObject)recv, (String)args[0]);
		}
		else if (method.indexOf("netscape.javascript.JSObject.getWindow") > 0) {
			// For getWindow, an applet argument whose getParameter throws NullPointerException is
			// swapped for the first applet from Util before the reflective call. Arguments of any
			// other type go through unchanged.
			Applet applet = Util.getFirstApplet();
			if (args[0] instanceof ZaldatixApplet) {
				try {
					((Applet)args[0]).getParameter("zaldatix-code-base");
				} catch (NullPointerException e) {
					args[0] = applet;
				}
				return m.invoke(recv, new Object[]{(Applet)args[0]});
			}
			else if (args[0] instanceof ZaldatixJApplet) {
				try {
					((JApplet)args[0]).getParameter("zaldatix-code-base");
				} catch (NullPointerException e) {
					args[0] = (JApplet)applet;
				}
				return m.invoke(recv, new Object[]{(JApplet)args[0]});
			}
		}
		
		return m.invoke(recv, args);
	}
	
	/**
	 * Tokenizes on backslash and single quote, with the delimiters returned as tokens, and escapes
	 * each one. For example, it's becomes it\'s, which is safe inside a single-quoted JavaScript
	 * literal.
	 */
	private static String escapeQuotes(String src) {
		StringTokenizer evalTokenizer = new StringTokenizer(src, "\\'", true);
        StringBuffer out = new StringBuffer();
        while (evalTokenizer.hasMoreTokens()) {
            String tk = evalTokenizer.nextToken();
            if (tk.compareTo("'") == 0) {
                out.append("\\'");
            } else if (tk.compareTo("\\") == 0) {
                out.append("\\\\");
            } else {
                out.append(tk);
            }
        }
        return out.toString();
	}
	
	/**
	 * Replacement methods for java.net.URL objects that would be created by 
	 * the applet. The URL returned is the one translated by ZaldatixURL.
	 */
	public static URL translateURL(URL url, URLStreamHandler urlStreamHandler) throws MalformedURLException {
		if (Logger.isLogging())
			Logger.log(MODULE, 627, Logger.Info, "translateURL:"+url.toString());
		// The handler argument is not passed on. The result is always the URL that ZaldatixURL
		// rewrote.
		return new ZaldatixURL(url).getURL();
	}
	
	public static URL translateURL(URL url) throws MalformedURLException {
		return ZaldatixStatic.translateURL(url, (URLStreamHandler)null);
	}
	
	public static URL translateURL(String url) throws MalformedURLException {
		if (Logger.isLogging())
			Logger.log(MODULE, 640, Logger.Info, "translateURL string: "+url);
		return new ZaldatixURL(url).getURL();
	}
	
	public static URL translateURL(String protocol, String host, int port, String file) throws MalformedURLException {
		return ZaldatixStatic.translateURL(new URL(protocol, host, port, file), (URLStreamHandler)null);
	}
	
	public static URL translateURL(String protocol, String host, int port, String file, URLStreamHandler urlStreamHandler) throws MalformedURLException {
		return ZaldatixStatic.translateURL(new URL(protocol, host, port, file), urlStreamHandler);
	}
	
	public static URL translateURL(String protocol, String host, String file) throws MalformedURLException {
		return ZaldatixStatic.translateURL(new URL(protocol, host, file), (URLStreamHandler)null);
	}
	
	public static URL translateURL(URL url, String spec) throws MalformedURLException {
		return ZaldatixStatic.translateURL(url, spec, null);
	}

	/**
	 * A null base URL means spec is parsed as an absolute URL. Otherwise spec is resolved against
	 * the base URL's fallback form, and the result is translated. A null spec throws
	 * MalformedURLException.
	 */
	public static URL translateURL(URL url, String spec, URLStreamHandler urlStreamHandler) throws MalformedURLException {
		if (Logger.isLogging())
			Logger.log(MODULE, 668, Logger.Info, "translateURL u, s: "+url+":"+spec);
		if (url == null)
			return translateURL(new URL(spec), urlStreamHandler);
		
		ZaldatixURL nurl = new ZaldatixURL(url);
		if (spec == null) {
			throw new MalformedURLException("URL spec is null");
		}
		return translateURL(new URL(nurl.getFallbackURL(), spec), urlStreamHandler);
	}

	/**
	 * Replacement methods for java.net.DatagramPacket objects that would be 
	 * created by the applet, resolving ZaldatixInetAddress arguments by host name.
	 */
	public static DatagramPacket translateDatagramPacket(byte[] buf, int length) {
		return new DatagramPacket(buf, length);
	}
	
	/**
	 * The ZaldatixInetAddress is resolved again by host name. An unknown host becomes a
	 * SocketException whose message does not include the host.
	 */
	public static DatagramPacket translateDatagramPacket(byte[] buf, int length, ZaldatixInetAddress address, int port) throws SocketException {
		try {
			return new DatagramPacket(buf, length, InetAddress.getByName(address.getHostName()), port);
		}
		catch (UnknownHostException e) {
			throw new SocketException("DatagramPacket UnknownHost");
		}
	}
	
	/**
	 * If the host cannot be resolved, the error is logged and the packet keeps its previous
	 * address, with nothing thrown to the caller.
	 */
	public static void setAddress(DatagramPacket packet, ZaldatixInetAddress address) {
		try {
			packet.setAddress(InetAddress.getByName(address.getHostName()));
		} catch (UnknownHostException e) {
			Logger.log(MODULE, 706, Logger.Error, "UnknownHostException for host "+address.getHostName()+" while setting "+"DatagramPacket address");
		}
	}
		
	/**
	 * Replacement methods for java.net.ServerSocket objects that would be created by 
	 * the applet, resolving ZaldatixInetAddress arguments by host name.
	 */
	public static ServerSocket translateServerSocket(int port) throws IOException {
		return new ServerSocket(port);
	}
	
	public static ServerSocket translateServerSocket(int port, int backlog) throws IOException {
		return new ServerSocket(port, backlog);
	}
	
	/**
	 * Binding resolves the address by host name. An UnknownHostException is reported as a generic
	 * IOException.
	 */
	public static ServerSocket translateServerSocket(int port, int backlog, ZaldatixInetAddress address) throws IOException {
		try {
			return new ServerSocket(port, backlog, InetAddress.getByName(address.getHostName()));
		} catch (UnknownHostException e) {
			throw new IOException("ServerSocket UnknownHost");
		}
	}
	
	/**
	 * Wraps the address of a DatagramPacket in a ZaldatixInetAddress.
	 */
	public static ZaldatixInetAddress getAddress(DatagramPacket packet) {
		return new ZaldatixInetAddress(packet.getAddress());
	}
	
	/**
	 * A URL that already contains "DanaInfo" is returned as is, so a URL that was already
	 * rewritten is not translated twice. A translation failure gives null.
	 */
	public static URL getResource(java.lang.Class javaClass, String name) {
		URL ret;
		ret = javaClass.getResource(name);
		if (ret != null && ret.toString().indexOf("DanaInfo") < 0) {
			try {
				ret = translateURL(ret);
			} catch (MalformedURLException e) {
				Logger.log(MODULE, 746, Logger.Error, "Malformed url in getResource: "+e);
				return null;
			}
		}
		return ret;
	}
	
	public static InputStream getResourceAsStream(ClassLoader loader, String name) {
		return getResourceAsStreamImpl(loader, name, true);
	}
	
	/**
	 * Gets the translated resource URL without the final class-loader lookup and opens it. If that
	 * fails or finds nothing, the loader's own stream is used when useClassLoader is set, and
	 * otherwise null is returned.
	 */
	public static InputStream getResourceAsStreamImpl(ClassLoader loader, String name, boolean useClassLoader) {
		InputStream inStream;
		URL url = getResource(loader, name, false);
		if (url != null) {
			if (Logger.isLogging())
				Logger.log(MODULE, 764, Logger.Info, "Getting resource stream from "+url.toString());
			try {
				inStream = url.openStream();
				if (Logger.isLogging())
					Logger.log(MODULE, 767, Logger.Info, "Got stream: "+inStream);
				return inStream;
			}
			catch (Exception e) {
				if (Logger.isLogging())
					Logger.log(MODULE, 771, Logger.Info, "Failed to open a stream to " + url.toString() + ": " + e);
			}
		}
		if (useClassLoader) {
			inStream = loader.getResourceAsStream(name);
		}			
		else
			inStream = null;
		return inStream;
	}
	
	public static URL getResource(ClassLoader loader, String name) {
		return getResource(loader, name, true);
	}

	/**
	 * Relative names are tried on the loader first. Other names, and relative names the loader
	 * cannot find, are resolved through Util and translated. With useClassLoader set, the loader
	 * is then asked for the translated URL's file part.
	 */
	public static URL getResource(ClassLoader loader, String name, boolean useClassLoader) {
		URL url = null;
		if (isRelativeName(name))
			url = loader.getResource(name);
		if (url != null)
			return url;
		
		if (Logger.isLogging())
			Logger.log(MODULE, 801, Logger.Info, "getResource "+"Resolving resource: "+name);
		
		// On the Sun JVM the name first goes through Util.uriEscape with the characters "?="
		// before resolution.
		if (Util.isSunJVM())			
			name = Util.uriEscape(name, "?=");
		
		url = Util.resolveResource(name);
		if (url != null) {
			if (Logger.isLogging())
				Logger.log(MODULE, 809, Logger.Info, "Resolved resource URL: "+url.toString());
			try {
				url = translateURL(url);
				if (!useClassLoader)
					return url;
				return loader.getResource(url.getFile());
			} catch (MalformedURLException e) {
				return null;
			}
		} else {
			if (Logger.isLogging())
				Logger.log(MODULE, 819, Logger.Info, "Failed to resolve resource: "+name);
			return null;
		}
	}
	
	/**
	 * Relative names try the loader first. A ClassNotFoundException there is only logged, so
	 * resolution goes on through Util and the translated URL's file part. Any path that finds
	 * nothing ends in ClassNotFoundException.
	 */
	public static java.lang.Class loadClass(ClassLoader loader, String name)
		throws ClassNotFoundException {

		if (isRelativeName(name)) {
			try {
				return loader.loadClass(name);
			} catch (ClassNotFoundException e) {
				if (Logger.isLogging())
					Logger.log(MODULE, 833, Logger.Info, "Class not found for "+name);
			}
		}
		
		if (Logger.isLogging())
			Logger.log(MODULE, 841, Logger.Info, "loadClass resolving resource: "+name);
		URL url = Util.resolveResource(name);
		
		if (url != null) {
			if (Logger.isLogging())
				Logger.log(MODULE, 846, Logger.Info, "Resolved class name to URL: "+url.toString());

			try {
				url = translateURL(url);
				return loader.loadClass(url.getFile());
			} catch (MalformedURLException e) {
				// A translation failure leaves the method with nothing to load, so it falls
				// through to the throw below.
				url = null;
			}
		} 
		else {
			if (Logger.isLogging())
				Logger.log(MODULE, 855, Logger.Info, "Failed to resolve class name: "+name);
		}
					
			throw new ClassNotFoundException("Failed to find class: "+name);		
	}
	
	/**
	 * name must be non-empty. A name is relative unless it starts with '/', "../", "http:",
	 * "https:" or "jar:". For example, "img/a.png" is relative and "/img/a.png" is not.
	 */
	private static boolean isRelativeName(String name) {
		if (name.charAt(0) != '/' && 
			!name.startsWith("../") &&
			!name.startsWith("http:") &&
			!name.startsWith("https:") &&
			!name.startsWith("jar:")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Replaces every '.' with the literal "%2f", so "a.b" becomes "a%2fb".
	 */
	private static String encodeDots(String in) {
		StringBuffer out = new StringBuffer("");
		for (int i = 0; i < in.length(); ++i) {
			char ch = in.charAt(i);
			if (ch == '.') {
				out.append("%2f");
			}
			else {
				out.append(ch);
			}
		}

		return out.toString();
	}

	/**
	 * A name with no '/' is returned unchanged, and so is one that already has ",DanaInfo=".
	 * Otherwise the marker goes in before the last slash. For example, with remote host "a.b",
	 * "res/Msgs" becomes "res,DanaInfo=a%2fb,CT=java+/Msgs".
	 */
	private static String addDanaInfo(String baseName) {
		if (baseName.indexOf("/") < 0)
			return baseName;

		if (baseName.indexOf(",DanaInfo=") < 0) {
			String theRemoteHost = encodeDots(ZaldatixConst.getRemoteHost());
			String danaInfoTxt = ",DanaInfo=" + theRemoteHost + ",CT=" + "java+";
			int slashPos = baseName.lastIndexOf('/');
			baseName =  baseName.substring(0, slashPos) + danaInfoTxt + baseName.substring(slashPos);
		}

		return baseName;
	}
	
	/**
	 * Maps each caller's class loader to its wrapping ZaldatixClassLoader, so every loader is
	 * wrapped only once. The shown code only adds entries and never removes them.
	 */
	private static Hashtable loaders = new Hashtable();
	/**
	 * Only the Sun JVM path uses the applet class loader. Other JVMs look the bundle up without
	 * one.
	 */
	public static ResourceBundle getBundle(String baseName) throws MissingResourceException {
		if (!isSunJvm()) {
			return getBundleNoClassLoader(baseName, Locale.getDefault());
		}
		return getBundle(baseName, Locale.getDefault(), Util.getAppletClassLoader());
	}

	public static ResourceBundle getBundle(String baseName, Locale locale) throws MissingResourceException {
		if (!isSunJvm()) {
			return getBundleNoClassLoader(baseName, locale);
		}
		return getBundle(baseName, locale, Util.getAppletClassLoader());
	}

	public static ResourceBundle getBundle(String baseName, Locale locale, ClassLoader cl) throws MissingResourceException {
		ResourceBundle bundle = null;
		ZaldatixClassLoader loader = null;
			
		// On the Sun JVM, a cached wrapper is reused, or a new one is made for cl. If creating it
		// throws, loader stays null and the lookup takes the plain path below.
		if (isSunJvm()) {
			loader = (ZaldatixClassLoader)loaders.get(cl);
			if (loader == null) {
				if (Logger.isLogging())
					Logger.log(MODULE, 943, Logger.Info, "Creating a new ZaldatixClassLoader");
				try {
					loader = new ZaldatixClassLoader(cl);
					loaders.put(cl, loader);
				}
				catch (Exception e) {
					if (Logger.isLogging())
						Logger.log(MODULE, 949, Logger.Info, "Failed to create a ZaldatixClassLoader: "+e);
					loader = null;
				}
			}
			else {
				if (Logger.isLogging())
					Logger.log(MODULE, 953, Logger.Info, "Using existing loader");
			}
		}
			
		// Without a wrapper, a relative name is first tried with cl as given. If that misses, or
		// the name is not relative, the lookup retries with the ",DanaInfo=" form of the name, and
		// a MissingResourceException from that retry reaches the caller.
		if (loader == null) {
			if (isRelativeName(baseName)) {
				try {
					bundle = ResourceBundle.getBundle(baseName, locale, cl);
				} catch (MissingResourceException e) {
					bundle = null;
				}
			}

			if (bundle == null) {
				bundle = ResourceBundle.getBundle(addDanaInfo(baseName), locale, cl);
			}
			return bundle;
		}

		bundle = ResourceBundle.getBundle(baseName, locale, loader);
		if (bundle != null) {
			if (Logger.isLogging())
				Logger.log(MODULE, 976, Logger.Info, "getBundle succeeded for "+baseName);
		}
		else {
			if (Logger.isLogging())
				Logger.log(MODULE, 978, Logger.Info, "getBundle returned null for "+baseName);
		}
		return bundle;
	}
	
	private static boolean isSunJvm() {
		return Util.isSunJVM();
	}

	/**
	 * Follows the same relative-then-marked-name order as the loader-less path of getBundle, but
	 * uses the caller-sensitive ResourceBundle.getBundle with no explicit loader.
	 */
	public static ResourceBundle getBundleNoClassLoader(String baseName, Locale locale) throws MissingResourceException {
		ResourceBundle bundle = null;
		if (isRelativeName(baseName)) {
			try {
				bundle = ResourceBundle.getBundle(baseName, locale);
			} catch (MissingResourceException e) {
				bundle = null;
			}
		}

		if (bundle == null) {
			bundle = ResourceBundle.getBundle(addDanaInfo(baseName), locale);
		}
		return bundle;
	}
	
	/**
	 * "MAYSCRIPT" matches in any case, but the "zaldatix-" prefix must match exactly, including
	 * case.
	 */
	public static boolean isDSParam(String name) {
		if (name.equalsIgnoreCase("MAYSCRIPT"))
			return true;
			
		if (name.startsWith("zaldatix-"))
			return true;
			
		return false;
	}
	
	public static void showDocument(AppletContext ctx, URL url) {
		showDocument(ctx, url, null);
	}
	
	/**
	 * Any failure, including translation or URL parsing, is logged and swallowed, so the caller
	 * never learns whether the document was shown.
	 */
	public static void showDocument(AppletContext ctx, URL url, String target) {
		try {
			if (Logger.isLogging())
				Logger.log(MODULE, 1040, Logger.Info, "Show document "+url+" : "+target);
			String urlStr = url.toString();
			// A URL without ",DanaInfo=" is translated first. A URL that already has it is only
			// stripped of its marker below.
			if (urlStr.indexOf(",DanaInfo=") < 0) {
				url = translateURL(url);
				urlStr = url.toString();
			}

			if (Logger.isLogging())
				Logger.log(MODULE, 1047, Logger.Info, "URL is: "+url);

			// Cuts the first ",CT=txt" before the browser gets the URL. For example,
			// "/x,DanaInfo=h,CT=txt+/p" becomes "/x,DanaInfo=h+/p".
			int ctIndex = urlStr.indexOf(",CT=txt");
			if (ctIndex > 0) {
				url = new URL(urlStr.substring(0, ctIndex) + urlStr.substring(ctIndex + 7));
			}
			if (target != null)
				ctx.showDocument(url, target);
			else
				ctx.showDocument(url);
		} catch (Exception e) {
			Logger.log(MODULE, 1058, e);
		}
	}
	
	private static String [] unusedTable = null;
	private static String unusedName = null;
	private static String unusedText = null;
	private static boolean unusedFlag = false;
}
