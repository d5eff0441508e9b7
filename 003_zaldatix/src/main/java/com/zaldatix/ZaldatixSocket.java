/*
 * Implements a Socket whose traffic runs over numbered logical channels held in a static table of
 * 32 slots, unless it wraps a SocketImpl, in which case most calls defer to the standard Socket.
 * Opening checks the target against the download host when unsigned, then reserves a free slot
 * under channelLock and derives a 16-bit channel id whose low five bits equal the slot index. It
 * then calls Reader2.wakeReader if the table was empty and waits on the socket's own monitor until
 * _state leaves opening and idle or failed is set. A static openingCount under openLock counts
 * opens in progress, and TestNLockDown sets it to -1 as a lockdown mark. close moves the state to
 * closing and may block for the linger time, while destroy frees the slot and marks the object
 * destroyed.
 */
package com.zaldatix;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Vector;

public class ZaldatixSocket extends Socket {

  /**
   * Host as passed to openSocket, so it may carry a protocol prefix such as "wts::" added by the
   * opening code.
   */
  String         hostName;
  int            port;
  ZaldatixInetAddress   address;

  /**
   * The low five bits (channelId & 31) are the slot index in channels; getChannel and destroy rely
   * on this to find the slot from the id.
   */
  short       channelId;
  byte        serviceId;


	/**
	 * One of the STATE_* values; close and destroy call notifyAll after changing it so threads
	 * waiting in waitForOpen or in close's linger loop re-check it.
	 */
	public short _state;

  ChannelInputStream  inputStream;
  ChannelOutputStream outputStream;

  int       expectedSeqNo = 0;

  int       expectedSeqNoAcked = 0;
  int       resyncSeqNo = -1;
  boolean   suspended = false;
  boolean   suspendSent = false;
  short     dataBlockCount = 0;
  boolean   gotResume = false;

  /**
   * Both buffers are sized from the constants below; destroy releases outputBuffer and sets it to
   * null, while inputBuffer is left alone.
   */
  ChunkBuffer inputBuffer  = new ChunkBuffer (INPUT_BUFFER_SIZE);
  ChunkBuffer outputBuffer = new ChunkBuffer (OUTPUT_BUFFER_SIZE);

  int         bytesInFlight;

  /**
   * Non-null only for sockets built from a SocketImpl; then close, the streams, getPort and the
   * address getters defer to the Socket superclass. destroy sets it to null.
   */
  SocketImpl impl;
  /**
   * Set by closeAllConnections and by waitForOpen on an interrupted wait or a timeout; once set,
   * waitForOpen throws instead of waiting.
   */
  boolean    failed = false;
  int soTimeout = 0;
  boolean inputShutdown = false;
  boolean outputShutdown = false;
  boolean closed = false;
  /**
   * Linger time in seconds; when above zero, close blocks for up to soLinger * 1000 ms or until
   * the channel is destroyed.
   */
  int soLinger = 0;
  /**
   * Set by setParent; getSocketWithParent matches on this reference by identity.
   */
  Socket parent = null;


  // Definition of constants
  static final int MAX_CHANNELS          = 32;
  static final int INPUT_BUFFER_SIZE     = 192;
  static final int OUTPUT_BUFFER_SIZE    = 60;

  static final int PORT_MIN              = 10000;
  static final int PORT_MAX              = 40000;

  /**
   * Slot table guarded by channelLock; slot i holds the socket whose channelId & 31 equals i, or
   * null when free.
   */
  static ZaldatixSocket[] channels = new ZaldatixSocket[MAX_CHANNELS];
  /**
   * Sockets registered through setParent; the shown code only touches it while holding
   * channelLock.
   */
  static Vector childSockets = new Vector();
  /**
   * Highest occupied slot, or -1 when no slot is in use; hasOpenChannels tests it and copyChannels
   * copies highestIndex + 1 entries.
   */
  static int     highestIndex  = -1;
  /**
   * Kept within 16 bits; openSocket starts from it when choosing an id and stores the chosen id
   * plus one.
   */
  static int     nextSequence  = 0;
  static Object  channelLock       = new Object  ();
  static Object  openLock          = new Object  ();
  /**
   * A positive value counts opens in progress and -1 marks lockdown. An open that finds -1 sets it
   * to 1, and ReleaseNotify turns -1 back into 0.
   */
  static int     openingCount        = 0;


  public static int   _nBytesIn     = 0;
  public static int   _nBytesOut    = 0;
  public static int   _nChunksIn    = 0;
  public static int   _nChunksOut   = 0;
  public static boolean _skipAppletChecks = false;

  /**
   * Reported by destroy and by logStatistics; logStatistics logs a channel only while statsPending
   * is true and clears the flag afterwards.
   */
  int        bytesSent     = 0;
  int        bytesReceived = 0;
  boolean    statsPending  = false;

  // States
  static final short STATE_IDLE                         =  0;  // A new object, not yet opened
  static final short STATE_OPENING                      =  1;  // Waiting for an OPEN to conclude
  static final short STATE_CONNECTED                    =  2;  // Normal operating state
  static final short STATE_CLOSING                      =  3;  // Waiting for a CLOSE to conclude
  static final short STATE_FAILED                       =  4;
  static final short STATE_DESTROYED                    =  5;  // Object has been destroyed, and is no longer available

