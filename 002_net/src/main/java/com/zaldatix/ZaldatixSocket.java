/*
 * Carries socket connections as numbered channels, each over its own connection from
 * Util.openNCPConn, while presenting the java.net.Socket interface. A constructor or
 * connectWithHostPort counts the open in opensInProgress, may rewrite the host for the WTS
 * service, and calls openConnection. openConnection checks the host against the download host,
 * wraps the connection's streams, writes a channel-open request and reads a one-byte reply. It
 * then registers the socket in a static 32-slot table guarded by channelLock, with a channel
 * number whose low five bits equal its slot. close, closeAll, channelForId and copyChannels work
 * on that table; a socket built from a SocketImpl defers to java.net.Socket instead.
 */
package com.zaldatix;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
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
import java.util.Vector;

public class ZaldatixSocket extends java.net.Socket
{
    String    host;
    int       port;
    ZaldatixInetAddress address;
    /**
     * Besides being unique, its low five bits always equal the socket's slot in channels, which
     * close and channelForId rely on to find it.
     */
    short     channelNumber; 	/* Unique number for each channel */
    byte      serviceType;

    ZaldatixInputStream input;
    ZaldatixOutputStream output;

    /**
     * Holds one of the STATE_* values. openConnection sets CONNECTED, close sets CLOSED, and
     * masqueradeAsConnected toggles between IDLE and CONNECTED.
     */
    public short    _state;

    /**
     * Non-null only when built with the SocketImpl constructor. Streams, close, address and port
     * then go to java.net.Socket; close clears it.
     */
    SocketImpl socketImpl;
    /**
     * Set by closeAll on each channel just before closing it.
     */
    boolean closingAll = false;
    /**
     * Remembered timeout, returned by getSoTimeout when there is no underlying connection to ask.
     */
    int soTimeout = 0;
    boolean inputShutdown = false;
    boolean outputShutdown = false;
    boolean closed = false;
    /**
     * Remembered linger value: n when enabled, 0 when disabled; returned when there is no
     * underlying connection.
     */
    int soLinger = 0;
    /**
     * Set only through setParent; getSocketWithParent matches on this reference to find the socket
     * again.
     */
    Socket  parent = null;
    /**
     * Underlying connection opened by openConnection. Option getters and setters forward to it,
     * and close closes it.
     */
    Socket  ncpSocket = null;

    /**
     * Must stay a power of two, because slots are computed as id & (MAX_CHANNELS-1) instead of a
     * modulo.
     */
    static final int        MAX_CHANNELS = 32;
    /**
     * Slot table of open channels, indexed by channelNumber & 31. A null entry is a free slot.
     */
    static ZaldatixSocket   channels[] = new ZaldatixSocket[MAX_CHANNELS];
    /**
     * Sockets that have a parent but are not yet registered; openConnection and finalize remove
     * them.
     */
    static Vector           socketsWithParent = new Vector();
    /**
     * Index of the highest occupied slot, or -1 when no channel is open; loops over channels stop
     * here.
     */
    static int              highestSlot = -1;
    /**
     * Wraps at 16 bits, so channel numbers always fit the short channelNumber field.
     */
    static int              nextChannelSeq = 0; // sequence number of next received channel

    // channelLock protects the channels array.
    static Object           channelLock = new Object();

    // Lock notifies when opening a socket is complete, or changing channel actions
    static Object           openLock = new Object();
    /**
     * Number of opens under way. The value -1 means TestNLockDown has locked opening; any new open
     * resets it to 1.
     */
    static int              opensInProgress = 0;

    public static boolean   _skipAppletChecks = false;

    /**
     * Per-channel traffic totals, logged by close and by reportStats.
     */
    int                     bytesSent = 0, bytesReceived = 0;
    /**
     * Cleared by reportStats once it has logged this channel's totals, so the same figures are not
     * logged twice.
     */
    boolean                 statsPending = false;

    static final short
        STATE_IDLE      = 0, // -- _socket not connected, may become connected
        STATE_OPENING   = 1, // -- _socket is opening, may become connected or error
        STATE_CONNECTED = 2, // -- _socket is connected and usable
        STATE_CLOSING   = 3, // -- fTerminate received, may become closed or error
        STATE_ERROR     = 4, // -- unrecoverable error, likely to be closed
        STATE_CLOSED    = 5; // -- fTerminate or error message sent, involved objects cleared

    final static byte SERVICE_DEFAULT = (byte)1;
    final static short SERVICE_NONE = 0;
    final static byte SERVICE_WTS = (byte)3;

    /**
     * A host beginning with any of these prefixes skips the download-host check in openConnection.
     */
    final static String[] SERVICE_PREFIXES = {
            "pf::", // portforward
            "lotus::", // Lotus Notes
            "mapi::", // MAPI
            "nfuse::", // NFuse
            "wts::", // WTS
            "vdi::", // Virtual Desktop Infrastructure
    };

    /**
     * Time in milliseconds of the last reportStats pass; it throttles passes to one per 30
     * seconds.
     */
    private static long lastStatsCheck = 0;

    // -----------------------------------------------------------------------
    public ZaldatixSocket() {
        // Leaves the socket idle with no connection or streams; connectWithHostPort can open it
        // later.
        super();

        input  = null;
        output = null;
        host = "";
        port = 0;
        serviceType = SERVICE_NONE;
        _state = STATE_IDLE;
        inputShutdown = false;
        outputShutdown = false;
    }
    
    // -----------------------------------------------------------------------
    public ZaldatixSocket(
        String                  host,
        int                     port)
        throws IOException
    {
        // Resolves the address from the host text and opens with the default service.
        this(host, port, new ZaldatixInetAddress(host), SERVICE_DEFAULT);
    }

