package com.zaldatix;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import sun.net.www.protocol.http.HttpURLConnection;

/**
 * A utility class for establishing connections through an HTTP proxy server.
 * 
 *
 */
class ProxyConnector
{
	/** issues a CONNECT method to the proxy and returns the connected socket
     * (throws an IOException if the proxy reply is not recognized or is
     * neither 200 nor 407)
	 *
     * @param proxyHost proxy hostname
     * @param proxyPort proxy port
     * @param destinationHost destination hostname
     * @param destinationPort destination port
	 * @return a connected Socket, or null if all attempts failed
	 */
	public static Socket connect (String proxyHost, int proxyPort,
		String destinationHost, int destinationPort) throws IOException
	{
		// Three CONNECT requests at most; a 200 on any of them returns at once.
		int retries = 3;
		String nonce = null;
		int statusCode = -1;

		//Open a TCP connection to the proxy
		Socket socket = new Socket (proxyHost, proxyPort);
		OutputStream os = socket.getOutputStream();

		// The post-decrement lets exactly three passes run, even if every reply is 407.
		while (statusCode != 200 && retries-- > 0)
		{
			//Send a CONNECT request, add authentication headers
			//if necessary
            String request = "CONNECT " + destinationHost + ":" + destinationPort + 
							" HTTP/1.1\r\n"				+
							"User-Agent: " + HttpURLConnection.userAgent + "\r\n" +
							"Host: " + destinationHost;
			
			//No point in asking the user again if we already have a nonce
			if (statusCode == 407 && nonce == null)
			{
				// Prompt only on a 407 with no NTLM nonce; once a nonce is held, the stored
				// credentials answer the challenge.
				ProxyCredentialsDialog pcd = new ProxyCredentialsDialog();
				pcd.promptCredentials();
				proxyUser = pcd.username;
				proxyPassword = pcd.password;

				//We are redoing the auth, re-open a socket
				socket.close();
				socket = new Socket (proxyHost, proxyPort);
				os = socket.getOutputStream();
			}

			// Without a non-empty user no Proxy-Authorization header is sent. The CRLF below ends
			// the Host line first.
			if (proxyUser != null && proxyUser.length() > 0)
			{
				request += "\r\n";
				if (useNtlm)
				{
					if (Logger.isLogging())
						Logger.log ("src/ProxyConn.java", 56, Logger.Info,
							"sending proxy auth: NTLM");
					// On the first NTLM pass the nonce may be null, when the 407 carried a bare
					// "NTLM" challenge.
					request += buildProxyAuthHeader (proxyUser, proxyPassword, nonce, false);
				}
				else
				{
					if (Logger.isLogging())
						Logger.log ("src/ProxyConn.java", 61, Logger.Info,
							"sending proxy auth: BASIC");
					request += buildProxyAuthHeader (proxyUser, proxyPassword, null, true);
				}
			}

			// Ends the last header line and adds the blank line that closes the request.
			request += "\r\n\r\n";
			try
			{
                // If the named charset is unsupported, the platform default charset is used
                // instead.
                os.write (request.getBytes ("ASCII7"));
			}
			catch (UnsupportedEncodingException e)
			{
				os.write (request.getBytes());
			}
			os.flush();

			//Read the reply
			List lines = readResponseHeaders (socket);
			try
			{
				// A reply that is not HTTP/1.x, or a status other than 200 or 407, closes the
				// socket before the exception propagates.
				statusCode = parseStatusCode (lines);
			}
			catch (IOException e)
			{
				socket.close();
				throw e;
			}

			//Parse the status and headers
			if (statusCode == 200)
				return socket;
				
			// Decided from each 407 reply. Being static, it also carries into later calls of
			// connect.
			useNtlm = hasNtlmChallenge (lines);
			if (useNtlm)
				nonce = findNtlmNonce (lines);
				
		}
		socket.close();
		return null;
	}
	
	/**
	 * builds the Proxy-Authorization header. Implement either Basic
	 * or NTLM raw.
	 * 
	 * @param user username to include in the header
	 * @param password password to include in the header
	 * @param nonce the nonce the server sent back to us
	 * @param basic specify whether we use basic
	 * @return the resulting header
	 */
	private static String buildProxyAuthHeader (String user, String password,
	String nonce, boolean basic)
	{
		String ret;
		if (basic)
		{
			String prefix = "Proxy-Authorization: Basic ";
			String userPass = new String (user + ":" + password);
			// Base64 of "user:password" in the platform charset, e.g. "a:b" gives "YTpi".
			ret = prefix + Base64.getEncoder().encodeToString (userPass.getBytes());
		}
		else //We're doing NTLM
		{
			//Parse the username, in case it contains a domain.
			String usr = user;
			String dom = null;
			int i = user.indexOf ("\\");
			if (i != -1)
			{
				usr = user.substring (i+1, user.length());
				dom = user.substring (0, i);
				if (Logger.isLogging())
					Logger.log ("src/ProxyConn.java", 113, Logger.Info,
						"user = " + usr + " domain = " + dom);
			}

			String respb64 = "";
			NtlmAuthenticator na = new NtlmAuthenticator();
			try 
			{
				respb64 = na.buildResponse (nonce, usr,
					password, "my_host", dom);
			}
			catch (GeneralSecurityException ex)
			{
				// On failure the header still goes out, with an empty response after "NTLM ".
				Logger.log ("src/ProxyConn.java", 122, Logger.Error,
					"NTLM authentication exception: " + ex);
			}
			
			ret = "Proxy-Authorization: NTLM " + respb64;
		}

		return ret;
	}

