/*
 * Browser applet that installs, launches or quits a separate Java application, chosen by the
 * "action" parameter. init() picks a per-user support directory, sets up logging and localized
 * strings, and marks the applet initialized only when the "ivehost" parameter is present; start()
 * then dispatches on the action. The install path first checks the process list for a running
 * copy. Otherwise it downloads the JAR into the support directory when it is missing or its date
 * differs from the server's, verifies it, builds a java command line from applet parameters and
 * proxy settings, and pipes hidden name/value pairs to the child's standard input.
 */
import com.zaldatix.Logger;
import com.zaldatix.ZaldatixConst;
import com.zaldatix.Util;
import com.sun.java.browser.net.ProxyInfo;
import com.sun.java.browser.net.ProxyService;

import java.applet.AppletContext;
import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessControlException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

/**
 * Subclasses supply the expected JAR size, the localized strings and the names of forwarded HTML
 * parameters through the abstract methods, and fill the protected string fields read by the
 * install, run and dialog paths.
 */
abstract public class SecureLauncherApplet extends JApplet
{
    /**
     * Equals the highest errorCode value that InstallTargetApp assigns (19).
     */
    protected int kPhaseCodes = 19;

    // The following strings are set by derived classes:
    protected String sClassName = null;
    /**
     * Name of an entry that must be present inside the local JAR for checkTargetAppIntegrity to
     * accept it.
     */
    protected String sCheckEntryName = null;
    /**
     * sJarFilePath concatenated with sJarFileName is the download URL.
     */
    protected String sJarFilePath = null;
    /**
     * Also names the local copy in appSupportDir and is the pattern grepped for in the process
     * list.
     */
    protected String sJarFileName = null;
    /**
     * Filled from the "action" parameter in init(), defaulting to install; start() compares it
     * against the k*Action constants.
     */
    protected String action = null;



    // Hidden IVE parameters passed to the target application
    protected String[] mHiddenParamNames = null;
    /**
     * Extra pairs written to the child's stdin after mHiddenParamNames; used only when both arrays
     * are non-null and of equal length, and entries with a null value are skipped.
     */
    protected String[] mMoreHiddenParamNames = null;
    protected String[] mMoreHiddenParamValues = null;

    // The following localized strings are set by the derived class
    protected String kLongAppNameStr = null;
    protected String kShortAppNameStr = null;
    protected String kLoadingStr = null;
    protected String kPreparingStr = null;
    protected String kabortedStr = null;
    /**
     * Shown in the status bar when init() finds no ivehost parameter.
     */
    protected String kHTML_errorStr = null;
    protected String kLaunchingStr = null;
    protected String kcompleteStr = null;
    protected String kfailedStr = null;
    protected String kcheckingStr = null;
    protected String kUpgradingStr = null;

    /**
     * Indexed by errorCode-1 in InstallTargetApp; a code larger than the array length shows
     * neither status text nor dialog.
     */
    protected String[] knetwork_errorStr = null;

    /**
     * Title and message of the dialog Relogin() shows; the title's "^0" placeholder is replaced
     * with kLongAppNameStr.
     */
    protected String kLoggedoutTitleStr = null;
    protected String kLoggedoutWarningStr = null;

    // Added for extra error reporting
    protected String kErrorTitleStr = null;
    protected String kLoginPageErrorStr = null;

    // Message shown when the target application is already running
    protected String kErrorDupStr = null;


    // Values of the "action" applet parameter
    protected static final String kInstallAction = "install"; // default
    protected static final String kQuitAction = "quit";
    protected static final String kUninstallAction = "uninstall";

    // Applet size
    Dimension mAppletScreenDims;

    /**
     * Per-user support directories; init() assigns one of them to appSupportDir according to the
     * OS, and the JAR and the dock icon are stored there.
     */
    protected static final File mac_appSupportDir = new File(System.getProperty("user.home"), 
        "Library/Application Support/Juniper Networks");
    protected static File linux_appSupportDir = 
		new File(System.getProperty("user.home"), ".juniper_networks");

    /**
     * The child application is started with the same Java installation as the JVM running the
     * applet.
     */
    protected static File sWhereIsJava = new File(System.getProperty("java.home"), "bin/java");
    /**
     * 0 disables all logging, because LogToLogger returns early; InitializeLog sets it from the
     * log_level and uploadlog parameters.
     */
    protected int m_log_Level;
    protected SimpleDateFormat mFormatter;
    /**
     * Static, so every instance of the applet in the same JVM shares the last value init()
     * assigned.
     */
    protected static File appSupportDir = null;   
    /**
     * True only when init() found the ivehost parameter; without it doInstall only logs an error
     * before finishing.
     */
    protected boolean mInited = false;
	/**
	 * Passed to the child as a "user_agent" pair when it is non-null.
	 */
	private String m_user_agent;

	// m_icon_name is the name of the dock icon resource, set by derived classes.
	// On Mac OS X the resource is copied into appSupportDir during init(), and
	// iconFile then holds the path of that copy.
	protected String m_icon_name = null;
	private File iconFile = null;


	// abstract methods, implemented by derived classes
	protected abstract long GetFactoryTargetAppSize();
	protected abstract boolean AuthorizeUser();
	protected abstract void InitializeLocalizedStrings();
	/**
	 * Names of applet parameters forwarded to the child's command line as name/value pairs when
	 * present.
	 */
	protected abstract String[] GetHTMLParams();
    