    // -----------------------------------------------------------------------
    public ZaldatixSocket(
        String                  host,
        int                     port,
        ZaldatixInetAddress     localAddr,
        int                     localPort)
        throws IOException
    {
    	this(host, port, new ZaldatixInetAddress(host), SERVICE_DEFAULT);
    }
    
    // -----------------------------------------------------------------------
    public ZaldatixSocket(
        ZaldatixInetAddress   addrByName,
        int                   port)
        throws IOException
    {
        // Uses the address's IP text as the host, so the open request names the IP rather than a
        // host name.
        this(
            addrByName.getHostAddress(),
            port,
            addrByName,
            SERVICE_DEFAULT);
    }

    // -----------------------------------------------------------------------
    public ZaldatixSocket(
        ZaldatixInetAddress   addrByName,
        int                   port,
        boolean               stream)
        throws IOException
    {
        this(
            addrByName.getHostAddress(),
            port,
            addrByName,
            SERVICE_DEFAULT);
    }

    // -----------------------------------------------------------------------
    public ZaldatixSocket(
        SocketImpl              socketImpl)
        throws SocketException
    {
        // Delegating form: no channel is opened, and socketImpl being non-null sends the other
        // methods to java.net.Socket.
        super(socketImpl);
        this.socketImpl = socketImpl;
    }

    // -----------------------------------------------------------------------
    public ZaldatixSocket(
        String                  host)
        throws IOException
    {
        // Port 0 makes openConnection send command byte 8 with no port fields. getAllHostAddresses
        // opens this form and then reads an address list from the stream.
        this(
            host,
            0,
            new ZaldatixInetAddress(host),
            SERVICE_DEFAULT);
    }

    // -----------------------------------------------------------------------
    public ZaldatixSocket(
        String                  host,
        int                     port,
        ZaldatixInetAddress     address,
        byte                    serviceType)
        throws IOException
    {

        // count this open as in progress
        synchronized (openLock) {
            // A negative count means opening was locked by TestNLockDown; starting an open
            // replaces that with a count of 1.
            if (opensInProgress < 0) {
                opensInProgress = 1;
            } else {
                opensInProgress++;
            }
        }

        try {
            // WTS service: the host becomes "<prefix>::<instance>", wts being the default prefix
            if (port != 0 && Util.getZaldatixServiceId() == SERVICE_WTS) {
                serviceType = SERVICE_WTS;
            
            	String prfx = Util.getZaldatixPrefix();
            	String inst = Util.getVdiInstanceId();
                if(null == prfx)
                	prfx = "wts";
                
               // Uses the address's host name as the instance when the prefix is the default or no
               // VDI instance id is set. For example, prefix "vdi" with instance "42" keeps "42",
               // while prefix null becomes "wts" and uses the host name.
               if (((prfx).equals("wts")) || (null == inst)) {
            	   inst = address.getHostName(); 
               }
               if (Logger.isLogging()) {
                   Logger.log("src/ZaldatixSocket.java", 136, Logger.Info | Logger.Summary,
                   MessageFormat.format("Opening connection to {0} ", 
                           new Object[] {inst}));
               }
               // Gives hosts such as "wts::server1" or "vdi::42", which start with a
               // SERVICE_PREFIXES entry and so skip the download-host check.
               host = prfx + "::" + inst;
            }

            openConnection(host, port, serviceType, address, 0);
        } catch (IOException exception) {
            // A failed open no longer counts as in progress. Non-IO failures are rethrown as
            // IOException carrying the original text.
            DecrementOpensInProgress();
            throw exception;
        } catch (Exception exception) {
            DecrementOpensInProgress();
            throw new IOException(exception.toString());
        }

        synchronized (this) {
            // An open that has finished, whether or not it succeeded, is taken out of the
            // in-progress count here.
            if ( this._state != STATE_OPENING ) {
                DecrementOpensInProgress();
            }
            if ( this._state == STATE_CONNECTED ) {
                if (Logger.isLogging()) Logger.log("src/ZaldatixSocket.java", 150, Logger.Info | Logger.Summary,
                    MessageFormat.format(
                        "Open connection succeeded {0} ",
                        new Object[] { describe() } ));
            } else {
                if (Logger.isLogging()) Logger.log("src/ZaldatixSocket.java", 155, Logger.Info | Logger.Summary,
                    MessageFormat.format(
                        "Open connection failed to host {0} port {1} svc type {2}",
                        new Object[] {
                        	host,
                        	new Integer(port),
                        	new Integer(this.serviceType)
                        } ));

                // Only a delegate named meetingd gets an exception at this point; for any other
                // caller the constructor returns with the failure only logged.
                if (ZaldatixConst.getDelegate() != null &&
                    "meetingd".equals(ZaldatixConst.getDelegate().getName())) {
                    // don't hide the exception for meetingd
                    throw new java.io.IOException("Connection failed");
                }
            }
        }
    }
    
