/*
 * Static helpers shared by the host checker. They route logging to a TNCC interface, parse
 * "name=value" parameter strings and their integer or 0/1 values, turn wildcards into regexes,
 * fill in <% %> markers from Java system properties, build hex strings and MD5 checksums, and run
 * external commands. The log target lives in one static field, so nothing is logged until
 * startLogging runs and nothing after stopLogging. Several of the parsing and command helpers log
 * their failures through that same channel and return null or a default value rather than
 * throwing.
 */
package net.jalnero.tnc.hostcheckerimc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Properties;

import net.jalnero.tnc.interfaces.JuniperTNCC;

/** 
 * Utility methods
 */
public class HCUtil {
	/**
	 * The single process-wide log sink. While it is null, every log method discards its message.
	 * startLogging sets it and stopLogging clears it.
	 */
	private static JuniperTNCC mTNCCItf = null;

	public static void startLogging(JuniperTNCC tnccItf) {
		mTNCCItf = tnccItf;
	}

	public static void stopLogging() {
		mTNCCItf = null;
	}

	public static void logError(String s) {
		if(null != mTNCCItf) {
			mTNCCItf.logError(s);
		}
	}

	public static void logInfo(String s) {
		if(null != mTNCCItf) {
			mTNCCItf.logNormal(s);
		}
	}