    public void init()
    {
		action = getParameter( "action");
		if (action == null) {
				action = SecureLauncherApplet.kInstallAction;
		}

       // Any system other than Mac OS X, Solaris included, uses the hidden directory under the
       // home folder.
       if (Util.isMacOSX()){
	       appSupportDir = mac_appSupportDir;
	   }
	   else
	   {
		   appSupportDir = linux_appSupportDir;
	   }

		// initialize the log
		InitializeLog(); 
	
        // A failure to create the directory under a restricted sandbox is only logged here;
        // startTargetApp repeats the check and aborts there instead.
        try 
        {
            if (!appSupportDir.exists())
                appSupportDir.mkdirs();
        } 
        catch (AccessControlException e) 
        {
            LOGException("Can't create the [" + appSupportDir + "]", e);
        }

		LOGInfo("Entering SecureLauncherApplet.init() with action \"" + action + "\" on "+ new Date());
		LOGInfo("New SecureLauncherApplet session, release [6.3.0]" );
		LOGInfo("build number [14121] build comment [R4] JAR Size ["+GetFactoryTargetAppSize()+"]");
		// Must run before the UpdateStatus calls below, which show kLoadingStr or kHTML_errorStr.
		InitializeLocalizedStrings();

		m_user_agent = getParameter("HTTP_USER_AGENT");
        LOGInfo("HTTP_USER_AGENT\n -- [" + m_user_agent + "] --" );

        // Writes every system property to the log; nothing appears unless the log level is
        // non-zero.
        Enumeration enumer = System.getProperties().propertyNames();
        while (enumer.hasMoreElements())
        {
            String prop = enumer.nextElement().toString();
            LOGInfo(prop + "\n -- [" + System.getProperty(prop).toString() + "] --");
        }

        String host = null;
        // ivehost is required: it is handed to ZaldatixConst here and read again later for the
        // proxy lookup and by Relogin.
        if((host = getParameter("ivehost")) != null)
        {
            ZaldatixConst.setHost(host);

            Util.addApplet(this);

			mAppletScreenDims = getSize();
            UpdateStatus(kLoadingStr);

            mInited = true;
        }
        else
        {
            // mInited stays false, so start() will not try to install.
            LOGError("getParameter(\"ivehost\") returned null, missing from <APPLET> tag.");

            UpdateStatus(kHTML_errorStr);
        }

		// do processing to load icon on MacOS
		if (Util.isMacOSX())
			loadIcon();
    }

    public void start()
    {
		// Only the three known actions are handled; any other value returns without doing
		// anything, and only the install path reaches onFinishedLoading.
		if (action.equals( SecureLauncherApplet.kInstallAction))
			doInstall();
		else if (action.equals( SecureLauncherApplet.kQuitAction))
			doQuit();
		else if (action.equals( SecureLauncherApplet.kUninstallAction))
			doUninstall();
	}

	protected void doInstall()
	{
        int iStatusCode = 0;

		// Guards against init() failure (no <ivehost> param passed)
		if (mInited)
		{   
			// Only allow a single instance of the target application
			LOGInfo("SecureLauncherApplet: Require 1 unique targetApp instance. Is there another targetApp running?");
			// Returns the current user name, "root", or null when no matching process was found.
			String runningByUser = isTargetAppRunning();
			if (runningByUser == null)
			{
				LOGInfo("SecureLauncherApplet: No, it's not running. Starting targetApp.");
				iStatusCode = startTargetApp() ? 1 : 0;
			}

			// someone is already running it
			if (runningByUser != null)
			{
				// The base implementation always reports a strict match; subclasses override it to
				// tell another user's instance apart.
				boolean bSameUser = isTargetAppRunning_StrictMatch();    

				if (bSameUser)
				{
					// bring the running instance forward, don't launch a 2nd instance
					if (!BringAppForward())
					{
						// error bringing app forward, tell the user
						ErrorBringingAppForward(runningByUser);
					}
				}
				else
				{
					// tell the user that someone else is running the app
					ErrorBringingAppForward(runningByUser);

					// Even when another user owns the instance, the applet still tries to bring it
					// forward after informing the user.
					BringAppForward();
				}
				// we don't care to go further in this code path
			}
		}
		else
		{
			LOGError("Applet won't start because it was not initialized properly (mInited is false)");
		}
	
		// Runs whether or not a launch happened, so the openurl redirect and the window close
		// follow every install attempt.
		onFinishedLoading();
	}

    protected String getJarFileNameForGrep()
    {
       // Example: "app.jar" becomes "[a]pp.jar", a regular expression that still matches "app.jar"
       // in ps output while the grep process's own command line, which holds the brackets, does
       // not match; null or empty names are returned unchanged.
       String out = sJarFileName;

       // if more than 1 character, do bracket replacement of 1st char (for grep value)
       // we want to avoid 1st char in grep value (so that grep doesn't match PS command)
       if (out != null && out.length() > 0)
           out = "[" + out.substring(0,1) + "]" + out.substring(1);

       return out;
    }

	protected void quitApplication()
	{
		LOGInfo("Attempting to quit the application...");
		// getTargetAppPID returns -1 when neither process query matched.
		int pid = getTargetAppPID();

		if (pid > 0) {
			LOGInfo("Found application's PID: " + pid);
			// Success of BringAppForward decides whether the app is killed; on systems other than
			// Mac OS X it always returns true, so the kill is attempted there whenever a PID was
			// found.
			if (BringAppForward()) {
				LOGInfo("Application is running in this context, killing...");
				// Sends SIGINT to the found PID through the shell.
				String command[] = { "/bin/sh", "-c", "kill -INT " + String.valueOf(pid) };
				new RuntimeExec(command).Execute(true);
			} else {
				LOGInfo("Application is being run in another user context, not killing...");
			}
		}

	}

	protected void doQuit()
	{
		quitApplication();
		LOGInfo("Applet is quitting...");
		// quitApplet closes the browser window unless popupwin is "false".
		quitApplet();
	}

	protected void doUninstall()
	{
		// the default implementation does nothing
	}
    

    protected String isTargetAppRunning()
    {
        String  tCmd, tCmdA, tCmdWho, tFile;

        tFile = getJarFileNameForGrep();

        // Solaris uses the BSD-style ps under /usr/ucb; elsewhere ps lists the current user's
        // processes with full, untruncated command lines.
        tCmd  = Util.isSolaris() ? "/usr/ucb/ps gxww" : "ps xwwo 'command'";
        // The fallback query lists processes of the root user on systems other than Solaris.
        tCmdA = Util.isSolaris() ? "/usr/ucb/ps agxww" : "ps xwwo 'command' -U 'root'";
        tCmdWho = Util.isSolaris() ? "/usr/ucb/whoami" : "whoami";

        String command[] = new String[3];
        command[0] = "/bin/sh";
        command[1] = "-c";
        // A non-null result from this pipeline is treated as a match owned by the current user.
        command[2] = tCmd + " | grep '" + tFile + "'";
        RuntimeExec exec = new RuntimeExec(command);
        exec.Execute(true);
        if (exec.GetResult() != null)
        {
            return System.getProperty("user.name");
        }
        else
        {
            String anotherCommand[] = new String[3];
            anotherCommand[0] = "/bin/sh";
            anotherCommand[1] = "-c";
            // The extra grep keeps only root-run lines containing "/<name printed by whoami>/",
            // such as a path under this user's home directory, and such a match is reported as
            // "root".
            anotherCommand[2] = tCmdA + " | grep '" + tFile + "' | grep '/'`" + tCmdWho + "`'/'";
            exec = new RuntimeExec(anotherCommand);
            exec.Execute(true);
            if (exec.GetResult() != null)
            {
                return new String("root");
            }
        }

        return null;
    }

