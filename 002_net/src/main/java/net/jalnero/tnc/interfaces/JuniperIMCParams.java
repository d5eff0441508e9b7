package net.jalnero.tnc.interfaces;

/**
 * Parameters an IMC hands to its handshake's connection.
 */
public interface JuniperIMCParams
{
}
