/*
 * Stand-in for the TCG IF-IMC Java binding: the calls a TNC client
 * makes on an Integrity Measurement Collector.
 */
package org.trustedcomputinggroup.tnc.ifimc;

import org.trustedcomputinggroup.tnc.TNCException;

public interface IMC
{
    void initialize(TNCC tncc) throws TNCException;

    void terminate() throws TNCException;

    void notifyConnectionChange(IMCConnection c, long newState) throws TNCException;

    void beginHandshake(IMCConnection c) throws TNCException;

    void receiveMessage(IMCConnection c, long messageType, byte[] message) throws TNCException;

    void batchEnding(IMCConnection c) throws TNCException;
}