	protected int getTargetAppPID()
	{
		int out = -1;
		String tCmd, tCmdA, tCmdWho, tFile;

		tFile = getJarFileNameForGrep();
		// Same two-step query as isTargetAppRunning, but on systems other than Solaris the pid
		// column comes first so parsePid can read it.
		tCmd  = Util.isSolaris() ? "/usr/ucb/ps gxww" : "ps xwwo 'pid,command'";
		tCmdA = Util.isSolaris() ? "/usr/ucb/ps agxww" : "ps xwwo 'pid,command' -U 'root'";
		tCmdWho = Util.isSolaris() ? "/usr/ucb/whoami" : "whoami";

		String command[] = new String[3];
		command[0] = "/bin/sh";
		command[1] = "-c";
		command[2] = tCmd + " | grep '" + tFile + "'";
		RuntimeExec exec = new RuntimeExec(command);
		exec.Execute(true);
		if (exec.GetResult() != null) 
		{
			// parsePid reads only the first token, so with several matching lines the first listed
			// process's PID is returned.
			out = parsePid(exec.GetResult());
		}
		else
		{
			String anotherCommand[] = new String[3];
			anotherCommand[0] = "/bin/sh";
			anotherCommand[1] = "-c";
			anotherCommand[2] = tCmdA + " | grep '" + tFile + "' | grep '/'`" + tCmdWho + "`'/'";
			exec = new RuntimeExec(anotherCommand);
			exec.Execute(true);
			if (exec.GetResult() != null)
			{
				out = parsePid(exec.GetResult());
			}
		}

		return out;
	}

    // -----------------------------------------------
    protected void UpdateStatus(String status)
    {
        // A null status skips the browser status bar but is still logged, which covers localized
        // strings a subclass never set.
        if (status != null)
        {
            showStatus(status);
        }

        LOGInfo("UpdateStatus: " + status);
    }

    protected boolean startTargetApp()
    {
        UpdateStatus(kPreparingStr);

        try 
        {
            // Repeated here because init() only logs a creation failure; an AccessControlException
            // now aborts the launch.
            if (!appSupportDir.exists())
                appSupportDir.mkdirs();
        } 
        catch (AccessControlException e) 
        {
            LOGException("No privileges to get to System.getProperty", e);
            UpdateStatus(kabortedStr);
            return false;
        }

        // Launching happens only after the local JAR is confirmed current, or freshly downloaded
        // and verified.
        if (InstallTargetApp())
        {
            return RunTargetApp();
        }
        else
        {
            LOGError("Failed to install: InstallTargetApp() returned false");
            UpdateStatus(kfailedStr);
            return false;
        }
    }

	// find applet parameter and transfer it to an array
	// the applet parameter is ignored if not found
	// on input:
	//		paramName: the parameter we're consider transferring to the output
	//      vals: the array of values we're constructing
	//		insertAt: current index in vals
	// on output:
	//		an updated index
	private int extractParameter(String paramName, String[] vals, int insertAt)
	{
		int globalArraySize = vals.length;

		if (insertAt < (globalArraySize+1))
		{
			// Each parameter that is found takes two slots, name then value, so the index advances
			// by 2; an absent parameter leaves it unchanged. Example: insertAt 5 with "lang"
			// present stores at 5 and 6 and returns 7.
			String paramValue = getParameter(paramName);
			if (paramValue != null)
			{
				vals[insertAt] = paramName;
				insertAt ++;
				vals[insertAt] = paramValue;
				insertAt++;

				LOGInfo("SecureLauncherApplet:extractParameter - ...added param:<"+paramName+"> value:<"+paramValue+">");
			}
			else
			{
				LOGInfo("SecureLauncherApplet:extractParameter - * skipped * :<"+paramName+">");
			}
		}
		else
		{
			LOGError("SecureLauncherApplet:extractParameter - error, storage is full, parameter discarded.");
			LOGError("SecureLauncherApplet:extractParameter - insertAt=["+insertAt+"] discard=["+paramName+"]");
		}

		return insertAt;
	}

	private String[] adjustRuntimeProxySettings (String[] args)
	{
		// Add proxy settings if detected by the system.
		LOGInfo ("Checking Proxy Settings.");
		ProxyInfo[] infos;
		String httpsProxyHost;
		String httpsProxyPort;

		String host = getParameter("ivehost");
		try {
			// Asks the browser's proxy service which proxy applies to the https URL of ivehost;
			// only the first returned proxy is used.
			infos = ProxyService.getProxyInfo (new URL ("https://"+host+"/"));
			if (infos == null || infos.length == 0) {
				LOGInfo ("No Proxy configured to for http://"+host+"/");
				return args;
			}


			httpsProxyHost = infos[0].getHost ();
			httpsProxyPort = Integer.toString (infos[0].getPort ());
		}
		catch (Exception e) {
			LOGError ("Could not retrieve proxy information; Using direct connection.");
			return args;
		}

		LOGInfo ("http Proxy configured.");
		LOGInfo ("https.proxyHost : " + httpsProxyHost);
		LOGInfo ("https.proxyPort : " + httpsProxyPort);

		// Six extra slots: two -D options inserted right after the java executable so the JVM
		// reads them, and two name/value pairs appended for the application. Example: a 4-element
		// Linux command becomes java, -Dhttps.proxyHost=h, -Dhttps.proxyPort=p, -classpath, jar,
		// class, dsProxyHost, h, dsProxyPort, p.
		String [] newArgs = new String [args.length + 6];
		newArgs[0] = args[0];
		newArgs[1] = "-Dhttps.proxyHost="+httpsProxyHost;
		newArgs[2] = "-Dhttps.proxyPort="+httpsProxyPort;
		for (int i=1 ; i<args.length ; i++) 
			newArgs[i+2] = args[i];

		newArgs[args.length+2] = "dsProxyHost";
		newArgs[args.length+3] = httpsProxyHost;
		newArgs[args.length+4] = "dsProxyPort";
		newArgs[args.length+5] = httpsProxyPort;

		return newArgs;
	}

