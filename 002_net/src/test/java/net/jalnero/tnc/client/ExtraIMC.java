package net.jalnero.tnc.client;

import net.jalnero.tnc.interfaces.JuniperTNCC;

import org.trustedcomputinggroup.tnc.TNCException;
import org.trustedcomputinggroup.tnc.ifimc.IMC;
import org.trustedcomputinggroup.tnc.ifimc.IMCConnection;
import org.trustedcomputinggroup.tnc.ifimc.TNCC;

/** An IMC of another vendor, as a tnc_config line names it: logs what the handshake hands it. */
public class ExtraIMC implements IMC {
	private JuniperTNCC mTncc;

	public void initialize(TNCC tncc) throws TNCException {
		mTncc = (JuniperTNCC) tncc;
		tncc.reportMessageTypes(this, new long[] { 361238L });
		mTncc.logNormal("ExtraIMC: initialized");
	}

	public void beginHandshake(IMCConnection c) throws TNCException {
		mTncc.logNormal("ExtraIMC: begin handshake");
	}

	public void receiveMessage(IMCConnection c, long type, byte[] message) throws TNCException {
		mTncc.logNormal("ExtraIMC: received " + message.length + " bytes of type " + type);
	}

	public void batchEnding(IMCConnection c) throws TNCException {
	}

	public void notifyConnectionChange(IMCConnection c, long state) throws TNCException {
		mTncc.logNormal("ExtraIMC: connection state " + state);
	}

	public void terminate() throws TNCException {
	}
}
