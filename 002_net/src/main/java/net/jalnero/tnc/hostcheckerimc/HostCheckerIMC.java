/*
 * Implements the IF-IMC callbacks for the host checker. It registers one message type, opens each
 * handshake by sending a policy request, and answers each incoming message by running a
 * HostChecker and sending back its report. A message may arrive zlib-compressed behind a
 * "COMPRESSED:" header. It may instead carry "REMEDIATE:" actions, which are run without a reply.
 * HCUtil logging is switched on in initialize and off in terminate.
 */
package net.jalnero.tnc.hostcheckerimc;

import java.util.zip.Inflater;

import net.jalnero.tnc.interfaces.JuniperTNCC;

import org.trustedcomputinggroup.tnc.TNCException;
import org.trustedcomputinggroup.tnc.ifimc.IMC;
import org.trustedcomputinggroup.tnc.ifimc.IMCConnection;
import org.trustedcomputinggroup.tnc.ifimc.TNCC;

public class HostCheckerIMC implements IMC {

	private static final String cls = "HostCheckerIMC: ";
	private static final String zipPrefix = "COMPRESSED:";
	private static final String remedPrefix = "REMEDIATE:";

	/**
	 * The only message type reported to the TNCC, used both for the request and for the report.
	 */
	public static final long FUNK_MESSAGE_TYPE_0 = 361238L;
	
	public HostCheckerIMC() {
	}

	/**
	 * Called when a batch of messages from an IMV ends.
	 */
	public void batchEnding(IMCConnection c) throws TNCException {

	}

	/**
	 * This method is called when a handshake begins.
	 */
	public void beginHandshake(IMCConnection conn) throws TNCException {
		HCUtil.logInfo(cls + "new handshake");

		// The "\0" makes the request end with a zero byte in its payload.
		conn.sendMessage(FUNK_MESSAGE_TYPE_0, "policy request\0".getBytes());
	}

	/**
	 * Notifies IMC that handshake processing is beginning and requests that the
	 * IMC report its supported message types.
	 */
	public void initialize(TNCC tncc) throws TNCException {
		JuniperTNCC juniperTncc = null;

		try {
			// Any other TNCC implementation fails the cast and leaves juniperTncc null, so HCUtil
			// discards all log output; message-type registration still proceeds.
			juniperTncc = (JuniperTNCC) tncc;
		}
		catch(ClassCastException cce) {
			// ignore
		}

		HCUtil.startLogging(juniperTncc);

		// Report message types

		tncc.reportMessageTypes(this, new long[] {
				FUNK_MESSAGE_TYPE_0
			});

		HCUtil.logInfo(cls + "initialized");
	}

	/**
	 * This method is called when the state of a connection changes.
	 */
	public void notifyConnectionChange(IMCConnection conn, long newState)
			throws TNCException {
		HCUtil.logInfo(cls + "connection state changed to " + newState);
	}

	/**
	 * This method is called when the IMC receives a message from an IMV.
	 */
	public void receiveMessage(IMCConnection conn, long messageType,
							   byte[] message) throws TNCException {
		HCUtil.logInfo(cls + "receive message type " + messageType);
		try {	
			String messageStr;
			// The prefix test decodes the whole message with the default charset; uncompressed
			// text ends at the first zero byte.
			if(new String(message).startsWith(zipPrefix)) {
				messageStr = uncompressMessage(message);
			}
			else {
				messageStr = HCUtil.byteArrayToString(message);
			}

			HCUtil.logInfo(messageStr);
			
			HostChecker hc = new HostChecker();
	
			// A remediation message builds a throwaway policy with a fixed id and runs its actions
			// if any were parsed. Nothing is sent back.
			if(messageStr.startsWith(remedPrefix)) {
				HCUtil.logInfo(cls + "performing remediation.");

				String policyData = messageStr.substring(remedPrefix.length());	

				HCPolicy p = new HCPolicy(hc, "Policy ID");
				p.parseRemediationActions(policyData);
				if(p.hasRemediation()) {
					p.doRemediation();
				}
			}
			else {
				// The report goes out only after run returns normally. Any exception is logged and
				// rethrown as a TNCException with result code 9, so no report is sent.
				hc.run(messageStr);
				conn.sendMessage(FUNK_MESSAGE_TYPE_0, hc.getReport());	
	
				HCUtil.logInfo(cls + "sending response:");
				HCUtil.logInfo(HCUtil.byteArrayToString(hc.getReport()));
			}
		}
		catch(Exception e) {
			HCUtil.logException(e);
			HCUtil.logInfo(cls + "caught exception; Report will not be sent.");

			throw new TNCException(e.getMessage(), 9L);
		}	
	}

	/**
	 * This method is called to notify the IMC to perform any necessary
	 * clean-up procedures.
	 */
	public void terminate() throws TNCException {
		HCUtil.logInfo(cls + "terminated.");
		HCUtil.stopLogging();
	}

	/**
	 * Expects "COMPRESSED:<decimal original length>:<zlib data>"; "COMPRESSED:120:..." gives
	 * startIdx 11 and origLength 120, with inflation starting after the second colon. The header
	 * must be single-byte text so that string indexes match byte offsets. Format problems are
	 * logged and return an empty string, and a non-numeric length throws NumberFormatException.
	 */
	String uncompressMessage(byte[] data) throws Exception
	{
		String result = "";

		String zipHeaderString = new String(data);

		int startIdx = zipPrefix.length();

		int sepIdx = zipHeaderString.indexOf(':', startIdx);

		if(sepIdx < 0) {
			HCUtil.logError(cls + "Invalid message format, missing `:' after original length.");
		}
		else {
			int origLength = Integer.parseInt(zipHeaderString.substring(startIdx, sepIdx));

			if(0 >= origLength) {
				HCUtil.logError(cls + "Invalid message format, bogus original length: " + origLength);
			}
			else if(data.length <= (sepIdx + 1)){
				HCUtil.logError(cls + "Invalid message format, missing compressed data");		
			}
			else {
				byte[] origBuffer = new byte[origLength];

		        Inflater inflater = new Inflater();

				inflater.setInput(data, sepIdx + 1, data.length - sepIdx - 1);

				// One inflate call must produce exactly origLength bytes; a shorter result counts
				// as a format error.
				if(origLength != inflater.inflate(origBuffer)) {
					HCUtil.logError(cls + "Invalid message format, original length does not match uncompressed length.");
				}
				else {
					result = HCUtil.byteArrayToString(origBuffer);
				} 
				inflater.end();
			}
		}
		return result;
	}
}