    protected boolean RunTargetApp()
    {
        LOGInfo("Application installed successfully. Now Launching it...");

        Process p = RunTargetAppCommand();

        if (p == null)
        {
            // RunTargetAppCommand returns null when Runtime.exec threw an IOException.
            LOGError("Process (p) is null. Failed to launch");
            UpdateStatus(kfailedStr);
            return false;
        }

        // Passes the hidden parameters (like login name and password)
        // to the target application through its standard input,
        // as name and value on separate lines.

		int ii = 0;
		// Values are read in a first pass so each one is logged; only the value's length goes to
		// the log, not its content.
		String [] hiddenParamValues = new String[mHiddenParamNames.length]; 
        for (  ; ii<mHiddenParamNames.length; ii++)
        {
			hiddenParamValues[ii] = getParameter(mHiddenParamNames[ii]);
			if (hiddenParamValues[ii] != null)
			{
				LOGInfo("SecureLauncherApplet:extractParameter - ...added param:<"+mHiddenParamNames[ii]+"> value:<"+hiddenParamValues[ii].length()+">");
			}
			else
			{
				LOGInfo("SecureLauncherApplet:extractParameter - * skipped * :<"+mHiddenParamNames[ii]+">");
			}
		}

        // Create a print stream to write the name/value pairs
        OutputStream pstream = p.getOutputStream();
		if (pstream != null)
		{
			PrintStream toProcess = null;
			try
			{
				// Each name and each value goes on its own line, so the child stays in step only
				// if no value contains a line break.
				toProcess = new PrintStream(pstream, true, "ISO-8859-1");

				for (ii = 0 ; ii<mHiddenParamNames.length; ii++)
				{
					if (hiddenParamValues[ii] != null)
					{
						toProcess.println(mHiddenParamNames[ii]);
						toProcess.println(hiddenParamValues[ii]);
					}
				}

				// pass the additional hidden values next to the existing ones
				if (mMoreHiddenParamNames != null && mMoreHiddenParamValues != null && 
					(mMoreHiddenParamNames.length == mMoreHiddenParamValues.length ))
				{
					for (ii = 0 ; ii<mMoreHiddenParamNames.length; ii++)
					{
						if (mMoreHiddenParamValues[ii] != null)
						{
							toProcess.println(mMoreHiddenParamNames[ii]);
							toProcess.println(mMoreHiddenParamValues[ii]);
						}
					}
				}

				// Closing the pipe gives the child end-of-file after the last pair.
				toProcess.close();
			}
			catch (java.io.UnsupportedEncodingException t)
			{
				LOGException("ISO-8859-1 unknown on this system", t);
			}
		}

        // Wait until the launched application shows up in the process list
        final int kNoOfRetry = 30; // try max 60 seconds (2 seconds window)
        int ixRetry = 0;  

        boolean bLaunched = false;

        while (ixRetry < kNoOfRetry && !bLaunched)
        {
            LOGInfo("Now waiting for [" + p.toString() + "] to appear in the processes list, pass " + (ixRetry+1));

            // Any matching process in the process list counts, not only the Process started here.
            bLaunched = (null != isTargetAppRunning()); // returns the user name IF running

            if (!bLaunched)
            {
                try {
                    Thread.sleep(2000);  // time in mSec
                } catch (InterruptedException e) {
                    // An interruption is only logged; the loop goes on to its next pass.
                    LOGException(null, e);
                }
            }

            ixRetry++;
        }

        if (bLaunched)
        {
            LOGInfo("... I see it. Launched [" + p.toString() + "] on " + new Date());
            UpdateStatus(kcompleteStr);
            LOGInfo("... done calling the exec");
        }
        else
        {
            LOGError("... I gave up waiting on " + new Date());
            UpdateStatus(kfailedStr);
        }

        return bLaunched;
    }

     protected Process RunTargetAppCommand()
     {
		String [] command;
		// Adds dock name and icon options; element 4 is null when no icon was copied, and nulls
		// are dropped when the command is copied into tightArgs.
		String [] macOSXCommand = new String [6];
		macOSXCommand[0] = sWhereIsJava.toString ();
		macOSXCommand[1] = "-classpath";
		macOSXCommand[2] = (new File(appSupportDir, sJarFileName)).toString();
		macOSXCommand[3] = "-Xdock:name=" + kShortAppNameStr;
		macOSXCommand[4] = getIconArgument(); 
		macOSXCommand[5] = sClassName;

		String [] solarisOrLinuxCommand = new String [4];
		solarisOrLinuxCommand[0] = sWhereIsJava.toString ();
		solarisOrLinuxCommand[1] = "-classpath";
		solarisOrLinuxCommand[2] = (new File(appSupportDir, sJarFileName)).toString();
		solarisOrLinuxCommand[3] = sClassName;

		if (Util.isMacOSX()) {
			command = macOSXCommand;
		} else {
			command = solarisOrLinuxCommand;
		}

		command  = adjustRuntimeProxySettings(command);

        String [] htmlParams = GetHTMLParams();
        int httpParamCount = 0;  
        // "num" gives how many parameters "app0" to "app{num-1}" to forward; a non-numeric value
        // throws NumberFormatException out of this method.
        String aString = getParameter("num");

        if (aString != null)
        {
            httpParamCount = Integer.parseInt(aString); 
        }

        // Upper bound: every command element, two slots per possible HTML or appN parameter, plus
        // four for the home_dir and user_agent pairs; unused trailing slots are trimmed below.
        // Example: 6 command entries, 3 HTML names and num=2 give 6+6+4+4=20 slots.
        String [] tightArgs = new String [ command.length 
                                           + (htmlParams.length * 2) 
                                           + (httpParamCount * 2) 
                                           + 4
                                         ];

        // ---- put the content of command[] into tightArgs ----
        //
        int tAt = 0;
        // Null entries, such as a missing dock icon option, are skipped so tAt counts only real
        // arguments.
        for (short i=0; i < command.length; i++)
        {
            if (command[i] != null)
                tightArgs[tAt++] = command[i];
        }

        // ---- add the HTML parameters ----
        // 
        for(short i=0; i<htmlParams.length; i++)
            tAt = extractParameter (htmlParams[i], tightArgs, tAt);

        // ---- add each appx name if they're part of the applet parameters ----
        for (short appIndex=0; appIndex<httpParamCount; appIndex++)
        {
            tAt = extractParameter("app" + appIndex, tightArgs, tAt);
        }

        // ---- add home directory system property ----
        tightArgs[tAt++] = "home_dir";
        tightArgs[tAt++] = System.getProperty("user.home");

		// ---- add user agent ----
		if (m_user_agent != null)
		{
			tightArgs[tAt++] = "user_agent";
			tightArgs[tAt++] = m_user_agent;
		}

        // ---- Copy & shrink tightArgs; (unused entries are null) ----
        String[] finalArgs = new String[tAt];
        // finalArgs holds exactly tAt elements, so no null reaches Runtime.exec.
        System.arraycopy(tightArgs, 0, finalArgs, 0, tAt);

        String logStr = "";
        for (short i=0; i<tAt; i++)
        {
            logStr += ("\"" + finalArgs[i] + "\" "); 
        }
        LOGInfo(logStr);

        UpdateStatus(kLaunchingStr);

		// RunTargetApp writes the hidden parameters to this Process's stdin.
		return ExecuteCommandWithAuthorization(finalArgs);
    }

