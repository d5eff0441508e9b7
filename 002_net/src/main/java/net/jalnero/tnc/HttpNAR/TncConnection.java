/*
 * Collects the IMC messages bound for the TNCS and packs them into nested Diameter AVPs for
 * sending. Each sendMessage call appends one integrity-message AVP to a shared sequence.
 * getAccumulatedMessages serializes that sequence into a batch AVP, adds a language AVP, and wraps
 * both in one payload AVP. It leaves the sequence intact, so clear must be called before the next
 * round or earlier messages are sent again.
 */
package net.jalnero.tnc.HttpNAR;

import java.nio.ByteBuffer;
import java.util.Locale;

import net.jalnero.tnc.interfaces.JuniperIMCConnection;
import net.jalnero.tnc.interfaces.JuniperIMCParams;

import org.trustedcomputinggroup.tnc.TNCException;

/*
 * Collects the IMC messages for the TNCS as Diameter AVPs and wraps
 * them, together with the Accept-Language, into a single AVP.
 */
public class TncConnection implements JuniperIMCConnection {
	private final static String cls = "TncConnection: ";
    private long                mState    = 0;
    private TncHandshake        mHandshake = null;
    private JuniperIMCParams    mIMCParams = null;
    private DiameterAVPSequence mAvpSequence = null;
	
    public TncConnection(TncHandshake handshake) {
        mHandshake = handshake;
        mAvpSequence = new DiameterAVPSequence();
    }

    public void sendMessage(long messageType, byte[] message) throws TNCException {
        try {
        	// Prepend the message type to the message
        	ByteBuffer bb = ByteBuffer.allocate(4 + message.length);
        	// The cast keeps only the low 32 bits of the long type.
        	bb.putInt((int)messageType);
        	bb.put(message);
        	// Add the message to the AvpSequence
        	mAvpSequence.addAVP(new DiameterAVP(DiameterAVP.RAD_ATTR_FUNK_TNC_INTEGRITY_MESSAGE, 0xC0000000, DiameterAVP.VID_FUNK_SOFTWARE, bb.array()));
		} catch (Exception e) {
			// Any failure, including a null message array, is rethrown as a TNCException.
			throw new TNCException(e.getMessage(), 9L);
		}
    }

    public void requestHandshakeRetry(long reason)
            throws TNCException {
        // The reason argument is ignored, and with no handshake the request is only logged.
        if (null != mHandshake) {
            mHandshake.retryHandshake();
        } else {
            NARUtil.logError(  new StringBuffer(cls)
                                .append("handshake requested on ")
                                .append("invalid connection: state(").append(mState)
                                .append("), ptr ").append(mHandshake).toString());
        }
    }

    public void clear() {
        mAvpSequence.clear();
    }

    public void close() {
        NARUtil.logInfo(new StringBuffer(cls).append("connection closed.").toString());
        // Only the state changes; queued messages and the handshake are kept.
        mState = 5L;
    }
    
    public byte[] getAccumulatedMessages ()  throws TNCException {
		// Get the locale specific language string
		Locale loc = Locale.getDefault();
		// Only the language code is sent, e.g. "Accept-Language: en" for an English default
		// locale.
		String acceptlang = "Accept-Language: " + loc.getLanguage();
		try {
			DiameterAVP avp = new DiameterAVP(DiameterAVP.RAD_ATTR_FUNK_TNC_MESSAGE_BATCH, 0xC0000000, DiameterAVP.VID_FUNK_SOFTWARE, mAvpSequence.toByteArray());
			DiameterAVPSequence messageList = new DiameterAVPSequence();
			messageList.addAVP(avp);
			// getBytes uses the platform default charset.
			messageList.addAVP(new DiameterAVP(DiameterAVP.RAD_ATTR_FUNK_TNC_TNCC_LANGUAGE, 0xC0000000, DiameterAVP.VID_FUNK_SOFTWARE, acceptlang.getBytes()));

			DiameterAVP messageAVP = new DiameterAVP(DiameterAVP.RAD_ATTR_FUNK_TNC_PAYLOAD, 0xC0000000, DiameterAVP.VID_FUNK_SOFTWARE, messageList.toByteArray());

			return messageAVP.toByteArray();
		} catch (Exception e) {
			throw new TNCException(e.getMessage(), 9L);
		}
	
    }
    
    public void setIMCParams(JuniperIMCParams imcparams) {
		this.mIMCParams = imcparams;
	}

    public JuniperIMCParams getmIMCParams() {
		return mIMCParams;
	}
}
