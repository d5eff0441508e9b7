/*
 * Runs one background writer thread that batches outgoing traffic for the ZaldatixSocket channels
 * into a single request per round and applies the server's per-message replies back to the
 * sockets. gatherMessages queues control messages and then round-robin data blocks into one buffer
 * per service id. sendMessages sends those buffers and keeps the reply body in replyStream, and
 * processReplies matches reply bytes to queued messages by position. After a failed request,
 * sendOk stays false and the next round resends the same buffers. Static methods guarded by
 * writerLock create, restart and stop the shared instance, and a thread exits once it is no longer
 * that instance's current thread.
 */
package com.zaldatix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.Vector;

public class ZaldatixWriter implements Runnable {
	/**
	 * Service ids index msgQueues and msgBuffers directly, so those arrays have MAX_SVC_ID + 1
	 * slots and slot 0 is never used; processReplies rejects any reply id outside this range.
	 */
	public static final int MIN_SVC_ID = 1 ;
	public static final int MAX_SVC_ID = 5 ;

	// Max number of bytes that we will gather into a single message.
	public static final int MAX_GATHER_BYTES = 16000 ;

	// Max number of socket data bytes sent in a single data message.
	public static int maxSocketReadSize = 2100 ;

	/**
	 * The idle writer waits on wakeLock for up to 20 ms between polls; wakeupWriter notifies it so
	 * new work or a stop request is seen sooner.
	 */
	private static Object wakeLock = new Object() ;
	/**
	 * Guards instance, its thread and dead flags, and writeStartTime; shouldThreadDie takes it to
	 * compare the calling thread with the current one.
	 */
	private static Object writerLock = new Object() ;
	private static ZaldatixWriter instance = null ;

	/**
	 * Sent as the seqno of each request; it advances only when gatherMessages collected bytes,
	 * wrapping at 16 bits, and stays the same across resends.
	 */
	private static int seqNo = 0 ;

	/**
	 * The thread this instance treats as current; replacing or clearing it is how other code tells
	 * an older thread to stop.
	 */
	private Thread thread = null ;
	private int connectionId ;
	private int lastSocketIndex = 0 ;
	/**
	 * run clears this before each request and sets it after a successful one, so a false value at
	 * the top of the loop means the last request failed and gathering is skipped.
	 */
	private boolean sendOk = true ;
	// flags whether this thread has died abnormally
	private boolean dead = false ;
	// set to 0 if no write is currently in progress. Otherwise, this is set to
	//  the time that the current write started. The point is to allow us to
	//  determine if a thread is stuck in a write
	private long writeStartTime = 0 ;

	// elements are of type QueuedMessage
	private Vector[] msgQueues = new Vector[MAX_SVC_ID + 1] ;
	// elements are of type ByteArrayOutputStream
	private ByteArrayOutputStream[] msgBuffers = new ByteArrayOutputStream[MAX_SVC_ID + 1] ;

	/**
	 * Snapshot of channels filled by ZaldatixSocket.copyChannels each gather; processReplies and
	 * sendMessages look sockets up in this same snapshot after the request.
	 */
	private ZaldatixSocket[] sockets = new ZaldatixSocket[ZaldatixSocket.MAX_CHANNELS] ;
	/**
	 * Per-round flag marking slots still eligible for data; a slot is cleared when it is empty or
	 * when writeDataMessage returns 0 for it.
	 */
	private boolean[] socketActive = new boolean[ZaldatixSocket.MAX_CHANNELS] ;
	/**
	 * Holds the reply body between sendMessages and processReplies; run closes and nulls it after
	 * processing.
	 */
	private ByteArrayInputStream replyStream = null ;

	/**
	 * Counts consecutive resend attempts for logging and is reset to 0 after a successful request.
	 */
	private static int resendAttempts = 0 ;

	// gives each writer thread a different name
	private static int threadCount = 0 ;

	/**
	 * Only records the connection id; queues and buffers are created lazily by enqueueMessage.
	 */
	private ZaldatixWriter(int connectionId) {
		if (Logger.isLogging())
			Logger.log("src/Writer.java", 49, Logger.Info, "Max writer wait timeout: "
					+ Util.getWriteTimeout()) ;

		this.connectionId = connectionId ;
		for (int i = MIN_SVC_ID; i <= MAX_SVC_ID; i++) {
			msgQueues[i] = null ;
			msgBuffers[i] = null ;
		}
	}

	/**
	 * Stops the current writer thread: clearing instance.thread makes shouldThreadDie true for it,
	 * the wakeup ends its 20 ms wait, and Util.stopThread runs after writerLock is released. A
	 * thread that is no longer alive is just forgotten.
	 */
	static void abort() {
		if (Logger.isLogging())
			Logger.log("src/Writer.java", 805, Logger.Info, "Writer::abort()...") ;

		Thread t = null ;
		synchronized (writerLock) {
			if (instance == null || instance.thread == null) {
				return ;
			}
			if (!instance.thread.isAlive()) {
				instance.thread = null ;
				return ;
			}
			t = instance.thread ;
			instance.thread = null ;
			wakeupWriter() ; // so that we can exit
		}

		Util.stopThread(t) ;
	}

