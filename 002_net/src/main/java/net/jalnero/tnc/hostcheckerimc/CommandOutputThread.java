/*
 * Reads a command's output stream on its own thread into a buffer, adding '\n' after each line;
 * getOutput polls the volatile completion flag once a second for up to sixty seconds, then returns
 * whatever text was collected.
 */
package net.jalnero.tnc.hostcheckerimc;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CommandOutputThread extends Thread {
  InputStream _commandOutputStream;
  StringBuffer _outbuf = null;
  volatile boolean _haveOutput = false;
  
  CommandOutputThread(InputStream os) { 
    _commandOutputStream = os;
  }
  public void run() {
    _outbuf = new StringBuffer();
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(_commandOutputStream));
      String line = null;
      while ((line = reader.readLine()) != null) {
        _outbuf.append(line).append('\n');
      }
    }
    catch (Exception e){
      HCUtil.logException(e);
    }
    _haveOutput = true; 
  }
  public String getOutput() { 
    // until have something
    for (int i = 0; !_haveOutput && i < 60; i++) {
      try {
        Thread.sleep(1000);
      } catch (Exception e) {
        HCUtil.logException(e);
      }
    } 
    if (!_haveOutput)
      HCUtil.logError("CommandOutputThread: failed to get output");
    // Returns null only when run has not yet created the buffer; after a timeout the text read so
    // far is still returned.
    return (_outbuf != null ? _outbuf.toString() : null); 
  }
}
