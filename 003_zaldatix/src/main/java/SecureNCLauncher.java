/*
 * Sets up the inherited launcher applet to install and start a tunnel client jar, then passes it
 * parameters and checks that it started. init sets the static names, the hidden parameter list and
 * the jar location before super.init(), because the base class may read them during its own setup.
 * RunTargetApp runs the installer and builds a command line from applet parameters and proxy data.
 * It starts that command through ExecuteCommandWithAuthorization, writes name/value pairs to the
 * child's standard input, then polls isTargetAppRunning for up to five passes. InitializeLog
 * stores the earlier log level and destroy restores it, so those two calls work as a pair.
 */
import com.zaldatix.Logger;
import com.zaldatix.Util;
import com.sun.java.browser.net.ProxyInfo;
import com.sun.java.browser.net.ProxyService;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Date;

import netscape.javascript.JSObject;

public class SecureNCLauncher extends SecureLauncherApplet
{
    /**
     * Applet parameter names returned by GetHTMLParams; RunTargetApp only uses the array's length,
     * when it sizes its packed argument buffer.
     */
    final String [] htmlParams = new String [] {
        "ivehost",
        "log_level",
        "gui"        
    };

    protected String[] GetHTMLParams()
    {
        return htmlParams;
    }

    // Push this value for Logger.setConfigurationLevel(), and pop it back in
    // destroy();
    private int mPushLogLevel = 0;

    /**
     * Required Applet method, called by the system to access descriptive
     * information.
     */
    public void init()
    {
        // Set all the static strings immediately, they may be used before the
        // call to super.init() below !
        sClassName = "NC";
        sCheckEntryName = "NC.jar";
       
        // Parameters sent to the launched process over its standard input rather than on the
        // command line; RunTargetApp reads the "cookie" entry from the page instead of from an
        // applet parameter.
        mHiddenParamNames = new String[] 
        { 
                "zaldatix-dsid", 
                "cookie", 
                "ivehost", 
                "cert_md5", 
                "action"             
        };
        
        sJarFilePath = "-cached/nc/";
        
        // Both branches pick the same jar name; on macOS the only difference is the console
        // message.
        if (Util.isMacOSX())
        {
            sJarFileName = "ncLinuxApp.jar";
            System.out.println("Call for downloading  Not Supported Mac applet.");
        }
        else
            sJarFileName = "ncLinuxApp.jar";

        m_icon_name = "nc.icns";
        
        Util.reset(); 
        System.out.println("Calling Super Init.");
        super.init();
    }

    /**
     * The expected size is a fixed decimal string parsed to a long; changing it to anything other
     * than digits makes Long.parseLong throw NumberFormatException.
     */
    protected long GetFactoryTargetAppSize()
    {
        String sJarSize = "1234352";
        
        return Long.parseLong(sJarSize);
    }   
    
    /**
     * Always grants authorization, so no user check in this subclass blocks the launch.
     */
    protected boolean AuthorizeUser()
    {
        return true;
    }
    
    
    /**
     * Each string is looked up by key in the loader's UTF-8 properties, and the English text after
     * the key is used when the key is absent.
     */
    protected void InitializeLocalizedStrings()
    {
        SecureLaunchNCLoader cRL = new SecureLaunchNCLoader(null);

        kLongAppNameStr = cRL.getUTF8Property("msgLinuxNCLongAppNameStr", "Network Connect");
        kShortAppNameStr = cRL.getUTF8Property("msgLinuxNCShortAppNameStr", "NC");

        kErrorTitleStr = cRL.getUTF8Property("msgLinuxNCMUIErrorTitle", "^0 Error");

        kLoadingStr = cRL.getUTF8Property("msgSRLLoading", "Loading...");
        kPreparingStr = cRL.getUTF8Property("msgSRLPreparing","Preparing file hierarchy...");
        kabortedStr = cRL.getUTF8Property("msgSRLaborted","Process aborted: certification declined.");
        kHTML_errorStr = cRL.getUTF8Property("msgSRL_HTML_error", "HTML error, sorry.");
        kLaunchingStr = cRL.getUTF8Property("msgSRLLaunching", "Launching Manager...");
        kfailedStr = cRL.getUTF8Property("msgSRLfailed","Setup failed, sorry.");
        kcheckingStr = cRL.getUTF8Property("msgSRLchecking","Version checking...");
        kUpgradingStr = cRL.getUTF8Property("msgSRLUpgrading", "Upgrading components...");

        // One network error message per phase: keys are numbered from 1 to kPhaseCodes while array
        // slots start at 0, hence ii-1; with kPhaseCodes 3, keys msgSRLnetwork_error1 to 3 fill
        // slots 0 to 2.
        knetwork_errorStr = new String[kPhaseCodes];
        for(int ii=1; ii <= kPhaseCodes; ii++) {
            knetwork_errorStr[ii-1] = cRL.getUTF8Property("msgSRLnetwork_error" + ii,
                "Installation aborted: network error #"+ii+". \nPlease try again.");
        }
        
        kLoggedoutTitleStr = cRL.getUTF8Property("msgSLRLoggedOutTitle", "^0 Session ended");
        kLoggedoutWarningStr = cRL.getUTF8Property("msgSLRLoggedOutWarning", "Session has ended, you have been logged out.\n" +
             "Please log-in again and start over.");
        kLoginPageErrorStr = cRL.getUTF8Property("msgSLSLoginPageErr", "Loading of Log-in page failed.\n" +
             "Please quit your web browser and try again.");

        kErrorDupStr = cRL.getUTF8Property("msgSLSDuplicateErr", "A NC tunnel is already configured on the client.\n" +
             "Please terminate your existing session and wait for\n" +
             "it to terminate completely before starting a new one.");

        kcompleteStr = cRL.getUTF8Property("msgSRLcomplete","Road Runner setup complete.");
    }