	/**
	 * Renders the full stack trace into memory so that it reaches the TNCC log as one error entry.
	 */
	public static void logException(Exception ex) {
		if(null != mTNCCItf) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			ex.printStackTrace(new PrintStream(bos));

			mTNCCItf.logError(new StringBuffer()
					.append("TNCCUtil: *** EXCEPTION ***\n")
					.append(bos.toString()).toString());
		}
	}

	public static boolean isEmpty(String s) {
		return ((s == null) || (s.length() == 0));
	}

	/** 
	 * Converts the hex string <code>s</code>, which is represented as an array
	 * of characters, into an array of bytes.
	 */
	static byte[] hexStringToBytes(String s) {
		byte[] a = null;

		// Odd-length input returns null, and so does any pair that is not valid hex; "0aFF" gives
		// {0x0A, (byte)0xFF}, that is 10 and -1.
		if ((s.length() % 2) == 0)
			try {
				a = new byte[s.length() / 2];

				for (int i = 0; i < a.length; i++)
					a[i] = (byte) Integer.parseInt(s.substring(2 * i,
							(2 * i) + 2), 16);
			} catch (NumberFormatException nfe) {
				a = null;
			}

		return a;
	}

	/** 
	 * Converts an array of <code>bytes</code> to a string of hex digits.
	 */
	static String bytesToHexString(byte[] a) {
		StringBuffer strb = new StringBuffer(2 * a.length);

		for (int i = 0; i < a.length; i++) {
			// Each byte yields exactly two lowercase digits. Masking with 0xF0 before the unsigned
			// shift keeps negative bytes from sign-extending, so (byte)-1 becomes "ff" and 10
			// becomes "0a".
			strb.append(Character.forDigit((a[i] & 0xF0) >>> 4, 16));
			strb.append(Character.forDigit(a[i] & 0x0F, 16));
		}

		return strb.toString();
	}

	/**
	 * Splits "name=value" entries on separator into Properties and trims both parts. A value keeps
	 * any later '=', an entry with no '=' before the next separator is skipped, and a repeated
	 * name keeps its last value; with ';', "a=1; b = x=y ;junk;a=3" gives a=3 and b="x=y".
	 */
	public static Properties parseParameters(String paramVal, char separator) { 
		int i, j, k; 
		String value, name;
		Properties param = new Properties();

		for(i = 0; i < paramVal.length();) {
			value = null;
			name = null;

			// find the start of "name" and "value" in "name=value;" (including
			// delimiters)
			j = paramVal.indexOf('=', i);
			k = paramVal.indexOf(separator, i);

			// An '=' counts only when it comes before the next separator; otherwise this segment
			// has no name and is skipped up to that separator.
			if((j != -1) && ((k == -1) || (j < k))) {
				name = paramVal.substring(i, j).trim();

				if(k != -1) {
					value = paramVal.substring(j+1, k).trim();
					i = k+1;
				} else {
					value = paramVal.substring(j+1).trim();
					i = paramVal.length();

				}

				param.setProperty(name, value);
			} else {
				if(k!=-1) {
					i = k+1;
				} else {
					i = paramVal.length();
				}
			}
		}

		return param;
	} 

	/**
	 * A null or empty value logs the default at info level and a non-integer logs an error; both
	 * cases return defaultValue. name is used only in the log text.
	 */
	static int getInt(String value, String name, int defaultValue) {
		int iValue = defaultValue;

		if(!isEmpty(value)) {
			try {
				iValue = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				logError(new StringBuffer()
					.append("Invalid value for ").append(name)
					.append("=").append(value)
					.append("; expected integer; using default = ")
						.append(defaultValue)
					.toString());
			}
		} else {
			logInfo(new StringBuffer()
				.append("Using default for ").append(name)
				.append("=").append(defaultValue)
				.toString());
		}

		return iValue;
	}

	public static boolean getBoolInt(String value, String name,
					 boolean defaultValue) {
		boolean bValue = defaultValue;
		// The boolean default is passed on as 1 or 0, so a missing or non-numeric value comes back
		// as the default. Any other integer, such as "2", logs an error and also keeps the
		// default.
		int iValue = getInt(value, name, defaultValue ? 1 : 0);

		switch(iValue) {
			case 0:
				bValue = false; break;
			case 1:
				bValue = true; break;
			default:
				logError(
					new StringBuffer()
						.append("Invalid value for ")
						.append(name)
						.append("=")
						.append(value)
						.append("; expected boolean; using default = ")
						.append(defaultValue)
						.toString());
				break;
		}

		return bValue;
	}

	public static boolean containsWildcards(String str) {
		// Null gives false. '*', '%' and '?' are the wildcard characters that
		// convertWildcardsToRegex translates.
		return ((str != null) && ((str.indexOf('*') != -1) ||
					  (str.indexOf('%') != -1) ||
					  (str.indexOf('?') != -1)));
	}

	public static String convertWildcardsToRegex(String str) {
		StringBuffer buf = new StringBuffer();

		// '*' matches any run, '?' one character, and '%' any run without File.separator; regex
		// metacharacters are backslash-escaped. Where the separator is "/", "log%.t?t" becomes
		// "log[^/]*\.t.t".
		for(int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);

			// replace *, ? and % wildcards with equivalent regex; escape
			// regex special characters
			if(ch == '*') {
				buf.append(".*");
			} else if(ch == '?') {
				buf.append(".");
			} else if(ch == '%') {
				buf.append("[^").append(File.separator).append("]*");
			} else if(ch == '+' || ch == '[' || ch == ']' ||
				  ch == '(' || ch == ')' || ch == '|' ||
				  ch == '^' || ch == '$' || ch == '.' ||
				  ch == '{' || ch == '}' || ch == '\\') {
				buf.append('\\').append(ch);
			} else {
				buf.append(ch);
			}
		}

		return buf.toString();
	}

	/**
	 * Replaces each "<% name %>" with the Java system property of that trimmed name, so
	 * "<%user.home%>/x" becomes the user's home directory followed by "/x". An unset property is
	 * logged and its marker becomes empty text.
	 */
	public static String substituteEnvVars(String text) {
		String result = null;

		if (text == null)
			return null;

		int left = text.indexOf("<%");
		int right = text.indexOf("%>");

		// This branch is entered when both markers occur anywhere in the text. When only one kind
		// occurs, the error is logged and null is returned; with neither, the text comes back
		// unchanged.
		if (left != -1 && right != -1) {
			StringBuffer buf = new StringBuffer();

			int i = 0;
			int j = 0;
			int end = 0;

			// i is the next "<%" and j the end of the text already consumed; the literal text
			// between them is copied before each substitution.
			while ((end == 0) && ((i = text.indexOf("<%", j)) != -1)) {

				if (i > j) {
					buf.append(text.substring(j, i));
				}

				int k = i + 2;

				if (k < text.length())
					j = text.indexOf("%>", k);
				else
					j = -1;

				if (j != -1) {
					String varName = text.substring(k, j).trim();
					String value = System.getProperty(varName);

					if (value != null)
						buf.append(value);
					else {
						logError(new StringBuffer()
								.append("HCProviderFile.substituteEnvVars: no value for ")
								.append(varName).append(" in ").append(text).toString());
					}

					// Skips the two characters of "%>". If that reaches the end of the text there
					// is no tail left to copy, which end records.
					j += 2; 
				} else {
					logError(new StringBuffer()
							.append("HCProviderFile.substituteEnvVars: mismatched angle brackets in ")
							.append(text).toString());
					// keep the text following the unmatched "<%"
					j = k;
					break;
				}

				if (j == text.length())
					end = 1;
			}

			// Appends the rest after the last marker; after an unmatched "<%" this is the text
			// behind it, without the "<%" itself.
			if (end == 0)
				buf.append(text.substring(j));

			result = buf.toString();
		} else if (left == -1 && right == -1) {
			result = text;
		} else // error!
			logError(new StringBuffer()
					.append("mismatched <% %> in ")
					.append(text).toString());

		return result;
	}

	/** 
	 * Computes the MD5 checksum for the file <code>f</code>.
	 */
	static String computeFileMD5(File f) {
		MessageDigest m;
		String checksumAsString = null;
		DigestInputStream in = null;

		try {
			// Reading to the end through the DigestInputStream feeds every byte into m, so the
			// read loop needs no body. The result is 32 lowercase hex digits, or null with the
			// exception logged if opening or reading fails.
			m = MessageDigest.getInstance("MD5");

			in = new DigestInputStream(
					new FileInputStream(f), m);

			byte[] buf = new byte[4096];

			while (in.read(buf, 0, buf.length) != -1)
				/* do nothing*/ ;

			checksumAsString = bytesToHexString(m.digest());

		} catch (Exception e) {
			logException(e);
		} finally {
			// Closing in finally releases the file handle even after a read error.
			if (null != in) { try { in.close(); } catch (IOException e) {} }
		}

		return checksumAsString;
	}

	/** 
	 * Executes the commend <code>cmd</code>.
	 * 
	 * Returns standard output for the command, or <code>null</code> if
	 * anything goes wrong.
	 */
	public static String execCommand(String cmd) {
		String str = null;

		try {
			// Runtime.exec(String) splits cmd on whitespace and starts the program directly with
			// no shell, so quotes, pipes and redirection are not interpreted.
			Process p = Runtime.getRuntime().exec(cmd);

			CommandOutputThread out, err;

			out = new CommandOutputThread(p.getInputStream());
			err = new CommandOutputThread(p.getErrorStream());

			// Both output threads start before waitFor, and their collected output is read only
			// after the process has exited.
			out.start();
			err.start();

			// wait for command to complete
			int res = p.waitFor();

			// A nonzero exit status is logged with the error-stream text, but standard output is
			// still returned; null comes back only when an exception is caught.
			if (res != 0)
				logError(new StringBuffer().append("Command ").append(cmd)
						.append(" failed; return = ").append(res)
						.append("; error output = ").append(err.getOutput())
						.toString());

			str = out.getOutput();

		} catch (Exception e) {
			logException(e);
		}

		return str;
	}

	/**
	* Executes the commend <code>cmd</code>.
	*
	* Returns standard output for the command, or <code>null</code> if
	* anything goes wrong.
	*/
	public static String execInShell(String cmd) {
		String str = null;

		String[] rgArgs = new String[3];

		// Running through /bin/sh -c hands the whole cmd to the shell, so unlike execCommand it
		// may use pipes, quoting and redirection.
		rgArgs[0] = "/bin/sh";
		rgArgs[1] = "-c";
		rgArgs[2] = cmd;

		try {
			Process p = Runtime.getRuntime().exec(rgArgs);

			CommandOutputThread out, err;

			out = new CommandOutputThread(p.getInputStream());
			err = new CommandOutputThread(p.getErrorStream());

			out.start();
			err.start();

			// wait for command to complete
			int res = p.waitFor();

			if (res != 0)
				logError(new StringBuffer().append("Command ").append(rgArgs[0]).append(" ").append(rgArgs[1]).append(" ").append(rgArgs[2])
						.append(" failed; return = ").append(res)
						.append("; error output = ").append(err.getOutput())
						.toString());

			str = out.getOutput();

		} catch (Exception e) {
			logException(e);
		}

		return str;
	}

	/** 
	 * Returns a string representation for the array of bytes. Extra null
	 * bytes are removed. 
	 *
	 * @param	b  array of bytes
	 */
	public static String byteArrayToString(byte[] b) {
		int i;
		// Stops at the first zero byte, so {'a','b',0,'c'} gives "ab"; the bytes are decoded with
		// the platform default charset.
		for(i = 0; i < b.length && (0 != b[i]); ++i)
			/* do nothing */;

		if (0 == i) {
			return "";
		} else {
			return new String(b, 0, i);
		}
	}
}
