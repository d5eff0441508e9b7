/*
 * Stand-in for the TCG IF-IMC Java binding: the TNC client as an IMC
 * sees it.
 */
package org.trustedcomputinggroup.tnc.ifimc;

import org.trustedcomputinggroup.tnc.TNCException;

public interface TNCC
{
    void reportMessageTypes(IMC imc, long[] supportedTypes) throws TNCException;

    void requestHandshakeRetry(IMC imc, long reason) throws TNCException;
}
