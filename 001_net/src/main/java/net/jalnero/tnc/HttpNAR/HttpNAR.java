/*
 * Runs the client side of a Trusted Network Connect exchange as a local service that takes
 * one-line commands over a loopback TCP socket. The program arguments are read in as name/value
 * pairs, and the ';'-separated Parameter0 string is parsed into a second property set. Those
 * values set up logging, the home and support directories, the HTTPS proxy, the TNC client and its
 * IMCs, and the default SSL socket factory. After initialize, run opens a command socket on an
 * ephemeral port and dispatches commands until mRunning is cleared. Subclasses supply the platform
 * hooks: support directory, port-file handling, and the start, finish-handshake and stop handlers.
 */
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
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.jalnero.tnc.client.TNCClient;
import net.jalnero.tnc.interfaces.JuniperTNCC;

import org.trustedcomputinggroup.tnc.TNCException;
import org.trustedcomputinggroup.tnc.ifimc.IMC;
import org.trustedcomputinggroup.tnc.ifimc.IMCConnection;

public abstract class HttpNAR implements JuniperTNCC
{
	private final static String cls = "HttpNAR: ";

	/**
	 * Server socket bound to the loopback address by createCommandSocket; null until run starts,
	 * and closed by terminate.
	 */
	private java.net.ServerSocket mSocket = null;
	
	/**
	 * Set to the port the OS picks in createCommandSocket; stop() connects back to this port.
	 */
	protected int    mSocketPort = 0;
	
	protected String mAppSupportDir = null;
	protected Vector mFilesToDelete = new Vector();
	
	/**
	 * Checked before each wait for a command connection; this class clears it only when the
	 * rejection limit is hit.
	 */
	protected boolean mRunning	 = true;
	
	private int	  mPushLogLevel = 0;	// handle returned by startLogging, passed back to stopLogging
	
	private int	  mPostRetries	= 0;
	
	private String	   mLocale		= null;
	protected long	   mLoginTimeout= 0;
	private String	   mPreauthID	= null;
	protected String  mUserAgent;
	private String	   mHomeDir		= "";	// directory where TNC client data is stored

	private IProxyAuth mProxyAuth   = null;
	
	protected abstract void loadbundledIMC();
	protected abstract String getPlatformSupportDir( String homeDir );
	protected abstract boolean isPlatformSupported();
	public abstract ClassLoader getClassloader();

    /**
     * Number of non-loopback connections rejected in a row before the command loop gives up and
     * shuts down.
     */
    protected static final int MAX_SOCKET_RETRIES = 25;
	protected static final String CMD_PORT_FILE = "narport.txt";

	/**
	 * True only when the Parameter0 option logging is exactly 1; terminate also checks it before
	 * calling stopLogging.
	 */
	public static boolean gLoggingEnabled = false;
	public static String gIveHost = null;

	protected TncHandshake mHandshake = null;
	
	/**
	 * Started at the end of initialize and terminated in terminate together with the TNC client.
	 */
	private HandshakeRetryRequestor mHandshakeRequestor = new HandshakeRetryRequestor();

    protected IMC mTncClient;
    	
	public HttpNAR()
	{
	}
		
	public void requestHandshakeRetry(IMC imc, long reason) throws TNCException {
	}

	/* 
	 * This call will be used by the iMC's to report supported message types.
	 */
	@Override
	public void reportMessageTypes(IMC imc, long[] supportedTypes)
			throws TNCException {
	}
	public void logError( String msg ) {NARUtil.logError( msg );}
	public void logWarning( String msg) {NARUtil.logInfo( msg );}
	public void logNormal( String msg)  {NARUtil.logInfo( msg );}
	public void logDetail( String msg)  {NARUtil.logInfo( msg );}
	public void logDebug( String msg)   {NARUtil.logInfo( msg );}	

	
    /**
     * Connects to its own command socket and sends "stop", so that the thread blocked in accept()
     * wakes and dispatches processStop; any failure is only logged.
     */
    public void stop()
    {
		try
		{
	    	InetSocketAddress socketAddr = new InetSocketAddress("localhost", mSocketPort);
	
	    	NARUtil.logInfo(cls + "connecting to " + socketAddr.toString() );
	
	    	Socket sock = new Socket();
	    	sock.connect( socketAddr );
	    	
	    	NARUtil.logInfo(cls + "writing stop action to connection");
	    	PrintWriter out = new PrintWriter( sock.getOutputStream() );
	    	out.println( "stop" );
	    	out.close();
			
	    	sock.close();}
		catch (Exception e){
			NARUtil.logException( e );	
	    } 
    }
    