  /**
   * SERVICE_WTS replaces the requested service when the port is non-zero and
   * Util.getZaldatixServiceId() returns 3.
   */
  static final byte      SERVICE_DEFAULT                =      1;
  static final byte SERVICE_WTS                         =      3;
  static final short CHANNEL_NONE = 0;

  /**
   * An unsigned caller that opens a host starting with any of these prefixes skips the
   * download-host check in openSocket.
   */
  static final String[] PROTOCOL_PREFIXES = {
    "pf::",
    "lotus::",
    "mapi::",
    "nfuse::",
    "wts::"
  };

  /**
   * Starts at 0, so the first call to logStatistics always logs; later calls within 30 s of the
   * last logged pass return at once.
   */
  static private long lastStatsTime = 0;



  /**
   * Builds an idle socket with no streams and no slot; connectWithHostPort or
   * masqueradeAsConnected can make it usable later.
   */
  public ZaldatixSocket() {
    inputStream        = null;
    outputStream       = null;
    hostName           = "";
    port               = 0;
    serviceId          = 0;
    _state             = STATE_IDLE;
    inputShutdown      = false;
    outputShutdown     = false;
  }


  public ZaldatixSocket(ZaldatixInetAddress addr, int port)
    throws IOException
  {
    this(addr.getHostAddress(), port, addr, SERVICE_DEFAULT);
  }


  /**
   * The stream flag is accepted but opening proceeds exactly as in the two-argument form.
   */
  public ZaldatixSocket(ZaldatixInetAddress addr, int port, boolean stream)
    throws IOException
  {
    this(addr.getHostAddress(), port, addr, SERVICE_DEFAULT);
  }


  /**
   * Port 0 makes openSocket return right after reserving a slot, without waiting;
   * getAllHostAddresses resolves names through this form.
   */
  public ZaldatixSocket(String host)
    throws IOException
  {
    this(host, 0, new ZaldatixInetAddress(host), SERVICE_DEFAULT);
  }


  public ZaldatixSocket(String host, int port)
    throws IOException
  {
    this(host, port, new ZaldatixInetAddress(host), SERVICE_DEFAULT);
  }

	public ZaldatixSocket(String host, int port, ZaldatixInetAddress addr, byte serviceType) throws IOException {


    // Counts this open; if lockdown (-1) is in force the open replaces it with 1 rather than
    // incrementing to 0.
    synchronized (openLock) {
      if (openingCount < 0) {
        openingCount = 1;
      } else {
        openingCount++;
      }
    }

    try {

      byte  svcId  = serviceType;
      if (port != 0)
        if (Util.getZaldatixServiceId() == SERVICE_WTS) {
          svcId = SERVICE_WTS;
          host = new StringBuffer("wts::").append(host).toString();
        }


      openSocket(host, port, svcId, addr, 0);
    } catch (IOException e) {
      DecrementOpensInProgress();
      throw e;
    } catch (Exception e) {
      DecrementOpensInProgress();
    }

		synchronized (this) {

			// Undoes the count once the open is no longer in progress. Example: with port 0,
			// openSocket leaves _state at IDLE and returns, so the decrement happens here.
			if (_state != STATE_OPENING) {
				DecrementOpensInProgress();
			}

			// A failed open is only logged; an IOException is thrown only when the delegate's name
			// equals one specific literal, so otherwise the caller gets an unconnected socket.
			if (_state  !=  STATE_CONNECTED) {
				if (Logger.isLogging()) {  
					Logger.log("src/ZaldatixSocket.java", 172, Logger.Info | Logger.Summary, MessageFormat.format("Open connection failed to host {0} port {1} svc type {2}",
							host, new Integer(port), new Integer(serviceId)));
				}

				if ((ZaldatixConst.getDelegate() != null) && "meetingd".equals(ZaldatixConst.getDelegate().getName()))
					throw new IOException("Connection failed");
			}
			else {
				if (Logger.isLogging()) {
					Logger.log("src/ZaldatixSocket.java", 167, Logger.Info | Logger.Summary, MessageFormat.format("Open connection succeeded {0} ", describe()));
				}
			}
		}

	}

	/**
	 * The local address and port are ignored; the remote host is resolved from its name as in the
	 * two-argument form.
	 */
	public ZaldatixSocket(String host, int port, ZaldatixInetAddress localAddr, int localPort) throws IOException {
		this(host, port, new ZaldatixInetAddress(host), SERVICE_DEFAULT);
	}
	
	/**
	 * Wraps a standard implementation; impl being non-null routes close, the streams and the
	 * address getters to Socket, and no channel slot is taken.
	 */
	public ZaldatixSocket (final SocketImpl imp) throws SocketException {
		super(imp);
		impl = imp;
	}

  /**
   * Decrements only positive counts, so the count never goes below zero and a lockdown value of -1
   * is left in place.
   */
  static public void DecrementOpensInProgress() {
    synchronized (openLock) {
      if (openingCount > 0) {
        openingCount--;
      }
    }
  }

