/*
 * Reads a stream to its end on its own thread, so a caller can collect a child process's output
 * without blocking. run fills the buffer and then sets a volatile flag, whether the stream ended
 * or failed. getOutput polls that flag for up to a minute and returns whatever text has gathered.
 */
package net.jalnero.tnc.NARPlatform.linux;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.jalnero.tnc.HttpNAR.NARUtil;

public class CommandOutputThread extends Thread {

    InputStream _commandOutputStream = null;
    StringBuffer _outbuf = null;
    volatile boolean _haveOutput = false;
 
    CommandOutputThread(InputStream commandOutputStream) {
        _commandOutputStream = commandOutputStream;
    }

    public void run() {
        _outbuf = new StringBuffer();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(_commandOutputStream));
            String line = null;
            while ( (line = in.readLine()) != null) {
                // readLine drops each line terminator, so one '\n' is put back: "a\r\nb" becomes
                // "a\nb\n".
                _outbuf.append(line).append('\n');
            }
        }
        catch (Exception e) {
            NARUtil.logException(e);
        }
        _haveOutput = true;
    }

    public String getOutput() {
        for (int i=0; !_haveOutput && i < 60; ++i) {
            // Wait up to 60 seconds for the reader to finish
            try {
                Thread.sleep(1000);
            }
            catch (Exception e) {
                NARUtil.logException(e);
            }
        }

        if (!_haveOutput) {
            NARUtil.logError("CommandOutputThread: failed to get output");
        }

        // _outbuf is only created in run, so this gives null if the thread was never started.
        return _outbuf != null ? _outbuf.toString() : null;
    }

}