	/**
	 * Read the response and return the list of headers as a list of strings
	 * (the first line of the list is the initial response code). Reads no
	 * further than the headers, and past the body of a 407.
	 * 
	 * @param socket the socket to read from
	 * @return the list of headers as a list of strings
	 * @throws IOException
	 */
	private static List readResponseHeaders (Socket socket) throws IOException
	{
		List ret = new ArrayList();
		DataInputStream in = new DataInputStream (socket.getInputStream());
		String str;
		// readLine drops the line terminator, so the empty line between headers and body ends the
		// loop, as does end of stream.
		while ((str = in.readLine ())!= null)
		{
			if (str.length() == 0)
				break;
			ret.add (str);
		}
		// Only for a 407 is the body of Content-Length bytes skipped. The next reply on this
		// socket then starts at its status line. Offset 8 is just past "HTTP/1.x".
		for (int i = 1; i < ret.size(); i++)
		{
			str = (String) ret.get (i);
			if (((String) ret.get (0)).startsWith (" 407", 8)
				&& str.regionMatches (true, 0, "Content-Length:", 0, 15))
				in.skipBytes (Integer.parseInt (str.substring (15).trim()));
		}
		return ret;
	}
	
	/** 
	 * Returns the three-digit HTTP status code of the response.
	 *
	 * @param lines the lines composing the response
	 * @return the HTTP status code, either 200 or 407
	 * @throws IOException
	 */
	private static int parseStatusCode (List lines) throws IOException
	{
		String statusLine = (String) lines.get (0);
		if (Logger.isLogging())
			Logger.log ("src/ProxyConn.java", 154, Logger.Info,
				"Proxy reply = " + statusLine);

		//Reject a response we can't recognize
		if (!statusLine.startsWith ("HTTP/1."))
			throw new IOException ("Unexpected proxy response: " + statusLine);

		// The code is the three characters after the first space: "HTTP/1.1 407 Proxy
		// Authentication Required" gives 407.
		int i = statusLine.indexOf (" ");
		i++; //skip the space
		int statusCode = Integer.valueOf (statusLine.substring (i, i+3)).intValue();
		if (statusCode != 200 && statusCode != 407)
			throw new IOException
				("Unable to connect to proxy. Proxy returns \"" + statusLine + "\"");
				
		return statusCode;
	}

	/**
	 * Check if the proxy wants NTLM authentication.
	 * 
	 * @param lines the lines of the server reply
	 * @return true if the proxy wants NTLM
	 */
	private static boolean hasNtlmChallenge (List lines)
	{
		// Case-sensitive prefix match, so a header with a nonce after "NTLM" also counts.
		String hdr = "Proxy-Authenticate: NTLM";
		for (int i = 0; i < lines.size(); i++)
		{
			String str = (String) lines.get (i);
			if (str.startsWith (hdr))
				return true;
		}
		return false;
	}
	

	/**
	 * searches the proxy server reply for the NTLM nonce. The Proxy-Authenticate
	 * has to be NTLM, and the nonce has to follow as a separate word. Convenience
	 * method.
	 * 
	 * @param lines the lines returned by the server reply
	 * @return the extracted nonce or null
	 */
	private static String findNtlmNonce (List lines)
	{
		// The trailing space means a bare "Proxy-Authenticate: NTLM" line yields null. Otherwise
		// the nonce is everything after "NTLM ".
		String match = "Proxy-Authenticate: NTLM ";
		int i = 0;
		for (; i < lines.size(); i++)
		{
			String str = (String) lines.get (i);
			if (str.startsWith (match))
				break;
		}
		if (i == lines.size())
		{
			Logger.log ("src/ProxyConn.java", 200, Logger.Error, "Found no nonce!...");
			return null;
		}
		
		return ((String) lines.get (i)).substring (match.length());
	}
	
	/**
	 * Static, so user, password and scheme are shared by all calls. Credentials entered once are
	 * reused by later connects.
	 */
	private static boolean useNtlm = false;
	private static String proxyUser = null;
	private static String proxyPassword = null;
}