    /**
     * Converts minutes into an absolute deadline in milliseconds, e.g. 5 minutes is now + 300000
     * ms; the requestor gets that deadline with a count of 3.
     */
    public void scheduleHandshakeRetry(long minutes, IMCConnection conn){
        long now = (new Date()).getTime();
        long expires = now + minutes * 60L * 1000L;
        mHandshakeRequestor.requestHandshakeRetry(expires, conn, 3);
    }
    
    /**
     * Must run before run(); it reads the arguments, sets up logging and the proxy, creates the
     * TNC client and installs the SSL factory, and it throws if the platform is not supported.
     */
    public void initialize( String[] args ) throws Exception
    {
    	Properties param = getProgramArguments( args );
    	
		gIveHost 		 = param.getProperty("ivehost");
		mLocale 		 = param.getProperty("locale");
		mUserAgent		 = param.getProperty("user_agent");
		String logLevel	 = param.getProperty("log_level");
		mPostRetries 	 = NARUtil.getInt(param.getProperty("postRetries"), "postRetries", 1);
		String progParms = param.getProperty("Parameter0");
		mHomeDir         = param.getProperty("home_dir");
		
		// Parameter0 holds name=value pairs separated by ';', such as
		// process_timeout=30;logging=1, and the later lookups read from this set.
		Properties parms = NARUtil.parseParameters( progParms, ';' );
		mLoginTimeout = NARUtil.getLong( parms.getProperty("process_timeout"), "process_timeout", 0 );
		String authUrl   = parms.getProperty("failurl");
		String hashKey   = parms.getProperty("hashkey");
		
		String dsProxyHost = param.getProperty("dsProxyHost");
		String dsProxyPort = param.getProperty("dsProxyPort");
		
		mPreauthID		 = parms.getProperty("id");
		gLoggingEnabled  = (NARUtil.getInt(parms.getProperty("logging"), "logging", 0) == 1);

		// If the home_dir property is missing--an old client in use--default
		// to the user's home property from the OS
		if( NARUtil.isEmpty( mHomeDir ) ) 
			mHomeDir = System.getProperty( "user.home" );
				
		//
		// Start logging now
		//
		if( gLoggingEnabled )
		{
			// The returned handle is kept so that terminate can pass it back to stopLogging.
			mPushLogLevel = NARUtil.startLogging( logLevel );
			
			NARUtil.logInfo( "=====================================================" );
			NARUtil.logInfo( cls + "starting" );
			NARUtil.logInfo( cls + "ivehost     = " + gIveHost );
			NARUtil.logInfo( cls + "locale      = " + mLocale );
			NARUtil.logInfo( cls + "home_dir    = " + mHomeDir );
			NARUtil.logInfo( cls + "user_agent  = " + mUserAgent );
			NARUtil.logInfo( cls + "log_level   = " + logLevel );
			NARUtil.logInfo( cls + "postRetries = " + mPostRetries );
			NARUtil.logInfo( cls + "Proxy = " + dsProxyHost + ":" + dsProxyPort);
		    NARUtil.logInfo( cls + "Parameter0  = " + progParms );
		}
		NARUtil.logInfo( cls + "Running as `" + System.getProperty("user.name") +
						 "', home dir `" + System.getProperty("user.home") + "'");
		NARUtil.logInfo(cls + "running on " + NARUtil.getOSName());
		
		// This check must come before getPlatformSupportDir, so an unsupported OS stops initialize
		// before any platform directory is resolved.
		if (!isPlatformSupported()){
			NARUtil.logError(cls + "unsupported operating system " + NARUtil.getOSName() + "; stopping...");
			throw new Exception("Unsupported operating system");
		}

		mAppSupportDir = getPlatformSupportDir( mHomeDir );
		
		
		String httpsProxyHost = System.getProperty("https.proxyHost");
		String httpsProxyPort = System.getProperty("https.proxyPort");
		
		mProxyAuth = NARUtil.getProxyAuth();
		
		mProxyAuth.Initialize( null, null, mLocale );
		
		// System-wide https.proxyHost/https.proxyPort take priority; the dsProxy values are copied
		// into them only when neither is already set.
		if( NARUtil.isEmpty( httpsProxyHost ) && NARUtil.isEmpty( httpsProxyPort ) )
		{
			if( NARUtil.isEmpty( dsProxyHost ) && NARUtil.isEmpty( dsProxyPort ) )
				NARUtil.logInfo( cls + "will connect to IVE directly" );
			else
			{
				NARUtil.logInfo("dsProxyHost=" + dsProxyHost + ", dsProxyPort=" + dsProxyPort);

				System.setProperty( "https.proxyHost", dsProxyHost );
				System.setProperty( "https.proxyPort", dsProxyPort );
			}
		}
		else
			NARUtil.logInfo(cls + "will connect to IVE through a proxy at " + httpsProxyHost + ":" + httpsProxyPort);

        // The client gets this object as its callback, then the bundled IMC is loaded, then the
        // retry thread starts.
        mTncClient = new TNCClient();
        mTncClient.initialize(this);
		loadbundledIMC();
		
		mHandshakeRequestor.start();
		
		// Use the configured SSL protocol on HTTPS connections, with the
		// platform's certificate and host name checks
		installSSLSocketFactory();
		keepDefaultHostnameVerifier();
    }
	