  private void openSocket(String host, int port, byte svcId, ZaldatixInetAddress addr, long connTimeout)
    throws IOException
  {
    // bareHost is the text after the first colon, or the whole host when there is no colon; it is
    // used for logging and the IP-literal comparison.
    int sep = host.indexOf(":");
    String bareHost = (sep < 0) ? host : host.substring(sep + 1);

    if (Logger.isLogging()) {
      Logger.log("src/ZaldatixSocket.java", 190, Logger.Info | Logger.Summary, MessageFormat.format("Opening socket to {0} port {1}, svc type {2}", bareHost,
                                   new Integer(port), new Integer(svcId)));
    }

    // The download-host check applies only when the code is unsigned and the service id is neither
    // 2 nor 5.
    if (!ZaldatixConst.isSigned() && svcId != 2 && svcId != 5) {
      boolean cont = true;
      int     i;
      for (i = 0 ; i < PROTOCOL_PREFIXES.length ; i++) {
        if (host.startsWith(PROTOCOL_PREFIXES[i])) {
          cont = false;
          break;
        }
      }

      if (cont) {
        boolean ok = true;

        String rhost =  ZaldatixConst.getRemoteHost();

        // With no known remote host the check passes and ok stays true.
        if (rhost != null) {
          // When the host is an IP literal it must equal, exactly, the address that the remote
          // host name resolves to.
          if (ZaldatixInetAddress.stringToIP(bareHost) != null) {

            String resolvedAddr = (new ZaldatixInetAddress(ZaldatixConst.getRemoteHost())).getHostAddress();
            if (!bareHost.equals(resolvedAddr))
              ok = false;
          }
          else {
            if (!host.equalsIgnoreCase(rhost)) {

              int     domainLen = rhost.length  ();
              int     hostLen   = host.length  ();

              if (hostLen <= domainLen ||
                  host.charAt(hostLen - domainLen - 1) !=  '.' ||
                  !(host.substring(hostLen - domainLen).equalsIgnoreCase(rhost)))
              {
                ok  =  false;
              }
            }
          }
        }

        if (!ok) {
          String msg =  MessageFormat.format("Security exception, host {0} not matching download host {1}",
                                             bareHost, ZaldatixConst.getRemoteHost());

          if (Logger.isLogging()) {
            Logger.log("src/ZaldatixSocket.java", 236, Logger.Info | Logger.Summary, msg);
          }

          throw new IOException(msg);
        }
      }
    }


    // Stored before a slot is reserved, so describe() and the log lines below show the target.
    hostName  = host;
    this.port = port;
    address   = addr;
    serviceId = svcId;


    // Streams are created once and reused when openSocket runs again on the same object through
    // connectWithHostPort.
    if (inputStream == null) {
      inputStream  = new ChannelInputStream(this);
    }

    if (outputStream == null) {
      outputStream = new ChannelOutputStream(this);
    }

		_state    = STATE_IDLE;
		int i;

    boolean wakeNow = false;

    // Find a free ZaldatixSocket to use.
    synchronized (channelLock) {// lock the array

			// A socket that starts opening is dropped from childSockets, so getSocketWithParent no
			// longer finds it.
			removeFromParentList();
      // Computed before the slot is taken, so it is true only when the table was empty before this
      // open.
      wakeNow = !  hasOpenChannels();

      i = 0;
      while (i < MAX_CHANNELS && channels[i] != null) {
        i++;
      }

      // Table full: no slot is taken, and the socket is marked destroyed before the IOException is
      // thrown.
      if (i == MAX_CHANNELS) {
        _state = STATE_DESTROYED;
        throw new IOException("Too many open connections");
      }

      if (i > highestIndex) {
        highestIndex = i;
      }

      // Choose a sequence and ID for this new connection.
      int sequence = nextSequence;

      // Advances the sequence to the next value whose low five bits equal the slot index. Example:
      // nextSequence 70 (low bits 6) and slot 2 give 70 + 32 + 2 - 6 = 98, and 98 & 31 = 2.
      // Because 65536 is a multiple of 32, masking to 16 bits keeps the low bits intact.
      if ((sequence & (MAX_CHANNELS-1)) != i) {
        sequence += MAX_CHANNELS + i - (sequence & (MAX_CHANNELS-1));
        sequence &= 0xFFFF;
      }

      channelId    = (short) sequence;
      // Ids in live slots always differ in their low bits, and the advancing high bits let
      // getChannel reject stale ids that map to a reused slot.
      nextSequence = (sequence + 1) & 0xFFFF;
      channels[i]  = this;
    }

    if (Logger.isLogging()) {
      Logger.log("src/ZaldatixSocket.java", 286, Logger.Info, new StringBuffer("Chan ").append(channelId).append(": Opening new connection to ").
          append(host).append(" :").append(port).toString());
    }


    // Called after channelLock is released.
    if (wakeNow)
      Reader2.wakeReader();

    Watcher.wantAction("New Socket", Watcher.NEW_SOCKET);
    ConnectionMonitor.notifyMonitor();

    // Port 0 returns with _state still IDLE and no wait.
    if (this.port == 0) {


      return;
    }

    // The monitor must be held because waitForOpen calls wait().
    synchronized (this) {
      waitForOpen(connTimeout);
    }
  }


