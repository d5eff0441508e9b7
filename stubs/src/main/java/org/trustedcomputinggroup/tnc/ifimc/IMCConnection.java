/*
 * Stand-in for the TCG IF-IMC Java binding: the connection an IMC
 * sends its messages on.
 */
package org.trustedcomputinggroup.tnc.ifimc;

import org.trustedcomputinggroup.tnc.TNCException;

public interface IMCConnection
{
    void sendMessage(long messageType, byte[] message) throws TNCException;

    void requestHandshakeRetry(long reason) throws TNCException;
}
