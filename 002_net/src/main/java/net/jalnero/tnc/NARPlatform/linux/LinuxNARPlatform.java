/*
 * Platform services for Linux, macOS and Solaris: a single-instance guard, command execution, OS
 * detection and logging. Logging is gated by the static mLogLevel, which startLogging sets. While
 * mLogLevel is 0, logInfo, logError and logException write nothing. execCommand drains a child's
 * stdout and stderr on two CommandOutputThread readers and returns the stdout text.
 */
package net.jalnero.tnc.NARPlatform.linux;

import com.zaldatix.Logger;
import com.zaldatix.Util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.jalnero.tnc.HttpNAR.IProxyAuth;
import net.jalnero.tnc.HttpNAR.NARPlatform;
import net.jalnero.tnc.HttpNAR.NARUtil;

public class LinuxNARPlatform extends NARPlatform
{

    public static int mLogLevel = 0;

    static Class linuxNARPlatformClass;

    public LinuxNARPlatform() throws Exception
    {
        Class myClass = (linuxNARPlatformClass == null) ? 
                (linuxNARPlatformClass = loadClass("net.jalnero.tnc.NARPlatform.linux.LinuxNARPlatform")) :
                linuxNARPlatformClass;
        // thePlatform is checked and assigned under the class lock, so of two concurrent
        // constructions only one succeeds and the other throws.
        synchronized(myClass)
        {
            if (thePlatform == null)
                thePlatform = this;
            else
                throw new Exception("Only one TNCCPlatform instance allowed");
        }
    }

    public IProxyAuth getProxyAuth() {
        return new ProxyAuth();
    }

    public String execCommand(String command)
    {
        String output = null;
        try {
            // Runtime.exec splits the string on whitespace and starts no shell, so quotes and
            // pipes are passed through uninterpreted.
            Process osProcess = Runtime.getRuntime().exec(command);
            CommandOutputThread outputThread = new CommandOutputThread(osProcess.getInputStream());
            CommandOutputThread errorThread = new CommandOutputThread(osProcess.getErrorStream());
            // Both pipes are drained at once, so a child that writes a lot to either one cannot
            // fill it and stall before waitFor returns.
            outputThread.start();
            errorThread.start();

            int retval = osProcess.waitFor();

            // Only a non-zero exit collects the error text. stdout is returned either way, and the
            // result is null only if starting or waiting threw.
            if (retval != 0) {
                logError("Command " + command +
                    " failed; return = " + retval +
                    "; error output = " + errorThread.getOutput());
            }

            output = outputThread.getOutput();
        }
        catch (Exception e) {
            logException(e);
        }

        return output;
    }

    public boolean isMacOSX()
    {
        return Util.isMacOSX();
    }

    public boolean isSolaris()
    {
        return Util.isSolaris();
    }

    public boolean isLinux()
    {
        return Util.isLinux();
    }

    public String getOSName()
    {
        return Util.getOSName();
    }

    public int startLogging( String logLevel )
    {
        mLogLevel = NARUtil.getInt( logLevel, "log_level", 0 );
        Logger.setConfigurationPath( "", "dsHostChecker" );
        // stopLogging sets the level to whatever it is given, such as the value returned here.
        return Logger.setConfigurationLevel( mLogLevel );
    }

    public void stopLogging( int prevLogLevel )
    {
        Logger.setConfigurationLevel( prevLogLevel );
    }
        
    public void logInfo(String msg)
    {
        if (mLogLevel != 0)
            Logger.log("HCUtil", 0, Logger.Info, msg);
    }
    
    public void logError(String msg)
    {
        if (mLogLevel != 0)
            Logger.log("HCUtil", 0, Logger.Error, 
                               "*** ERROR *** " + msg);
    }
    
    public void logException(Exception e)
    {
        if (mLogLevel != 0)
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream out = new PrintStream(baos);
            e.printStackTrace(out);
            Logger.log("HCUtil", 0, Logger.Error, 
                               "*** EXCEPTION ***\n" + baos.toString());
        }
    }

    static Class loadClass (String className)
    {
        Class cls;
        try {
            cls = Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // A missing class surfaces as NoClassDefFoundError, which catch (Exception) blocks do
            // not intercept.
            throw new NoClassDefFoundError (e.getMessage());
        }
        return cls;
    }
}