    protected void InitializeLog()
    {
        super.InitializeLog();
        Logger.setConfigurationPath("", "ncLinuxLauncher");
        // The value returned here is stored and handed back to setConfigurationLevel in destroy(),
        // so the level set from m_log_Level lasts only for this applet's lifetime.
        mPushLogLevel = Logger.setConfigurationLevel(m_log_Level);
    }

    public void destroy()
    {
        Logger.setConfigurationLevel(mPushLogLevel);
        super.destroy();
    }

    /**
     * Reports who owns a running client: the current user's name, "root", or null if neither check
     * matches. The grep patterns use the bracket form, so the grep process itself, whose command
     * line holds the literal "[N]C.jar", never matches. A non-null GetResult is taken to mean a
     * match was found.
     */
    @Override
    protected String isTargetAppRunning()
    {
        // check if one is running for the current user
        String[] sCmd = new String[] {
            "/bin/sh",
            "-c",
            "ps -xwwo 'command' | grep '[N]C.jar'"
        };
        
        
        String status = null;
        RuntimeExec exec = new RuntimeExec(sCmd);
        exec.Execute(true);
        status = exec.GetResult();
        if (status != null)
        {
            System.out.println(
                "Res: " + exec.GetResult());
            return System.getProperty("user.name");
        }
        
        // check if one is running as root from the current user's directory
        String[] sRootCmd = new String[] {
                "/bin/sh",
                "-c",
                "ps -xwwo 'command' -U 'root' | grep '[N]C.jar' | grep '/'`whoami`'/'"
        };
        RuntimeExec rootExec = new RuntimeExec(sRootCmd);
        rootExec.Execute(true);
        status = rootExec.GetResult();
        if (status != null)
        {
            return new String("root");
        }

        return null;
    }
    