	/**
	 * Appends one message header to the service's batch: it records a QueuedMessage in the queue
	 * and writes the type byte and 2-byte channel id into the buffer, returning the buffer so the
	 * caller can append the body. Queue order equals buffer order, which processReplies relies on
	 * to pair reply j with queue element j. nBytes is the data length later skipped from the
	 * socket's output buffer; control messages pass 0.
	 */
	private ByteArrayOutputStream enqueueMessage(byte type,
			ZaldatixSocket socket, int nBytes) throws IOException {
		byte svcid = socket.serviceId ;

		// Queue and buffer are created together on first use in a round; gatherMessages nulls both
		// at the start of each round.
		if (msgQueues[svcid] == null) {
			msgQueues[svcid] = new Vector() ;
			msgBuffers[svcid] = new ByteArrayOutputStream() ;
		}

		msgQueues[svcid].addElement(new QueuedMessage(type, socket.channelId,
				nBytes)) ;

		ByteArrayOutputStream buf = msgBuffers[svcid] ;
		buf.write(type) ;
		ZaldatixStatic.writeShort(socket.channelId, buf) ;
		return buf ;
	}

	/**
	 * Reports false when there is no instance or thread, when the thread has died (the reference
	 * is then cleared), or when the current request started at least Util.getWriteTimeout() ms
	 * ago. writeStartTime is 0 while no request is in progress, so an idle writer passes; with a
	 * 30000 ms timeout and a request started 31000 ms ago, the result is false.
	 */
	static boolean checkStatus() {
		if (Logger.isLogging())
			Logger.log("src/Writer.java", 823, Logger.Info, "checkWriterStatus...") ;

		synchronized (writerLock) {
			if (instance == null || instance.thread == null)
				return false ;

			if (!instance.thread.isAlive()) {
				instance.thread = null ;
				return false ;
			}

			long ts = System.currentTimeMillis() ;
			if (instance.writeStartTime != 0) {
				if ((ts - instance.writeStartTime) >= Util.getWriteTimeout()) {
					if (Logger.isLogging())
						Logger.log("src/Writer.java", 839, Logger.Info,
								"Writer exceeds max write wait timeout of "
										+ Util.getWriteTimeout()) ;
					return false ;
				}
			}
			return true ;
		}
	}

	/**
	 * Applies one reply byte to a data message: 0 accepts the block, so its nBytes are dropped
	 * from the head of outputBuffer; 11 accepts and asks the channel to stop; 12 rejects and asks
	 * it to stop, leaving the bytes so a later gather sends them again; any other code destroys
	 * the socket. Waiters on the socket are notified after each handled code, and destroy runs
	 * after the socket lock is released.
	 */
	private void handleDataReply(QueuedMessage msg, byte reply, ZaldatixSocket socket) {
		boolean closeit = false ;
		synchronized (socket) {
			// Decremented for every reply, matching the increment in writeDataMessage, whatever
			// the socket state.
			socket.dataBlockCount-- ;
			// On a failed or destroyed socket the usual codes, even a rejection, only drain the
			// bytes, while an unknown code still leads to destroy.
			if (socket._state == ZaldatixSocket.STATE_FAILED
					|| socket._state == ZaldatixSocket.STATE_DESTROYED) {
				if (reply == 0
						|| reply == 11
						|| reply == 12) {
					if (Logger.isLogging())
						Logger.log("src/Writer.java", 652, Logger.Info, "Chan"
								+ socket.channelId + ": ignore data reply (closed) "
								+ reply) ;
					socket.outputBuffer.skip(msg.nBytes) ;
					socket.notifyAll() ;
					return ;
				}
				closeit = true ;
			} else if (reply == 0) {
				if (Logger.isLogging())
					Logger.log("src/Writer.java", 661, Logger.Info, "Chan"
							+ socket.channelId + ": removing " + msg.nBytes
							+ " bytes from write buffer") ;

				socket.outputBuffer.skip(msg.nBytes) ;
				socket.notifyAll() ;
			} else if (reply == 11) {
				if (Logger.isLogging())
					Logger.log("src/Writer.java", 668, Logger.Info, "Chan"
							+ socket.channelId + ": removing " + msg.nBytes
							+ " bytes from write buffer"
							+ " and suspending channel") ;
				socket.outputBuffer.skip(msg.nBytes) ;

				if (Logger.isLogging())
					Logger.log("src/Writer.java", 683, Logger.Info,
							"Got Msg.ReplyAcceptedStop, gotResume = "
									+ socket.gotResume + ", dataBlocks = "
									+ socket.dataBlockCount) ;

				// A resume that arrived while data was in flight cancels this stop; gotResume is
				// cleared at the start of each round in writeControlMessages.
				if (socket.gotResume == false) {
					if (Logger.isLogging())
						Logger.log("src/Writer.java", 690, Logger.Info, "Chan"
								+ socket.channelId + ": ignoring suspend command since "
								+ "we got a resume command during the time " + "that we were "
								+ "sending data to the server, which"
								+ " probably indicates that the resume "
								+ "beat the stop back to the client") ;
					socket.suspended = true ;
				}
				socket.notifyAll() ;
			} else if (reply == 12) {
				if (Logger.isLogging())
					Logger.log("src/Writer.java", 696, Logger.Info, "Chan"
							+ socket.channelId + ": write rejected, suspending channel") ;

				if (Logger.isLogging())
					Logger.log("src/Writer.java", 701, Logger.Info,
							"Got Msg.ReplyRejectedStop, gotResume = "
									+ socket.gotResume + ", dataBlocks = "
									+ socket.dataBlockCount) ;

				if (socket.gotResume == false) {
					if (Logger.isLogging())
						Logger.log("src/Writer.java", 708, Logger.Info, "Chan"
								+ socket.channelId + ": ignoring suspend command since "
								+ "we got a resume command during the time " + "that we were "
								+ "sending data to the server, which"
								+ " probably indicates that the resume "
								+ "beat the reject back to the client") ;
					socket.suspended = true ;
				}
				if (Logger.isLogging())
					Logger.log("src/Writer.java", 715, Logger.Info | Logger.Summary, MessageFormat
							.format(
									"{0} sending {1} bytes failed due to data conjestion. Resend later.",
									new Object[] { socket.describe(), new Integer(socket.bytesInFlight) })) ;
				socket.notifyAll() ;

			} else {
				closeit = true ;
			}
		}
		if (closeit)
			socket.destroy() ;
	}

