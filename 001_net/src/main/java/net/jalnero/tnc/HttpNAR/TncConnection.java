package net.jalnero.tnc.HttpNAR;

import java.nio.ByteBuffer;
import java.util.Locale;

import net.jalnero.tnc.interfaces.JuniperIMCConnection;
import net.jalnero.tnc.interfaces.JuniperIMCParams;

import org.trustedcomputinggroup.tnc.TNCException;

/**
 * Collects the TNC messages sent by the IMCs and packs them, together
 * with the Accept-Language of the default Locale, into a Diameter AVP batch.
 */
public class TncConnection implements JuniperIMCConnection {

	private final static String cls = "TncConnection: ";
	
	private long mState = 0;
	private long mType = 0;

	private TncHandshake mHandshake = null;

    private boolean mAccumulateMessages = false;

    private JuniperIMCParams mIMCParams = null;

    private DiameterAVPSequence mAvpSequence = new DiameterAVPSequence();

	
	public TncConnection(TncHandshake handshake) {
		mHandshake = handshake;
	}
	
	/**
	 * Adds a message to the accumulated AVP sequence.
	 */
	public void sendMessage(long msgType, byte[] data) throws TNCException {

		// Overwritten on each call, so only the most recent type is kept.
		mType = msgType; // Remember the last message type
		
		try{
            // The type is written as a 4-byte int, keeping only the low 32 bits of msgType. For
            // example a 10-byte message gives a 14-byte payload.
            ByteBuffer buf = ByteBuffer.allocate(4+data.length);
            buf.putInt((int)msgType);
            // The message type is written as a 4-byte prefix,
            // followed immediately by the TNC message data
            buf.put(data);
            DiameterAVP avp = new DiameterAVP(DiameterAVP.RAD_ATTR_FUNK_TNC_INTEGRITY_MESSAGE, 0xC0000000, DiameterAVP.VID_FUNK_SOFTWARE, buf.array());
            mAvpSequence.addAVP(avp);
		}catch(Exception e){
			// Any failure, including null data, is reported as a TNCException with code 9.
			throw new TNCException(e.getMessage(), 9L);
		}
	}
	
	public void requestHandshakeRetry(long reason) throws TNCException {
		if( null != mHandshake )
			mHandshake.retryHandshake();
		else
			NARUtil.logError(cls + "handshake requested on invalid connection: state(" + mState + "), ptr " + mHandshake);
	}

	/**
	 * Messages accumulate until cleared; getAccumulatedMessages does not reset the sequence.
	 */
	public void clear() {
		mAvpSequence.clear();
	}	
	
	/**
	 * Marks the connection as closed.
	 */
	public void close() {
		
		NARUtil.logInfo(cls + "connection closed.");
		mState = 5L; 
	}

	/**
	 * The integrity AVPs are wrapped in a batch AVP. The batch and a language AVP then go into a
	 * payload AVP. Only the language code is sent, for example "Accept-Language: en", encoded in
	 * the platform default charset.
	 */
	public byte[] getAccumulatedMessages() throws TNCException
	{
		Locale locale = Locale.getDefault();
		String acceptLanguage = "Accept-Language: "+locale.getLanguage();
		try{
            DiameterAVP message = new DiameterAVP(DiameterAVP.RAD_ATTR_FUNK_TNC_MESSAGE_BATCH, 0xC0000000, 
                    DiameterAVP.VID_FUNK_SOFTWARE, mAvpSequence.toByteArray());

            DiameterAVPSequence messageList = new DiameterAVPSequence();
            messageList.addAVP(message);
            
            DiameterAVP messageLang = new DiameterAVP(DiameterAVP.RAD_ATTR_FUNK_TNC_TNCC_LANGUAGE, 0xC0000000, 
                    DiameterAVP.VID_FUNK_SOFTWARE, acceptLanguage.getBytes());
            messageList.addAVP(messageLang);
            
            DiameterAVP messageBatch = new DiameterAVP(DiameterAVP.RAD_ATTR_FUNK_TNC_PAYLOAD, 0xC0000000, 
                    DiameterAVP.VID_FUNK_SOFTWARE, messageList.toByteArray());
            return messageBatch.toByteArray();
		}catch(Exception e){
            throw new TNCException(e.getMessage(), 9L);
		}
	}
	
	
	/**
	 * Sets the IMCParams associated with this connection.
	 * 
	 * @param imcHandlerParams IMCParams associated with this connection
	 */
	public void setIMCParams(JuniperIMCParams imcHandlerParams){
		mIMCParams = imcHandlerParams;
	}
	
	public JuniperIMCParams getmIMCParams() {
		return mIMCParams;
	}

}
