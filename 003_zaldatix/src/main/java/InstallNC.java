/*
 * Unpacks a jar from a hidden folder in the user's home into its tmp subfolder, copies five of the
 * unpacked files into a network_connect subfolder, makes the launch script executable and runs it
 * with that folder as its argument. The script's standard output is logged line by line while a
 * helper thread collects its standard error, which is logged once the output ends. After the
 * script exits, any missing.rpt left in the folder is shown in a message box and logged. Logging
 * goes to stdout and, once nc_dir is set, also to installnc.log in that folder.
 */
import com.zaldatix.MsgBox;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.AccessControlException;

public class InstallNC {

    /**
     * Points at the network_connect folder and also names it in the AccessControlException
     * message.
     */
    protected static File linux_appSupportDir; 
    static boolean gui_enabled = false;
    static String ivehost = null;
    /**
     * main_run rewrites this in place as "DSID=<value>; path=/; secure", so each further call
     * wraps the value again.
     */
    static String cookie = null;
    static String nc_dir = null;

    /**
     * Opened lazily by the first LOGInfo call made after nc_dir is set.
     */
    static PrintWriter logWriter = null;

    static public void main_run() {
	try {
		String userHome = System.getProperty("user.home");
		String dirname = new String(userHome+"/.juniper_networks");
		// On a first run nc_dir is still null here, so this line reaches stdout only.
		InstallNC.LOGInfo(dirname);

		nc_dir = new String(dirname+"/network_connect");

		linux_appSupportDir = new File(nc_dir);

		// mkdirs also creates the hidden parent folder when it is absent.
		if (!linux_appSupportDir.exists())
			linux_appSupportDir.mkdirs();

		String tmp_dir = new String(dirname+"/tmp");
		
		FileUtil.Unzip(new File(dirname + "/ncLinuxApp.jar"), new File(tmp_dir));
     		// copyFile logs and swallows its own failures, so a file missing from the jar does not
     		// stop the remaining copies or the launch.
     		copyFile(tmp_dir +"/ncdiag", nc_dir+"/ncdiag");
     		copyFile(tmp_dir +"/installNC.sh", nc_dir+"/installNC.sh");
		copyFile(tmp_dir +"/xlaunchNC.sh", nc_dir+"/xlaunchNC.sh");
     		copyFile(tmp_dir +"/libncui.so", nc_dir+"/libncui.so");
     		copyFile(tmp_dir +"/NC.jar", nc_dir+"/NC.jar");

               	// Mode 744 lets only the owner execute; waitFor makes sure the mode is set before
               	// the script is started.
               	String[] chmodCmd = new String[3]; chmodCmd[0] = "chmod"; chmodCmd[1] ="744"; chmodCmd[2]=nc_dir+"/xlaunchNC.sh";
		Process p_chmod = Runtime.getRuntime().exec(chmodCmd);
		p_chmod.waitFor();
		cookie = new String("DSID="+cookie+"; path=/; secure");		

		// The array form passes each path as a single argument even if it contains spaces.
		String[] launchCmd = new String[3]; launchCmd[0] = "sh"; launchCmd[1] =nc_dir+"/xlaunchNC.sh"; launchCmd[2] = nc_dir;
		Process p_runjar = Runtime.getRuntime().exec(launchCmd);
	    
   		BufferedReader reader = new BufferedReader(new InputStreamReader(p_runjar.getInputStream()));
    		// The standard error is read meanwhile, so that a script writing much to it does not block
    		final InputStream errStream = p_runjar.getErrorStream();
    		final ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
    		Thread errReader = new Thread() {
    			public void run() {
    				try {
    					errStream.transferTo(errBytes);
    				} catch (IOException ioe) {
    					ioe.printStackTrace();
    				}
    			}
    		};
    		errReader.start();
    		String line = "";
    		LOGInfo ("Here is the standard output of the command:\n");
    		while ((line = reader.readLine())!= null) {
      			LOGInfo(line);
    		}
    		
    		// Read any errors from the attempted command
    		LOGInfo("Here is the standard error of the command (if any):\n");
    		// join makes sure every byte of standard error has been collected before it is read
    		// back.
    		errReader.join();
    		BufferedReader errBytesReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(errBytes.toByteArray())));
    		while ((line = errBytesReader.readLine())!= null) {
      			LOGInfo(line);
   	 	}

		p_runjar.waitFor();

	    	File missingFile = new File(nc_dir+"/missing.rpt");
		if (missingFile.exists()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(nc_dir+"/missing.rpt")));
			StringBuffer sb = new StringBuffer();
			String reportLine = "";
			String nl = System.getProperty("line.separator");
			while ((reportLine = in.readLine()) != null) {
				sb.append("    "+reportLine);
				sb.append(nl);
			}
			// The dialog appears only if the report has at least one line; each line is indented
			// by four spaces.
			if (sb.length() > 0) {
                        	MsgBox msg = new MsgBox();
				msg.setTitle("Network Connect");
				msg.popup(sb.toString());
				LOGInfo("Missing "+sb.toString());
			}
	      	}

	} catch (IOException ioe) {
		LOGError("error");
		ioe.printStackTrace();
	} catch (java.security.AccessControlException ace) {
		LOGError("Can't create the ["+ linux_appSupportDir + "]");
		ace.printStackTrace();
	} catch(InterruptedException inte) {
		LOGError("Wait for exception");
		inte.printStackTrace();
	}
	
    }


  /**
   * Always prints to stdout and writes to the file only after nc_dir is set. The writer is created
   * once, in truncating mode, so the first file write of a run replaces the old installnc.log.
   * Each line is flushed at once. If opening fails, the writer stays null and the next call tries
   * again.
   */
  static void LOGInfo( String msg) {
	System.out.println(msg);
  	if (nc_dir == null)
		return;
	if (logWriter == null) {
		try {
    		    logWriter = new PrintWriter( new FileOutputStream(new File(nc_dir+"/installnc.log")) );
		}catch (Exception ee) {
			ee.printStackTrace();
		}
	}
	if (logWriter != null) {
		logWriter.println(msg);
		logWriter.flush();
	}
   }

  static void LOGError(String msg) {
	String newmsg = "ERROR> " + msg;
	LOGInfo(newmsg);
   }


  /**
   * Every exception is logged and swallowed, so callers cannot tell whether the copy happened.
   */
  static void copyFile(String from, String to) {
	try { 
		FileUtil.copyFile(new FileInputStream(from), new File(to));	
	} catch(java.io.FileNotFoundException fe) {
		LOGInfo("File not found ");
		fe.printStackTrace();
	} catch(Exception ioe) {
		LOGInfo("Exception in copyFile ");
		ioe.printStackTrace();
	}
  }


}
