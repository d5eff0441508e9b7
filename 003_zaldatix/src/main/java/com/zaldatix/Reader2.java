/*
 * Runs one background reader thread that holds a long-lived HTTP stream to the server and hands
 * each framed message from it to the matching ZaldatixSocket channel. startReader creates the
 * thread under stateLock, and run then loops: it connects through connectToServer and reads
 * through readOneMessage until no channels remain, a stop is requested, or the thread stops being
 * the registered reader. The reader thread shares static state (connection id, attempt count, last
 * activity time, waiting flag) with callers: checkConnectionStatus and abortReader inspect it or
 * end the thread, and wakeReader and abortReader notify waitMonitor to cut a back-off wait short.
 * A reconnect reuses the previous connection id unless needNewConnection is set, in which case the
 * id the server returns replaces it.
 */
package com.zaldatix;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.MessageFormat;

public class Reader2 implements Runnable {
  /**
   * Reused for every payload; it grows to the largest message seen and never shrinks.
   */
  private byte[] dataBuffer = new byte[1];
  private Watcher watcher = null;
  /**
   * Per-reader flag; run checks it after connecting and after each message and leaves its loop
   * when it is set.
   */
  private boolean stopRequested = false;

  // Set when the next connect must not reuse the current connection id
  private static boolean needNewConnection = true;
  /**
   * A value of -1 means no id; otherwise it is sent as the con parameter so the server can resume
   * the same connection.
   */
  private static int connectionId = -1;
  /**
   * run keeps looping only while the current thread is this one, so clearing or replacing it makes
   * an old reader leave at its next loop check.
   */
  private static Thread readerThread = null;
  /**
   * checkConnectionStatus compares this against the read timeout; abortReader sets it to 0 so the
   * reader counts as stale.
   */
  private static long lastActivityTime = System.currentTimeMillis();
  /**
   * Drives the back-off delay in connectToServer; it is reset to 0 on success and by wakeReader.
   */
  private static int connectionAttempts = 0;
  private static long lastConnectAttemptTime;
  private static Object connectLock = new Object();
  /**
   * Guards readerThread, waitingToConnect and, in most places, lastActivityTime.
   */
  private static Object stateLock = new Object();
  /**
   * Set when a connect throws; it shortens the next back-off to 5 seconds and fixes the
   * status-check timeout at 20000 ms.
   */
  private static boolean connectionFailed = false;
  static final int STATUS_OK = 0;

  /**
   * True only during a back-off wait, so that checkConnectionStatus does not report a stale reader
   * while it is still sleeping.
   */
  private static boolean waitingToConnect = false;
  /** waiting (monitor) */
  private static Object waitMonitor = new Object();

  /**
   * Appended to each new thread's name, so successive readers get distinct names.
   */
  private static int readerCount = 0;
  
  /**
   * checkConnectionStatus reports 6 once no reader and no channels exist and more than 120000 ms
   * have passed since this time.
   */
  public static long startTime = System.currentTimeMillis();
  
  Reader2(Watcher watcher) {
       this.watcher = watcher;
    }

  /**
   * Detaches the registered reader under stateLock, then wakes it and waits for it to stop outside
   * the lock, so the reader never blocks against this call on stateLock. A true resync makes the
   * next connect ask for a new id. A call from the reader thread itself is logged and returns
   * without stopping anything, but readerThread has already been cleared.
   */
  static void abortReader(boolean resync) {
    if ( Logger.isLogging() ) {
      Logger.log("src/Reader.java", 720, Logger.Info, "Reader thread abort, use new connection id " + resync);
    }
    Thread t=null;
    synchronized (Reader2.stateLock) {
      // Zeroed first so that checkConnectionStatus treats whatever reader exists as stale.
      Reader2.lastActivityTime = 0;
      if (Reader2.readerThread == null) {
        if ( Logger.isLogging() ) {
          Logger.log("src/Reader.java", 726, Logger.Info, "Reader is null. nothing to abort");
        }
        return;
      }
      if (!Reader2.readerThread.isAlive()) {
        if ( Logger.isLogging() ) {
          Logger.log("src/Reader.java", 731, Logger.Info, "Reader thread not alive(). set to null.");
        }
        Reader2.readerThread = null;
        return;
      }
      // The shared reference is cleared before the lock is released, so startReader can register a
      // successor at once.
      t = Reader2.readerThread;
      Reader2.readerThread = null;

      if (resync) {
        needNewConnection = true;
      }
      if (Thread.currentThread() == t) {
        if ( Logger.isLogging() || true ) {
          Logger.log("src/Reader.java", 745, Logger.Error, "Impossible: reader abort self");
        }
        return;
      }
    }

    // The notify ends a back-off wait in connectToServer or run, so the thread can reach its loop
    // check and see it is no longer the reader.
    if (t != null) {
      synchronized (waitMonitor) {
        waitMonitor.notifyAll();
      }
      // Wait for the reader to exit with the monitor unlocked
      Util.stopThread(t);
      if ( Logger.isLogging() ) {
        Logger.log("src/Reader.java", 754, Logger.Info, "Abort reader thread done");
      }
    }
  }