  /**
   * Ends lockdown: only a count of -1 is reset, to 0, and threads waiting on openLock are woken.
   */
  static public void ReleaseNotify() {
    synchronized (openLock) {

      if (openingCount < 0) {
        openingCount = 0;
        openLock.notifyAll();

      }
    }
  }

  /** Returns false if any sockets are active or being opened; otherwise
   sets up lockdown and returns true. */

  static public boolean TestNLockDown() {
    synchronized (openLock) {
      if (hasOpenChannels() || openingCount > 0)
        return false;
      else {
        // While the count is -1, DecrementOpensInProgress leaves it unchanged and the next open
        // replaces it with 1.
        openingCount = -1;
        return true;
      }
    }
  }

	static void closeAllAndLog(String reason) {
		closeAllWithAction(reason, true);
	}

	/**
	 * After every channel is destroyed and the monitor reset, the watcher is asked for
	 * CLOSE_ALL_PAUSE when doPause is true and CLOSE_ALL otherwise.
	 */
	static void closeAllWithAction(String reason, boolean doPause) {
		closeAllConnections(reason);
		ConnectionMonitor.resetMonitor();

		if (doPause) Watcher.wantAction(reason, Watcher.CLOSE_ALL_PAUSE);
		else         Watcher.wantAction(reason, Watcher.CLOSE_ALL);
	}

  int getLoaderId() {
    return ZaldatixConst.getLoaderId();
  }

  public short channelId() {
    return channelId;
  }

  public void close()
    throws IOException
  {
    // Set first, so isClosed and checkClosed report closed even for wrapped SocketImpl sockets and
    // for channels that are already destroyed.
    outputShutdown = true;
    closed = true;
    
	  if (impl != null) {
	  	super.close();
		  return;
	  }
	  
    synchronized (this) {
      // A destroyed socket only wakes any waiters; its state stays DESTROYED.
      if (_state == STATE_DESTROYED) {
        notifyAll();
        return;
      }

      // The log line is written only on the first close; repeated calls find the state already
      // CLOSING.
      if (_state != STATE_CLOSING) {
        if (Logger.isLogging())
        Logger.log("src/ZaldatixSocket.java", 408, Logger.Info | Logger.Summary, MessageFormat.format("Closing connection of {0}", describe()));
      }

      _state = STATE_CLOSING;
      // Wakes a thread blocked in waitForOpen, which returns because the state is no longer
      // opening or idle.
      notifyAll();
    }

    ConnectionMonitor.notifyMonitor();

    synchronized (this) {
      if (soLinger > 0) {
        int maxWaitTime = soLinger * 1000; // get the wait time in milliseconds.
        if (Logger.isLogging()) {
          Logger.log("src/ZaldatixSocket.java", 423, Logger.Info, new StringBuffer("Chan ").append(channelId).append(": blocking on close for ").
              append(soLinger).append(" seconds or until all data is written to").
              append(" the server").toString());
        }

        // Waits are repeated because wait can return early. Example: soLinger 2 gives 2000 ms; if
        // wait returns after 1500 ms and the channel is not destroyed, 500 ms remain, and an
        // elapsed time above the remainder ends the loop.
        while (maxWaitTime > 0) {
          Date date = new Date();
          try {
            wait(maxWaitTime);
          } catch (Exception e) {
          }

          if (_state == STATE_DESTROYED) {
            break;
          }

          long delta = (new Date()).getTime() - date.getTime();
          if (delta <= maxWaitTime) {
            maxWaitTime -= (int) delta;
          } else {
            maxWaitTime = 0;
          }
        }


        if (Logger.isLogging()) {
          Logger.log("src/ZaldatixSocket.java", 444, Logger.Info, new StringBuffer("Chan ").append(channelId).append(": done blocking on close").toString());
        }
      }
    }
  }



  static void closeAllConnections(String log) {
    if (Logger.isLogging()) {
      Logger.log("src/ZaldatixSocket.java", 802, Logger.Info, new StringBuffer("Close all connections.  ").append(log).toString());
    }

		ZaldatixConst.setStatus("Error");
		
		Reader2.closeAllConnections();

		// Each channel is marked failed before destroy so any thread in waitForOpen throws instead
		// of returning; destroy takes channelLock again, which this thread already holds.
		synchronized (channelLock) {
			for (int i = 0 ; i <= highestIndex ; i++) {
				if (channels[i] != null) {
					channels[i].failed = true;
					channels[i].destroy();
				}
			}

			// Also reset explicitly after the loop, which leaves the table reporting no open
			// channels.
			highestIndex = -1;
		}
	}