    /**
     * Runs the whole open: host check, underlying connection, streams, request, reply and slot
     * registration. Every failure leaves by throwing IOException, which the callers catch to fix
     * the in-progress count.
     */
    private void openConnection(
            String                  host,
            int                     port,
            byte                    serviceType,
            ZaldatixInetAddress     address,
            long                    timeout)
            throws IOException
   {
    int         response;
    ByteArrayOutputStream    baos;
    DataOutputStream         oos;
    int         i;

    // Text after the first colon, or the whole host when there is none; for a plain name such as
    // server1 it is the name itself.
    int sep = host.indexOf(":");
    String hostName = sep <0 ? host : host.substring(sep+1);

    Logger.log("src/ZaldatixSocket.java", 172, Logger.Error | Logger.Summary,
                    MessageFormat.format(
                    		"Opening socket to {0} port {1}, svc type {2}",
                            new Object[] { host, new Integer(port),new Integer(serviceType)}));

    // Make sure we're opening a connection only to the remote host (unless we're signed)
    if (!ZaldatixConst.isSigned() && serviceType != 2 && 
    		serviceType != 5) {
    	for(i = 0; i < ZaldatixSocket.SERVICE_PREFIXES.length; i++)
    		if( host.startsWith(ZaldatixSocket.SERVICE_PREFIXES[i]))
    			break;

    	// The loop ran to the end, so no prefix matched and the host must be checked.
    	if (i == ZaldatixSocket.SERVICE_PREFIXES.length ) {
    		boolean invalidHost = false;

        	String rhost = ZaldatixConst.getRemoteHost();
            // With no remote host known, nothing is compared and the open goes ahead.
            if(null != rhost)
            {
            	// An IP literal must equal, as text, the IP that the download host resolves to.
            	if (ZaldatixInetAddress.stringToIP(hostName) != null) {
                	// If IP specified, it must match applet HTML download machine address
                				
        			String ipofhost = new ZaldatixInetAddress(ZaldatixConst.getRemoteHost()).getHostAddress();
        			if (!hostName.equals(ipofhost)) {
        				invalidHost = true;
        			}
                } else if(!host.equalsIgnoreCase(rhost)){  
                	Logger.log("src/ZaldatixSocket.java", 202, Logger.Error,
                			"stringToIP is null...");
                	
                	int domainLen = rhost.length();
                    int hostLen = host.length();
					if (hostLen <= domainLen || host.charAt(hostLen - domainLen - 1) != '.'
							|| !host.substring(hostLen - domainLen).equalsIgnoreCase(rhost)) {
						invalidHost = true;
					}
        		}
            }
            if (invalidHost) {
	        	String msg = MessageFormat.format(
	        			"Security exception, host {0} not matching download host {1}",
	        			new Object[] { hostName, ZaldatixConst.getRemoteHost() } );
	        	if (Logger.isLogging()) Logger.log("src/ZaldatixSocket.java", 219, Logger.Info | Logger.Summary, msg);
	        	throw new java.io.IOException(msg);
            }
        }
    }
    
    // Each channel gets its own underlying connection for the service type; the channel's streams
    // wrap it.
    ncpSocket = Util.openNCPConn(serviceType);
    OutputStream nOs = ncpSocket.getOutputStream();
    InputStream nIs = ncpSocket.getInputStream();
    
    Logger.log("src/ZaldatixSocket.java", 226, Logger.Error, 
            "open NCP conn done for host: " + host);

    // Streams are created only when absent, so a socket that already has them keeps them.
    if (output == null) {
    	output = new ZaldatixOutputStream(this, nOs);
        output.flush();
    }
    if (input == null) {
    	input = new ZaldatixInputStream(this, nIs);
    }

    this.host = host;
    this.port = port;
    this.address = address;
    this.serviceType = serviceType;
    // Host, port, address and service are recorded and the state becomes CONNECTED before the
    // request is written.
    this._state = STATE_CONNECTED;

    /* Channel open request:
     * command byte (8 without port, 0 with port),
     * serviceType (4 bytes),
     * host name length (2 bytes, low byte first), host name,
     * and when a port is given: port (2 bytes, low byte first), 4 zero bytes
     */

    baos = new ByteArrayOutputStream();
    oos = new DataOutputStream(baos);

        // Example: service 1, host "abc", port 80 gives 0; 00 00 00 01; 03 00; 'a' 'b' 'c'; 50 00;
        // 00 00 00 00, which is 16 bytes. The same request with port 0 starts with 8 and stops
        // after the host, giving 10 bytes.
        if (this.port == 0) {
            oos.write(8);
        } else {
            oos.write(0);
        }
        oos.writeInt(serviceType);
        // Length is written low byte first: a host of 300 characters gives 0x2C then 0x01.
        // writeBytes sends only the low byte of each character.
        oos.write(this.host.length());
        oos.write((this.host.length() >> 8));
        oos.writeBytes(this.host);

        if (this.port != 0) {
            oos.write(this.port);
            oos.write((this.port >> 8));
            oos.writeInt(0);
        }

    // The whole request is passed to the output stream in one write.
    output.write(baos.toByteArray(), 0, baos.size());

    if (Logger.isLogging()) Logger.log("src/ZaldatixSocket.java", 263, Logger.Info,
        "Sent the NCP open request for host: " + this.host +
        " port: " + this.port + " len = " + baos.size());

    // Any non-zero reply byte is a refusal and becomes an IOException that includes the reply
    // value.
    response = ZaldatixStatic.readByte(input);
    if (response != 0) {

        String msg = 
        	MessageFormat.format(
                    "Opening socket to {0} port {1}, svc {2}resp {3}",
                    new Object[] {hostName, new Integer(port),new Integer(serviceType), new Integer(response)});
        Logger.log("src/ZaldatixSocket.java", 270, Logger.Error | Logger.Summary, msg);

       	throw new IOException(msg);
   	}
    if (Logger.isLogging()) Logger.log("src/ZaldatixSocket.java", 273, Logger.Info, "got NCP open response...");

        // lock over changing the channels global array

        synchronized (channelLock) {
    	// Now that the socket is becoming a channel, it leaves the list of parent-linked sockets.
    	removeFromParentList();


        // check if the socket is the first one
        boolean firstOpened = !hasOpenChannels();

        // set up the channel slot

        for (i = 0; i < MAX_CHANNELS; i++) {
            if (channels[i] == null) {
                break;
            }
        }

        // All 32 slots are taken: the socket is marked closed and the open fails.
        if (i == MAX_CHANNELS) {
            // have max number of channels already open.
            this._state = STATE_CLOSED;
            throw new IOException("Too many open connections");
        }

        if (i > highestSlot) {
            highestSlot = i;
        }

        // Fill in the channel number. Do not conflict with any existing id.
        // The id is the channel number from NTS modulo the max channel count.
        int seq = nextChannelSeq;
        // Moves seq up to the next number whose low five bits equal the slot. Example:
        // nextChannelSeq 37 and slot 3 give 37 & 31 = 5, so seq = 37 + 32 + 3 - 5 = 67, and 67 &
        // 31 = 3; nextChannelSeq then becomes 68.
        if ((seq & (MAX_CHANNELS-1)) != i) {
            seq = seq + MAX_CHANNELS + i - (seq & (MAX_CHANNELS-1));
            seq &= 0xFFFF; // keep a short range
        }
        this.channelNumber = (short)seq;
        // Simulate the sequence of channel numbers from NTS and ensure ours always matches it.
        nextChannelSeq = (seq + 1) & 0xFFFF;

        // put this onto the open list
        channels[i] = this;
    }  // sync

    if (Logger.isLogging()) Logger.log("src/ZaldatixSocket.java", 308, Logger.Info,
        "Chan " + this.channelNumber + ": " +
        "Opening new connection to " + this.host +
        " :" + this.port);
	
	}


