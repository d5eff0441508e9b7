package net.jalnero.tnc.HttpNAR;

import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

/**
 * Utility class for common routines.
 */
public class NARUtil
  {
  public static NARPlatform PlatformUtil = null;

  public static int startLogging(String logLevel)
    {
    int pushLogLevel = 0;   
 
    if(PlatformUtil != null)
      pushLogLevel = PlatformUtil.startLogging(logLevel);

    return pushLogLevel;
    }//startLogging

  public static void stopLogging(int pushLogLevel)
    {
    if(PlatformUtil != null)
      PlatformUtil.stopLogging(pushLogLevel);

    }//stopLogging

  
  public static void logError(String msg)
    {
    if(PlatformUtil != null)
      PlatformUtil.logError(msg);
    }//logError


  public static void logInfo(String msg)
    {
    if(PlatformUtil != null)
      PlatformUtil.logInfo(msg);
    }//logInfo


  public static void logException(Exception e)
    {
    if(PlatformUtil != null)
      PlatformUtil.logException(e);
    }//logException
  

  /**
   * Send a block of binary data to the log formatted in hexadecimal
   * and ASCII character columns.
   * @param data Binary data to be sent to the log
   */
  public static void logData(byte data[])
    {
    final int BYTES_PER_LINE = 16;
    
    // since the hex data always "leads" the ASCII data by
    // 1 space and the BYTES_PER_LINE is even
    final int COL_SEPARATOR_READ_AHEAD = 2;
    char newline[] = new char[3 * BYTES_PER_LINE + 
      BYTES_PER_LINE + 
      COL_SEPARATOR_READ_AHEAD];

    while(data.length != 0)
      {
      // init line to all spaces
      for(int x = 0; x < newline.length; x ++)
        newline[x] = ' ';

      int take = (data.length > BYTES_PER_LINE ? 
        BYTES_PER_LINE : data.length);

      // take "take" bytes starting at index 0 and load hex values
      // into the line and put any "printable" ASCII chars into 
      // the line as well
      for(int bi = 0; bi < take; bi ++)
        {
        newline[3 * bi] = 
          Character.forDigit((((int) data[bi]) & 
            0xf0) >>> 4, 16);
        
        newline[(3 * bi) + 1] = 
          Character.forDigit(((int) data[bi]) & 0xf, 16);

        if((data[bi] < ' ') || (data[bi] > 127))
          {
          newline[(3 * BYTES_PER_LINE) + COL_SEPARATOR_READ_AHEAD + bi] = '.';
          }//if
        else
          newline[(3 * BYTES_PER_LINE) + COL_SEPARATOR_READ_AHEAD + bi] = 
            (char) data[bi];
        }//for

      // get ready for next loop
      byte newData[] = new byte[data.length - take];
      System.arraycopy(data, take, newData, 0, newData.length);
      data = newData;

      logInfo(String.valueOf(newline));
      }//while
    }//logData

  
  public static boolean isEmpty(String str)
    {
    return ((str == null) || (str.length() == 0));
    }//isEmpty


  public static int getInt(String par, String name, int dflt)
    {
    int iValue = dflt;
    
    if(!NARUtil.isEmpty(par))
      {
      try
        {
        iValue = Integer.parseInt(par);
        }//try
      catch(NumberFormatException nfe)
        {
        logError("Invalid value for " + name + "=" + par + 
            "; expected integer; using default = " + dflt);
        }//catch
      }//if
    else
      logInfo("Using default for " + name + "=" + dflt);

    return iValue;
    }//getInt
  
  
  public static long getLong(String par, String name, long dflt)
    {
    long lValue = dflt;
    
    if(!NARUtil.isEmpty(par))
      {
      try
        {
        lValue = Long.parseLong(par);
        }//try
      catch(NumberFormatException nfe)
        {
        logError("Invalid value for " + name + "=" + par + 
            "; expected long integer; using default = " + dflt);
        }//catch
      }//if
    else
      logInfo("Using default for " + name + "=" + dflt);

    return lValue;
    }//getLong

  
  public static Properties parseParameters(String parmStr, char sep)
    {
    Properties parms = new Properties();
    int zParmStr = 0;
    
    while(zParmStr < parmStr.length())
      {
      String name = null;
      String value = null;
      
      int zEqual = parmStr.indexOf('=', zParmStr);
      int zPair = parmStr.indexOf(sep, zParmStr);

      if((zEqual != -1) && 
          ((zPair == -1) || (zEqual < zPair)))
        {
        // parm=value runs up to the next separator, OR
        // (end of parm string)
        name = parmStr.substring(zParmStr, zEqual).trim();
        
        if(zPair != -1)
          {
          value = parmStr.substring(zEqual + 1, zPair).trim();
          zParmStr = zPair + 1;
          }//if
        else
          {
          // last parm in string
          value = parmStr.substring(zEqual + 1).trim();
          zParmStr = parmStr.length();
          }//else
        
        parms.setProperty(name, value);
        }//if
      else
        {
        // no '=' before the next separator; skip this entry
        zParmStr = (zPair != -1) ?
          (zPair + 1) :
          parmStr.length();
        }//else
      }//while

    return parms;
    }//parseParameters
  
  
  public static String execCommand(String cmd)
    {
    String result = null;
    if(PlatformUtil != null)
      result = PlatformUtil.execCommand(cmd);

    return result;
    }//execCommand


  public static boolean isMacOSX()
    {
    boolean result = false;

    if(PlatformUtil != null)
      result = PlatformUtil.isMacOSX();

    return result;
    }//isMacOSX
  
  
  public static boolean isSolaris()
    {
    boolean result = false;

    if(PlatformUtil != null)
      result = PlatformUtil.isSolaris();

    return result;
    }//isSolaris

  
  public static boolean isLinux()
    {
    boolean result = false;

    if(PlatformUtil != null)
      result = PlatformUtil.isLinux();

    return result;
    }//isLinux
  
  
  public static String getOSName()
    {
    String result = null;

    if(PlatformUtil != null)
      result = PlatformUtil.getOSName();

    return result;
    }//getOSName

  
  public static String getSSLProtocol()
    {
    String result = null;

    if(PlatformUtil != null)
      result = PlatformUtil.getSSLProtocol();

    return result;
    }//getSSLProtocol


  public static IProxyAuth getProxyAuth()
    {
    IProxyAuth result = null;

    if(PlatformUtil != null)
      result = PlatformUtil.getProxyAuth();

    return result;
    }//getProxyAuth


  public static void setConnectTimeout(HttpsURLConnection hc, int time)
    {
    if(PlatformUtil != null)
      PlatformUtil.setConnectTimeout(hc, time);
    }//setConnectTimeout
  }//NARUtil