	/**
	 * Reopens this object with a timeout in milliseconds passed to waitForOpen; it counts the open
	 * and reports failure the same way the main constructor does.
	 */
	public void connectWithHostPort(ZaldatixInetAddress addr, int port, long timeout) throws IOException {
		String  host  = addr.getHostAddress();
		byte svcId = SERVICE_DEFAULT;

    // Cleared so a socket closed earlier passes checkClosed again after reconnecting.
    closed = false;

    synchronized (openLock) {
      if (openingCount < 0) {
        openingCount = 1;
      } else {
        openingCount++;
      }
    }

    try {

      if (port != 0)
        if (Util.getZaldatixServiceId() == SERVICE_WTS) {
          svcId  = SERVICE_WTS;
          host = new StringBuffer("wts::").append(host).toString();
        }

      openSocket(host, port, svcId, addr, timeout);
    } catch (IOException e) {
      DecrementOpensInProgress();
      throw e;
    } catch (Exception e) {
      DecrementOpensInProgress();
    }

    synchronized (this) {

      if (_state != STATE_OPENING) {
        DecrementOpensInProgress();
      }

      if (_state  !=  STATE_CONNECTED) {
        if (Logger.isLogging()) {
          Logger.log("src/ZaldatixSocket.java", 374, Logger.Info | Logger.Summary, MessageFormat.format("Open connection failed to host {0} port {1} svc type {2}",
                                       host, new Integer(port), new Integer(serviceId)));
        }

        if ((ZaldatixConst.getDelegate() != null) && "meetingd".equals(ZaldatixConst.getDelegate().getName()))
          throw new IOException("Connection failed");
      }
      else {
        if (Logger.isLogging()) {
          Logger.log("src/ZaldatixSocket.java", 369, Logger.Info | Logger.Summary, MessageFormat.format("Open connection succeeded {0} ", describe()));
        }
      }
    }

	}

  /**
   * The caller's array must hold at least highestIndex + 1 entries; free slots below the highest
   * used one are copied as null.
   */
  static int copyChannels(ZaldatixSocket[] chan) {
    synchronized (channelLock) {
      System.arraycopy(channels, 0, chan, 0, highestIndex + 1);
      return highestIndex + 1;
    }
  }

  public static InterruptedIOException createTimeoutException(final String msg) {
    InterruptedIOException e = null;
    try {
      // Loaded by name so the code still works where SocketTimeoutException, a subclass of
      // InterruptedIOException, is unavailable; any reflection failure falls back to a plain
      // InterruptedIOException with the same message.
      final Class clz = Class.forName("java.net.SocketTimeoutException");
      final Constructor con = clz.getConstructor(msg.getClass());

      e = (InterruptedIOException) con.newInstance(msg);
      if (Logger.isLogging()) {
        Logger.log("src/ZaldatixSocket.java", 990, Logger.Info, "Created a SocketTimeoutException");
      }
    } catch (Exception ee) {
      if (Logger.isLogging()) {
        Logger.log("src/ZaldatixSocket.java", 994, Logger.Info,
            new StringBuffer("Could create a SocketTimeoutException: ").append(ee).append(
            ", returning an InterruptedIOException instead").toString());
      }
      e = new InterruptedIOException(msg);
    }

    return e;
  }

  public void destroy() {
    if (Logger.isLogging()) {
      Logger.log("src/ZaldatixSocket.java", 757, Logger.Info, new StringBuffer("Chan").append(channelId).append(": destroying channel").toString());
    }

    synchronized (channelLock) {
      // If the slot is empty or holds another socket, this channel was already destroyed and the
      // method returns without touching the state or buffers.
      int index = channelId & (MAX_CHANNELS - 1);
      if (channels[index] != this) //  this channel has already been destroyed
      {
        if (Logger.isLogging()) {
          Logger.log("src/ZaldatixSocket.java", 763, Logger.Info,
              new StringBuffer("Channel in slot ").append(index).append(" doesn't refer to myself with id ").append(
              channelId).toString());
        }
        if (Logger.isLogging()) {
          Logger.log("src/ZaldatixSocket.java", 765, Logger.Info,
              new StringBuffer("Channel ").append(channelId).append(" appears ").append(
              "to have already been destroyed").toString());
        }
        return;
      }

      channels[index] = null;

      // Example: slots 0 and 5 in use and slot 5 freed, so highestIndex steps down from 5 to 0;
      // when every slot is empty it ends at -1.
      if (index == highestIndex) {
        while (highestIndex >= 0 && channels[highestIndex] == null) {
          highestIndex--;
        }
      }
    }

    synchronized (this) {
      if (Logger.isLogging()) {
        Logger.log("src/ZaldatixSocket.java", 784, Logger.Info | Logger.Summary,
            MessageFormat.format("{0} closed, total bytes sent {1}, received {2}",
                                 describe(), new Integer(bytesSent), new Integer(bytesReceived)));
      }

      _state = STATE_DESTROYED;

      // Only the output side is discarded; inputStream stays set, so data already buffered may
      // still be reachable through getInputStream.
      outputBuffer.releaseAll();
      outputBuffer = null;
      outputStream = null;
			impl = null;
      // Wakes a close blocked in its linger loop and any thread in waitForOpen.
      notifyAll();
    }
  }

  public void finalize() {
    synchronized (this) {

      // A socket collected while still opening would otherwise leave openingCount counting it.
      if (_state == STATE_OPENING) {
        DecrementOpensInProgress();
      }
    }

    if (Logger.isLogging()) {
      Logger.log("src/ZaldatixSocket.java", 511, Logger.Info, new StringBuffer("finalize() socket ").append(channelId).toString());
    }

		synchronized(channelLock) {
			removeFromParentList();
		}

    // Any failure from close or the superclass finalizer is ignored.
    try {
      close();
      super.finalize();
    } catch (Throwable t) {
    }
  }

