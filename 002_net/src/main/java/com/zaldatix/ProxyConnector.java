/*
 * Opens a socket to an HTTP proxy and sends CONNECT requests asking it to tunnel to a target host
 * and port. When the proxy answers 407, it retries with Basic or NTLM credentials. connect builds
 * each request, readResponse collects the reply's header lines and parseStatus accepts only 200 or
 * 407. hasNtlmChallenge and findNonce then pick the scheme and nonce for the next round. The user
 * name, password and scheme are kept in static fields, so they carry over to later calls. A 200
 * returns the open socket; after three requests without one, the socket is closed and null is
 * returned.
 */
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

class ProxyConnector {
	/**
	 * Set from the last reply's challenge headers. Because it is static, the scheme chosen on one
	 * call is used for the first request of the next call.
	 */
	private static boolean ntlm = false;

	/**
	 * Filled only by the credential prompt; while it is null or empty, no Proxy-Authorization
	 * header is sent.
	 */
	private static String user = null;

	private static String password = null;

	public static Socket connect(String proxyHost, int proxyPort,
			String targetHost, int targetPort) throws IOException {
		// Limits the loop to three requests, each answered by one reply.
		int retries = 3;
		String nonce = null;
		int status = -1;
		Socket proxySocket = new Socket(proxyHost, proxyPort);
		OutputStream proxyOutput = proxySocket.getOutputStream();

		while (status != 200 && retries-- > 0) {
			String msg = "CONNECT " + targetHost + ":" + targetPort + " HTTP/1.1\r\n";
			msg += "User-Agent: " + HttpURLConnection.userAgent + "\r\n";
			msg += "Host: " + targetHost;

			// A 407 that left no NTLM nonce asks the user for credentials and retries on a new
			// connection. This covers the first challenge, a Basic challenge and a bare NTLM
			// header.
			if (status == 407 && nonce == null) {
				ProxyCredentials pc = new ProxyCredentials();
				pc.prompt();
				user = pc.username;
				password = pc.password;

				//
				// need to restart the network frombegining
				//

				proxySocket.close();
				proxySocket = new Socket(proxyHost, proxyPort);
				proxyOutput = proxySocket.getOutputStream();
			}

			// The Host line was left without its line end, so this CRLF finishes it before the
			// auth header; the CRLFs added below end the last header and then the request.
			if (user != null && user.length() > 0) {
				msg += "\r\n";
				if (ntlm) {
					if (Logger.isLogging()) {
						Logger.log("src/ProxyConn.java", 56, Logger.Info,
								"sending proxy auth: NTLM");
					}
					msg += buildAuthHeader(user, password, nonce, false);
				} else {
					if (Logger.isLogging()) {
						Logger.log("src/ProxyConn.java", 61, Logger.Info,
								"sending proxy auth: BASIC");
					}
					msg += buildAuthHeader(user, password, null, true);
				}
			}

			msg += "\r\n\r\n";

			byte bytes[] = null;
			try {
				// If the JVM has no charset by this name, the platform default encoding is used
				// instead.
				bytes = msg.getBytes("ASCII7");
			} catch (UnsupportedEncodingException e) {
				bytes = msg.getBytes();

			}
			proxyOutput.write(bytes);

			proxyOutput.flush();

			List response = readResponse(proxySocket);

			try {
				status = parseStatus(response);
			} catch (IOException e) {
				proxySocket.close();
				throw e;
			}
			if (status == 200) {
				return proxySocket;
			}

			ntlm = hasNtlmChallenge(response);
			if (ntlm) {
				nonce = findNonce(response);
			}
		}

		proxySocket.close();
		return null;
	}