    protected Process ExecuteCommandWithAuthorization(String [] tightArgs)
    {
        try
        {
            Runtime runtime = Runtime.getRuntime();
            LOGInfo("Calling Runtime.exec( tightArgs)...");  
            // Runs the array directly via Runtime.exec without a shell, so each element reaches
            // the new process as one argument and no quoting is needed.
            return runtime.exec(tightArgs);
        }
        catch (IOException e)
        {
            LOGException("Could not get the Runtime!", e);
            return null;
        }
    }

    // ---------------------------------------------------------------------
	
    // return TRUE if the target app is installed and up to date, FALSE otherwise
    protected boolean InstallTargetApp()
    {
        // errorCode records the step reached; on failure it selects
        // the message shown from knetwork_errorStr (1-based)
        int errorCode = 1;
        int server_size = 0;
        long server_date = 0;
        long copied_size = 0;
        long client_date = 0;

        UpdateStatus(kcheckingStr);
        // The local copy lives in appSupportDir under the same name as on the server.
        File outFile = new File (appSupportDir, sJarFileName);

        if (outFile.exists())
        {
            // A file that exists but fails verification is deleted and client_date stays 0, so the
            // download below happens.
            if (checkTargetAppIntegrity(outFile))
            {
                // Note, it's possible that the target app fails beyond this point
                client_date = outFile.lastModified();
            }
            else
            {   
                // delete the bad file, pretend the file doesn't exist from now on
                DeleteFileWithAuthorization(outFile);
            }
        }
        else
        {
            LOGInfo(outFile + " does not yet exist on this client system.");
        }
		// Make sure that the client jar is up-to-date, and update it if necessary.
        try {

            final int kRespCodeFound = 200;
			long oldDate;

            errorCode = 1;

            // Refresh the cookie before we start pulling data from the IVE
            ZaldatixConst.setCookie(getParameter(mHiddenParamNames[0]));

            URLConnection urlConn = Util.openURL(sJarFilePath + sJarFileName, true, true);
            if (urlConn == null) {
                errorCode = 2;
                throw new Exception("ERROR while fetching jar file: could not create URLConnection");
            }

            errorCode = 3;
            urlConn.connect();

            errorCode = 4;

            // If the connection is not HTTP the cast throws and the catch below reports errorCode
            // 4.
            HttpURLConnection httpUrlConn = (HttpURLConnection)urlConn;
            errorCode = 5;
            int respCode = httpUrlConn.getResponseCode();
            LOGInfo("respCode is "+respCode);

            if (respCode != kRespCodeFound)
            {
                // 19 selects the last message; when knetwork_errorStr has fewer than 19 entries
                // nothing is shown.
                errorCode = 19;

                // log the error page sent by the server
                BufferedReader errorPageReader = new BufferedReader(new InputStreamReader(httpUrlConn.getInputStream()));
                String html_error_line = null;

                while ( (html_error_line = errorPageReader.readLine()) != null)
                {
                    LOGInfo("* " + html_error_line + " *");
                }

                throw new Exception("ERROR while fetching jar file: received response code " + respCode + " from IVE");

            }

            errorCode = 6;
            server_size = urlConn.getContentLength();
            errorCode = 7;
            server_date = httpUrlConn.getLastModified();
			LOGInfo( sJarFileName + " server size=[" + server_size + "] server date=[" + server_date + "].");

            // A missing length (-1) or missing Last-Modified header (0) is treated as an expired
            // session; Relogin runs and false is returned without the network error dialog.
            if (server_size <= 0 || server_date == 0)
            {
                errorCode = 8;
                httpUrlConn.disconnect();

                // Assume user is logged out.
                LOGInfo("Assumed logged out. Relog-in...");

                errorCode = 9;

                Relogin();

                return false;

            }

			errorCode = 10;

			if (outFile.exists())
			{

				// Compare client jar file date with server to determine if 
				// we have to download.
				if ((client_date > 0) && (server_date > 0) && (server_date == client_date))
				{
                    LOGInfo(sJarFileName+" was modified on both the server and client on ["+server_date+"] (same), and will NOT be downloaded.");
					errorCode = 11;
					httpUrlConn.disconnect();
					return true; // do not download: there's no need 
				}
				else
				{
					LOGInfo(outFile + " client date=[" + client_date + "] (different from server). Should be downloaded.");

					errorCode = 12;
					// The old file is removed before the new bytes are written to the same path.
					DeleteFileWithAuthorization(outFile);
				}
			}
			
			UpdateStatus(kUpgradingStr);


			LOGInfo("[" + server_size + "] bytes should now be downloaded from the server...");

			errorCode = 13;

			// ----- send bits to a file
			copied_size = FileUtil.copyFile(urlConn.getInputStream(), outFile, server_size);

			LOGInfo("[" + copied_size + "] bytes have been successfully downloaded from the server.");

			errorCode = 14;
			httpUrlConn.disconnect();

			errorCode = 15;

			// Check file integrity
			if (checkTargetAppIntegrity(outFile, server_size, copied_size))
			{
				errorCode = 16;

                                // set the client-side jar modification time to the time of the file on the server
				oldDate = outFile.lastModified();
				errorCode = 17;
				// Stamping the server time lets the next run skip the download through the
				// equality test above.
				outFile.setLastModified( server_date);
				LOGInfo("It's mod. date was ["+oldDate+"], and has been reset to ["+server_date+"] to match the server.");

				return true;
			}
			else
			{
				errorCode = 18;
				throw new Exception("The integrity of the file we just downloaded failed.");
			}

        }
        catch(Exception e)
        {
            LOGException(null, e);
        }

        // errorCode is 1-based. Example: a failed connect() leaves errorCode 3, so
        // knetwork_errorStr[2] appears in the status bar and in an error dialog.
        if (knetwork_errorStr.length >= errorCode)
            UpdateStatus(knetwork_errorStr[errorCode-1]);

        if (knetwork_errorStr.length >= errorCode)
        {
            String errorTitle = kErrorTitleStr.replaceAll("\\^0", kLongAppNameStr);
            JOptionPane.showMessageDialog(null, knetwork_errorStr[errorCode - 1], errorTitle, JOptionPane.ERROR_MESSAGE);
        }
        return false; 			// some sort of error, don't proceed any further
    }

