package net.jalnero.tnc.interfaces;

import org.trustedcomputinggroup.tnc.ifimc.TNCC;

/**
 * The TNCC callback interface as the NAR and the IMC modules extend it:
 * logging into the NAR's log, and the class loader for bundled IMCs.
 */
public interface JuniperTNCC extends TNCC
{
	public void logError(String msg);

	public void logWarning(String msg);

	public void logNormal(String msg);

	public void logDetail(String msg);

	public void logDebug(String msg);

	public ClassLoader getClassloader();
}