	/**
	 * Queues the control messages one socket needs this round and returns their encoded size,
	 * which gatherMessages counts against MAX_GATHER_BYTES. An idle socket gets an Open; a failed
	 * or destroyed socket, or a closing one with an empty output buffer, gets a Close and is
	 * destroyed after the lock is released; other sockets may get Suspend, Resume, Ack and Sync
	 * messages.
	 */
	private int writeControlMessages(ZaldatixSocket socket)
			throws IOException {
		int totalLen = 0 ;

		// Decide which control messages to queue while holding the socket lock.
		boolean closed = false ;
		synchronized (socket) {
			// Data offsets in writeDataMessage are measured from the head of outputBuffer, and
			// accepted bytes were already skipped there, so starting at 0 sends again anything not
			// yet accepted.
			socket.bytesInFlight = 0 ;
			socket.dataBlockCount = 0 ;
			socket.gotResume = false ;

			ByteArrayOutputStream buf = null ;
			if (socket._state == ZaldatixSocket.STATE_IDLE) {
				if (Logger.isLogging())
					Logger.log("src/Writer.java", 244, Logger.Info, "Chan"
							+ socket.channelId + ": sending Open message") ;
				socket._state = ZaldatixSocket.STATE_OPENING ;
				// Port 0 selects message type 8 with no port fields; otherwise type 0 carries the
				// port and a zero int after the host name.
				if (socket.port != 0)
					buf = enqueueMessage((byte) 0, socket, 0) ;
				else
					buf = enqueueMessage((byte) 8, socket, 0) ;
				ZaldatixStatic.writeInt(ZaldatixConst.getLoaderId(), buf) ;
				ZaldatixStatic.writeShort((short) socket.hostName.length(), buf) ;
				ZaldatixStatic.writeBytes(socket.hostName.getBytes(), buf) ;
				if (socket.port != 0) {
					ZaldatixStatic.writeShort(socket.port, buf) ;
					ZaldatixStatic.writeInt(0, buf) ;
					// Counts header 3, loader id 4, host length 2, the host, port 2 and int 4; for
					// a 9-character host that is 24 bytes, or 18 without the port fields.
					totalLen += 1 + 2 + socket.hostName.length() + 2 + 4 + 2 + 4 ;
				} else
					totalLen += 1 + 2 + socket.hostName.length() + 2 + 4 ;
			} else if (socket._state >= ZaldatixSocket.STATE_FAILED
					|| (socket._state == ZaldatixSocket.STATE_CLOSING
							&& socket.outputBuffer.available() == 0)) {
				if (Logger.isLogging())
					Logger.log("src/Writer.java", 272, Logger.Info, "Chan"
							+ socket.channelId + ": sending Close message") ;
				// A closing socket is closed only once its output buffer is empty, so pending data
				// goes out first; states at or above STATE_FAILED close at once.
				buf = enqueueMessage((byte) 1, socket, 0) ;
				closed = true ;
				totalLen += 3 ;
			}

			// A closing channel gets no further control messages.
			if (!closed) {
				// Suspend and Resume use hysteresis: suspend when fewer than 10000 bytes are free
				// in the input buffer, resume only once more than 40000 are free, so the channel
				// does not flip every round.
				int freeSpace = socket.inputBuffer.free() ;
				if (socket.suspendSent) {
					if (freeSpace > 40000) {
						if (Logger.isLogging())
							Logger.log("src/Writer.java", 300, Logger.Info, "Chan"
									+ socket.channelId + ": sending Resume message") ;

						buf = enqueueMessage((byte) 3, socket, 0) ;
						socket.suspendSent = false ;
						totalLen += 3 ;
					}
				} else {
					if (freeSpace < 10000) {
						if (Logger.isLogging())
							Logger.log("src/Writer.java", 312, Logger.Info, "Chan"
									+ socket.channelId + ": sending Suspend message") ;
						socket.suspendSent = true ;
						buf = enqueueMessage((byte) 2, socket, 0) ;
						totalLen += 3 ;
					}
				}

				// Acknowledges expectedSeqNo - 1 masked to 16 bits, so expectedSeqNo 0 gives
				// 65535; it is sent only when it differs from the last value sent.
				if (socket.expectedSeqNoAcked != socket.expectedSeqNo) {
					if (Logger.isLogging())
						Logger.log("src/Writer.java", 322, Logger.Info, "Chan"
								+ socket.channelId + ": sending Ack message for seqNo "
								+ ((socket.expectedSeqNo - 1) & 0xffff)) ;

					socket.expectedSeqNoAcked = socket.expectedSeqNo ;
					buf = enqueueMessage((byte) 4, socket, 0) ;
					ZaldatixStatic.writeShort((socket.expectedSeqNo - 1) & 0xffff, buf) ;
					totalLen += 5 ;
				}

				// A non-negative resyncSeqNo requests one Sync message, and setting it back to -1
				// keeps it from repeating next round.
				if (socket.resyncSeqNo >= 0) {
					if (Logger.isLogging())
						Logger.log("src/Writer.java", 332, Logger.Info, "Chan"
								+ socket.channelId + ": sending Sync message for seqNo "
								+ socket.resyncSeqNo) ;

					buf = enqueueMessage((byte) 5, socket, 0) ;
					ZaldatixStatic.writeShort(socket.resyncSeqNo, buf) ;
					totalLen += 1 + 4 ;
					socket.resyncSeqNo = -1 ;
				}
			}
		}
		// destroy is called outside the socket lock, as in handleDataReply.
		if (closed)
			socket.destroy() ;
		return totalLen ;
	}