  /**
   * Returns 0 when nothing is needed, 4 when a live reader has been idle past the timeout, 5 when
   * no reader runs but channels are open, and 6 when neither exists and start-up was over 120 s
   * ago. For example, with a timeout of 30000 ms and the last activity 40000 ms ago, a reader that
   * is not waiting yields 4.
   */
  static int checkConnectionStatus() {

    int timeout = Util.getReadTimeout();
    if (connectionFailed) {
      timeout = 20000;
    }

    if ( Logger.isLogging() ) {
      Logger.log("src/Reader.java", 650, Logger.Info, "Reader checkConnectionStatus: timeout = " + timeout);
    }
    long now = System.currentTimeMillis();

    synchronized (stateLock) {
      if ( readerThread == null || !readerThread.isAlive()) {
        if ( !ZaldatixSocket.hasOpenChannels() ) {
          if ((now - startTime) > 120000L) {
            return 6;
          }
          return 0;
        }
        if ( Logger.isLogging() ) {
          Logger.log("src/Reader.java", 672, Logger.Info, "No reader thread, has open channels, need start");
        }
        return 5;
      }
      if (now - lastActivityTime < timeout) {
        if ( Logger.isLogging() ) {
          Logger.log("src/Reader.java", 655, Logger.Info, "Reader seems OK " + readerThread);
        }
        return 0;
      } else {
        // The back-off refreshes lastActivityTime only after its wait ends, so a long wait looks
        // idle here; it is reported as 0 rather than as a restart.
        if (waitingToConnect) {
          if ( Logger.isLogging() ) {
            Logger.log("src/Reader.java", 658, Logger.Info, "Reader waiting to connect");
          }
          return 0;
        }
        if ( Logger.isLogging() ) {
          Logger.log("src/Reader.java", 667, Logger.Info, "Reader current {0}, timestamp {1}, timeout {2}, restart", new Object[] {new Long(now), new Long(lastActivityTime), new Integer(timeout)});
        }
        return 4;
      }
    }
  }
  /**
   * Probes the session by posting an empty request to /home/norefr.cgi and checking the reply's
   * content type. application/octet-stream means the session is still valid: status OK and true.
   * Any other type counts as expiry, which resets Util and stops ConnectionMonitor. A null
   * connection or any exception sets status Error and returns false.
   */
  static boolean checkSession(){
	  try {
		  if ( Logger.isLogging() ) {
		      Logger.log("src/Reader.java", 797, Logger.Info, "Reader.checkSession()");
		    }
			
		  URLConnection con = null;
		  
		  String keepAlive = "/home/norefr.cgi";
		  
		  OutputStream danastream;
		  
		  // On macOS the session cookie is refreshed before the request is opened.
		  if(Util.isMacOSX()){
			  String cookie = Util.getZaldatixDSID(true);
			  if(cookie != null)
				  ZaldatixConst.setCookie(cookie);
		  }
		  
		  con = Util.openURL(keepAlive,true,true);
		  if(con == null) {
			  if ( Logger.isLogging() ) {
			      Logger.log("src/Reader.java", 807, Logger.Info, "Connection is NULL. Lost Connection to the IVE");
			    }
			  ZaldatixConst.setStatus("Error");
			  return false;
		  }
		  // The request body is empty: the output stream is opened, flushed and closed before the
		  // response is read.
		  danastream = con.getOutputStream();
		  danastream.flush();
		  danastream.close();
		  con.getInputStream();
		  String type = con.getContentType();
		  // A null content type throws here and ends in the catch below, with status Error.
		  if(type.compareTo("application/octet-stream") != 0){
			  if ( Logger.isLogging() ) {
			      Logger.log("src/Reader.java", 820, Logger.Info, "The present session has expired");
			    }
			  ZaldatixConst.setStatus("Session Expired");
			  Util.reset();
			  ConnectionMonitor.stop();
			   return false;
			  }
		  else{
			  if ( Logger.isLogging() ) {
			      Logger.log("src/Reader.java", 826, Logger.Info, "The present session has Reconnected");
			    }
			  ZaldatixConst.setStatus("OK");
			  return true;
			  
		  }
	  }catch (Exception e){
		  Logger.log("src/Reader.java", 831, e);
		  ZaldatixConst.setStatus("Error");
		  return false;
	  }
  }  
  /**
   * Waits out a back-off, then posts to /jr?prot=0 and reads a status byte and a connection id
   * from the reply. On success it returns the stream positioned after the id, ready for
   * readOneMessage. It returns null on an interrupted wait, a bad status, an id mismatch or an I/O
   * failure, and throws ReaderException on a wrong content type.
   */
  private InputStream connectToServer() throws ReaderException{

    if ( Logger.isLogging() ) {
      Logger.log("src/Reader.java", 194, Logger.Info, "connectToServer: _connectionAttempts = {0}", connectionAttempts);
    }

    // Delay in seconds is attempts times 3, raised to at least 20 (8 for the delegate named
    // meetingd) and capped at 60. For example, attempt 4 gives 12, raised to 20; attempt 10 gives
    // 30; attempt 25 gives 75, capped to 60. A first attempt (0) does not wait.
    if (connectionAttempts > 0) {
      int delay = connectionAttempts * 3;
      if(delay < 20){
    	  if(ZaldatixConst.getDelegate() != null && "meetingd".equals(ZaldatixConst.getDelegate().getName()))
    		  delay = 8;
    	  else
    		  delay = 20;
      }
      if (delay > 60) {
        delay = 60;
      }

      if ( Logger.isLogging() ) {
        Logger.log("src/Reader.java", 209, Logger.Info, "connectToServer:delay ="+delay);
      }

      if (connectionFailed) {
        // Retry sooner after a failed connect
        delay =5;
      }

      if (delay > 0) {

        if ( Logger.isLogging() ) {
          Logger.log("src/Reader.java", 217, Logger.Info, "Attempt {0}, waiting {1} secs...", connectionAttempts, delay);
        }

        // Flags the wait so that checkConnectionStatus does not ask for a restart while this
        // thread sleeps.
        synchronized (stateLock) {
          waitingToConnect = true;
        }

        synchronized (waitMonitor) {
          try {
            // A notify from wakeReader or abortReader ends the wait early, and the connect then
            // goes ahead.
            waitMonitor.wait(delay*1000);
          } catch (InterruptedException e) {
          	waitingToConnect = false;
          	if ( Logger.isLogging() ) {
              Logger.log("src/Reader.java", 226, Logger.Info, "connectToServer interrupted");
            }
          	// The wait is abandoned with stopRequested set and null returned, leaving run to
          	// decide what follows.
          	stopRequested = true;
          	waitMonitor.notifyAll();
            return null;
          } catch (Throwable e) {
        	waitingToConnect = false;
            if ( Logger.isLogging() ) {
              Logger.log("src/Reader.java", 232, Logger.Info, "connectToServer got throwable:"+e);
            }
            stopRequested = true;
            waitMonitor.notifyAll();
            return null;
          }
        }

        synchronized (stateLock) {
          waitingToConnect = false;
          // The activity time is refreshed so that the time spent waiting is not counted as
          // inactivity.
          lastActivityTime = System.currentTimeMillis();
        }
      }
    }

    // Counted before the request, so a failure raises the next delay.
    connectionAttempts += 1;
    lastConnectAttemptTime = System.currentTimeMillis();

    try {
      String path = "/jr?prot=0";

      // The old id is offered only when one exists and no fresh connection is required.
      if (!needNewConnection && connectionId >= 0) {
        path += "&con=" + connectionId;
        if ( Logger.isLogging() ) {
          Logger.log("src/Reader.java", 252, Logger.Info, "Connect connection id {0}...", connectionId);
        }
      }
      if ( Logger.isLogging() ) {
    	  Logger.log("src/Reader.java", 254, Logger.Info, "Connecting: "+path);
      }
      URLConnection urlconn = Util.openURL(path,true,true);
      OutputStream outstream;

      outstream = urlconn.getOutputStream();
      outstream.flush();
      outstream.close();
      InputStream danastream = urlconn.getInputStream();

      String type;

      type = urlconn.getContentType();

      // The HTTP exchange itself succeeded, so the failure flag is cleared even if the content
      // type or status is rejected below.
      connectionFailed = false;
      // A wrong content type closes every socket and throws; run treats the exception as session
      // expiry.
      if (type.compareTo("application/octet-stream") != 0){

        ZaldatixSocket.closeAllWithAction(new StringBuffer("Read invalid content type ").append(type).toString(),false);

        throw
          new ReaderException(new StringBuffer("Read invalid content type ").append(type).toString());
      }

      byte status = ZaldatixStatic.readByte(danastream);

      if (status != STATUS_OK) {
        // Status 4 also forces a fresh id on the next attempt; any non-zero status closes all
        // sockets and returns null.
        if (status == 4) {
          needNewConnection = true;
        }
        ZaldatixSocket.closeAllAndLog("Status while connecting: " + status);

        return null;
       }
       int id = ZaldatixStatic.readInt(danastream);
       // A mismatch when an id was being reused closes all sockets and makes the next attempt ask
       // for a new id.
       if (needNewConnection || connectionId < 0) {
         connectionId = id;
       }
       else if (id != connectionId) {
         needNewConnection = true;
         ZaldatixSocket.closeAllAndLog("mismatched connection id");
         return null;
       }


       if ( Logger.isLogging() ) {
         Logger.log("src/Reader.java", 299, Logger.Data, "Read connection id: " + connectionId);
       }

       // resync channels;

       if (!needNewConnection && connectionId >= 0) {
         resyncChannels();
       }

       needNewConnection = false;
       connectionAttempts=0;
       ConnectionMonitor.markActivity();
       Logger.wakeLogger();
       return danastream;

    } catch (ReaderException re) {
        // Rethrown with the original's toString as its message, so it is kept apart from the
        // generic catch below.
        throw new ReaderException(re.toString());
    }catch (Exception e) {
      try {
        String excDescr = e.getMessage();

        Logger.log("src/Reader.java", 317, e);

        // With this flag set, run skips its own 5-second wait and the next back-off is 5 seconds.
        connectionFailed = true;
        lastActivityTime = System.currentTimeMillis();
        if(ZaldatixConst.getDelegate() != null && "meetingd".equals(ZaldatixConst.getDelegate().getName())){
        	// For the meetingd delegate, the message text selects status No Route or Error. A null
        	// message throws here and is caught below, giving status Error.
        	if (excDescr.endsWith("connect") || excDescr.startsWith("No route") || excDescr.endsWith("recv failed") || excDescr.indexOf("is unreachable")>0 || excDescr.startsWith("Unexpected end of file") || excDescr.startsWith("Connection reset"))
        		ZaldatixConst.setStatus("No Route");
        	else
        		ZaldatixConst.setStatus("Error");
        }
        Runtime.getRuntime().gc();
      } catch (Throwable e2) {
        if ( Logger.isLogging() || true ) {
          Logger.log("src/Reader.java", 337, Logger.Error, "Caught throwable: " + e2);
        }
        ZaldatixConst.setStatus("Error");
      }
    } catch (Throwable e) {
      if ( Logger.isLogging() || true ) {
        Logger.log("src/Reader.java", 341, Logger.Error, "Connect caught throwable: " + e);
      }
      ZaldatixConst.setStatus("Error");
    }
    return null;
  }


