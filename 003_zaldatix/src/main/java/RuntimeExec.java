/*
 * Runs an external command given either as one string or as an argument array, and logs the
 * command line. It starts two StreamGobbler threads on the error and output streams, then waits
 * for the process to exit. After exit it takes the output gobbler's GetLastPrintOut value as the
 * result. It keeps the error gobbler's value only when reportErrors is true. The result stays
 * available through GetResult until the next Execute call clears it.
 */
import com.zaldatix.Logger;
import com.zaldatix.Util;

import java.io.IOException;

// This class opens a reads a stream from an executed command.
//
public class RuntimeExec {
	/**
	 * Holds the string form, or else the array's first element; it appears in log lines and is
	 * passed to both gobblers.
	 */
	private String		mExecuteThis;
	private String[]	mExecuteThisArray;
	private boolean		mUseArray;
	private final String	sHeader = "    [RuntimeExec] ";
	private  String		mResultString;
	private  String		mErrorString;

	public RuntimeExec (String executeThis) {
		mExecuteThis = executeThis;
	}


	public RuntimeExec (String[] executeThisArray) {
		mExecuteThisArray = executeThisArray;
		// An empty array throws ArrayIndexOutOfBoundsException here.
		mExecuteThis = mExecuteThisArray[0];
		mUseArray = true;
	}


	public Process Execute (boolean reportErrors) {

		Process process = null;
		// Cleared first so that a failed run does not leave results from the previous call behind.
		mResultString = null;
		mErrorString  = null;
		StreamGobbler errorGobbler = null;
		int retry;

		try {

			if (mUseArray) {
				String commandLine = "";
				// Each element is quoted only for the log text; exec receives the array unchanged.
				for (short i = 0; i < mExecuteThisArray.length; i++){
					commandLine += "\"" +  mExecuteThisArray[i]  + "\" ";
				}
				Logger.log("../../../../webserver/apps/common/RuntimeExec.java", 93, Logger.Info, (sHeader + "Executing [" + commandLine + "]..."));
				process = Runtime.getRuntime().exec(mExecuteThisArray);
			} else {
				Logger.log("../../../../webserver/apps/common/RuntimeExec.java", 97, Logger.Info, (sHeader + "Executing [" + mExecuteThis + "]..."));
				// The single-string form is split on whitespace by Runtime.exec, with no handling
				// of quotes.
				process = Runtime.getRuntime().exec(mExecuteThis);
			}
			Logger.log("../../../../webserver/apps/common/RuntimeExec.java", 100, Logger.Info, (sHeader + "Process ID = " + process.toString()));

			// The error stream is read even when not reported, so that the command cannot block on it
			errorGobbler = new StreamGobbler (process.getErrorStream(), "*** Error ***", mExecuteThis, sHeader);
			errorGobbler.start();
			StreamGobbler outputGobbler = new StreamGobbler (process.getInputStream(), "Result", mExecuteThis, sHeader);
			outputGobbler.start();

			// Wait for the process before reading the gobbled output.
			int exitValue = process.waitFor();
			retry = 0;
			// On Linux the output is polled while still null. Starting at retry=10, there are ten
			// 100 ms sleeps and eleven checks in total, so after about one second the result is
			// left null.
			if (Util.isLinux()) {
				retry = 10;
				while  ((mResultString = outputGobbler.GetLastPrintOut()) == null) {

					if (retry == 0)  break;
					try {
						// An interruption is ignored and counts as one used retry.
						Thread.currentThread().sleep(100);
					} catch (InterruptedException e) {
					}

					retry--;
				}
			} else {
				mResultString = outputGobbler.GetLastPrintOut();
			}

			if (reportErrors) {
				if  (errorGobbler != null) {
					mErrorString   = errorGobbler.GetLastPrintOut();
				}
			}

			Logger.log("../../../../webserver/apps/common/RuntimeExec.java", 141, Logger.Info, (sHeader + "ExitValue of waitFor() = " + exitValue));
		} catch (IOException e) {
			Logger.log("../../../../webserver/apps/common/RuntimeExec.java", 144, Logger.Info, (sHeader + "*** (IOException)Could not execute '" + mExecuteThis + "' : " + e));
		} catch (InterruptedException e) {
			Logger.log("../../../../webserver/apps/common/RuntimeExec.java", 147, Logger.Info, (sHeader + "*** (InterruptedException) Could not execute '" + mExecuteThis + "' : " + e));
		}

		Logger.log("../../../../webserver/apps/common/RuntimeExec.java", 166, Logger.Info, (sHeader + "... done executing [" + mExecuteThis + "]" +
		       	       " waitFor()=[" + process + "]" +
			       " outputStream=" + ((mResultString == null) ?
				   "[empty -null output stream-]" :
				   ("[" + mResultString + "]")) +
			       " statusStream=" + ((mErrorString == null) ?
				   "[empty -null status stream-]" :
				   (reportErrors) ?
					("[" + mErrorString + " *** errorStream not null, sorry. ***]") :
				   	("[irrelevant because reportErrors=false.]"))
		));
		// Returns null when exec threw, which the summary log above prints as null.
		return process;
	}



	public String GetResult() {
		return mResultString;
	}
}