    //get dsid from javascript
    private String getDSID() {
        try {
            JSObject win = JSObject.getWindow(this);
            JSObject doc = (JSObject) win.getMember("document");

            String cookie = (String)doc.getMember("cookie");
            int start = cookie.indexOf("DSID=");
            if (start != -1) {
                System.out.println(cookie.substring(start, start+9));
            }
            else {
                System.out.println("DSID missing");
            }
            return cookie;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Uninstall network connect
     */
    protected void doUninstall()
    {
        System.out.println("Uininstall Network Connect");
        StopNC objStopNC = new StopNC();
        objStopNC.killNC();
        objStopNC.uninstallNC();
        super.onFinishedLoading();
    }
    
    protected String[] getProxyInfo(String ivehost, String no_use)
    {
    	String[] retval = new String[2];
    	ProxyInfo []info = null;
       	
        System.out.println("in get Proxy info..");

        if (ivehost == null)
            	return null;
        
        try {    
             info = ProxyService.getProxyInfo(new URL("https://"+ivehost+"/"));
             if (info == null || info.length == 0)
             {
            	 	LOGInfo("No Proxy configured to for http://" + ivehost + "/"); 
            	 	System.out.println("No Proxy configured to for http://" + ivehost + "/");

            	 	return null;
             }             
            retval[0] = info[0].getHost();
            retval[1] = Integer.toString(info[0].getPort());
            System.out.println("Got Proxy "+retval[0] +" port "+retval[1]  );
            return retval;
          }
        catch(Exception exception) {

            LOGError( "Could not retrieve proxy information; Using direct connection.");
            return  null;
        }
        
        
    }
    
    
    protected boolean RunTargetApp()
    {
        	Process p = null;
        	int i;
        	LOGInfo(">>>>>>>>>>>>>>>>>>>Child Application installed successfully. Now Launching it...");
            
            // launch the command needed 
            // initialize args
            i = 0;
            String action = getParameter("action");
            
            // The installer runs synchronously through the static main_run before the command line
            // is built; the new instance is discarded.
            new InstallNC();
            InstallNC.main_run();
           
            // Scratch array of fixed size; filled slots are compacted below and any trailing nulls
            // are dropped.
            String [] args = new String[20];

            // Command shape: java -classpath <appSupportDir>/network_connect/NC.jar <sClassName>,
            // followed by option pairs.
            args[i++] = sWhereIsJava.toString();

            args[i++] = "-classpath";

            args[i++] = new File(appSupportDir,"/network_connect/NC.jar").toString();
            
            args[i++] = sClassName;

            String hostname = getParameter("ivehost");  
            if(hostname != null) {
                args[i++] = "-h";
                args[i++] = hostname;
            }
            
            String proxy_info[] = null;
            // When a proxy is found, its host and port are passed as the -y and -z pairs.
            proxy_info = getProxyInfo(getParameter("ivehost"), null);
            if (proxy_info != null)
            {
            	args[i++] = "-y";
            	args[i++] = proxy_info[0];
            
            	args[i++] = "-z";
            	args[i++] = proxy_info[1];
            }
            
            // Start: Support Log toggling 
            String enable_logging = getParameter("enable_logging");
            // enable_logupload=1 takes precedence and sets both -L and -l to 5; otherwise
            // enable_logging=0 sets both to 0, and any other value adds neither pair.
            if("1".equals(getParameter("enable_logupload")))
            {
            	args[i++] = "-L";
            	args[i++] = "5";           	
            	args[i++] = "-l";
            	args[i++] = "5";            	
            }
            else if ("0".equals(enable_logging))
            {
            	args[i++] = "-L";
            	args[i++] = "0";
            	args[i++] = "-l";
            	args[i++] = "0";
            	
            }
            // End: Support for Log toggling 
            
            // obtaining values of linux_start_script and linux_end_script
            LOGInfo("## obtaining value of linux_start_script and linux_end_script ...");
            String startScript = getParameter("linux_start_script");
            String endScript =  getParameter("linux_end_script");
            
            System.out.println("linux_start_script= "+startScript);
            System.out.println("linux_end_script= "+endScript);
            
            LOGInfo("## value of linux_start_script = "+startScript+"linux_end_script = " + endScript);
            // Passing scripts as cmd params
            if(startScript != null) {
                args[i++] = "-n";
                args[i++] = startScript;

            }
            if(endScript != null) {
                args[i++] = "-t";
                args[i++] = endScript;
            }
            
            
            args[i++] = "-x";              
            String[] add_strings = GetHTMLParams(); 
            
            int count = 0;
            int httpParamCount = 0;
            String num_cnt = getParameter("num");
            // The num parameter only affects the buffer size; a non-numeric value makes parseInt
            // throw NumberFormatException.
            if(num_cnt != null) httpParamCount = Integer.parseInt(num_cnt);
           
            
            // Sized with spare room; only the first count entries are filled.
            String [] packedArgs = new String[args.length + add_strings.length*2 + httpParamCount*2 + 2];
            
            // Copies non-null args in order, so the result has no gaps; for example, 9 filled
            // slots out of 20 give count 9.
            for(short k=0;k<args.length;k++) {
                if(args[k]!= null)  {
                    packedArgs[count++] = args[k];

                    System.out.println("para " + k + " is " + args[k]);
                }
            }
                
            String str_cmd [] = new String[count];
            System.arraycopy( packedArgs , 0, str_cmd, 0, count );
            
            // initialize strings
            String[] values = new String[mHiddenParamNames.length + 1];

            //get params from HTML tag named  mHiddenParamNames and add them in values array
            for(int jj = 0; jj < mHiddenParamNames.length; jj++)
            {
                // The cookie value comes from the page's cookie string, with path and secure
                // attributes appended before it is sent to the child.
                if(mHiddenParamNames[jj].equals("cookie"))
                {
                    values[jj] = getDSID();
                    if(values[jj] == null)
                        System.out.println("ERROR ___ get DSID __ FAILED ");
                    values[jj] += "; path=/; " + "secure";
                }
                else
                    values[jj] = getParameter(mHiddenParamNames[jj]);
                
                // Only the value's length is logged, never its content.
                if(values[jj]!=null)
                    LOGInfo("SecureLauncherApplet:extractParameter" + " - " + "...added param:<" + mHiddenParamNames[jj] + "> value:<" + values[jj].length() + ">");
                else 
                    LOGInfo("SecureLauncherApplet:extractParameter" + " - " + "* skipped * :<" + mHiddenParamNames[jj] + ">");
            }
            
            
           // A quoted, space-separated form used only for logging; the process itself receives the
           // str_cmd array.
           String commandLine = "";
            for(short k=0;k<count;k++) {
                commandLine += "\""+str_cmd[k] + "\" ";
            }
            
            LOGInfo(commandLine);
            System.out.println ("Launching " + commandLine);
            UpdateStatus(kLaunchingStr);
            // A null process is treated below as a failed launch.
            p = ExecuteCommandWithAuthorization(str_cmd);

            if(p != null) //send HTML parameters if process p is running
            {                   
                OutputStream out = p.getOutputStream();
                if(out != null)      //passing parameters to process p
                {
                    PrintStream to_child =  null;                      
                    try 
                    { 
                        // Autoflush is on, so each pair reaches the child as a name line followed
                        // by a value line; when a value is null, its name is skipped too.
                        to_child = new PrintStream(out,true,"ISO-8859-1");
                        for(int k = 0; k < mHiddenParamNames.length; k++) 
                        {              
                            if (values[k] != null)
                            {
                                to_child.println(mHiddenParamNames[k]);
                                to_child.println(values[k]);
                                LOGInfo(" Passed " + mHiddenParamNames[k] + " = <" + values[k].length() + ">"); 
                            }
                        }
                        // Extra pairs are sent only when both arrays exist and have equal length;
                        // names and values are matched by index.
                        if ((mMoreHiddenParamNames != null) && (mMoreHiddenParamValues != null))
                        {
                            if (mMoreHiddenParamNames.length == mMoreHiddenParamValues.length)
                            {
                                for(int k = 0; k < mMoreHiddenParamNames.length; k++) 
                                {
                                    if (mMoreHiddenParamValues[k] != null)
                                    {
                                        to_child.println(mMoreHiddenParamNames[k]);
                                        to_child.println(mMoreHiddenParamValues[k]);
                                    }
                                }
                            }
                        }
                        // Closing the stream ends the child's input, which marks the end of the
                        // pairs.
                        to_child.close();
                    }
                    catch (UnsupportedEncodingException e) {
                        LOGException("ISO-8859-1 unknown on this system", e);
                    }
                }
                
				/*
				 * Wait for the launched client to appear in the process list.
				 */
				final int maxseconds = 5;
				int seconds = 0;
				boolean appIsRunning = false;
				// Up to five checks, with a two-second sleep after each miss, about ten seconds in
				// all; a match on any pass ends the loop at once.
				while (seconds < maxseconds && appIsRunning == false)
				{
					LOGInfo("Now waiting for [" + p.toString()
							+ "] to appear in the processes list, pass "
							+ (seconds + 1));
					if (isTargetAppRunning() != null)
						appIsRunning = true;

					if (!appIsRunning)
					{
						try
						{
							Thread.sleep(2000);
						}
						catch (InterruptedException ie)
						{
							// An interrupt only cuts that sleep short; the pass still counts
							// toward the limit.
							LOGException(null, ie);
						}
						seconds++;
					}
				}

				if (appIsRunning)
				{
					LOGInfo("... I see it. Launched [" + p.toString()
							+ "] on " + new Date());
					UpdateStatus(kcompleteStr);
				}
				else
				{
					LOGError("... I gave up waiting on "
							+ new Date());
					System.out
							.println("... I gave up waiting on " + new Date());
					UpdateStatus(kfailedStr);
				}
            }
            else 
            {
                LOGError("Process (p) is null. Failed to launch");
                System.out.println("Process (p) is null. Failed to launch");
                UpdateStatus(kfailedStr);
            }

            LOGInfo("... done calling the exec");
            // The result only reflects whether a process was started; the outcome of the wait
            // changes only the status text.
            return p!= null;
        
    }
    
    /**
     * Never brings an existing client window forward.
     */
    protected boolean BringAppForward()
    {       
        return false;
    }
}
