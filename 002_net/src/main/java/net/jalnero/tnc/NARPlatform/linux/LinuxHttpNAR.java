/*
 * Entry point of the NAR server for Linux, macOS and Solaris. Loading the class installs the
 * platform singleton into NARUtil. main then builds the server and calls initialize, run and
 * terminate in that order. The overrides supply what the HttpNAR base leaves to the platform: the
 * support directory, a file holding the listening port, the bundled IMC, and a new handshake for
 * each started connection.
 */
package net.jalnero.tnc.NARPlatform.linux;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

import net.jalnero.tnc.HttpNAR.HttpNAR;
import net.jalnero.tnc.HttpNAR.NARUtil;
import net.jalnero.tnc.HttpNAR.TncHandshake;
import net.jalnero.tnc.client.TNCClient;

public final class LinuxHttpNAR extends HttpNAR {

        private static final String cls = "LinuxHttpNAR: ";

        static {
            // The constructor throws if a platform instance already exists, and then getPlatform()
            // supplies the one to use. A NoClassDefFoundError from loadClass is an Error, so this
            // catch does not take it.
            try {
                // first instantiate Platform specific class
                NARUtil.PlatformUtil = new LinuxNARPlatform();

            }
            catch (Exception e) {
            
                // if failed - fall back to getPlatform()
                NARUtil.PlatformUtil = LinuxNARPlatform.getPlatform();
            
            }
        }


        public static void main(String[] args)
        {
                try {
                    LinuxHttpNAR nar = new LinuxHttpNAR();
                    nar.initialize(args);
                    nar.run();
                    // terminate is skipped if initialize or run throws.
                    nar.terminate();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    NARUtil.logException(e);
                }
        }       
        
        protected void writePortInfo()
			  throws FileNotFoundException
        {
            // write the port number to a file.
            String pfile = mAppSupportDir + "narport.txt";
            // The file name is appended straight to mAppSupportDir, so that path must end in a
            // separator, as every getPlatformSupportDir result does. Adding the file to
            // mFilesToDelete marks it for later removal.
            PrintWriter writer = new PrintWriter(new FileOutputStream(pfile));
            writer.println(mSocketPort);
            writer.close();
            mFilesToDelete.add(pfile);
            NARUtil.logInfo(cls + "wrote port to " + pfile);
        }

        protected void deletePortFile()
        {
            String pfile = mAppSupportDir + "narport.txt";
            File port_file = new File(pfile);
            port_file.delete();
        }

        protected boolean isPlatformSupported()
        {
            return (NARUtil.isLinux() || NARUtil.isMacOSX() || NARUtil.isSolaris());
        }

        protected String getPlatformSupportDir(String userHome)
        {       
            // macOS uses a folder under Library/Application Support, Linux and Solaris use a
            // hidden folder in the home directory, and any other OS uses the home directory plus
            // "/".
            return userHome + (NARUtil.isMacOSX() ? 
                        "/Library/Application Support/Juniper Networks/" :
                        ((NARUtil.isLinux() || NARUtil.isSolaris()) ? "/.juniper_networks/" : "/" ));
        }
    
        protected void loadbundledIMC() 
        {
            // Without a TNC client there is nothing to load the host-checker IMC into, so the call
            // is skipped.
            if(null != mTncClient) {
                ((TNCClient)mTncClient).loadbundledIMC("Juniper Networks - HC IMC", null, 
                        "net.jalnero.tnc.hostcheckerimc.HostCheckerIMC", 1);
            }
        }
    
        protected void processStart(Socket s, BufferedReader in)
	    throws IOException
        {
            // Each start gets a new handshake built with the user agent and login timeout. It
            // reads from the request reader and writes to the socket's output stream.
            mHandshake = new TncHandshake(this, mTncClient, mUserAgent, mLoginTimeout);
            mHandshake.runHandshake(in, s.getOutputStream());
        }

        protected void processFinishHS()
        {
            // nothing to do
        }

	protected void processStop()
	{
            mRunning = false;
            processFinishHS();
	}

	public ClassLoader getClassloader()
	{
		return ClassLoader.getSystemClassLoader();
	}


}
