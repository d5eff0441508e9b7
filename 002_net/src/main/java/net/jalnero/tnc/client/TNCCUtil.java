package net.jalnero.tnc.client;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.jalnero.tnc.interfaces.JuniperTNCC;

/**
	Various generic helper functions made static
*/
public class TNCCUtil {

	/**
	 * Shared by every caller; while it is null (before startLogging, after stopLogging, or when
	 * the NAR lacks JuniperTNCC) every log call is dropped.
	 */
	private static JuniperTNCC mNARItf;
	
	public static void startLogging(JuniperTNCC client) {
		mNARItf = client;
	}
	public static void stopLogging() {
		mNARItf = null;
	}
	/** 
		Logs an error in the NAR's logging facility
	*/
	public static void logError(String str) {
		if ( null != mNARItf ) {
			mNARItf.logError(str);
		}
	}
	/** 
		Logs an informational message in the NAR's logging facility
	*/
	public static void logInfo(String str) {
		if ( null != mNARItf ) {
			mNARItf.logNormal(str);
		}
	}
	/** 
		Dump the stacktrace of Exception 'e' to the TNCC's logging facility.
	*/
	public static void logException(Exception e) {
		if ( null != mNARItf ) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			e.printStackTrace(new PrintStream(bos));
			mNARItf.logError("TNCCUtil: *** EXCEPTION ***\n" + bos.toString());			
		}
	}
	//! Logs the given bytes in hexadecimal, 16 bytes per line
	public static void logData(byte [] bytes){

		// line buffer: 3 chars per hex byte, 2 separator chars, 1 char per printable byte
		char [] aHexBytes = new char[16*4+2];

		int remaining = bytes.length;

		int offset = 0;

		while(remaining!=0) {
			// pad with spaces
			for (int i = 0; i < aHexBytes.length; i++) {
				aHexBytes[i] = ' ';
			}
			// The last line may be short; e.g. 20 bytes give a line of 16 and one of 4, the rest
			// left as spaces. Empty input logs nothing.
			int l_count = (remaining >16) ? 16 : remaining;

			// convert each byte to its 2 digit hex equivalent, store in hexbytes
			for (int j = 0; j < l_count; j++) {

				byte dataByte = bytes[j+offset];
				// insert byte into hexbytes
				aHexBytes[3*j] = Character.forDigit((dataByte & 0xF0) >>> 4, 16);
				aHexBytes[3*j+1] = Character.forDigit(dataByte & 0xF, 16);
				// The printable column starts at 16*3+2 = 50, after 48 hex characters and 2
				// separators, so a full line fills all 66 slots; e.g. byte 0x41 shows as "41 " and
				// 'A'.
				aHexBytes[16*3+2+j] = (dataByte < 0x20 || dataByte > 0x7F) ? '.' : (char) dataByte;
			}
			offset+=l_count;
			remaining-=l_count;
			logInfo(String.valueOf(aHexBytes));
		}
	}
	/**
		For use in with parsing a properties file to get an int
	*/
	static int getInt(String str, String name, int def) {

		int retval = def;
		// A null, empty or non-integer value falls back to def, and the fallback is logged.
		if ( TNCCUtil.isEmpty(str) ) {
			TNCCUtil.logInfo("Using default for " + name + "=" + def);
		} else {
			try {
				retval = Integer.parseInt(str);
			} catch (NumberFormatException nfe) {
				TNCCUtil.logError("Invalid value for " + name + "=" + str + "; expected integer; using default = " + def);
			}
		}
		return retval;
	}
	/** 
	* Returns true if String str is null or a zero length string
	*/
	public static boolean isEmpty(String str) {
		return ( null == str || str.length() == 0);
	}
	//! returns the classloader from the client
	public static ClassLoader getClassLoader() {
		ClassLoader retval = null;
		if ( null != mNARItf) {
			retval = mNARItf.getClassloader();
		}
		return retval;
	}
} // class : TNCCUtil
