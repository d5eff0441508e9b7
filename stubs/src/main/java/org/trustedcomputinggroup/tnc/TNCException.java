/*
 * Stand-in for the TCG IF-IMC Java binding (no registry serves it):
 * the exception every IF-IMC call may throw. The result code (1 not
 * initialized, 6 unknown connection, 8 illegal state, 9 other) is
 * taken as the callers give it; none of them reads it back.
 */
package org.trustedcomputinggroup.tnc;

public class TNCException extends Exception
{
    public TNCException(String message, long resultCode)
    {
        super(message);
    }
}