	/**
	 * Queues at most one data message for a connected or closing, unsuspended socket and returns
	 * its encoded size, 5 header bytes plus payload, or 0 when nothing can be sent. The payload
	 * starts at offset bytesInFlight so it follows blocks already queued this round; bytes leave
	 * outputBuffer only when a reply skips them. With 3000 bytes available, 2100 in flight and
	 * spaceLeft 2100, it sends 900 bytes and returns 905.
	 */
	private int writeDataMessage(ZaldatixSocket socket, int spaceLeft)
			throws IOException {
		synchronized (socket) {
			if (socket._state == ZaldatixSocket.STATE_CONNECTED
					|| socket._state == ZaldatixSocket.STATE_CLOSING) {
				if (socket.suspended) {
					// The channel is suspended, so no more data can be sent.
					return 0 ;
				}

				int nToWrite = socket.outputBuffer.available() - socket.bytesInFlight ;
				if (nToWrite == 0)
					return 0 ;

				if (nToWrite > spaceLeft)
					nToWrite = spaceLeft ;

				if (Logger.isLogging())
					Logger.log("src/Writer.java", 369, Logger.Info, "Chan"
							+ socket.channelId + ": sending Data message with bytes "
							+ nToWrite) ;

				ByteArrayOutputStream buf = enqueueMessage((byte) 6,
						socket, nToWrite) ;
				ZaldatixStatic.writeShort(nToWrite, buf) ;
				socket.outputBuffer.writeTo(socket.bytesInFlight, nToWrite, buf) ;
				socket.dataBlockCount++ ;
				socket.bytesInFlight += nToWrite ;
				return 1 + 2 + 2 + nToWrite ;
			} else {
				return 0 ;
			}
		}
	}

	/**
	 * Builds the batch for one request and reports whether it holds any bytes. Queues from the
	 * previous round are dropped, control messages for every socket come next, and data is then
	 * taken one block per socket per pass until MAX_GATHER_BYTES is reached or a pass adds
	 * nothing. Only a non-empty batch advances seqNo, so 65535 becomes 0.
	 */
	private boolean gatherMessages() throws IOException {
		int nBytes = 0 ;

		for (int i = MIN_SVC_ID; i <= MAX_SVC_ID; i++) {
			msgQueues[i] = null ;
			msgBuffers[i] = null ;
		}

		int nSockets = ZaldatixSocket.copyChannels(sockets) ;
		for (int i = 0; i < nSockets; i++) {
			ZaldatixSocket socket = sockets[i] ;
			if (socket == null)
				socketActive[i] = false ;
			else {
				socketActive[i] = true ;
				nBytes += writeControlMessages(socket) ;
			}
		}

		// Each pass starts after the socket that last sent data: with 3 sockets and
		// lastSocketIndex 1, it visits 2, 0 then 1.
		int k = lastSocketIndex ;
		for (;;) {
			// Try to max out the number of writes we might wind up having
			//  against any particularly socket.  This depends on writes not
			//  being suspended.  This keeps a particular highly active channel
			//  from getting too much in the way of round-robin treatment.
			boolean wroteSomething = false ;

			for (int i = 0; i < nSockets; i++) {
				if (nBytes >= MAX_GATHER_BYTES)
					break ;

				if (++k >= nSockets)
					k = 0 ;

				// Sockets that returned 0 are skipped for the rest of the round.
				if (socketActive[k] == false)
					continue ;

				ZaldatixSocket socket = sockets[k] ;
				// Payload room is the smaller of the batch space left and maxSocketReadSize; at
				// 15000 bytes gathered, spaceLeft is 1000.
				int spaceLeft = MAX_GATHER_BYTES - nBytes ;
				if (spaceLeft > maxSocketReadSize)
					spaceLeft = maxSocketReadSize ;

				int ret = writeDataMessage(socket, spaceLeft) ;
				if (ret == 0)
					socketActive[k] = false ;
				else {
					lastSocketIndex = k ;
					nBytes += ret ;
					wroteSomething = true ;
				}
			}

			if (nBytes >= MAX_GATHER_BYTES || wroteSomething == false)
				break ;
		}

		if (nBytes > 0)
			seqNo = ((seqNo + 1) & 0xffff) ;

		return nBytes > 0 ;
	}