	/**
	 * Returns a whole Proxy-Authorization header line without its line end. For Basic, user "a"
	 * and password "b" encode "a:b" to "Basic YTpi". For NTLM, a name like "dom\bob" is split at
	 * the first backslash into domain "dom" and user "bob" before the token is built from the
	 * nonce.
	 */
	private static String buildAuthHeader(String user, String password,
			String nonce, boolean basic) {
		String proxyAuth = null;

		if (basic) {

			// Basic auth

			String hdr = "Proxy-Authorization: Basic ";

			proxyAuth = hdr + Base64.getEncoder().encodeToString(new String(user + ":" + password).getBytes());
		} else {
			// NTLM auth
			String domain = null;
			// Check if there is a domain included
			int index = user.indexOf("\\");
			if (index != -1) {
				// Get username and domain name separately
				String tuser = user.substring(index + 1, user.length());
				domain = user.substring(0, index);
				if (Logger.isLogging()) {
					Logger.log("src/ProxyConn.java", 113, Logger.Info, "user = "
							+ tuser + " domain = " + domain);
				}
				user = tuser;
			}
			NtlmAuthenticator aut = new NtlmAuthenticator();
			String token = "";
			try {
				token = aut.buildResponse(nonce, user, password, "my_host", domain);
			} catch (GeneralSecurityException ex) {
				// If building the token fails, it stays empty and the NTLM header is still sent.
				Logger.log("src/ProxyConn.java", 122, Logger.Error,
						"NTLM authentication exception: " + ex);
			}
			proxyAuth = "Proxy-Authorization: NTLM " + token;
		}
		return proxyAuth;
	}

	/**
	 * Header lines are returned without their line ends and without the empty line that ends the
	 * headers. The 407 test looks at offset 8, just past "HTTP/1.1", so only the Content-Length of
	 * a 407 reply causes bytes to be skipped.
	 */
	private static List readResponse(Socket s) throws IOException {
		ArrayList response = new ArrayList();
		// unbuffered: the bytes after the headers belong to the tunnel
		DataInputStream rd = new DataInputStream(s.getInputStream());
		String line;
		while ((line = rd.readLine()) != null) {
			if (line.length() == 0) {
				break;
			}
			response.add(line);
		}
		// skip the body of a 407, so that the next reply starts clean
		for (int i = 1; i < response.size(); i++) {
			line = (String) response.get(i);
			if (((String) response.get(0)).startsWith(" 407", 8)
					&& line.regionMatches(true, 0, "Content-Length:", 0, 15)) {
				rd.skipBytes(Integer.parseInt(line.substring(15).trim()));
			}
		}
		return response;
	}

	/**
	 * Takes the three characters after the first space, so "HTTP/1.1 407 Proxy Authentication
	 * Required" yields 407. A reply not starting with "HTTP/1.", or with any other status, throws,
	 * and connect closes the socket before rethrowing.
	 */
	private static int parseStatus(List response) throws IOException {
		String header = (String) response.get(0);
		int status = -1;
		if (Logger.isLogging()) {
			Logger.log("src/ProxyConn.java", 154, Logger.Info, "Proxy reply = "
					+ header);
		}

		if (!header.startsWith("HTTP/1.")) {
			throw new IOException("Unexpected proxy response: " + header);
		}

		int statusStart = header.indexOf(" ");
		status = Integer
				.valueOf(header.substring(statusStart + 1, statusStart + 4));

		if (status == 200 || status == 407) {
			return status;
		}
		throw new IOException(
				"Unable to connect to proxy. Proxy returns \"" + header + "\"");
	}

	private static boolean hasNtlmChallenge(List response) {
		String challenge = "Proxy-Authenticate: NTLM";
		for (int i = 0; i < response.size(); i++) {
			String line = (String) response.get(i);
			if (line.startsWith(challenge)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the rest of the first line that starts with "Proxy-Authenticate: NTLM " including
	 * its space. A bare "Proxy-Authenticate: NTLM" header does not match, so null comes back and
	 * connect prompts for credentials on the next 407.
	 */
	private static String findNonce(List response) {
		String challenge = "Proxy-Authenticate: NTLM ";
		int i;
		for (i = 0; i < response.size(); i++) {
			String line = (String) response.get(i);
			if (line.startsWith(challenge)) {
				break;
			}
		}
		if (i == response.size()) {
			Logger.log("src/ProxyConn.java", 200, Logger.Error,
					"Found no nonce!...");
			return null;
		}

		return ((String) response.get(i)).substring(challenge.length());
	}
}