  static int getConnectionId() {
       return connectionId;
    }

  /** After reconnecting, resyncs channels that are pending or connected.
   * Done under each channel's lock.
   */
  static void resyncChannels() {
	    // Iterates over a copy, so channels opened or closed meanwhile do not disturb the loop.
	    ZaldatixSocket[] aSockArray = new ZaldatixSocket[ZaldatixSocket.MAX_CHANNELS];
	    int maxCnt = ZaldatixSocket.copyChannels(aSockArray);

	    for (int i=0; i<maxCnt; i++) {
	      ZaldatixSocket toCheck = aSockArray[i];
	      if (toCheck != null) {
	        synchronized (toCheck) {
	          if (toCheck._state == ZaldatixSocket.STATE_OPENING ||
	              toCheck._state == ZaldatixSocket.STATE_CONNECTED) {
	            // readOneMessage sets resyncSeqNo back to -1 once this sequence number arrives.
	            toCheck.resyncSeqNo = toCheck.expectedSeqNo;
	          }
	        }
	      }
	    }
	  }
  /**
   * @return whether or not the main reader loop should continue looping
   */
  private boolean readOneMessage(InputStream danastream) {
    try {
	
      // Message format:
	  //command - 1 byte
	  //channel Id - 2 bytes
	  //seqNo - 2 bytes

	  if ( Logger.isLogging() ) {
	      Logger.log("src/Reader.java", 385, Logger.Info, "About to block on reading one message...");
	    }
      // Reads a 1-byte type, a 2-byte channel and a 2-byte sequence number; readShort is signed,
      // so the mask maps it to 0..65535, turning -2 into 65534.
      byte msgType = ZaldatixStatic.readByte(danastream);
      short channelId = ZaldatixStatic.readShort(danastream);
      int seqNo = ZaldatixStatic.readShort(danastream);
      seqNo &= 0xffff;

      if ( Logger.isLogging() ) {
          Logger.log("src/Reader.java", 390, Logger.Data,"Read message: (" + seqNo + ", " +
                             channelId + ", " + msgType + ")");
      }

      // Type 4, logged as a heartbeat, carries nothing more. If ZaldatixSocket.TestNLockDown()
      // returns true, the reader is flagged to stop, and run breaks out once this call returns
      // true.
      if (msgType == 4) {
          if ( Logger.isLogging() ) {
            Logger.log("src/Reader.java", 393, Logger.Info," Heartbeat, should stop reader: " +
                               stopRequested);
          }

          if (ZaldatixSocket.TestNLockDown()) {
        	  if (stopRequested) {
                  return false;
                }

                if ( Logger.isLogging() ) {
                  Logger.log("src/Reader.java", 396, Logger.Info," No sockets open, will stop reader");
                }
                stopRequested = true;
          }

          return true;
        } else if ( msgType == 8){
        	if ( Logger.isLogging() ) {
                Logger.log("src/Reader.java", 406, Logger.Info," Session Expired");
               }
        	ZaldatixConst.setStatus("Expired");
        	Util.reset();
        	stopRequested = true;
        	return false;
        	
        }

      byte openResult = 0;
      short len = 0;
      // Type 0 carries one extra result byte, applied to the channel further down.
      if (msgType == 0) {
    	  openResult = ZaldatixStatic.readByte(danastream);
	if ( Logger.isLogging() ) {
	      Logger.log("src/Reader.java", 422, Logger.Data," open result: " + openResult);
	    }
      } else if (msgType == 3) {

	    // A length above 32767 reads as negative and is rejected; the IOException makes run drop
	    // the stream and reconnect.
	    len = ZaldatixStatic.readShort(danastream);
	    if (len < 0) {
	      throw new IOException("Invalid data length: " + len);
	    }

	    if (len > dataBuffer.length) {
	      dataBuffer = new byte[len];
	    }

	    ZaldatixStatic.readn(danastream, dataBuffer, 0, len);

      } else if (msgType == 5) {

      	// read the result;
 	    byte result = ZaldatixStatic.readByte(danastream);
 	    // Type 5 carries a result byte; only a result of 0 is followed by a length and a packet. A
 	    // non-zero result leaves packetLen at 0.
 	    short packetLen = 0;
 	    if (result == 0)
 	    {
 	    	packetLen = ZaldatixStatic.readShort(danastream);
 	    	// The upper bound keeps packetLen + 2 within the range of a short.
 	    	if (packetLen < 0 || packetLen > Short.MAX_VALUE - 2) {
 	    	  throw new IOException("Invalid dns result length: " + packetLen);
 	    	}
   	   	}
 	    else if ( Logger.isLogging() ) {
        	Logger.log("src/Reader.java", 433, Logger.Info," dns failure with result: " + result);
     	}

 	    // The packet is stored after a 2-byte little-endian length. For example, packetLen 300
 	    // stores 0x2C, 0x01 and gives len 302; a failed lookup gives len 2 with a zero prefix.
 	    len = (short)(packetLen+2);
 	    if (dataBuffer.length < len) {
 	       dataBuffer = new byte[len];
    	}

 	    // write the length ahead of the data

	    dataBuffer[0] = (byte)(packetLen & 0xff);
	    dataBuffer[1] = (byte)((packetLen>>8) & 0xff);

	    if (packetLen > 0)
	    {
	    	ZaldatixStatic.readn(danastream, dataBuffer, 2, packetLen);

	    	if ( Logger.isLogging() ) {
         	Logger.log("src/Reader.java", 445, Logger.Data," got a dns result of length: " + len);
       }

      }
      }

      if ((msgType == 3) || (msgType == 5)) {
	    Util.hexDump(dataBuffer, len, 80);
      }
 

      if ( Logger.isLogging() ) {
          Logger.log("src/Reader.java", 453, Logger.Info,"Read one message from server done");
      }
      // A message for an unknown channel is consumed and dropped, and the loop goes on.
      ZaldatixSocket sock = ZaldatixSocket.getChannel(channelId);
      if (sock == null) {
    	  if ( Logger.isLogging() ) {
          	Logger.log("src/Reader.java", 461, Logger.Info,"Channel {0}: message ignored since channel no longer exists", channelId);
      }
      	return true;
      }
      synchronized (sock) {

        // A resume clears suspension and sets gotResume only when data blocks are outstanding. It
        // still goes through the sequence checks below.
        if (msgType == 2) {
          // Resume: reset close flag
          if ( Logger.isLogging() ) {
            Logger.log("src/Reader.java", 472, Logger.Info,"Channel {0} got resume, dataBlockCount = {1}", channelId,
                                new Integer(sock.dataBlockCount));
          }
		sock.suspended = false;
		if (sock.dataBlockCount > 0) {
          	   sock.gotResume = true;
                 }

		sock.notifyAll();
        }

        // Nothing advances on a mismatch, so a later copy with the expected number is accepted.
        if (sock.expectedSeqNo != seqNo) {
          if ( Logger.isLogging() ) {
            Logger.log("src/Reader.java", 498, Logger.Info,
                               "Channel {0}: ignoring seq no {1}, expecting {2}",
                               sock.channelId,seqNo,sock.expectedSeqNo);
          }
          return true;
        }

        // The awaited resync number has arrived, so the marker is cleared.
        if (sock.resyncSeqNo == seqNo) {
          sock.resyncSeqNo = -1;
        }

        // A channel whose state value is above STATE_CONNECTED takes no further messages, though
        // the sequence check has already passed.
        if (sock._state > ZaldatixSocket.STATE_CONNECTED) {
          if ( Logger.isLogging() ) {
		Logger.log("src/Reader.java", 512, Logger.Info,
                               "Channel {0}: ignoring message since state is {1}",
		         sock.channelId,sock._state);
          }
          return true;
        }


        if (msgType == 0) {
          if ( Logger.isLogging() ) {
		Logger.log("src/Reader.java", 519, Logger.Info,
                    "Channel {0}: got OpenResult with result {1}",
		             sock.channelId, openResult);
		        }
          // Result 0 promotes an OPENING channel to CONNECTED; any other result marks it failed.
          // Either way, one pending open is counted down.
          if (openResult == 0) {
          	if (sock._state == ZaldatixSocket.STATE_OPENING) {
		    sock._state = ZaldatixSocket.STATE_CONNECTED;
          	}
              } else {
          	sock.failed = true;
          	sock._state = ZaldatixSocket.STATE_FAILED;
              }
          ZaldatixSocket.DecrementOpensInProgress();
        }
         else if (msgType == 1) {

            if ( Logger.isLogging() ) {
                Logger.log("src/Reader.java", 537, Logger.Info,"Chan {0}: got Close", sock.channelId);
            }

            // A server close marks the channel FAILED unless it is already DESTROYED. For the
            // meetingd delegate, status becomes closed when this is the channel stored under
            // socket_connection_id.
            if (sock._state != ZaldatixSocket.STATE_DESTROYED) {
        	sock._state = ZaldatixSocket.STATE_FAILED;
            }
              
            if(ZaldatixConst.getDelegate() != null && "meetingd".equals(ZaldatixConst.getDelegate().getName()))
              {
            	if(sock.channelId == ZaldatixConst.getDelegate().getKeyValue("socket_connection_id"))
            	{
   				  ZaldatixConst.setStatus("closed");
            	}
              }
            if ( Logger.isLogging() ) {
            	Logger.log("src/Reader.java", 548, Logger.Info | Logger.Summary,MessageFormat.format("Closed by server: {0}",
                                      sock.describe()));
 
            }
          }

        else if (msgType == 3 || msgType == 5) {

          // Statistics count the bytes even when they are dropped later. For type 5, len includes
          // the 2 prefix bytes.
          ZaldatixSocket._nBytesIn += len;

          ZaldatixSocket._nChunksIn++;
          sock.bytesReceived += len;

          sock.statsPending = true;

          if (!sock.isInputShutdown()) {

            // A full buffer returns before expectedSeqNo advances, so the same sequence number is
            // accepted again and resyncSeqNo records it.
            if (!sock.inputBuffer.write(dataBuffer, 0, len)) {
              sock.resyncSeqNo = seqNo;
              if ( Logger.isLogging() ) {
                Logger.log("src/Reader.java", 569, Logger.Info,
                                   "Channel {0}: got data of length {1} but unable to hold in buffer, setting resyncSeqNo to {2}",
                                   sock.channelId, len, seqNo);
              }
              return true; // Wait for retransmission
            }

          if ( Logger.isLogging() ) {
                Logger.log("src/Reader.java", 577, Logger.Info,"Channel {0} got data of length {1}",
			       sock.channelId, len);
          }
          }

          else {
        	  if ( Logger.isLogging() ) {
                  Logger.log("src/Reader.java", 581, Logger.Info,
                                                "Channel {0}: got data of length {1} but input has been shutdown, discarding data");
        	  }
          }
        }

        // Wraps at 65536, so 65535 is followed by 0. This applies to every message type that
        // passed the checks.
        sock.expectedSeqNo = (seqNo + 1) & 0xFFFF;
        if ( Logger.isLogging() ) {
          Logger.log("src/Reader.java", 587, Logger.Info,"Channel {0}: seqNo set to {1} and state is {2}", sock.channelId,
                              sock.expectedSeqNo, sock._state);
        }
        // Wakes threads blocked on this socket waiting for data or a state change.
        sock.notifyAll();
      }

      ConnectionMonitor.markActivity();
      return true;

    } catch (IOException ioe) {
      Logger.log("src/Reader.java", 596, ioe);

      if(ZaldatixConst.getDelegate() != null && "meetingd".equals(ZaldatixConst.getDelegate().getName()))
    	  ZaldatixConst.setStatus("close");
      
      if (ioe instanceof InterruptedIOException) {
    	  if ( Logger.isLogging() ) {
    	          Logger.log("src/Reader.java", 603, Logger.Info,"Reader interrupted");
    	      }
    	  stopRequested = true;
      }

      return false;

    } catch (Exception e) {
      if ( Logger.isLogging() || true ) {
          Logger.log("src/Reader.java", 608, Logger.Error, "Reader Exception: " + e);
      }
    }

    return false;

  }