	/**
	 * Applies the reply to an Open message: 6 is ignored, 0 moves an opening socket to
	 * STATE_CONNECTED and wakes its waiters, and any other code is logged, marks the socket failed
	 * and destroys it, with distinct messages for codes 8 and 5.
	 */
	private void handleOpenReply(QueuedMessage msg, byte reply, ZaldatixSocket socket) {
		if (reply == 6) {
			return ;
		}

		if (reply != 0) {
			// open failures are always logged
			if (reply == 8) {
				if (Logger.isLogging() || true) {
					Logger.log("src/Writer.java", 596, Logger.Error | Logger.Summary, MessageFormat
							.format(
									"Open connection to {0}, port {1} denied, please check with your admin.",
									new Object[] { socket.hostName,
											new Integer(socket.port) })) ;
				}
			} else if (reply == 5) {
				if (Logger.isLogging() || true) {
					Logger
							.log(
									"src/Writer.java",
									601,
									Logger.Error | Logger.Summary,
									MessageFormat
											.format(
													"Open connection to {0}, port {1} denied. Bad host, it may not be resolvable on the IVE, please check with your admin",
													new Object[] { socket.hostName,
															new Integer(socket.port) })) ;
				}
			} else {
				if (Logger.isLogging() || true) {
					Logger.log("src/Writer.java", 607, Logger.Error | Logger.Summary, MessageFormat
							.format(
									"Open connection to {0}, port {1} failed, code {2}.",
									new Object[] { socket.hostName,
											new Integer(socket.port), new Integer(reply) })) ;
				}
			}
			socket.failed = true ;
			socket.destroy() ;
			return ;
		}
		synchronized (socket) {
			// A socket that has left STATE_OPENING in the meantime is not moved to connected.
			if (socket._state == ZaldatixSocket.STATE_OPENING) {
				socket._state = ZaldatixSocket.STATE_CONNECTED ;
				socket.notifyAll() ;
			}
			return ;
		}
	}

	/**
	 * Reads an overall status byte that must be 0, the connection id, and a service count equal to
	 * the number sent; then for each service its id, a count, a status byte 0 and one reply byte
	 * per queued message in queue order. Any mismatch throws IOException, which run handles by
	 * closing all channels. Each reply byte is dispatched by message type; other control messages
	 * destroy the socket on a non-zero reply.
	 */
	private void processReplies(int nServices) throws IOException {
		byte status = ZaldatixStatic.readByte(replyStream) ;
		if (status != 0)
			throw new IOException("Post overall status: " + status) ;

		if (ZaldatixStatic.readInt(replyStream) != connectionId)
			throw new IOException("Mis match on connection ids") ;

		if (ZaldatixStatic.readByte(replyStream) != nServices)
			throw new IOException("Bad block count") ;

		for (int i = 0; i < nServices; i++) {
			byte svcid = ZaldatixStatic.readByte(replyStream) ;

			// Validity checking of message ids.
			if (svcid < MIN_SVC_ID || svcid > MAX_SVC_ID || msgQueues[svcid] == null)
				throw new IOException("Bad svcid in reply") ;

			short count = ZaldatixStatic.readShort(replyStream) ;
			status = ZaldatixStatic.readByte(replyStream) ;
			// The count is one more than the reply bytes that follow: for 4 queued messages the
			// server must report 5.
			if (status != 0 || count != msgQueues[svcid].size() + 1)
				throw new IOException("Bad byte count in reply") ;

			if (Logger.isLogging())
				Logger.log("src/Writer.java", 560, Logger.Info, "Processing "
						+ (count - 1) + " replies") ;

			for (int j = 0; j < count - 1; j++) {
				byte reply = ZaldatixStatic.readByte(replyStream) ;
				QueuedMessage msg = (QueuedMessage) msgQueues[svcid].elementAt(j) ;
				// The socket is taken from the gather snapshot by the low five bits of the queued
				// channel id.
				int chan = msg.chan & 0x1f ;
				ZaldatixSocket socket = sockets[chan] ;

				if (Logger.isLogging())
					Logger.log("src/Writer.java", 569, Logger.Info, "Reply " + j
							+ " for msg type " + msg.type + " has reply " + reply) ;
				if (socket == null
						|| socket._state == ZaldatixSocket.STATE_DESTROYED) {
					if (Logger.isLogging())
						Logger.log("src/Writer.java", 571, Logger.Info,
								"Reply of destroyed socket: " + chan) ;
				}
				if (msg.type == 0
						|| msg.type == 8) {
					handleOpenReply(msg, reply, socket) ;
					continue ;
				} else if (msg.type == 6) {
					handleDataReply(msg, reply, socket) ;
					continue ;
				} else {
					if (reply != 0) {
						if (Logger.isLogging())
							Logger.log("src/Writer.java", 580, Logger.Info,
									"Got error reply: " + reply + " for channel: "
											+ msg.chan) ;
						socket.destroy() ;
					}
				}
			}
		}
	}