    // -----------------------------------------------------------------------
    public static void DecrementOpensInProgress()
    {
        // Never goes below zero, so an unmatched decrement cannot turn the count into the lockdown
        // value -1.
        synchronized(ZaldatixSocket.openLock) {
            if (ZaldatixSocket.opensInProgress > 0)
                ZaldatixSocket.opensInProgress--;
        }
    }
    // -----------------------------------------------------------------------
    public static boolean TestNLockDown()
    {
        // Locks opening only when no channel is open and no open is under way; the -1 marker then
        // shows that the lockdown is held.
        synchronized(ZaldatixSocket.openLock) {
            if (ZaldatixSocket.hasOpenChannels() ||
                ZaldatixSocket.opensInProgress > 0 ) {
                    return false;
            } else {
                ZaldatixSocket.opensInProgress = -1;
                return true;
            }
        }
    }
    // -----------------------------------------------------------------------
    public static void ReleaseNotify()
    {
        synchronized(ZaldatixSocket.openLock) {
            // Clears the lockdown and wakes any threads waiting on openLock. It does nothing when
            // there is no lockdown.
            if (ZaldatixSocket.opensInProgress < 0 ) {
                ZaldatixSocket.opensInProgress = 0;
                ZaldatixSocket.openLock.notifyAll();
            }
        }

    }

    /**
     * Opens a channel on a socket made with the no-argument constructor, following the same steps
     * as the main constructor. Unlike it, this passes the caller's timeout to openConnection and
     * uses the address's IP text as the host.
     */
    public void connectWithHostPort(ZaldatixInetAddress addr, int port, long timeout) throws java.io.IOException
    {
           String host = addr.getHostAddress();
		   byte   serviceType = ZaldatixSocket.SERVICE_DEFAULT;
		   // Clearing closed first lets a socket that was closed be opened again; isClosed and the
		   // option methods read this flag.
		   this.closed = false;
		   // count this open as in progress
		   synchronized (ZaldatixSocket.openLock) {
		       if (ZaldatixSocket.opensInProgress < 0) {
		           ZaldatixSocket.opensInProgress = 1;
		       } else {
		           ZaldatixSocket.opensInProgress++;
		       }
		   }

		   try {
		       // WTS service: the host becomes "<prefix>::<instance>", wts being the default prefix
			   if (port != 0 && Util.getZaldatixServiceId() == ZaldatixSocket.SERVICE_WTS) {
		       	  serviceType = ZaldatixSocket.SERVICE_WTS;
		       	
		      	  String prfx = Util.getZaldatixPrefix();
		      	  String inst = Util.getVdiInstanceId();
		             if(null == prfx)
		           	  prfx = "wts";
		           
		          if (((prfx).equals("wts")) || (null == inst)) {
		           	   inst = addr.getHostName(); 
		          }
		          if (Logger.isLogging()) {
		              Logger.log("src/ZaldatixSocket.java", 368, Logger.Info | Logger.Summary,
		              MessageFormat.format("Opening connection to {0} ", 
		                      new Object[] {inst}));
		          }
		          host = prfx + "::" + inst;
		       }

		       openConnection(host, port, serviceType, addr, timeout);
		   } catch (IOException exception) {
		       ZaldatixSocket.DecrementOpensInProgress();
		       throw exception;
		   } catch (Exception exception) {
		       ZaldatixSocket.DecrementOpensInProgress();
		       throw new IOException(exception.toString());
		   }

		   // As in the constructor: a finished open leaves the count, and failure is logged,
		   // throwing only for a meetingd delegate.
		   synchronized (this) {
		       if ( this._state != ZaldatixSocket.STATE_OPENING ) {
		           ZaldatixSocket.DecrementOpensInProgress();
		       }
		       if ( this._state == ZaldatixSocket.STATE_CONNECTED ) {
		           if (Logger.isLogging()) Logger.log("src/ZaldatixSocket.java", 382, Logger.Info | Logger.Summary,
		               MessageFormat.format(
		                   "Open connection succeeded {0} ",
		                   new Object[] { describe() } ));
		       } else {
		           if (Logger.isLogging()) Logger.log("src/ZaldatixSocket.java", 387, Logger.Info | Logger.Summary,
		               MessageFormat.format(
		                   "Open connection failed to host {0} port {1} svc type {2}",
		                   new Object[] {
		                       host,
		                       new Integer(port),
		                       new Integer(this.serviceType)
		                   } ));

		           if (ZaldatixConst.getDelegate() != null &&
		               "meetingd".equals(ZaldatixConst.getDelegate().getName())) {
		               // don't hide the exception for meetingd
		               throw new java.io.IOException("Connection failed");
		           }
		       }
		   }
   }