  /*
    * Resolves the host through a channel and returns its 4-byte addresses.
    */

  public static byte[][] getAllHostAddresses(String hostname)
    throws UnknownHostException
  {
    try {
      // Port 0 reserves a channel without waiting for it to connect; the reply is a 16-bit byte
      // count followed by 4-byte addresses.
      ZaldatixSocket s          = new ZaldatixSocket(hostname);
      InputStream    readstream = s.getInputStream();
      int            i, j;

      boolean        allZero = true;
      // Example: a length of 8 gives two addresses. A length of 0 leaves allZero true, so the name
      // is reported as unresolvable.
      int            len     = ZaldatixStatic.readShort(readstream) / 4;
      byte[][]       ipbytes = new byte[len][4];

      for (i = 0 ; i < len ; i++) {
        for (j = 0 ; j < 4 ; j++) {
          ipbytes[i][j] = ZaldatixStatic.readByte(readstream);

          if (ipbytes[i][j] != 0) {
            allZero = false;
          }
        }
      }

      // The channel is closed only on this path; after an exception it is not closed here.
      s.close();

      if (allZero) {
        throw new UnknownHostException(new StringBuffer("Cannot resolve host ").append(hostname).
                                       toString());
      }

      return  ipbytes;
    } catch (Exception e) {
      // Every failure, including the "Cannot resolve host" exception thrown above, is rewrapped
      // with the "Failed resolving host" message.
      throw new UnknownHostException(new StringBuffer("Failed resolving host ").append(hostname).append(
        " : ").append(e.getMessage()).toString());
    }
  }

  /** Returns the Channel for the given ID.  If the Channel
    has been closed, returns null. */

  static ZaldatixSocket getChannel(short channelId) {
    synchronized(channelLock) {
      // Only an exact id match counts. Example: with id 98 in slot 2, a lookup of 66 (66 & 31 = 2)
      // returns null.
      ZaldatixSocket ret = channels[channelId&(MAX_CHANNELS-1)];

      if (ret == null || ret.channelId != channelId)
        return null;

      return ret;
    }
  }

  String describe () {
    return MessageFormat.format("Socket #{0} ({1}) to host {2}, port {3}",
                                new Integer(channelId), new Integer(serviceId),
                                hostName, new Integer(port));
  }

  public static byte[] getHostAddress(String host) throws UnknownHostException {
    // getAllHostAddresses throws when no address is usable, so index 0 exists whenever it returns.
    return ZaldatixSocket.getAllHostAddresses(host)[0];
  }

  public InetAddress getInetAddress() {
	  if (impl == null) {
		  try {
			  // InetAddress.getByAddress(String, byte[]) is found by reflection and builds the
			  // address from the stored name and bytes; if that fails,
			  // InetAddress.getByName(hostName) is tried, and if both fail the superclass result
			  // is returned.
			  final Class inetAddressCls = Class.forName("java.net.InetAddress");
			  final byte addr[] = this.address.getAddress();
			  final String name = this.address.getHostName();
			  final Class[] signature = { name.getClass(), addr.getClass()};
			  final Object parameters[] = {name, addr};
			  final Method m = inetAddressCls.getMethod("getByAddress", signature);
			  final InetAddress inetAddr = (InetAddress) m.invoke(null, parameters);
			  if (Logger.isLogging()) {
			  	Logger.log("src/ZaldatixSocket.java", 472, Logger.Info, new StringBuffer("getInetAddress returning: ").append(inetAddr).toString());
			  }
			  
			  return inetAddr;			  
		  }
		  catch (Exception e) {
				if (Logger.isLogging()) {
			  	Logger.log("src/ZaldatixSocket.java", 477, Logger.Info, new StringBuffer("Exception (").append(e).append(") while getting the InetAddress by name and ")
			  			.append("address, reverting to just by name").toString());
			  }

			  // try using just the name
			  try {
					return InetAddress.getByName(hostName);			  
				}
			  catch (Exception e1) {
					if (Logger.isLogging()) {
				  	Logger.log("src/ZaldatixSocket.java", 482, Logger.Info, "UnknownHostException while getting InetAddress by name");
				  }
				}
		  }
	  }

	  // default behaviour...

		return super.getInetAddress();
  }

  public static ZaldatixInetAddress getInetAddress(Socket s) {
    
    if (s instanceof ZaldatixSocket) {
      return ((ZaldatixSocket)s).getZaldatixInetAddress();
    }
    else
      return new ZaldatixInetAddress (s.getInetAddress());
  }

  public InputStream getInputStream() throws IOException {
    // Channel sockets return their own stream, which is null before any open; wrapped sockets use
    // the standard stream.
    return ((impl == null) ? inputStream : super.getInputStream());
  }

  private void checkClosed() throws SocketException {
    // Relies only on the closed flag, which close sets and connectWithHostPort clears; _state
    // plays no part.
    if (isClosed()) {
      throw new SocketException("Socket is closed");
    }
  }

  public boolean getKeepAlive() throws SocketException {
    checkClosed();
    return false;
  }

