package net.jalnero.tnc.HttpNAR;

/**
 * Base64 coding of the TNC messages posted to and read from the IVE.
 */
public class Base64 {
    public static String byteArrayToBase64(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] base64ToByteArray(String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
