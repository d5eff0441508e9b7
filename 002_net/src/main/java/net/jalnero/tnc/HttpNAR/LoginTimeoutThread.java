package net.jalnero.tnc.HttpNAR;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sleeps for the number of minutes specified by mLoginTimeout.
 * When the thread wakes up, it checks to see if the user has
 * logged in.  If not, it asks the IVE for a user session and
 * stops the handshake if there is none.
 */
public class LoginTimeoutThread extends Thread
  {
  /**
   * Identifies this class for logging
   */
  public static final String cls = "LoginTimeoutThread: ";
  /**
   * Handle on the TNC handshake being monitored.
   */
  private TncHandshake mHandshake = null;
  
  private long mLoginTimeout = 0;

  /**
   * This variable lets the HttpNAR monitor if this thread is
   * running or not and take action accordingly.
   */
  public boolean mRunning = false;
  
  
  /**
   * Copies handle on TncHandshake and sets login timeout.
   * @param tnchs Handshake to monitor
   * @param loginTimeout Login timeout in minutes
   */
  LoginTimeoutThread(TncHandshake tnchs, long loginTimeout)
    {
    mHandshake = tnchs;
    mLoginTimeout = loginTimeout;
    }//LoginTimeoutThread


  public long getLoginTimeout()
    {
    return mLoginTimeout;
    }//getLoginTimeout


  public boolean isRunning()
    {
    return mRunning;
    }//isRunning


  public void run()
    {
    NARUtil.logInfo(cls + "sleeping for " + mLoginTimeout +
        " minute(s)");

    // This is set only once run begins, so isRunning is still false just after start().
    mRunning = true;

    try
      {
      // Minutes are converted to milliseconds; 2 gives 120000. A timeout of 0 returns at once, and
      // a negative one throws and is logged by the generic catch.
      Thread.sleep(mLoginTimeout * 60 * 1000);

      if(!mHandshake.isLoggedIn())
        {
        NARUtil.logInfo(cls + 
          "login timeout expired; check IVE for a user session");

        URL url = new URL("https://" + mHandshake.getIcURL() + 
          "/dana-na/hc/hcupdate.cgi?query=checkusersession");
      
        NARUtil.logInfo(cls + "opening connection to " + url.toString());
        HttpsURLConnection hc = (HttpsURLConnection) 
          url.openConnection();
      
        // The session query is identified by the handshake's DSPREAUTH cookie.
        hc.setRequestProperty("Cookie", 
          "DSPREAUTH=" + mHandshake.getCookie());
      
        hc.connect();
        int code = hc.getResponseCode();
        hc.disconnect();

        // Only status 200 counts as a login. Any other status stops the handshake. An exception
        // during the request skips both and leaves the handshake running.
        if(code == 200)
          {
          NARUtil.logInfo(cls + 
            "response from IVE = 200: user has logged in");
          mHandshake.setLoggedIn(true);
          }//if
        else
          {
          NARUtil.logInfo(cls + "response from IVE = " + 
              code + 
              "; user has not logged in; stopping Host Checker");
          mHandshake.stop();
          }//else
        }//if
      else
        {
        NARUtil.logInfo(cls + 
          "login timeout expired; SESSION:OK previously " +
          "returned by hcupdate.cgi");
        }//else
      }//try
    catch(InterruptedException e)
      {
      NARUtil.logInfo(cls + "interrupted");
      }//end catch
    catch(Exception e)
      {
      NARUtil.logException(e);
      }//catch
      
    // This is reached on every path, because neither catch rethrows.
    mRunning = false;
    }//run

  }//class LoginTimeoutThread