	/**
	 * Any exception from socket setup or the command loop ends the service; it is printed and
	 * logged, and terminate is not called from here.
	 */
	public void run()
	{
		try
		{
        	createCommandSocket();
        	processCommands();
		}
		catch( Exception e )
		{
			e.printStackTrace();
			NARUtil.logException( e );
		}
	}

    /**
     * Shuts down the TNC client and the retry requestor once, because mTncClient is nulled, then
     * stops logging, closes the command socket and deletes the port file, ignoring errors in those
     * last two steps.
     */
    protected void terminate() throws TNCException {
        if (null != mTncClient) {
            mTncClient.terminate();
            mTncClient = null;
            mHandshakeRequestor.terminate();
        }
        // Waits one second between terminating the client and closing logging and the socket.
        try{Thread.sleep(1000);} catch(InterruptedException iex){}
        
        NARUtil.logInfo( cls + "stopped" );
		if( HttpNAR.gLoggingEnabled )
			NARUtil.stopLogging( mPushLogLevel );
		try{mSocket.close();	} catch( Exception e ){}
		try{deletePortFile();	} catch( Exception e ){}
	}
	
	protected abstract void deletePortFile();
	
    private void createCommandSocket() throws Exception
    {
		// Port 0 lets the OS choose a free port, with a backlog of 50, and the socket listens on
		// the loopback interface only.
		mSocket = new ServerSocket( 0, 50, InetAddress.getLoopbackAddress() );
		mSocketPort = mSocket.getLocalPort();
		NARUtil.logInfo( cls + "created a socket on port " + mSocketPort );
    	
    	// The port is recorded through writePortInfo before "socket opened" is written to standard
    	// output, so whatever reads that line can then find the port.
    	writePortInfo();
        System.out.println("socket opened");
        System.out.flush();
    }
    
	protected abstract void writePortInfo() throws FileNotFoundException;
	    