  /**
   * With attempts reset, a connect made after the wake has no back-off; the notify ends any wait
   * already under way.
   */
  public static void wakeReader () {
    connectionAttempts = 0;
    synchronized (waitMonitor) {
      waitMonitor.notifyAll();
    }
  }

  /**
   * Posts to /jz with the current id. Ids of 0 or below skip the request, and the id is cleared
   * only when the exchange succeeds.
   */
  static void closeAllConnections() {
    if (connectionId <= 0) {
      return;
    }
    if ( Logger.isLogging() ) {
      Logger.log("src/Reader.java", 760, Logger.Info,"Close all...");
    }
    URLConnection urlConn = null;

    String path = "/jz?con="
        + connectionId;

    try {
      urlConn = Util.openURL(path,true,true);
      OutputStream danastream = urlConn.getOutputStream();
      danastream.flush();
      danastream.close();
      urlConn.getInputStream().close();
      connectionId = -1;

    } catch (Exception e) {
      Logger.log("src/Reader.java", 776, e);
    }
  }

  /**
   * Clears the id and back-off state; needNewConnection and readerThread are left untouched.
   */
  static void resetState() {
    connectionId = -1;
    Reader2.connectionFailed = false;
    Reader2.connectionAttempts = 0;
    Reader2.lastConnectAttemptTime = 0;
  }