	/**
	 * Drops the instance and restarts sequence numbering at 0 without taking writerLock, unlike
	 * clearInstance.
	 */
	static void reset() {
		instance = null ;
		seqNo = 0 ;
	}

	/**
	 * With no instance, shouldThreadDie becomes true for any running writer thread.
	 */
	static void clearInstance() {
		synchronized (writerLock) {
			instance = null ;
		}
	}

	/**
	 * Replaces the writer thread of the existing instance: an old thread is retired by clearing
	 * instance.thread, waking it and calling Util.stopThread, then a new daemon thread in the
	 * watcher's thread group runs the instance. A dead instance is left alone until start clears
	 * its flag, and failures are only logged.
	 */
	static void startThread() {
		if (instance == null) {
			if (Logger.isLogging())
				Logger.log("src/Writer.java", 770, Logger.Info,
						"No writer created yet. Cannot restart thread") ;
			return ;
		}
		synchronized (writerLock) {
			if (instance.dead) {
				// wait for reader to start first
				if (Logger.isLogging())
					Logger.log("src/Writer.java", 775, Logger.Info,
							"Waiting for reader to start first") ;
				return ;
			}
			try {
				Thread wthread = instance.thread ;
				if (wthread != null) {
					instance.thread = null ;
					wakeupWriter() ;
					Util.stopThread(wthread) ;
				}
				if (Logger.isLogging())
					Logger.log("src/Writer.java", 785, Logger.Info,
							"Starting writer thread...") ;
				// threadCount makes each thread name distinct and grows only after a successful
				// start.
				String name = "==>" + ZaldatixConst.getLoaderId() + " " + (threadCount) ;
				wthread = new Thread(Watcher.watcher().threadGroup(), instance, name) ;
				instance.thread = wthread ;
				// A new thread starts with no request in progress, so checkStatus does not time it
				// out from an earlier thread's request.
				instance.writeStartTime = 0 ;
				wthread.setDaemon(true) ;
				wthread.start() ;
				threadCount++ ;
				if (Logger.isLogging())
					Logger.log("src/Writer.java", 795, Logger.Info,
							"Writer thread started " + wthread) ;
			} catch (Throwable t) {
				if (Logger.isLogging())
					Logger.log("src/Writer.java", 797, Logger.Info,
							"Caught throwable: " + t) ;

			}
		}
	}