    private boolean checkTargetAppIntegrity(File filePath, int totalContentSize, long totalCopiedSize)
    {
        LOGInfo("Now checking client integrity (All sizes) of [" + filePath + "]");
        final String BEGIN_ERROR_MSG = "Integrity check FAILED ; Sizes don't match : ";
		boolean bIntegrity = true;

		// Example: factory 100, server 100, copied 99 fails; all three at 100 moves on to the JAR
		// checks.
		if ((totalContentSize != totalCopiedSize) ||
			(totalContentSize != GetFactoryTargetAppSize()) || 
			(totalCopiedSize  != GetFactoryTargetAppSize()))
		{
			LOGInfo(BEGIN_ERROR_MSG + "size mismatch, factory=["+GetFactoryTargetAppSize()+"], server=["+totalContentSize+"], client=["+totalCopiedSize+"]");
			bIntegrity = false;
		
		}
		else
		{
			bIntegrity = checkTargetAppIntegrity(filePath);
		}

		return(bIntegrity);
	}

	private boolean checkTargetAppIntegrity(File filePath)
	{
        LOGInfo("Now checking client integrity of [" + filePath + "]");
        final String BEGIN_ERROR_MSG = "Integrity check FAILED ";

        JarFile targetZipFile;
        long actual_file_size = 0;
        long actual_file_date = 0;

        try
        {
            actual_file_size = filePath.length(); 
            actual_file_date = filePath.lastModified();
        }
        catch (SecurityException e)
        {
            LOGException(BEGIN_ERROR_MSG + "(SecurityException) with [" + filePath + "]", e);
            return false;
        }

		// detects server-sending-bad-size bug. (Size is from actual/local file)
        LOGInfo("Hardcoded factory size=["+GetFactoryTargetAppSize()+"], actual client size=["+actual_file_size+"], actual client mod date=["+actual_file_date+"]");
        // The local size must equal the factory size exactly, so any rebuilt JAR needs a matching
        // GetFactoryTargetAppSize.
        if (actual_file_size != GetFactoryTargetAppSize())
        {
            LOGInfo(BEGIN_ERROR_MSG + "factory & client sizes do not match");
            return false;
        }
		LOGInfo("Factory & client sizes match.");

        JarEntry targetEntry = null;
        Enumeration entries = null;

        try
        {
            // Opening succeeds only for a readable zip; verify=true acts only when an entry's
            // contents are read, which this method does not do.
            targetZipFile = new JarFile(filePath, true);
        }
        catch (IOException e)
        {
            LOGException(BEGIN_ERROR_MSG + "(IOException) with [" + filePath + "]", e);
            return false;
        }
        catch (SecurityException e)
        {
            LOGException(BEGIN_ERROR_MSG + "(SecurityException) with [" + filePath + "]", e);
            return false;
        }

        LOGInfo(targetZipFile + " is a JAR file. Now verifying content...");

        // Detects a broken jar
		targetEntry = targetZipFile.getJarEntry(sCheckEntryName);

		// The full entry list is logged to help diagnose a wrong or truncated download.
		if (targetEntry == null) // bad news: not a valid jar file
		{
			LOGInfo("Bad news : [" + sCheckEntryName + "] was not found. JAR [" + targetZipFile +"] seems corrupted");
			int count = 0;
			entries = targetZipFile.entries();
			while (entries.hasMoreElements())
			{
				String entryName = entries.nextElement().toString();
				LOGInfo("Entry " + (++count) + " -- [" + entryName + "]");
			}

			LOGInfo(BEGIN_ERROR_MSG + "This JAR file contains [" + count +"] entries, and NO ["+ sCheckEntryName +"]");
			return false;
		}
		// lastModified() returns 0 when the date cannot be read, and a client date of 0 never
		// matches the server date in InstallTargetApp.
		if (actual_file_date <=0)
		{
			LOGInfo(BEGIN_ERROR_MSG + "We have a file with a bad date; Client lastModified <= 0");
			return false;
		}

		LOGInfo("Integrity check PASSED: [" + sCheckEntryName +
			"] was found at [" + targetEntry + "] inside [" + targetZipFile + "].");

        return true;
    }

	
    private void Relogin()
    {
        // "^0" in the localized title is replaced with the long application name.
        String errorTitle = kLoggedoutTitleStr.replaceAll("\\^0", kLongAppNameStr); 

        JOptionPane.showMessageDialog(null, 
            kLoggedoutWarningStr, 
            errorTitle, 
            JOptionPane.INFORMATION_MESSAGE);

		// Open the login page in the browser
        String iveHost;
		boolean bRetval = false;

        if ((iveHost = getParameter("ivehost")) != null){
            LOGInfo("Attempting to login to [http://" + iveHost + "]");
            String openwin = getParameter("openwin");
            try 
            {
                URL url;
                if (iveHost != null) 
                {
                    url = new URL("http://" + iveHost);
                    // openwin names the browser window or frame that shows the login page.
                    getAppletContext().showDocument(url, openwin);        
					bRetval = true;
                }
            } 
            catch(IOException e) 
            {
                bRetval = false;
                LOGException(null, e);            
            }
        }

		// Alert user that it's not possible to access the IVE as expected
		if (bRetval !=true)
		{
            // Also reached when ivehost is missing, because bRetval then stays false.
            errorTitle = kErrorTitleStr.replaceAll("\\^0", kLongAppNameStr); 
            LOGError(errorTitle);

            JOptionPane.showMessageDialog(null, 
                kLoginPageErrorStr, 
                errorTitle, 
                JOptionPane.ERROR_MESSAGE);
		}

        // Closes the applet window; InstallTargetApp returns false right after this call.
        quitApplet();
    }

