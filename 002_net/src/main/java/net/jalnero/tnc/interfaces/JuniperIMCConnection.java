package net.jalnero.tnc.interfaces;

import org.trustedcomputinggroup.tnc.ifimc.IMCConnection;

/**
 * An IMC connection that also carries the IMC parameters of its handshake.
 */
public interface JuniperIMCConnection extends IMCConnection
{
	public void setIMCParams(JuniperIMCParams imcparams);
}
