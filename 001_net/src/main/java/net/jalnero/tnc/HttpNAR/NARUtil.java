/*
 * Static front end that passes logging, OS queries, command execution, SSL protocol, proxy
 * authentication and connect-timeout calls to the PlatformUtil instance. While PlatformUtil is
 * null, the log calls do nothing and the queries return 0, false or null. It also holds helpers
 * that read ints and longs with a fallback default, parse delimited name=value strings and
 * hex-dump byte arrays.
 */
package net.jalnero.tnc.HttpNAR;

import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

public class NARUtil
{
	/**
	 * Platform delegate that every forwarding method checks for null before use.
	 */
	public static NARPlatform PlatformUtil = null;

	
	public static int startLogging( String log_level )
	{
		int pushLogLevel = 0;
		
		if( NARUtil.PlatformUtil != null )
			pushLogLevel = PlatformUtil.startLogging( log_level );
		
		return pushLogLevel;
	}
	
	public static void stopLogging( int pushLogLevel )
	{
		if( NARUtil.PlatformUtil != null )
			PlatformUtil.stopLogging( pushLogLevel );		
	}
	
	public static void logError( String text )
	{
		if( NARUtil.PlatformUtil != null )
			PlatformUtil.logError( text );
	}

	public static void logInfo( String text )
	{
		if( NARUtil.PlatformUtil != null )
			PlatformUtil.logInfo( text );
	}
	
	public static void logException( Exception ex )
	{
		if( NARUtil.PlatformUtil != null )
			PlatformUtil.logException( ex );
	}
	
	/**
	 * Logs the bytes as hex plus printable characters, 16 per line; for 20 bytes it emits two
	 * lines, of 16 and of 4 bytes.
	 */
	public static void logData( byte[] bytes ) 
	{
		int offset = 0;
		// 66 characters per line: hex pairs at 3*i for i up to 15 (columns 0–46), then the
		// characters from column 50.
		char[] sBuf = new char[(4*16) + 2];

		int length = bytes.length;
		while ( length != 0 )
		{
			// Blank the output string each time through, since a short last
			// line does not overwrite everything left from the previous one.
			for ( int i = 0; i < sBuf.length; i++ ) sBuf[i] = ' ';

			// The last line takes whatever remains, from 1 up to 16 bytes.
			int scount = (length <= 16) ? length : 16;
			for ( int i = 0; i < scount; i++ )
			{
				byte b = bytes[i+offset];

				// Each byte becomes two hex digits, high nibble first, e.g. 0x41 gives "41".
				sBuf[(3*i)] = Character.forDigit((b&0xf0)>>>4, 16);
				sBuf[(3*i)+1] = Character.forDigit(b&0xf, 16);

				// Control bytes and any byte with the high bit set, which is negative as a Java
				// byte, are shown as '.'.
				if (b < 32 || b >= 128)
					b = '.';
				sBuf[(3*16)+2+i] = (char)b;
			}

			offset += scount;
			length -= scount;

			logInfo( String.valueOf( sBuf ) );
		}
	}
	
	public static boolean isEmpty( String s )
	{
		return null == s || s.length() == 0;
	}
	
	/**
	 * Returns the default, with an info log, for null or empty text; it also returns the default,
	 * with an error log, for text such as "12a" or for values out of int range, since both throw
	 * NumberFormatException.
	 */
	public static int getInt( String s, String name, int _default )
	{
		int result = _default;
		
		if( !isEmpty( s ) )
		{
			try
			{
				result = Integer.parseInt( s );
			}
			catch( NumberFormatException nfe )
			{
				logError("Invalid value for " + name + "=" + s + 
						 "; expected integer; using default = " + _default );
			}
		}
		else
			logInfo("Using default for " + name + "=" + _default);
			
		return result;
	}

	/**
	 * Same fallback rules as getInt, with Long.parseLong.
	 */
	public static long getLong( String s, String name, long _default )
	{
		long result = _default;

		if( !isEmpty( s ) )
		{
			try
			{
				result = Long.parseLong( s );
			}
			catch( NumberFormatException nfe )
			{
				logError("Invalid value for " + name + "=" + s + 
						 "; expected long integer; using default = " + _default );
			}
		}
		else
			logInfo("Using default for " + name + "=" + _default);
			
		return result;
	}

	
	/**
	 * s must not be null, since s.length() is read first; a repeated key keeps its last value.
	 */
	public static Properties parseParameters( String s, char delimeter )
	{
		Properties params = new Properties();
		
		for( int i = 0; i < s.length(); )
		{
			String key = null;
			String value = null;
			
			int eq = s.indexOf( '=', i );
			int sep = s.indexOf( delimeter, i );

			// For "x;y=3" the first '=' lies after the first ';', so the valueless "x" is skipped
			// and parsing resumes at "y=3"; "a=1;;b=2" gives a=1 and b=2.
			if( eq == -1 || (sep != -1 && eq >= sep) )	// There isn't an '=' remaining OR equal sign is not before separator
				// bypass val-less delimeters and find next name=value pair
				i = sep == -1 ? s.length() : sep + 1;
			else
			{
				// Only whitespace around the key and the value is trimmed, and a value may be
				// empty, as in "k=;" giving k="".
				key = s.substring( i, eq ).trim();
				
				if( -1 != sep )				// There is a separator remaining
				{
					value = s.substring( eq+1, sep ).trim();
					i = sep + 1;
				}
				else
				{
					// We are in the simple one value case
					value = s.substring( eq+1 ).trim();	// End-vector
					i = s.length();
				}
			
				params.setProperty( key, value );
			}
		}
		
		return params;
	}
	
	public static String execCommand( String command )
	{
		String result = null;
		
		if( NARUtil.PlatformUtil != null )
			result = PlatformUtil.execCommand( command );
		
		return result;
	}
	
	public static boolean isMacOSX()
	{
		boolean result = false;
		
		if( NARUtil.PlatformUtil != null )
			result = PlatformUtil.isMacOSX();
		
		return result;
	}

	public static boolean isSolaris()
	{
		boolean result = false;
		
		if( NARUtil.PlatformUtil != null )
			result = PlatformUtil.isSolaris();
		
		return result;
	}

	public static boolean isLinux()
	{
		boolean result = false;
		
		if( NARUtil.PlatformUtil != null )
			result = PlatformUtil.isLinux();
		
		return result;
	}

	public static String getOSName()
	{
		String result = null;
		
		if( NARUtil.PlatformUtil != null )
			result = PlatformUtil.getOSName();
		
		return result;
	}
	
	public static String getSSLProtocol()
	{
		String result = null;
		
		if( NARUtil.PlatformUtil != null )
			result = PlatformUtil.getSSLProtocol();
		
		return result;
	}
	
	public static IProxyAuth getProxyAuth()
	{
		IProxyAuth result = null;
		
		if( NARUtil.PlatformUtil != null )
			result = PlatformUtil.getProxyAuth();
		
		return result;
	}
	
	public static void setConnectTimeout(HttpsURLConnection conn, int timeout) {
		if( NARUtil.PlatformUtil != null )
			PlatformUtil.setConnectTimeout(conn, timeout);
	}
}