    // -----------------------------------------------------------------------
    public InputStream getInputStream()
        throws IOException
    {
        // Returns the channel's stream, which is null until an open has run; a delegating socket
        // uses java.net.Socket instead.
        if (socketImpl == null) {
            return input;
        } else {
            return super.getInputStream();
        }
    }

    // -----------------------------------------------------------------------
    public OutputStream getOutputStream()
        throws IOException
    {
        // Returns the channel's stream, which is null before an open and after close.
        if (socketImpl == null) {
            return output;
        } else {
            return super.getOutputStream();
        }
    }

    // -----------------------------------------------------------------------
    public void close()
        throws IOException
    {
        // Marking closed first makes any later call, including the one from finalize, return at
        // once.
        if (this.closed)
            return;
        this.outputShutdown = true;
        this.closed = true;

        // A delegating socket only closes through java.net.Socket; it has no slot or underlying
        // connection.
        if (socketImpl != null) {
            super.close();
            return;
        }

        // close the NCP connection
if (ncpSocket != null)
	ncpSocket.close();
        if (Logger.isLogging()) Logger.log("src/ZaldatixSocket.java", 421, Logger.Info,
             "Chan" + this.channelNumber + ": destroying channel");


        synchronized(ZaldatixSocket.channelLock) {

            /* Remove this channel from our session */
            int hash = this.channelNumber & (MAX_CHANNELS - 1);
            // If the slot holds a different channel, this only logs and returns, leaving the slot
            // table and this socket's state untouched.
            if (ZaldatixSocket.channels[hash] != this) {
                Logger.log("src/ZaldatixSocket.java", 427, Logger.Error,
                    "Channel in slot " + hash + " doesn't refer to myself with id " + this.channelNumber);
                Logger.log("src/ZaldatixSocket.java", 429, Logger.Error,
                    "Channel " + this.channelNumber + " appears to have already been destroyed");
                return;
            }

            // remove this from the list of open channels
            ZaldatixSocket.channels[hash] = null;

            // clean up the highestSlot field
            if (hash == highestSlot) {
                // Walks down past empty slots. Example: with slots 0 and 5 in use and slot 5
                // closing, highestSlot drops from 5 to 0; if slot 0 was the last, it becomes -1.
                while ( highestSlot >= 0 && channels[highestSlot] == null) {
                    highestSlot--;
                }
            }
        }

        synchronized (this) {
            if (Logger.isLogging()) Logger.log("src/ZaldatixSocket.java", 447, Logger.Info | Logger.Summary,
                MessageFormat.format("{0} closed, total bytes sent {1}, received {2}",
                    new Object[] {
                        this.describe(),
                        new Integer(this.bytesSent),
                        new Integer(this.bytesReceived) } ));
            // Wakes threads waiting on this socket's monitor. Output and the delegate are cleared,
            // while input stays set.
            this._state = STATE_CLOSED;
            this.output = null;
            this.socketImpl = null;
            this.notifyAll();
        }
}

    public ZaldatixInetAddress getZaldatixInetAddress()
    {
        if (socketImpl == null) {
            // For a channel, builds a new address from the stored host text; otherwise wraps
            // java.net.Socket's address.
            return new ZaldatixInetAddress(host);
        } else {
            return new ZaldatixInetAddress(super.getInetAddress());
        }
    }

    public InetAddress getInetAddress()
    {
        if (socketImpl == null) {
            try {
                // Build the address from both the host name and the IP, so the
                // server's IP is returned even where resolving by name would not give it.
                Class inetAddr = Class.forName("java.net.InetAddress");

                // Calls InetAddress.getByAddress(String, byte[]) through reflection, so the result
                // carries both the stored name and IP without a fresh lookup.
                byte ip[] = address.getAddress();
                String hostname = address.getHostName();

                Class[] parms_cls = { hostname.getClass(), ip.getClass() };
                Object[] parms = { hostname, ip };

                Method m = inetAddr.getMethod("getByAddress", parms_cls);
                InetAddress inetAddr_instance = (InetAddress) m.invoke(null, parms);

                if (Logger.isLogging()) Logger.log("src/ZaldatixSocket.java", 485, Logger.Info,
                    "getInetAddress returning: " + inetAddr_instance);

                return inetAddr_instance;
            } catch (Exception e) {
                if (Logger.isLogging()) Logger.log("src/ZaldatixSocket.java", 490, Logger.Info,
                    "Exception (" + e + ") while getting the InetAddress by name and " +
                    "address, reverting to just by name");

                // revert to InetAddress.getByName()
                try {
                    // The fallback resolves the host text by name; if this also fails, control
                    // falls through to java.net.Socket's address.
                    return InetAddress.getByName(host);
                } catch (Exception w) {
                    if (Logger.isLogging()) Logger.log("src/ZaldatixSocket.java", 495, Logger.Info,
                        "UnknownHostException while getting InetAddress by name");
                }
            }
        }
        return super.getInetAddress();
    }

    // -----------------------------------------------------------------------
    public InetAddress getLocalAddress()
    {
        if (socketImpl == null) {
            try {
                // A channel has no local endpoint of its own, so the local machine's address is
                // returned; on failure java.net.Socket's value is used.
                return InetAddress.getLocalHost();
            } catch (Exception e) {
                if (Logger.isLogging()) Logger.log("src/ZaldatixSocket.java", 513, Logger.Info,
                    "Failed to get local host");
            }
        }

        return super.getLocalAddress();
    }
    // -----------------------------------------------------------------------
    public void finalize()
    {
        // an open still in progress no longer counts
        synchronized (this) {
            // An open still under way when the socket is collected is taken out of the in-progress
            // count, so it cannot block TestNLockDown.
            if ( this._state == STATE_OPENING ) {
                ZaldatixSocket.DecrementOpensInProgress();
            }
        }


        if (Logger.isLogging()) Logger.log("src/ZaldatixSocket.java", 524, Logger.Info,
            "finalize() socket " + this.channelNumber);

        // Removal from socketsWithParent is done under channelLock, the same lock
        // getSocketWithParent and setParent use.
        synchronized (channelLock) { removeFromParentList(); }

        try {
            // close returns at once if the socket was already closed; any Throwable from it or
            // from super.finalize is swallowed.
            this.close();
            super.finalize();
        } catch (Throwable t) {
             // Ignore errors
        }
    }

