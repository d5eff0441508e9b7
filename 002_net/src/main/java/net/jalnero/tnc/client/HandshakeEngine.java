package net.jalnero.tnc.client;

import net.jalnero.tnc.interfaces.JuniperIMCConnection;
import net.jalnero.tnc.interfaces.JuniperIMCParams;

import org.trustedcomputinggroup.tnc.TNCException;
import org.trustedcomputinggroup.tnc.ifimc.IMCConnection;

/**
	This class implements a Handshake 'Session' in the TNC Client.
	An instance of this class is created for each connection that is
	notified to the TNC Client.  When new messages arrive at a connection
	they are forwarded to the HandshakeEngine instance for that connector

	When messages are received at the 'connection', the receiveMessage()
	method is called.  This method dispatches the message to each 
	installed IMC that registered for its message type.  The dispatch
	is synchronous.
		
*/
public class HandshakeEngine
	implements IMCConnection
{
	private static final String cls = "HandshakeEngine: ";
	
	// The handshake connection to the NAR
	private IMCConnection mNARConnection = null;
	
	// A snapshot of the installed IMCs
	private Object [] mIMCSnapshot;

	// The last state received
	private long mState = 0;

	// IMCs may only send messages while this is true
	private boolean mAccumulateMessages = false;

	public HandshakeEngine(
		IMCConnection connection,
		IMCCollection imcs 
		) 
	{
		mNARConnection = connection;
		// The snapshot is fixed at construction, so IMCs installed or marked bad later do not
		// change which IMCs this connection dispatches to.
		mIMCSnapshot = imcs.makeSnapshot();
	}

	/**
	 * IMCs are handed this engine as their connection, so every IMC send passes through here.
	 * Sends are accepted only while a beginHandshake, receiveMessage or batchEnding dispatch is
	 * running, never during notifyConnectionChange or between calls.
	 */
	public void sendMessage(long messageType, byte[] message_bytes)
	throws TNCException 
	{
		if ( ! mAccumulateMessages ) {
			throw new TNCException("Invalid connection state.", 8L );
		} else {
			mNARConnection.sendMessage(messageType, message_bytes);  
		}
	}

	public void requestHandshakeRetry(long reason) throws TNCException {
	
		// 5 is the "delete" connection state
		if ( 5L == mState ) {
			// Refused once notifyConnectionChange has recorded the delete state.
			throw new TNCException("Can not request handshake retry on deleted connection.", 8L);
		}
		mNARConnection.requestHandshakeRetry(reason);
	}

	public void beginHandshake(IMCConnection connection)
	throws TNCException
	{
		mNARConnection = connection;
		// Allow the IMCs to send messages.
		mAccumulateMessages = true;
		// call beginHandshake for each IMC 
		for ( int i = 0; i < mIMCSnapshot.length; i++) {
			IMCModule imc = (IMCModule) mIMCSnapshot[i];
			// A failing IMC is logged and the loop moves on, so one IMC cannot keep the others
			// from starting their handshake.
			try {
				imc.getInterface().beginHandshake(this);
			} catch (TNCException tnce) {
				TNCCUtil.logError(cls + "beginHandshake of `" + imc.getName() + "' returned with error \"" + tnce.getMessage() + "\"");
				TNCCUtil.logException(tnce);
			}
		}
		mAccumulateMessages = false;
	}
	public void receiveMessage(
		IMCConnection connection, 
		long messageType,
		byte[] message_bytes
		)
	throws TNCException  
	{
		// if there is an exception thrown by receiveMessage() of an IMC, we
		// continue handling the other IMCs. 

		try {

			// Each call replaces the stored connection, so IMC sends go to the connection given in
			// the most recent call.
			mNARConnection = connection;
			// Allow the IMCs to send messages.
			mAccumulateMessages = true;
			
			for( int i = 0; i < mIMCSnapshot.length; i++ ) {
				IMCModule imc = (IMCModule) mIMCSnapshot[i];
				// IMCs that did not register this type, including those that never reported any
				// types, are skipped.
				if ( imc.isRegisteredMessageType(messageType) ) {
					try {
						imc.getInterface().receiveMessage(this, messageType, message_bytes);
					} catch (TNCException tnce) {
						TNCCUtil.logError(cls + "receiveMessage of `" + imc.getName() + 
							"' returned with error \"" + tnce.getMessage() + "\"");
						TNCCUtil.logException(tnce);
					}
				}
			}
		} catch (Exception e) {
			// Any other exception from the dispatch reaches the NAR as a TNCException.
			throw new TNCException ( e.getMessage(), 9L );
		}
		
		mAccumulateMessages = false;
	}

	public void notifyConnectionChange(
		IMCConnection connection,
		long state
		)
	throws TNCException
	{
		mState = state;
		mNARConnection = connection;
		
		for ( int i = 0; i < mIMCSnapshot.length; i++) {
			IMCModule imc = (IMCModule) mIMCSnapshot[i];
			try {
				imc.getInterface().notifyConnectionChange(this, state);
			} catch (TNCException tnce) {
					TNCCUtil.logError(cls + "notifyConnectionChange of `" + imc.getName() + 
							"' returned with error \"" + tnce.getMessage() + "\"");
					TNCCUtil.logException(tnce);
			}
		}
	}
	//! Calls each IMC's batchEnding() method
	public void batchEnding(IMCConnection connection) 
	throws TNCException 
	{
		// Allow the IMCs to send messages.
		mAccumulateMessages = true;
		
		mNARConnection = connection;
		
		for ( int i = 0; i < mIMCSnapshot.length; i++) {
			IMCModule imc = (IMCModule) mIMCSnapshot[i];
			try {
				imc.getInterface().batchEnding(this);
			} catch (TNCException tnce) {
				TNCCUtil.logError(cls + "batchEnding of `" + imc.getName() + 
							"' returned with error \"" + tnce.getMessage() + "\"");
				TNCCUtil.logException(tnce);
			}
		}
		
		mAccumulateMessages = false;
	}
	public void setIMCParams(JuniperIMCParams imcp) {
		// The parameters are dropped without notice unless the current connection is a
		// JuniperIMCConnection.
		if ( mNARConnection instanceof JuniperIMCConnection ) {
			((JuniperIMCConnection) mNARConnection).setIMCParams(imcp);
		}
	}
} // class HandshakeEngine