    private void processCommands() throws IOException
    {	    
        // Each pass accepts one connection, reads one action line, dispatches it and closes the
        // connection.
        while( mRunning )
        {
        	NARUtil.logInfo( cls + "wait for connection to port " + mSocketPort );
        	
        	Socket sock = null;
        	InetSocketAddress remote = null;
	
        	// Accept only connections coming from the loopback address
        	int retries = 0;
        	// Rejects connections whose remote address is not loopback; after 25 such rejections
        	// in a row, retries reaches the limit.
        	for( retries = 0; retries < MAX_SOCKET_RETRIES; retries++ )
        	{
        		sock = mSocket.accept();
            	remote = (InetSocketAddress)sock.getRemoteSocketAddress();
            	
        		if( null != remote && remote.getAddress().isLoopbackAddress() )
        			break;
        		
				sock.close();
				NARUtil.logError(cls + "incoming non-loopback connection from " + remote.toString() + "; rejected" );
        	}

			// retries is below the limit only when the loop broke on an accepted loopback
			// connection.
			if( retries < MAX_SOCKET_RETRIES )
			{
	    		BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()) );
	    		
	    		String action = in.readLine();    		
	    		if( null != action ) NARUtil.logInfo(cls + "read action `" + action + "' from " + remote.toString() );
	    		// A peer that closes without sending a line gets no action; the connection is
	    		// closed and the loop waits again.
	    		if( null == action )
	    		{
	    			sock.close();
	    			continue;
	    		}
	    		
	    		// Actions are matched exactly and are case-sensitive; only "start" gets the socket
	    		// and reader, and the socket is closed after the handler returns.
	    		if( action.equals("stop") )
	    			processStop();
	    		else if( action.equals( "FinishHS" ) )
	    				processFinishHS();
	    		else if( action.equals( "start" ))
	    			processStart( sock, in );
	    		else if( action.equals( "setcookie" ))
	    		{
			    	NARUtil.logInfo(cls + "read DSPREAUTH cookie from " + remote.toString() );
					// The setcookie, tryagain, hideremedpage and showremedpage commands do nothing
					// while no handshake exists.
					if( null != mHandshake )
						mHandshake.updateCookie( in );
	    		}
	    		else if( action.equals( "tryagain" ))
	    		{
					if( null != mHandshake )
						mHandshake.tryAgain( sock.getOutputStream() );
	    		}
	    		else if( action.equals( "hideremedpage" ))
	    		{
					if( null != mHandshake )
	    				mHandshake.setShowRemediationData( false );
	    		}
	    		else if( action.equals( "showremedpage" ))
	    		{
					if( null != mHandshake )
	    				mHandshake.setShowRemediationData( true );
	    		}
	    		else
	    			NARUtil.logError(cls + "read unknown action " + action + " from " + remote.toString() + "; ignored" );
	    		sock.close();
			}
			else
    		{
    			// Clearing mRunning ends the while loop, so run returns without handling any
    			// further commands.
    			NARUtil.logError(cls + "exceeded max socket retries (" + MAX_SOCKET_RETRIES + "; shutting down" );
    			mRunning = false;
    		}
        }		
    }
    
    protected abstract void processStart( Socket sock, BufferedReader in) throws IOException;
    
    protected abstract void processFinishHS();
    
	protected abstract void processStop();
	

	private void installSSLSocketFactory() throws Exception {
		  // Install a socket factory for the configured protocol that uses
		  // the platform's default trust managers
		  String protocol = NARUtil.getSSLProtocol();
		  SSLContext sc = SSLContext.getInstance(protocol);
		  // Null key and trust managers make SSLContext use the default ones; protocol is whatever
		  // the platform utility returns.
		  sc.init(null, null, new SecureRandom());
		  HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		}
		 
	private void keepDefaultHostnameVerifier() {
		  // Host names are checked by the platform's default verifier
	}
    
	/**
	 * Pairs consecutive arguments as key then value, so ["ivehost","h","locale"] yields ivehost=h,
	 * and the unpaired trailing "locale" is dropped; a repeated key keeps its last value.
	 */
	private Properties getProgramArguments( String args[] )
	{
		Properties properties = new Properties();
		String key = null;
		String value = null;
		
		for( int i = 0; i < args.length; i++ )
		{
			if( null == key )
			{
				key = args[ i ];
			}
			else
			{
				properties.setProperty( key, args[ i ] );
				
				key = null;
			}
		}
		
		return properties;
	}

}