    // -----------------------------------------------------------------------
    public String
    toString()
    {
        if (socketImpl != null) {
            return socketImpl.toString();
        } else {
            // For a channel, the text is host:port as recorded by openConnection.
            return host() + ":" + port();
        }
    }

    // -----------------------------------------------------------------------
    public String
    host()
    {
        return this.host;
    }

    // -----------------------------------------------------------------------
    public int
    port()
    {
        // Returns the recorded port for a channel, or java.net.Socket's port when delegating;
        // getPort below answers the same way.
        if (socketImpl == null) {
            return this.port;
        } else {
            return super.getPort();
        }
    }

    public int
        getPort()
    {
        if (socketImpl == null) {
            return this.port;
        } else {
            return super.getPort();
        }
    }

    // -----------------------------------------------------------------------
    public short
    channelId()
    {
        return this.channelNumber;
    }

    // -----------------------------------------------------------------------
    public byte
    serviceId()
    {
        return this.serviceType;
    }

    // -----------------------------------------------------------------------
    int
    loaderId()
    {
        return ZaldatixConst.getLoaderId();
    }

    // -----------------------------------------------------------------------
    public int getSendBufferSize() throws SocketException {
        // Each option getter throws once the socket is closed, asks the underlying connection when
        // there is one, and otherwise returns a fixed default or the remembered field.
        if(this.isClosed())
            throw new SocketException("Socket is closed");
        if(ncpSocket != null)
        	return ncpSocket.getSendBufferSize();
        else
        	return 32768;
    }

    // -----------------------------------------------------------------------
    public int getReceiveBufferSize() throws SocketException {
        if(this.isClosed())
            throw new SocketException("Socket is closed");
	
		if(ncpSocket != null)
        	return ncpSocket.getReceiveBufferSize();
        else
        	return 32768;
       
    }

    // -----------------------------------------------------------------------
    public int getSoLinger() throws SocketException {
        if(this.isClosed())
            throw new SocketException("Socket is closed");

		if(ncpSocket != null)
        	return ncpSocket.getSoLinger();
        else    
        	return soLinger;
    }

    // -----------------------------------------------------------------------
    public int getSoTimeout() throws SocketException {
        if(this.isClosed())
            throw new SocketException("Socket is closed");
		if(ncpSocket != null)
			return ncpSocket.getSoTimeout();
		else        
        	return soTimeout;
    }

    // -----------------------------------------------------------------------
    public boolean getTcpNoDelay() throws SocketException {
        if(this.isClosed())
            throw new SocketException("Socket is closed");
		if(ncpSocket != null)
        	return ncpSocket.getTcpNoDelay();
        else    
        	return false;
    }

    // -----------------------------------------------------------------------
    public boolean getKeepAlive() throws SocketException {
        if(this.isClosed())
            throw new SocketException("Socket is closed");
		if(ncpSocket != null)
        	return ncpSocket.getKeepAlive();
        else    
        	return false;
    }

    // -----------------------------------------------------------------------
    public boolean getOOBInline() throws SocketException {
        if(this.isClosed())
            throw new SocketException("Socket is closed");
		if(ncpSocket != null)
        	return ncpSocket.getOOBInline();
        else    
        	return false;
    }

    // -----------------------------------------------------------------------
    public int getTrafficClass() throws SocketException {
        if(this.isClosed())
            throw new SocketException("Socket is closed");

		if(ncpSocket != null)
        	return ncpSocket.getTrafficClass();
        else    
        	return 0;
    }
    // -----------------------------------------------------------------------
    public boolean isClosed() {
        return this.closed;
    }

    // -----------------------------------------------------------------------
    public boolean isInputShutdown() {
        return this.inputShutdown;
    }

    // -----------------------------------------------------------------------
    public boolean isOutputShutdown() {
        return this.outputShutdown;
    }

    // -----------------------------------------------------------------------
    public void sendUrgentData(int c) throws IOException {
        // The byte goes through the ordinary channel stream and is silently dropped when there is
        // no output.
        if (output != null)
            this.output.write(c);
    }
    // -----------------------------------------------------------------------
    public void setKeepAlive(boolean on) throws SocketException {
        if(this.isClosed())
            throw new SocketException("Socket is closed");
		if(ncpSocket != null)
        	ncpSocket.setKeepAlive(on);
        // else ignore;
    }

    // -----------------------------------------------------------------------
    public void setOOBInline(boolean on) throws SocketException {
        // Only the closed check has any effect; the value is never applied.
        if(this.isClosed())
            throw new SocketException("Socket is closed");
        // not supported, silently ignored
    }

    // -----------------------------------------------------------------------
    public void setTrafficClass(int tc) throws SocketException {
        if(this.isClosed())
            throw new SocketException("Socket is closed");
		if(ncpSocket != null)
        	ncpSocket.setTrafficClass(tc);
        // else ignore
    }
  // -----------------------------------------------------------------------
    public void shutdownInput() throws SocketException {
        // Only sets the flag, which isInputShutdown reports; reading from the stream is not
        // stopped here.
        if((_state == STATE_CLOSED) || (_state == STATE_CLOSING))
            throw new SocketException("Socket is closed");
        else
            this.inputShutdown = true;
    }