  public void run(){
	if ( Logger.isLogging() ) {
        Logger.log("src/Reader.java", 56, Logger.Info,"Reader thread starts run()...");
    }
	try {
		// Refreshed at start so that a new thread is not reported as stale before it connects.
		updateLastActivity();
		ZaldatixSocket.ReleaseNotify();
	
		InputStream danastream = null;
	
		while ((readerThread != null) && (Thread.currentThread() == readerThread)) {
	
		  if ( Logger.isLogging() ) {
		      Logger.log("src/Reader.java", 71, Logger.Info,"Reader thread starts loop...");
		  }
		
		  // A connect is needed when there is no stream or no id, as after start-up or a failed
		  // read.
		  if (connectionId < 0 || danastream == null) {
	
	        if (!ZaldatixSocket.hasOpenChannels()) {
	      	  stopRequested = true;
	              if (Logger.isLogging()) {
	          	Logger.log("src/Reader.java", 77, Logger.Info,"No sockets open, and no valid connnection id/danastream, exit reader...");
	              }
	              break;
	            }

	        if (Logger.isLogging()) {
	            Logger.log("src/Reader.java", 80, Logger.Info,"About to connect to server...");
	        }
		
	        // Chosen before connectToServer runs, because that call clears needNewConnection.
	        String status = "OK";
	        if((!needNewConnection) && (ZaldatixConst.getDelegate() != null && "meetingd".equals(ZaldatixConst.getDelegate().getName()))) 
	        {
	        	status = "Reconnected";
	        }
	        boolean expired = false;
	        try{
	        danastream = connectToServer();
	        }catch (ReaderException e){
	        	ZaldatixConst.setStatus("Expired");
	        	Util.reset();
	        	expired = true;
	        }
	        if (danastream == null) {
	          if (!expired)
	            ZaldatixConst.setStatus("Error");
	          // When a connect returned null without throwing, an extra 5-second wait follows.
	          // After a thrown failure, the 5-second back-off inside connectToServer applies
	          // instead.
	          if (!connectionFailed) {
	
	            synchronized(waitMonitor) {
	              try {
	                waitMonitor.wait(5000); // Wait 5 seconds
	              }catch (InterruptedException ie) {
	                if ( Logger.isLogging() ) {
	                      Logger.log("src/Reader.java", 108, Logger.Info,"Interrupted from wait(), exiting");
	                    }
	                waitMonitor.notifyAll();
	                break;
	              }catch (Throwable e){
	            	if (Logger.isLogging() || true) {
	            	          Logger.log("src/Reader.java", 112, Logger.Error,"Error in m_wait.wait() " + e);
	            	}
	            	waitMonitor.notifyAll();
	            	break;
	              }
	          }
	        }
	          continue;
	      }else {
	          if (Logger.isLogging()) {
	        	 Logger.log("src/Reader.java", 121, Logger.Info,"Connection succeeeded: " + connectionId);
	          }
	          
	        connectionAttempts = 0;
	        ConnectionMonitor.onConnected(connectionId);
	        ZaldatixConst.setStatus(status);
	      }
		}
	
		if (stopRequested) {
			break;
		}
	
	 	// Refreshed before the blocking read, so time spent waiting for a message counts from
	 	// here.
	 	updateLastActivity();
	
	 	// On a read failure, the stream is closed and set to null so the next loop reconnects,
	 	// unless no channels remain.
	 	if (!readOneMessage(danastream)){
	 		ZaldatixConst.setStatus("Error");
	        if (!ZaldatixSocket.hasOpenChannels()) {
	      	  if (Logger.isLogging()) {
	
	            	Logger.log("src/Reader.java", 144, Logger.Info,"Read one message error, no more sockets open, exiting reader...");
	            }
	            break;
	          }
	        try {
	          danastream.close(); 
	        }catch (Exception ee) {}
	
	        danastream = null;
	      }
	
	
	 		if (stopRequested) {
	 			break;
	 		}
	
	 		Thread.yield();
		}
	
		if ( Logger.isLogging() ) {
	      Logger.log("src/Reader.java", 156, Logger.Info,"Reader exiting run()...");
		}
	
		// Are we still the reader?
		if (Thread.currentThread() == readerThread) {
			synchronized (stateLock) {
				if (Logger.isLogging()) {
					Logger.log("src/Reader.java", 159, Logger.Info,"Set _readerThread to null");
				}
	 			readerThread = null;
	 			if (stopRequested) {
	 				needNewConnection = true;
	 				// Stop ConnectionMonitor as well
	 				ConnectionMonitor.stop();
	 			}
	 			if (ZaldatixSocket.hasOpenChannels()) {
					Watcher.wantAction("Reader exited but has open channels",Watcher.CLOSE_ALL);
	 			}
	 		}
	 	}
		try {
			if (danastream != null) {
				danastream.close();
			}
		} catch (Exception e) { }
	}catch (Throwable e) {
		if ( Logger.isLogging() ) {
	          Logger.log("src/Reader.java", 175, Logger.Info,"Reader got throwable: " + e);
	    }
		// Any throwable clears the registration without taking stateLock.
		readerThread = null;
	}
  }

