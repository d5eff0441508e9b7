/*
 * Applet that stops the client by running its service binary with -K and, when the action
 * parameter equals "uninstall" in any letter case, deletes the installed files. killNC acts only
 * when os.name contains "linux" and returns one of the three ERR_ codes. start returns early
 * unless that code is ERR_NOERROR. The launcher's doUninstall calls killNC and uninstallNC
 * directly without going through start.
 */
import java.applet.Applet;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class StopNC extends Applet
{
    public static final int ERR_NOERROR = 0;
    public static final int ERR_NOT_A_LINUX_SYSTEM = -1;
    public static final int ERR_UNKNOWN = -2;

    public void init(){
    }

    public void start(){
        System.out.println("Applet started");

        int execresult = killNC();

        if ( execresult != ERR_NOERROR ) {
        return;
        }

        // Without an action parameter the applet only stops the client.
        String action = getParameter("action");

        if( action == null) {
            return;
        }

        if( action.toLowerCase().equals("uninstall") )
        {
            System.out.println("Killing and Uninstalling NC.");
            killNC();
            uninstallNC();
        }
    }

    public int killNC() {

        System.out.println("Kill NC ....");
        if(System.getProperty("os.name").toLowerCase().indexOf("linux") < 0) {
            System.out.println("Not a Linux System");
            return ERR_NOT_A_LINUX_SYSTEM;
        }

        System.out.println("about to kill NC ....");
        try {

        Process process = null;

        // The service binary is found under a fixed hidden directory in the user's home.
        String juniperdir = System.getProperty("user.home")+"/.juniper_networks";

        String[] cmd = new String[] { juniperdir + "/network_connect/ncsvc", "-K" };
        process = Runtime.getRuntime().exec(cmd);
        String s = null;


        BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));

        BufferedReader stdError = new BufferedReader(new InputStreamReader(process.getErrorStream()));

        // read the output from the command
        System.out.println("Here is the standard output of the command:\n");
        // Reading each stream to its end waits for the command to close its output; the lines are
        // echoed to the console.
        while ((s = stdInput.readLine()) != null) {
            System.out.println(s);
        }

        // read any errors from the attempted command
        System.out.println("Here is the standard error of the command (if any):\n");
        while ((s = stdError.readLine()) != null) {
            System.out.println(s);
        }
        // ERR_NOERROR means the command ran and its output ended; the exit status is not examined.
        return ERR_NOERROR;
    }
    catch (IOException e)
    {
        System.out.println("error");
        e.printStackTrace();
        return ERR_UNKNOWN;
    }
    }

    public void uninstallNC() {
        String juniperdir = System.getProperty("user.home")+"/.juniper_networks";

        String ncdir = new String(juniperdir + "/network_connect");
        String ncPidDir = new String(juniperdir + "/tmp");

        String [] filesToBeDeleted = new String[] {
            ncdir + "/ncsvc",
            ncdir + "/ncdiag",
            ncdir + "/xlaunchNC.sh",
            ncdir + "/installNC.sh",
            ncdir + "/version.txt",
            ncdir + "/NC.jar",
            ncdir + "/libncui.so",
            ncdir + "/ncsvc.log",
            ncdir + "/ncuijava.log",
            ncdir + "/installnc.log",
            ncdir + "/ncdiag.log",
            ncdir + "/missing.info",
            juniperdir + "/ncLinuxApp.jar",
            ncdir + "/ncui.log"
        };
        try {
            for(int ii = 0; ii < filesToBeDeleted.length; ii++) {
                File thisFile = new File( filesToBeDeleted[ii] );
                System.out.println("Deleting "+filesToBeDeleted[ii]);
                // File.delete returns false rather than throwing for a missing file, so absent
                // entries are passed over and the loop continues.
                thisFile.delete();
            }
        }
        catch (Exception f) { // Catch exception if any
            f.printStackTrace();
          }
    }
}
