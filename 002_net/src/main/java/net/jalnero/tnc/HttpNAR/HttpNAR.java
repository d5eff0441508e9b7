package net.jalnero.tnc.HttpNAR;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import net.jalnero.tnc.client.TNCClient;
import net.jalnero.tnc.interfaces.JuniperTNCC;

import org.trustedcomputinggroup.tnc.TNCException;
import org.trustedcomputinggroup.tnc.ifimc.IMC;
import org.trustedcomputinggroup.tnc.ifimc.IMCConnection;

/**
 * Abstract base class for network-access-requestor applications.
 */
public abstract class HttpNAR implements JuniperTNCC
  {
  /**
   * Identifies this class for logging purposes
   */
  private static final String cls = "HttpNAR: ";

  /**
   * Handle on the TNCClient
   */                       
  protected IMC mTncClient;

  /**
   * Maximum number of rejected non-loopback connections before
   * giving up.
   */
  protected static final int MAX_SOCKET_RETRIES = 25;
  
  /**
   * Name of the file in the application directory that
   * stores the port number on which this NAR is listening
   * for commands.
   */
  protected static final String CMD_PORT_FILE = "narport.txt";
  
  private ServerSocket mSocket = null;
  protected int mSocketPort = 0;
  
  protected String mAppSupportDir = null;
  protected Vector mFilesToDelete = new Vector();
  
  protected boolean mRunning = true;
  
  /**
   * Logging level returned by startLogging; handed back to
   * stopLogging on termination.
   */
  private int mPushLogLevel = 0;
  
  private int mPostRetries = 0;
  
  private String mLocale = null;
  
  protected long mLoginTimeout = 0;
  protected String mUserAgent;
  private String mHomeDir = "";
  private IProxyAuth mProxyAuth = null;
  
  /**
   * Handle on TNC handshake processing.
   */
  protected TncHandshake mHandshake = null;
  
  /**
   * Requestor for retries issued through JuniperTNCC
   */
  private HandshakeRetryRequestor mHandshakeRequestor =
    new HandshakeRetryRequestor();

  public static boolean gLoggingEnabled = false;
  public static String gIveHost = null;

  /**
   * Requests a retry of the handshake; ignored here.
   */
  public void requestHandshakeRetry(IMC imc, long reason) throws TNCException
    {
    }//requestHandshakeRetry


  /**
   * Reports the message types a client could send; ignored here.
   */
  public void reportMessageTypes(IMC imc, long[] msgTypes) throws TNCException
    {
    }//reportMessageTypes


  public void logError(String msg)
    {
    NARUtil.logError(msg);
    }//logError
  

  public void logWarning(String msg)
    {
    NARUtil.logInfo(msg);
    }//logWarning
  
  
  public void logNormal(String msg)
    {
    NARUtil.logInfo(msg);
    }//logNormal
  

  public void logDetail(String msg)
    {
    NARUtil.logInfo(msg);
    }//logDetail
  
  
  public void logDebug(String msg)
    {
    NARUtil.logInfo(msg);
    }//logDebug


  /**
   * Stops this NAR.
   */
  public void stop()
    {
    try
      {
      // This sends the command to our own listener. "localhost" gives a loopback caller, so the
      // check in processCommands accepts it. If the socket was never created, mSocketPort is 0,
      // the connect fails and the exception is only logged.
      InetSocketAddress sockAddr = new InetSocketAddress(
        "localhost", mSocketPort);
      NARUtil.logInfo(cls + "connecting to " + sockAddr.toString());
      Socket sock = new Socket();
      sock.connect(sockAddr);

      NARUtil.logInfo(cls + "writing stop action to connection");
      PrintWriter out = new PrintWriter(sock.getOutputStream());
      out.println("stop");

      out.close();
      sock.close();
      }//try
    catch (Exception e)
      {
      NARUtil.logException(e);
      }//catch
    }//stop
  
  /**
   * Schedules a retry of the TNC handshake.
   * @param minutes Number of minutes from now that the handshake is to be requested
   * @param conn Connection on which the handshake is to be retried
   */
  public void scheduleHandshakeRetry(long minutes, IMCConnection conn)
    {
    // minutes * 60 seconds * 1000 ms
    long retryTime = (minutes * 60 * 1000) + (new Date()).getTime();
    // The retry time is absolute epoch milliseconds. For example, minutes = 5 gives now + 300000.
    mHandshakeRequestor.requestHandshakeRetry(retryTime, conn, 3);
    }//scheduleHandshakeRetry
  

  /**
   * Initializes this app and its TNCClient to start processing TNC
   * handshakes.
   * @param argv Command-line arguments; a name-value argv array, where
   * name is at argv[0 | 2 | ...], value is at argv[1 | 3 | ...]
   */
  public void initialize(String argv[])
    throws Exception
    {
    Properties progArgs = getProgramArguments(argv);
    
    gIveHost = progArgs.getProperty("ivehost");
    mLocale = progArgs.getProperty("locale");
    mUserAgent = progArgs.getProperty("user_agent");
    String logLevel = progArgs.getProperty("log_level");
    mPostRetries = NARUtil.getInt(progArgs.getProperty("postRetries"), 
      "postRetries", 1);
    String progParms = progArgs.getProperty("Parameter0");
    mHomeDir = progArgs.getProperty("home_dir");

    // Parameter0 is itself a ';'-separated list. process_timeout and logging come from it, not
    // from argv.
    Properties parms = NARUtil.parseParameters(progParms, ';');
    mLoginTimeout = NARUtil.getLong(parms.getProperty("process_timeout"),
      "process_timeout", 0);
    
    String dsProxyHost = progArgs.getProperty("dsProxyHost");
    String dsProxyPort = progArgs.getProperty("dsProxyPort");
    
    // Logging is enabled only by the exact value 1. A missing value gives the default 0, which
    // leaves it off.
    gLoggingEnabled =
      NARUtil.getInt(parms.getProperty("logging"), "logging", 0) == 1;
    
    // A missing or empty home_dir falls back to the JVM user's home.
    if (mHomeDir == null || mHomeDir.length() == 0)
      mHomeDir = System.getProperty("user.home");
    
    if (gLoggingEnabled)
      {
      mPushLogLevel = NARUtil.startLogging(logLevel);
    
      NARUtil.logInfo("=====================================================");
      NARUtil.logInfo(cls + "starting");
      NARUtil.logInfo(cls + "ivehost     = " + gIveHost);
      NARUtil.logInfo(cls + "locale      = " + mLocale);
      NARUtil.logInfo(cls + "home_dir    = " + mHomeDir);
      NARUtil.logInfo(cls + "user_agent  = " + mUserAgent);
      NARUtil.logInfo(cls + "log_level   = " + logLevel);
      NARUtil.logInfo(cls + "postRetries = " + mPostRetries);
      NARUtil.logInfo(cls + "Proxy = " + dsProxyHost + ":" + dsProxyPort);
      NARUtil.logInfo(cls + "Parameter0  = " + progParms);
      }//if
    
    NARUtil.logInfo(cls + "Running as `" +
      System.getProperty("user.name") + "', " +
      "home dir `" + System.getProperty("user.home") + "'");
    NARUtil.logInfo(cls + "running on " + NARUtil.getOSName());

    // This check runs after the startup details are logged, and it throws before any client,
    // thread or socket is created.
    if(!isPlatformSupported())
      {
      NARUtil.logError(cls + "unsupported operating system " + 
          NARUtil.getOSName() + "; stopping..." );
        
      throw new Exception("Unsupported operating system");
      }//if
    
    mAppSupportDir = getPlatformSupportDir(mHomeDir);

    String proxyHost = System.getProperty("https.proxyHost");
    String proxyPort = System.getProperty("https.proxyPort");
    
    // The provider gets null credentials here; only the locale is passed.
    mProxyAuth = NARUtil.getProxyAuth();
    if (mProxyAuth != null)
      mProxyAuth.Initialize(null, null, mLocale);
    
    // JVM-wide https proxy settings take precedence. The ds values are applied only when both are
    // unset, and each one is applied separately, so a host may be set without a port.
    if (NARUtil.isEmpty(proxyHost) &&
      NARUtil.isEmpty(proxyPort))
      {
      if (!NARUtil.isEmpty(dsProxyHost) ||
        !NARUtil.isEmpty(dsProxyPort))
        {
        NARUtil.logInfo("dsProxyHost=" + dsProxyHost +
          ", dsProxyPort=" + dsProxyPort);
        if (!NARUtil.isEmpty(dsProxyHost))
          System.setProperty("https.proxyHost", dsProxyHost);
        if (!NARUtil.isEmpty(dsProxyPort))
          System.setProperty("https.proxyPort", dsProxyPort);
        }//if
      else
        {
        NARUtil.logInfo(cls + "will connect to IVE directly");
        }//else
      }//if
    else
      NARUtil.logInfo(cls + "will connect to IVE through a proxy at " +
        proxyHost + ":" + proxyPort);

    // The client is initialized with this object before the bundled IMC is loaded. The retry
    // thread is started after both.
    mTncClient = new TNCClient();
    
    mTncClient.initialize(this);
    
    loadbundledIMC();
    
    // request handshake retries using JuniperTNCC
    mHandshakeRequestor.start();
    
    // The default factory affects only HttpsURLConnections created afterwards, so this comes last
    // in initialization.
    installSSLSocketFactory();
    
    keepDefaultHostnameVerifier();
    }//initialize

  
  /**
   * Platform-specific command.  Loads bundled IMC.
   */
  protected abstract void loadbundledIMC();
  
  
  /**
   * Platform-specific command.
   * @param homeDir User's home directory
   * @return The path to the NAR's application data directory
   */
  protected abstract String getPlatformSupportDir(String homeDir);


  /**
   * Platform-specific toggle.
   * @return true if this runs on the current platform, false if not
   */
  protected abstract boolean isPlatformSupported();


  /**
   * Main driver.
   */
  public void run ()
    {
    try
      {
      createCommandSocket();
      
      processCommands();
      } //try
    catch(Exception e)
      {
      e.printStackTrace();
      NARUtil.logException(e);
      }//catch
      
    }//run

  /**
   * Platform-specific command.  Returns the classloader to use.
   */
  public abstract ClassLoader getClassloader();

  
  /**
   * Stops this NAR and its TNC Client.
   */
  protected void terminate()
    throws TNCException
    {
    // The client and the retry requestor are shut down only while mTncClient is set. A second call
    // skips them.
    if(null != mTncClient)
      {
      mTncClient.terminate();
      
      mTncClient = null;
      
      mHandshakeRequestor.terminate();
      }//if

    try
      {
      // This is a fixed one-second pause. An interrupt cuts it short and is ignored.
      Thread.sleep(1000);
      }//try
    catch (InterruptedException e){}

    NARUtil.logInfo(cls + "stopped");

    // Logging is stopped only if it was started, and the level that startLogging returned is
    // handed back.
    if (gLoggingEnabled)
      NARUtil.stopLogging(mPushLogLevel);
    
    // A failure to delete the port file is ignored so that termination still completes.
    try
      {
      deletePortFile();
      }//try
    catch(Exception e){}//catch
    }//terminate
  
  
  /**
   * Platform-specific command.  Deletes the file containing the
   * port number for the NAR's command socket.
   */
  protected abstract void deletePortFile();


  /**
   * Creates the socket on which this NAR listens for commands and writes
   * the port number to the port number file stored in the user's application
   * directory.  See CMD_PORT_FILE in this class.
   */
  private void createCommandSocket()
    throws Exception
    {
    // only loopback callers may send commands, so listen on loopback only
    mSocket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
    // Port 0 lets the system choose a free port. The real port is read here because writePortInfo
    // and stop() both need it.
    mSocketPort = mSocket.getLocalPort();
    NARUtil.logInfo(cls + "created a socket on port " + 
        mSocketPort);

    // The port file is written before "socket opened" reaches stdout, so anything waiting for that
    // line finds the port already recorded.
    writePortInfo();
    
    // This is flushed at once so the line is not held in the output buffer.
    System.out.println("socket opened");
    System.out.flush();
    }//createCommandSocket
  
  
  /**
   * Platform-specific command.  Writes the command socket port number
   * to the port number file.
   */
  protected abstract void writePortInfo()
    throws FileNotFoundException;


  /**
   * Waits for input on the command socket and processes incoming commands.
   * @throws IOException If an I/O exception occurs
   */
  private void processCommands()
    throws IOException
    {
    Socket sock = null;
    int retries = 0;
    InetSocketAddress caller = null;
    
    // The flag is checked only between connections. A handler that clears it ends the loop before
    // the next accept, not during one.
    while(mRunning)
      {
      NARUtil.logInfo(cls + "wait for connection to port " + 
          mSocketPort);

      // The counter restarts on every pass of the outer loop, so only 25 rejected non-loopback
      // connections in a row, with no accepted command between them, shut the NAR down.
      for(retries = 0; retries < MAX_SOCKET_RETRIES; retries ++)
        {
        sock = mSocket.accept();
      
        // check caller; must be localhost
        caller = (InetSocketAddress)
          sock.getRemoteSocketAddress();
        if((caller != null) &&
            caller.getAddress().isLoopbackAddress())
          {
          break;
          }//if
      
        sock.close();
        NARUtil.logError(cls + 
            "incoming non-loopback connection from " + 
            caller.toString() + "; rejected");
        }//for

      // A value below the limit means the loop broke on a loopback caller. A value equal to it
      // means every attempt was rejected, and sock is already closed.
      if(retries < MAX_SOCKET_RETRIES)
        {
        BufferedReader in = new BufferedReader(
          new InputStreamReader(sock.getInputStream()));

        // Only the first line names the action. Later lines stay buffered in `in` for the handler,
        // so processStart and updateCookie must read from this reader, not from a new one on the
        // socket.
        String action = in.readLine();
        if(action != null)
          {
          NARUtil.logInfo(cls + "read action `" + action + 
              "' from " + caller.toString());
          }//if
        else
          {
          // connection closed without sending an action
          sock.close();
          // An empty connection is dropped without dispatch. The next pass waits again with a
          // fresh retry count.
          continue;
          }//else
        
        if (action.equals("stop"))
          {
          processStop();
          }//if stop
        else if (action.equals("FinishHS"))
          {
          processFinishHS();
          }//else if finishHS
        else if (action.equals("start"))
          {
          processStart(sock, in);
          }//else if start
        else if(action.equals("setcookie"))
          {
          NARUtil.logInfo(cls + 
              "read DSPREAUTH cookie from " + 
              caller.toString());

          // setcookie, tryagain and the remediation toggles do nothing until a handshake exists.
          // Their payload is then left unread.
          if(null != mHandshake)
            {
            mHandshake.updateCookie(in);
            }//if
          }/*end else if setcookie*/
        else if(action.equals("tryagain"))
          {
          if(null != mHandshake)
            {
            mHandshake.tryAgain(sock.getOutputStream());
            }//if
          }//tryagain
        else if(action.equals("hideremedpage"))
          {
          if(null != mHandshake)
            {
            mHandshake.setShowRemediationData(false);
            }//if
          }//hideremedpage
        else if(action.equals("showremedpage"))
          {
          if(null != mHandshake)
            {
            mHandshake.setShowRemediationData(true);
            }//if
          }//showremedpage
        else
          {
          NARUtil.logError(cls + 
            "read unknown action " + action + " from " +
            caller.toString() + "; ignored");
          }//else

        // The connection is closed after every action, including start and tryagain. Handlers must
        // finish with sock and its streams before they return.
        sock.close();
        }//if
      else
        {
        NARUtil.logError(cls + "exceeded max socket retries (" +
            MAX_SOCKET_RETRIES + "; shutting down");
        mRunning = false;
        }//else
      }//while
    }//processCommands
  
  
  /**
   * Platform-specific command.  Called by processCommands when it reads
   * the start string from the command socket.
   * @param sock The command socket connection
   * @param reader Reader on the command socket connection
   * @throws IOException If an I/O exception occurs
   */
  protected abstract void processStart(Socket sock, BufferedReader reader)
    throws IOException; 


  /**
   * Platform-specific command.  Called by processCommands when it reads
   * the finishHS string from the command socket.
   */
  protected abstract void processFinishHS();

  
  /**
   * Platform-specific command.  Called by processCommands when it reads
   * the stop string from the command socket.
   */
  protected abstract void processStop();

  
  /**
   * Registers an SSL socket factory that validates X509 certificates
   * with the platform's default trust managers.
   */
  private void installSSLSocketFactory()
    throws Exception
    {
    // Install a socket factory using the default trust managers
    SSLContext sc = SSLContext.getInstance(
      NARUtil.getSSLProtocol());
    // With null key and trust managers, the JSSE defaults are used.
    sc.init(null, null, new java.security.SecureRandom());
    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }//installSSLSocketFactory

  
  /**
   * Leaves the check of the server hostname against the hostname in the
   * X.509 certificate returned by the server to the platform's default
   * hostname verifier.
   */
  private void keepDefaultHostnameVerifier()
    {
    }//keepDefaultHostnameVerifier

  
  /**
   * Consecutive arguments form name/value pairs. An odd trailing name is dropped, and a repeated
   * name keeps its last value. Example: {"locale","en","log_level"} yields only locale=en.
   */
  private Properties getProgramArguments(String argv[])
    {
    Properties progArgs = new Properties();
    String propname = null;
    String propval = null;
    
    for(int z = 0; z < argv.length; z ++)
      {
      if(null == propname)
        propname = argv[z];
      else
        {
        propval = argv[z];
        progArgs.setProperty(propname, propval);
        propname = null;
        }//else
      }//for

    return progArgs;
    }//getProgramArguments

  }//class HttpNAR