	/**
	 * Loops gather, send, then process replies until shouldThreadDie. With nothing gathered it
	 * waits up to 20 ms on wakeLock, so new data is picked up within that delay or at once on
	 * wakeupWriter. Gather or reply errors close all channels and end the thread; a send error
	 * marks the instance dead, sets a status string and reports WRITER_ERROR to the watcher.
	 */
	public void run() {
		for (;;) {

			if (shouldThreadDie())
				break ;

			try {
				// When the previous request failed, gathering is skipped so the same buffers,
				// queues and seqNo are resent.
				if (sendOk && !gatherMessages()) {
					synchronized (wakeLock) {
						try {
							wakeLock.wait(20) ;
						} catch (Exception e) {
							wakeLock.notifyAll() ;
						}
					}
					continue ;
				}

			} catch (Exception xx) {
				if (shouldThreadDie())
					break ;
				ZaldatixSocket.closeAllAndLog("Exception during message gather: "
						+ xx.getMessage()) ;
				return ;
			}

			int nServices = 0 ;
			try {
				// sendOk is cleared before sending so a throw leaves it false for the resend.
				if (!sendOk) {
					if (Logger.isLogging())
						Logger.log(
								"src/Writer.java",
								139,
								Logger.Info | Logger.Summary,
								MessageFormat
										.format(
												"Previous message send unsuccessful. Resending messages, attempt {0} ...",
												new Object[] { new Integer(++resendAttempts) })) ;
				} else
					sendOk = false ;

				nServices = sendMessages() ;
				sendOk = true ;
				if (resendAttempts > 0) {
					if (Logger.isLogging())
						Logger.log("src/Writer.java", 146,
								Logger.Info | Logger.Summary, "Resend succeeded.") ;
					resendAttempts = 0 ;
				}

			} catch (Throwable t) {
				if (Logger.isLogging())
					Logger.log("src/Writer.java", 157, Logger.Info,
							"sendMsg throwable: " + t.getMessage()) ;

				if (shouldThreadDie()) {
					// We got an exception and we should die, be silent about
					// it.
					break ;
				}
				instance.sendOk = false ;
				// For one named delegate, a failed overall status sets close; other errors, and
				// all errors with other delegates, set Error.
				if (ZaldatixConst.getDelegate() != null
						&& "meetingd".equals(ZaldatixConst.getDelegate().getName())) {
					if (t.getMessage().startsWith("No route")) {
						ZaldatixConst.setStatus("Error") ;
					} else if (t.getMessage().startsWith("Post overall status")) {
						ZaldatixConst.setStatus("close") ;
					} else {
						ZaldatixConst.setStatus("Error") ;
					}
				} else
					ZaldatixConst.setStatus("Error") ;
				// Tell my reader that it's over.
				synchronized (writerLock) {
					if (Logger.isLogging())
						Logger.log("src/Writer.java", 174, Logger.Info,
								"Waiting for new reader...") ;

					// While dead is set, startThread refuses to start a new writer; start clears
					// the flag.
					instance.dead = true ;
				}
				// Let the watcher know that the error came from me.
				Watcher.wantAction("sendMsg error", Watcher.WRITER_ERROR) ;
				break ;
			}

			// sendMessages returns 0 when nothing was queued, and then there is no reply to read.
			if (nServices > 0) {
				try {
					processReplies(nServices) ;
					replyStream.close() ;
				} catch (Exception xx) {
					if (shouldThreadDie())
						break ;
					instance.sendOk = false ;
					ZaldatixSocket.closeAllAndLog("Exception in processReplies: "
							+ xx.getMessage()) ;
					return ;
				}
				replyStream = null ;
			}

		}

		if (Logger.isLogging())
			Logger.log("src/Writer.java", 198, Logger.Info, "Writer exiting...") ;

		synchronized (writerLock) {
			try {
				if (Logger.isLogging())
					Logger.log("src/Writer.java", 201, Logger.Info, "Writer exits") ;

				// Wake anything waiting on the writer lock.
				writerLock.notifyAll() ;
			} catch (Exception xx) {}
		}
	}

	/**
	 * Sends the gathered batch and reads the reply, returning the number of services sent or 0 if
	 * nothing is queued. The body is a service count byte, then per service its id byte, a 2-byte
	 * length equal to buffer size plus 2, a 2-byte message count and the buffer. One service with
	 * 3 messages in a 40-byte buffer gives 1 + 1 + 2 + 2 + 40 = 46 bytes, with 42 in the length
	 * field.
	 */
	private int sendMessages() throws IOException {
		int nValid = 0 ;
		int totalMsgs = 0 ;
		for (int i = MIN_SVC_ID; i <= MAX_SVC_ID; i++) {
			if (msgBuffers[i] != null) {
				nValid++ ;
				if (msgQueues[i] == null) {
					if (Logger.isLogging())
						Logger.log("src/Writer.java", 441, Logger.Info,
								"_msgs[] array inconsistency: " + i) ;
					msgBuffers[i] = null ;
				} else
					totalMsgs += msgQueues[i].size() ;
			}
		}

		if (nValid == 0 || totalMsgs == 0) {
			if (Logger.isLogging())
				Logger.log("src/Writer.java", 449, Logger.Info, "No messages to send") ;

			return 0 ;
		}

		// set the writeStartTime. If a previous write is still running, just
		//  use the previous write's startTime.
		synchronized (writerLock) {
			if (writeStartTime == 0)
				writeStartTime = System.currentTimeMillis() ;
			else if (Logger.isLogging())
				Logger.log("src/Writer.java", 458, Logger.Info,
						"Some previous writing not finished: " + writeStartTime) ;
		}

		URLConnection urlConn = Util.openURL("/jw?con="
				+ connectionId + "&seqno=" + seqNo, true, true) ;

		OutputStream os = urlConn.getOutputStream() ;
		int outLen = 0 ;
		os.write(nValid) ;
		outLen++ ;
		for (int i = MIN_SVC_ID; i <= MAX_SVC_ID; i++) {
			if (msgBuffers[i] == null)
				continue ;

			os.write(i) ;
			outLen++ ;
			ZaldatixStatic.writeShort(msgBuffers[i].size() + 2, os) ;
			outLen += 2 ;
			ZaldatixStatic.writeShort(msgQueues[i].size(), os) ;
			outLen += 2 ;
			msgBuffers[i].writeTo(os) ;
			outLen += msgBuffers[i].size() ;
		}

		if (Logger.isLogging())
			Logger.log("src/Writer.java", 485, Logger.Info, "Writer send "
					+ totalMsgs + " messages, total bytes: " + outLen) ;

		os.flush() ;
		os.close() ;

		// Traffic counters and per-socket bytesSent are updated once the body is written, before
		// the reply is read, and statsPending is set on each socket that had data in flight.
		ZaldatixSocket._nBytesOut += outLen ;
		ZaldatixSocket._nChunksOut++ ;
		for (int i = 0; i < ZaldatixSocket.MAX_CHANNELS; i++) {
			ZaldatixSocket socket = sockets[i] ;
			if (socket != null && socket.bytesInFlight > 0) {
				socket.bytesSent += socket.bytesInFlight ;
				socket.statsPending = true ;
				if (resendAttempts > 0 && Logger.isLogging()) {
					Logger.log("src/Writer.java", 503, Logger.Info | Logger.Summary,
							MessageFormat.format("{0} resend {1} bytes succeeded", new Object[] {
									socket.describe(), new Integer(socket.bytesInFlight) })) ;
				}

			}
		}

		// Wait for the reply
		InputStream is = urlConn.getInputStream() ;

		String type = urlConn.getContentType() ;
		// A reply that is not octet-stream means the session has expired
		if (type.compareTo("application/octet-stream") != 0) {
			ZaldatixConst.setStatus("Expired") ;
			Util.reset() ;
			throw new IOException("Session timeout") ;
		}
		int len = urlConn.getContentLength() ;
		// A negative length, as URLConnection reports when the length is unknown, is rejected
		// because readReply needs an exact byte count.
		if (len < 0) {
			is.close() ;
			throw new IOException("Bad reply length: " + len) ;
		}
		byte[] reply = readReply(is, len) ;
		is.close() ;
		replyStream = new ByteArrayInputStream(reply) ;
		// Cleared only after the whole reply is read; a throw above leaves it set, so checkStatus
		// keeps measuring from the first attempt.
		writeStartTime = 0 ; // successfully wrote all messages
		return nValid ;
	}