  public InetAddress getLocalAddress() {
	  if (impl == null) {
		  // Channel sockets report the local host as their local address, falling back to the
		  // superclass when it cannot be found.
		  try {
		  	return InetAddress.getLocalHost();
		  }
		  catch (Exception e) {
		  	if (Logger.isLogging()) {
		  		Logger.log("src/ZaldatixSocket.java", 500, Logger.Info, "Failed to get local host");
		  	}
			}
	  }
  	
  	return super.getLocalAddress();
  }

  public static ZaldatixInetAddress getLocalAddress(Socket s) {
		if (s instanceof ZaldatixSocket) {
			return ZaldatixInetAddress.getLocalHost();
		}
		
		return new ZaldatixInetAddress (s.getLocalAddress());
  }

  public ZaldatixInetAddress getZaldatixInetAddress() {
		return ((impl == null) ? new ZaldatixInetAddress(hostName) : new ZaldatixInetAddress(super.getInetAddress()));
  }

  public boolean getOOBInline() throws SocketException {
    checkClosed();
    return false;
  }

  public OutputStream getOutputStream() throws IOException {
	  return ((impl == null) ? outputStream : super.getOutputStream());
  }

  public int getPort()
  {
    return  ((impl == null) ? port : super.getPort());
  }

  public int getReceiveBufferSize() throws SocketException {
    checkClosed();
    // Fixed at 0x8000 (32768); setReceiveBufferSize and setSendBufferSize only check for closed
    // and store nothing.
    return 0x8000;
  }

  public int getSendBufferSize() throws SocketException {
    checkClosed();
    return 0x8000;
  }

  public int getSoLinger() throws SocketException {
    checkClosed();
    return soLinger;
  }

  public int getSoTimeout() throws SocketException {
    checkClosed();
    return soTimeout;
  }

  public static ZaldatixSocket getSocketWithParent(Socket parent) {
    synchronized (channelLock) {
      // Returns the first registered child whose parent is the same object, or null.
      for (int i = 0; i < childSockets.size(); i++) {
        ZaldatixSocket child = (ZaldatixSocket)childSockets.elementAt(i);
        if (child.parent == parent)
          return child;
      }

      return null;
    }
  }

  public boolean getTcpNoDelay() throws SocketException {
    checkClosed();
    return false;
  }

  public int getTrafficClass()
    throws SocketException
  {
    checkClosed();
    return 0;
  }

  static boolean hasOpenChannels() {
    synchronized (channelLock) {
      return  (highestIndex >= 0);
    }
  }

  public String host() {
    return  hostName;
  }

  public boolean isClosed() {
    return closed;
  }

  public boolean isInputShutdown() {
    return inputShutdown;
  }

  public boolean isOutputShutdown() {
    return outputShutdown;
  }

  public boolean isSocketConnected() {
    return (_state == STATE_CONNECTED);
  }


  static void logStatistics() {
    long now = System.currentTimeMillis();

    // Throttles to one pass per 30 s; each pass logs and clears statsPending for every live
    // channel that has it set.
    if (now - lastStatsTime < 30000) // log statistics only once every 30 seconds
    {
      return;
    }

    for (int i = 0 ; i < MAX_CHANNELS ; i++) {
      if (channels[i] != null) {
        ZaldatixSocket channel = channels[i];

        if (channel.statsPending) {
          String msg = MessageFormat.format("{0} sent {1} bytes of data, received {2} bytes of data",
                                            channel.describe(), new Integer(channel.bytesSent),
                                            new Integer(channel.bytesReceived));

          if (Logger.isLogging()) {
            Logger.log("src/ZaldatixSocket.java", 902, Logger.Summary, msg);
          }

          channel.statsPending = false;
        }
      }
    }

    lastStatsTime = now;
  }

  /** Lets a caller switch an idle socket to the connected state with fresh
    streams, or a connected one back to idle. */

  public void masqueradeAsConnected(boolean shouldBeConnected) {
    if (shouldBeConnected && _state == STATE_IDLE) {
      _state      = STATE_CONNECTED;
      // Fresh streams replace any left by an earlier open; no slot is reserved here.
      inputStream  = new ChannelInputStream(this);
      outputStream = new ChannelOutputStream(this);
    }
    else if (!shouldBeConnected && _state == STATE_CONNECTED) {
      _state = STATE_IDLE;
    }
  }

  public int port() {
    return ((impl == null) ? port : super.getPort());
  }

	/**
	 * Callers hold channelLock; only the first occurrence is removed, and a socket without a
	 * parent is skipped.
	 */
	private void removeFromParentList() {
		if (parent != null) {
			for (int i = 0 ; i < childSockets.size() ; i++) {
				if (this == childSockets.elementAt(i)) {
					childSockets.removeElementAt(i);
					return;
				}
			}
		}
	}

  /** Closes all connections and aborts the watcher. */

  public static void resetAll() {
    // doPause false makes the watcher receive CLOSE_ALL rather than CLOSE_ALL_PAUSE before it is
    // aborted.
    closeAllWithAction("Reset", false);
    Watcher.abort();
  }

  public void sendUrgentData(int data) throws IOException {
	  // With no stream, as before opening or after destroy, the byte is dropped.
	  if (outputStream != null) {
		  // the urgent byte is written inline as ordinary data
		  outputStream.write(data);
	  }
  }