    protected void DeleteFileWithAuthorization(File aFile)
    {   
        LOGInfo("Now deleting [" + aFile + "] using delete()...");

		try
		{
			// A failed delete is logged as an exception and not reported to the caller.
			if (!aFile.delete())
				throw new IOException("Deletion of file [" + aFile + "] failed");

		}
		catch (Exception e)
		{
            LOGException(null, e);
        }

        LOGInfo("...[" + aFile + "] successfully deleted.");   
    }

    
    // Sets up the log level and the timestamp format
    protected void InitializeLog()
    {
		m_log_Level = 0;
		int upload_level = 0;

        String aString = getParameter("log_level"); // client-side debug log
        if (aString != null)
		{
            // A non-numeric value throws NumberFormatException out of init().
            m_log_Level = Integer.parseInt(aString); 
		}	

        aString = getParameter("uploadlog"); // server-side debug log
        if (aString != null)
		{
            upload_level = Integer.parseInt(aString); 
		}

		// if server-side logging but NO client-side logging
		// set the client-side logging to level 1
		if (upload_level > 0 && m_log_Level < 1)
		{
			// Example: log_level absent and uploadlog=2 end with m_log_Level 1; log_level=3 with
			// uploadlog=2 stays 3.
			m_log_Level = 1;
		}

		// timestamp format for log lines
        mFormatter = new SimpleDateFormat("HH:mm:ss:SSS");
	}
    
    protected void onFinishedLoading()
    {
        LOGInfo("onFinishedLoading called");

        String urlStr = getParameter("openurl");
        if (urlStr != null)
        {
            LOGInfo("onFinishedLoading trying to load " + urlStr);
            try 
            {
				// An empty openurl value makes charAt(0) throw, which the catch below only logs.
				if (urlStr.charAt(0)=='/') // relative, i.e "/crud/index.asp"
				{
					URL whatsTheURL = getCodeBase ();
					String host = whatsTheURL.getHost ();
					// Relative paths are resolved against the code-base host over https, whatever
					// scheme and port the code base uses.
					urlStr = "https://" + host + urlStr;
				}

                // capitalize ",danaInfo=" to ",DanaInfo="
                int i = urlStr.indexOf(",danaInfo=");
                // Only the first occurrence is rewritten; 10 is the length of ",danaInfo=".
                // Example: "/x,danaInfo=a" becomes "/x,DanaInfo=a".
                if (i>0)
                {
                    urlStr = urlStr.substring(0,i) + ",DanaInfo=" + urlStr.substring(i+10);
                }
                loadURLInParentBrowser(urlStr);
            }
            catch(Exception e)
            {
                LOGException(null,  e);
            }    
        }

        // Runs after the URL load was requested, and also when openurl is absent.
        quitApplet();
    }   

    protected void LOGInfo(String aMsg)
    {
		LogToLogger(Logger.Info, aMsg);
    }
            
	private void LogToLogger(int level, String aMsg)
	{
		// nothing is logged when logging is disabled
		if (m_log_Level == 0)
			return;

        Date currentDate = new Date();
        String aThreadName = "[...]";

        try
        {
            aThreadName = Thread.currentThread().getName();
        }
        catch (Throwable e)
        {
            // keep the default name
        }

		// Prefix shape: "(HH:mm:ss:SSS)[SLA][thread name] ", using the format set in
		// InitializeLog, which must have run first.
		String prefix = "(" + mFormatter.format(currentDate) + ")[SLA][" + aThreadName + "] ";
		aMsg = prefix + aMsg; 

		// Only the Info and Error levels are forwarded; any other level value is dropped.
		if (level == Logger.Info)
			Logger.log("../../../../webserver/apps/common/SecureLauncherApplet.java", 1141, Logger.Info, aMsg);
		else if (level == Logger.Error)
			Logger.log("../../../../webserver/apps/common/SecureLauncherApplet.java", 1143, Logger.Error, aMsg);
	}


    protected void LOGError(String aMsg)
    {
		// The marker sets errors apart from info lines, since both reach Logger through
		// LogToLogger.
		LogToLogger(Logger.Error, "*** ERROR *** " + aMsg);
    }    
    
    // Logs an exception together with its stack trace
    protected void LOGException(String aUserLabel, Exception e)
    {
        // A null label is printed as "null".
        String aStr = new String("EXCEPTION : " + aUserLabel + "\n");
        try
        {
            // The stack trace is printed into a WriterGobbler seeded with the label, and its
            // GetString() text is logged as one error entry.
            WriterGobbler gobbler = new WriterGobbler(this, aStr);

            e.printStackTrace(new PrintWriter(gobbler));

            LOGError(gobbler.GetString());

        }
        catch (Exception ee)
        {
            // Falls back to standard output when logging the trace itself fails.
            System.out.println("LOGException( String s=[" + aUserLabel 
                            + "], Exception e=[" + e 
                            + "]) failed with new Exception:\n");
            ee.printStackTrace();
        }
    }