  /**
   * Under stateLock, returns early while a live, uninterrupted reader exists; otherwise it starts
   * a daemon thread in the watcher's group. readerThread is assigned before start, so the new run
   * immediately sees itself as the reader.
   */
  public static void startReader(Watcher watcher) {

    if ( Logger.isLogging() ) {
        Logger.log("src/Reader.java", 687, Logger.Info,"Starting reader thread...");
    }
    synchronized (stateLock) {
      if (readerThread != null) {
        if (readerThread.isAlive() && !readerThread.isInterrupted()) {
    	  if ( Logger.isLogging() ) {
	    	      Logger.log("src/Reader.java", 692, Logger.Info,"Reader thread OK");
	    	      }
	        return;
      }
      else {
    	  if ( Logger.isLogging() ) {
	    	      Logger.log("src/Reader.java", 695, Logger.Info,"Reader thread is dead: " + readerThread);
	    	    }
    	  }
      }
      int loaderId = ZaldatixConst.getLoaderId();
      String name = new StringBuffer("<==").append(loaderId).append(" ").append(readerCount).toString();
      Reader2 reader =new Reader2(watcher);
      readerThread = new Thread(watcher.readerThreadGroup(),reader,name);
      readerThread.setDaemon(true);
      readerThread.start();
       
      readerCount += 1;

      // Refreshed so that an immediate checkConnectionStatus reports the new reader as fine.
      reader.updateLastActivity();
    
      if ( Logger.isLogging() ) {
          Logger.log("src/Reader.java", 713, Logger.Info,"started reader " + readerThread);
      }
    }
  }

   /**
    * Writes the shared timestamp without taking stateLock.
    */
   void updateLastActivity() {
    lastActivityTime = System.currentTimeMillis();
  }

}