    // -----------------------------------------------------------------------
    public void shutdownOutput() throws SocketException {
        // Shutting down output closes the whole socket, and an IOException from close becomes a
        // SocketException.
        try {
            close();
        } catch(IOException iox) {
            Logger.log("src/ZaldatixSocket.java", 719, Logger.Error,
            "Got an exception when closing the socket: " + iox);
            throw new SocketException(iox.toString());
        }
    }

    // -----------------------------------------------------------------------
    public void setTcpNoDelay(boolean on) throws SocketException {
        if(this.isClosed())
            throw new SocketException("Socket is closed");
		if (ncpSocket != null)
        	ncpSocket.setTcpNoDelay(on);
        // else ignore...
    }

    // -----------------------------------------------------------------------
    public void setReceiveBufferSize(int size) throws SocketException {
        if(this.isClosed())
            throw new SocketException("Socket is closed");
		if (ncpSocket != null)
        	ncpSocket.setReceiveBufferSize(size);
        // else ignore...
    }

    // -----------------------------------------------------------------------
    public void setSendBufferSize(int size) throws SocketException {
        if(this.isClosed())
            throw new SocketException("Socket is closed");
		if (ncpSocket != null)
        	ncpSocket.setSendBufferSize(size);
        //else ignore...
    }

    // -----------------------------------------------------------------------
    public void setSoLinger(boolean on, int n) throws SocketException {
        if(this.isClosed())
            throw new SocketException("Socket is closed");

        // The value is remembered for getSoLinger even when there is no underlying connection.
        if (on)
            this.soLinger = n;
        else
            this.soLinger = 0;

		if (ncpSocket != null)
        	ncpSocket.setSoLinger(on, n);
        // else ignore...
    }

    // -----------------------------------------------------------------------
    public void setSoTimeout(int n) throws SocketException {
        if(this.isClosed())
            throw new SocketException("Socket is closed");

        // Remembered so getSoTimeout can answer when there is no underlying connection.
        this.soTimeout = n;

		if (ncpSocket != null)
        	ncpSocket.setSoTimeout(n);
        // else ignore
    }

    // -----------------------------------------------------------------------
    static int copyChannels(ZaldatixSocket sockets[])
    {
    synchronized(ZaldatixSocket.channelLock) {
        // Must initialize the returned array elements before releasing
        // channelLock so channel will not be closed (i.e. finalized)
        // before we can reference it.
        System.arraycopy(ZaldatixSocket.channels, 0, sockets, 0, ZaldatixSocket.highestSlot + 1);
        return ZaldatixSocket.highestSlot + 1;
        }
    }
    // -----------------------------------------------------------------------
    static boolean hasOpenChannels() {
    synchronized( ZaldatixSocket.channelLock ) {
    	// Any occupied slot means at least one open channel, because close and closeAll lower
    	// highestSlot.
    	return ZaldatixSocket.highestSlot >= 0;
    }
    }
    // -----------------------------------------------------------------------
    static ZaldatixSocket channelForId(short id)
    {
        synchronized (ZaldatixSocket.channelLock) {
            // Example: id 67 maps to slot 3. If slot 3 now holds channel 99 (99 & 31 = 3), the
            // numbers differ and null is returned, so a stale id never reaches a newer channel.
            int hash = id & (MAX_CHANNELS-1);
            ZaldatixSocket socket = ZaldatixSocket.channels[hash];
            if (socket == null || socket.channelNumber != id) {
                return null;
            }
            return socket;
        }
    }
    // -----------------------------------------------------------------------
    static void closeAll(String message)
    {
    if (Logger.isLogging() )
        Logger.log("src/ZaldatixSocket.java", 807, Logger.Info,
            "Close all connections.  " + message);
    // Sets the status to "Error" on every call, including the reset from resetAll.
    ZaldatixConst.setStatus("Error");
    synchronized (ZaldatixSocket.channelLock) {

        for (int i = 0; i <= ZaldatixSocket.highestSlot; i++) {
            if (ZaldatixSocket.channels[i] != null) {
                ZaldatixSocket.channels[i].closingAll = true;

                try
                {
                    // close takes channelLock again, which Java allows on the same thread, and
                    // clears the slot itself; errors are only logged so the loop reaches every
                    // slot.
                    ZaldatixSocket.channels[i].close();
                }
                catch ( Throwable t )
                {
                   if (Logger.isLogging()) {
                        Logger.log("src/ZaldatixSocket.java", 817, Logger.Info,
                            "Exception closing sock: " + t.toString());
               }
                }
            }
        }

        // Forces the table to read as empty even if a close returned early.
        ZaldatixSocket.highestSlot = -1;
    }
    }


    // -----------------------------------------------------------------------
    public static void resetAll()
    {
    ZaldatixSocket.closeAll("Reset");
    }

    // -----------------------------------------------------------------------
    // Resolves a host name to its first IP address
	
	public static byte[] getHostAddress(final String host) throws UnknownHostException
	{
		// Returns the first entry; getAllHostAddresses throws rather than returning an empty list.
		return ZaldatixSocket.getAllHostAddresses(host)[0];
	}
    
	// -----------------------------------------------------------------------
    // Resolves a host name to all its IP addresses
    
