/*
 * Thread that reads a child process stream line by line, logs each line with a header, the result
 * name and brackets, and keeps the latest line. Running on its own thread keeps the stream drained
 * while other code waits. GetLastPrintOut returns that last line, or null if none was read; the
 * field is written without synchronization, so read it once the thread has ended.
 */
import com.zaldatix.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class StreamGobbler 
extends Thread
{    
    //--------------------------------------------------------------------------
    // Instance variables

    InputStream mResultStream;
    private String mResultName;
    private String mExecuteThis;
    private String mHeader;

    // Track the most recent printout 
    private String mLastPrintout;
    
    
    //--------------------------------------------------------------------------
    // Overrides

    StreamGobbler(InputStream is, String resultName, String executeThis, String header)
    {
        mResultStream = is;
        mResultName = resultName;
        mExecuteThis = executeThis;
        mHeader = header;
    }
    
    public void run()
    {
        try
        {
            InputStreamReader isr = new InputStreamReader(mResultStream);
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null)
            {   
                mLastPrintout = new String(line);
                Logger.log("../../../../webserver/apps/common/RuntimeExec.java", 45, Logger.Info,
                    mHeader + mResultName + " [" + mLastPrintout + "]");            
            }  
        } catch (IOException ioe)
        {
            // A read failure is logged with the command and the stream, and the thread ends; lines
            // read before the failure remain available.
            Logger.log("../../../../webserver/apps/common/RuntimeExec.java", 49, Logger.Info,
                   mHeader + "*** Reading [" + mResultName + "] from ["
                   + mExecuteThis + "] failed in [" + mResultStream + "] ***");

            ioe.printStackTrace();  
        }
    }

    public String GetLastPrintOut()
    {
        return mLastPrintout;
    }
}