  public byte serviceId() {
    return serviceId;
  }

  public void setKeepAlive(boolean keepAlive) throws SocketException {
    checkClosed();
  }

  public void setOOBInline(boolean oobinline) throws SocketException {
    checkClosed();
  }

  // associates this socket with the socket it belongs to, so it can later be found with getSocketWithParent
  public void setParent(Socket parent) {
    // Registered only while idle and only for a non-null parent; openSocket removes the entry
    // again.
    if (parent != null && _state == STATE_IDLE) {
      this.parent = parent;
      synchronized (channelLock) {
        childSockets.addElement(this);
      }
    }
  }

  public void setReceiveBufferSize(int size) throws SocketException {
    checkClosed();
  }

  public void setSendBufferSize(int size) throws SocketException {
    checkClosed();
  }

  public void setSoLinger(boolean on, int linger) throws SocketException {
    checkClosed();
    if (on) {
      // linger is in seconds; turning lingering off stores 0, which makes close return without
      // blocking.
      soLinger = linger;
    } else {
      soLinger = 0;
    }

  }

  public void setSoTimeout(int timeout) throws SocketException {
    checkClosed();
    soTimeout = timeout;

  }

  public void setTcpNoDelay(boolean on) throws SocketException {
    checkClosed();

  }

  public void setTrafficClass(int tc) throws SocketException {
    checkClosed();

  }

  public void shutdownInput() throws SocketException {
    if (_state == STATE_DESTROYED || _state == STATE_CLOSING) {
      throw new SocketException("Socket is closed");
    }
    // Only the flag changes, and closing or destroyed sockets are refused.
    inputShutdown = true;

  }

  public void shutdownOutput() throws SocketException {
    // close will make sure that outputShutdown is set to true
    try {
      // A full close is used; its IOException becomes a SocketException.
      close();
    } catch (IOException e)
     {
      // The condition always holds, so the error is logged even when logging is off.
      if (Logger.isLogging() || true) {
        Logger.log("src/ZaldatixSocket.java", 676, Logger.Error, new StringBuffer("Got an exception when closing the socket: ").append(e).toString());
      }
      throw new SocketException(e.toString());
    }
  }

  public String toString() {
	  return ((impl != null) ? impl.toString() : new StringBuffer().append(host()).append(":").append(port()).toString());
  }

  /**
   * Caller must hold this object's monitor. It returns normally on any state other than opening or
   * idle, including closing or destroyed, so callers must check for CONNECTED themselves.
   */
  private void waitForOpen(long timeout) throws IOException {
    if (timeout == 0) {
      if (Logger.isLogging()) {
        Logger.log("src/ZaldatixSocket.java", 921, Logger.Info, "Blocking until connection is established");
      }
      // No timeout requested
      while (true) {
        if (failed) {
          throw new IOException("Unable to open connection");
        }
        if (_state == STATE_OPENING || _state == STATE_IDLE) {
          try {
            wait();
          } catch (Exception e) {
            if (Logger.isLogging()) {
              Logger.log("src/ZaldatixSocket.java", 935, Logger.Info, new StringBuffer("Exception while waiting for connection to establish: ").
                  append(e).toString());
            }
            // The next loop pass sees failed and throws.
            failed = true;
          }
        } else {
          break;
        }
      }
      if (Logger.isLogging()) {
        Logger.log("src/ZaldatixSocket.java", 928, Logger.Info, new StringBuffer("Not in opening state: ").append(_state).toString());
      }
      return;
    } else {
      // Wait in slices until the state changes or the timeout has elapsed.

      long waitTime = timeout;
      while (waitTime > 0) {
        if (Logger.isLogging()) {
          Logger.log("src/ZaldatixSocket.java", 944, Logger.Info, new StringBuffer("Channel ").append(channelId).append(": waiting for connection to establish for ").
              append(timeout).append(" seconds, state is ").append(_state).toString());
        }
        Date date = new Date();
        try {
          wait(waitTime);
        } catch (Exception e) {
          if (Logger.isLogging()) {
            Logger.log("src/ZaldatixSocket.java", 950, Logger.Info, new StringBuffer("Exception while waiting for connection to establish: ").
                append(e).toString());
          }
          failed = true;
        }
        if (failed) {
          throw new IOException("Unable to open connection");
        }
        if (_state != STATE_OPENING && _state != STATE_IDLE) {
          if (Logger.isLogging()) {
            Logger.log("src/ZaldatixSocket.java", 959, Logger.Info, new StringBuffer("Not in opening state: ").append(_state).toString());
          }
          return;
        }

        long delta = (new Date()).getTime() - date.getTime();
        if (delta <= waitTime) {
          waitTime -= delta;
        } else {
          waitTime = 0;
        }
      }

      if (_state != STATE_OPENING && _state != STATE_IDLE) {
        return;
      }
      if (Logger.isLogging()) {
        Logger.log("src/ZaldatixSocket.java", 974, Logger.Info, new StringBuffer("Still in opening state after waiting for ").append(timeout).
            append(" milleseconds").toString());
      }

      // Mark the connection as failed before reporting the timeout.
      failed = true;
      throw createTimeoutException("Connect operation timed out");
    }
  }
}