	public static byte[][] getAllHostAddresses(final String host) throws UnknownHostException {
		byte[][] ret = null;
		try {
			// Opens a port-0 channel, whose stream replies with a two-byte length followed by
			// four-byte addresses.
			ZaldatixSocket socket = new ZaldatixSocket(host);
			InputStream is = socket.getInputStream();
			boolean error = true;
			int length = ZaldatixStatic.readShort(is);
			// Example: a length of 8 gives two addresses; a length of 0 gives none, error stays
			// true, and resolution fails.
			int num = length / 4;
			if (Logger.isLogging()) {
				Logger.log("src/ZaldatixSocket.java", 846, Logger.Info, "got " + num
						+ " addrs for host: " + host);
			}
			ret = new byte[num][4];
			for (int i = 0; i < num; i++) {
				for (int j = 0; j < 4; j++) {
					ret[i][j] = ZaldatixStatic.readByte(is);
					// The name counts as resolved only if at least one byte of any address is
					// non-zero.
					if (ret[i][j] != 0) {
						error = false;
					}
				}
			}
			socket.close();
			if (error) {
				throw new UnknownHostException("Cannot resolve host " + host);
			}
		} catch (Exception e) {
			// Every failure, including the unresolved case thrown just above, becomes an
			// UnknownHostException with the cause's message appended.
			throw new UnknownHostException("Failed resolving host " + host + " : "
					+ e.getMessage());
		}
		return ret;	}
    
    // -----------------------------------------------------------------------
    // Static helpers to get the remote and local IP addresses of any socket
	
	public static ZaldatixInetAddress getInetAddress(final java.net.Socket sock) {
		// Works on any socket: channels report their stored host, and other sockets have their
		// address wrapped.
		if (sock instanceof ZaldatixSocket) {
			return ((ZaldatixSocket) sock).getZaldatixInetAddress();
		} else {
			return new ZaldatixInetAddress(sock.getInetAddress());
		}
	}
	
	public static ZaldatixInetAddress getLocalAddress(final java.net.Socket sock) {
		if (sock instanceof ZaldatixSocket) {
			// A channel reports the local host, since it has no local endpoint of its own.
			return ZaldatixInetAddress.getLocalHost();
		} else {
			return new ZaldatixInetAddress(sock.getLocalAddress());
		}
	}

	
    // -----------------------------------------------------------------------
static void reportStats()
{
    long curTime = System.currentTimeMillis();
    // Runs at most once every 30 seconds. Example: a call 12 seconds after the last pass returns
    // at once without updating lastStatsCheck.
    if ( curTime - lastStatsCheck < 30*1000 )
        return;
    for (int i=0; i<ZaldatixSocket.MAX_CHANNELS; i++) {
        if ( ZaldatixSocket.channels[i] != null) {
            ZaldatixSocket channel = ZaldatixSocket.channels[i];
            // Logs only channels flagged as pending and clears the flag after logging.
            if ( channel.statsPending ) {
                String logstr = MessageFormat.format(
                    "{0} sent {1} bytes of data, received {2} bytes of data",
                    new Object[] {
                    channel.describe(),
                    new Integer(channel.bytesSent),
                    new Integer(channel.bytesReceived) }
                );
                if (Logger.isLogging()) Logger.log("src/ZaldatixSocket.java", 898, Logger.Summary, logstr);
                channel.statsPending = false;
            }
        }
    }
    lastStatsCheck = curTime;
}
    // -----------------------------------------------------------------------
String
describe()
{
    return MessageFormat.format(
            "Socket #{0} ({1}) to host {2}, port {3}",
            new Object[] {
                new Integer(this.channelNumber),
                new Integer(this.serviceType),
                this.host,
                new Integer(this.port)
            }
        );
}

    public static InterruptedIOException createTimeoutException(String s)
    {
        try {
            // Builds SocketTimeoutException through reflection, and falls back to
            // InterruptedIOException if that class or constructor cannot be loaded.
            Class sockTimeoutEx = Class.forName("java.net.SocketTimeoutException");
            Constructor<?> constructor = sockTimeoutEx.getConstructor(s.getClass());
            Object exception = constructor.newInstance(s);
            if (Logger.isLogging()) Logger.log("src/ZaldatixSocket.java", 922, Logger.Info,
                          "Created a SocketTimeoutException");
            // The cast holds because SocketTimeoutException extends InterruptedIOException.
            return (InterruptedIOException) exception;
        } catch (Exception ce) {
            if (Logger.isLogging()) Logger.log("src/ZaldatixSocket.java", 926, Logger.Info,
                          "Could create a SocketTimeoutException: " + ce + ", " +
                          "returning an InterruptedIOException instead");
        }
        return new InterruptedIOException(s);
    }

    public void masqueradeAsConnected(boolean really)
    {
        // Only these two transitions happen; any other state is left as it is.
        if ( really && _state == STATE_IDLE )
            _state = STATE_CONNECTED;
        else if ( !really && _state == STATE_CONNECTED )
            _state = STATE_IDLE;
    }


    public void setParent(Socket p) {
        // A parent is taken only while the socket is idle and the parent is non-null; otherwise
        // the call does nothing.
        if(p != null && _state == ZaldatixSocket.STATE_IDLE) {
            parent = p;
            synchronized (ZaldatixSocket.channelLock) {
                ZaldatixSocket.socketsWithParent.addElement(this);
            }
        }
    }

    private void removeFromParentList()
    {
        // Only sockets with a parent can be on the list; the first entry with the same reference
        // is removed.
        if ( parent != null ) {
            for ( int i = 0; i < ZaldatixSocket.socketsWithParent.size(); i++ ) {
                if ( this == ZaldatixSocket.socketsWithParent.elementAt(i) ) {
                    ZaldatixSocket.socketsWithParent.removeElementAt( i );
                    break;
                }
            }
        }
    }

    public static ZaldatixSocket getSocketWithParent(Socket p) {
        synchronized (ZaldatixSocket.channelLock) {
            // Matches the parent by reference and returns the first socket found, or null.
            for ( int i = 0; i < ZaldatixSocket.socketsWithParent.size(); i++ ) {
                ZaldatixSocket s = (ZaldatixSocket)ZaldatixSocket.socketsWithParent.elementAt(i);
                if ( s.parent == p )
                    return s;
            }
        }
        return null;
    }

    public boolean isSocketConnected() {
        return _state == ZaldatixSocket.STATE_CONNECTED;
    }
}
