package net.jalnero.tnc.HttpNAR;

import javax.net.ssl.HttpsURLConnection;

public abstract class NARPlatform
  {

  protected static NARPlatform thePlatform = null;

  public static NARPlatform getPlatform()
    {
    return thePlatform;
    }


  abstract public int startLogging(String logLevel);
 
  abstract public void stopLogging(int pushLogLevel);

  abstract public void logError(String msg);

  abstract public void logInfo(String msg);

  abstract public void logException(Exception e);

  
  public boolean isMacOSX()
    {
    return false;
    }//isMacOSX
  
  
  public boolean isSolaris()
    {
    return false;
    }//isSolaris

  public boolean isLinux()
    {
    return false;
    }//isLinux

  public abstract String getOSName();

  public String getSSLProtocol()
    {
    return "SSL";
    }//getSSLProtocol


  public abstract IProxyAuth getProxyAuth();


  /**
   * Executes a command on the local machine and returns its result.
   * @param cmdLine The command line to execute
   * @return The result of the command
   */
  public abstract String execCommand(String cmdLine);


  public void setConnectTimeout(HttpsURLConnection hc, int time)
		{
		}//setConnectTimeout

  }//NARPlatform