	private void loadIcon()
	{
		// if there's an icon defined, store it into the application dir
		if (m_icon_name != null)
		{
			try
			{
				iconFile = new File(appSupportDir, m_icon_name);
				// An old copy is deleted so the resource is copied afresh on each init.
				if (iconFile.exists())
					iconFile.delete();
			}
			catch(Exception e)
			{
				LOGException("ICON: Failed to create \"" +iconFile.toString()+"\" icon file: ", e);
				// iconFile null means getIconArgument supplies no -Xdock:icon option.
				iconFile = null;
				return;
			}

			// The resource is looked up through the applet's own class loader.
			URL fromFile = this.getClass().getClassLoader().getResource(m_icon_name);
			try
			{
				FileUtil.copyFile(fromFile, iconFile);
			}
			catch(Exception e)
			{
				LOGException("ICON: Failed to copy \"" +iconFile.toString()+"\" icon file: ", e);
				iconFile = null;
				return;
			}
			LOGInfo("ICON: success creating and copying \"" + iconFile.toString() + "\"");
		}
		else // no icon ...use default
		{
			LOGInfo("ICON: icon file name does not exist (m_icon_name is null)");
			return;
		}

		return;
	}

	private String getIconArgument()
	{
		if (iconFile != null) 
		{
			LOGInfo("ICON: icon file path is \""  + iconFile.toString() + "\"");
			return ("-Xdock:icon=" + iconFile.toString());
		} 
		else 
		{
			LOGInfo("ICON: no icon file path available");
			// The null element is skipped when RunTargetAppCommand builds its argument array.
			return null;
		}
	}

    // ------------------------------------------------------------------------------
    //  Brings the java application forward by executing instructions with osascript
    // ------------------------------------------------------------------------------
	protected boolean BringAppForward()
	{
        if (Util.isMacOSX())
        {
            // Use AppleScript to activate the java application
            Process process = null;

            try
            {
                // Creates new java.lang.Runtime Process for '/usr/bin/osascript'
                // then using piped input/error streams to manipulate osascript
                process = Runtime.getRuntime().exec("/usr/bin/osascript" );

				PrintStream program = new PrintStream(process.getOutputStream());
				BufferedInputStream errors = new BufferedInputStream(process.getErrorStream());
                String message;
				byte[] b;

				// Instructs osascript to activate (bring to front) the application 
                program.print("tell application \"java\" to activate");
                program.flush();
                // Closing stdin ends the script so osascript can run it and exit.
                program.close();

                b = new byte[80];

                // stderr is drained until end-of-stream before waitFor, so the child cannot block
                // on a full pipe; each chunk is logged as it arrives.
                while(errors.read(b, 0, 80) >= 0)
                {
                    message = new String(b);
                    Logger.log("../../../../webserver/apps/common/SecureLauncherApplet.java", 1265, Logger.Info, "[osascript] "+message);
                }
                errors.close();

                // Exit status 0 counts as success.
                if (process.waitFor()==0)
                {
                    return true;
                }

                return false;
            }
            catch (Exception e)
            {
                Logger.log("../../../../webserver/apps/common/SecureLauncherApplet.java", 1277, Logger.Error, "Exception while executing AppleScript: " + e);
                return false;
            }
        }

		// On other systems nothing is done and success is reported, which quitApplication treats
		// as permission to kill.
		return (true);
    }

    private void ErrorBringingAppForward(String runningByUser)
    {
        String errorTitle      = kErrorTitleStr.replaceAll("\\^0", kLongAppNameStr); 
	    // "^0" becomes the short application name and "^1" the user running it, for example "root"
	    // from isTargetAppRunning.
	    String errorMessage    = kErrorDupStr.replaceAll("\\^0", kShortAppNameStr).replaceAll("\\^1", runningByUser);

        LOGInfo("Can't launch " + sJarFileName + ". (Already ran by '" + runningByUser + "')."); 

		// Always inform the user.
		JOptionPane.showMessageDialog(
            null, 
            errorMessage, 
            errorTitle, 
            JOptionPane.INFORMATION_MESSAGE);
    }

    protected boolean isTargetAppRunning_StrictMatch() {
		// default behavior unless overridden by a derived class
        return true;
    }

    protected void loadURLInParentBrowser(String urlStr){
        
		// wait 3 seconds before loading the URL
		try{
			// An interruption cuts the wait short and the URL is loaded at once.
			Thread.sleep(3000);  // time in mSec
		}
		catch(InterruptedException exception){}


    	// openwin selects the target window or frame for showDocument.
    	String openwin = getParameter("openwin");
    	LOGInfo("loadURLInParentBrowser: " + urlStr + " window: " + openwin);

    	AppletContext appletcontext = getAppletContext();
	    try{
	    	appletcontext.showDocument(new URL(urlStr), openwin);
	    }catch(Exception e){
	    	LOGException("Failed to call showDocument()", e);
            }
    }

    protected void quitApplet()
    {
		String popupwin = getParameter("popupwin");
		// Only the exact value "false" suppresses the close request; an absent or any other value
		// proceeds.
		if( popupwin != null && popupwin.equals("false") )
			return;

        try 
        {
			// Asks the browser to load a close page from the code-base host over https.
			URL closeUrl = new URL("https://" + getCodeBase().getHost() + "/dana-na/launcher/wclose.cgi");
            getAppletContext().showDocument(closeUrl);
		} 
        catch(Exception e) 
        {
			LOGException("Failed to close the applet window", e);
		}    
    }

	private int parsePid(String cmdOutput)
	{
		int out = -1;
		int i=0,j=0;
		String pid;
		// Skips leading spaces, then takes characters up to the next space. Example: "  4211 java
		// -classpath ..." yields "4211".
		for (i=0 ; i<cmdOutput.length() && cmdOutput.charAt(i) == ' ' ; i++);
		for (j=i ; j<cmdOutput.length() && cmdOutput.charAt(j) != ' ' ; j++);

		pid = cmdOutput.substring(i, j);
		// A token that is not a number, such as the empty string from blank output, throws
		// NumberFormatException to the caller.
		if (pid != null)
			out = Integer.parseInt(pid);
		else
			out = -1;

		return out;
	}
}