	// Reads the reply body, growing the buffer only as bytes actually arrive.
	private static byte[] readReply(InputStream is, int len) throws IOException {
		// Reads exactly len bytes in chunks of up to 4096 and throws if the stream ends early; for
		// len 10000 with full reads that is 4096, 4096 and 1808. A len of 0 returns an empty array
		// without reading.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 4096)) ;
		byte[] chunk = new byte[4096] ;
		int remaining = len ;
		while (remaining > 0) {
			int n = is.read(chunk, 0, Math.min(remaining, chunk.length)) ;
			if (n < 0)
				throw new IOException("Unexpected end of reply") ;
			out.write(chunk, 0, n) ;
			remaining -= n ;
		}
		return out.toByteArray() ;
	}

	/**
	 * Accepts sizes up to 15800, keeping at least 200 bytes of MAX_GATHER_BYTES beyond one data
	 * payload; a larger size is printed to standard output and ignored.
	 */
	public static void setMaxSocketReadSize(int size) {
		if (size + 200 > MAX_GATHER_BYTES) {
			System.out
					.println("setMaxSocketReadSize size is too big: " + size) ;
			return ;
		}
		maxSocketReadSize = size ;
	}

	/**
	 * Creates the shared writer on first call; later calls update the connection id, clear a dead
	 * flag and either wake a live thread or start a new one. startThread runs while writerLock is
	 * held, which works because Java monitors are reentrant, and a stale thread is stopped after
	 * the lock is released.
	 */
	static void start(int connectionId) {
		if (Logger.isLogging())
			Logger.log("src/Writer.java", 736, Logger.Info,
					"start writer with connection id " + connectionId) ;

		Thread oldThread = null ;
		synchronized (writerLock) {
			if (instance != null) {
				instance.connectionId = connectionId ;
				if (instance.dead) {
					instance.dead = false ;
				}
				Thread wthread = instance.thread ;
				if (wthread != null && wthread.isAlive())
					ZaldatixWriter.wakeupWriter() ;
				else {
					oldThread = wthread ;
					instance.thread = null ;
					startThread() ;
				}
			} else {
				instance = new ZaldatixWriter(connectionId) ;
				startThread() ;
			}
		}

		if (oldThread != null)
			Util.stopThread(oldThread) ;
	}

	/**
	 * True once the instance is gone or another thread has been made current; run checks this each
	 * loop and after each error.
	 */
	static boolean shouldThreadDie() {
		synchronized (writerLock) {
			boolean shouldDie = (instance == null || Thread.currentThread() != instance.thread) ;
			if (shouldDie && Logger.isLogging())
				Logger.log("src/Writer.java", 92, Logger.Info, "thisThreadShouldDie: "
						+ Thread.currentThread().getName()) ;

			return shouldDie ;
		}
	}

	/**
	 * Only notifies; the writer rechecks its state after it wakes.
	 */
	static void wakeupWriter() {
		synchronized (wakeLock) {
			try {
				wakeLock.notifyAll() ;
			} catch (Exception xx) {
				if (Logger.isLogging())
					Logger.log("src/Writer.java", 67, Logger.Info, "wakeup() : " + xx) ;

			}
		}
	}
}
