/*
 * Stand-in for the MS JVM's com.ms.lang.RegKey, an open key of the Windows
 * registry. ZaldatixMSUtils names it as a type and reaches its members by
 * reflection (IE's proxy settings). This registry is a folder named by the
 * system property com.ms.lang.RegKey: key <subkey> under root <root> is the
 * properties file <root>/<subkey, \ as />.properties, one value a line; ints
 * as Integer.decode reads them, binary values in hex ("46 00 ...").
 */
package com.ms.lang;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class RegKey
{
    private final Properties values = new Properties();

    /** Opens the key; a key that does not exist cannot be opened. */
    public RegKey(int root, String subkey, int access) throws IOException
    {
        File file = new File(System.getProperty("com.ms.lang.RegKey"), root + "/" + subkey.replace('\\', '/') + ".properties");
        try (InputStream in = new FileInputStream(file)) {
            values.load(in);
        }
    }

    public int getIntValue(String name) throws IOException
    {
        return Integer.decode(value(name));
    }

    public int getIntValue(String name, int defaultValue) throws IOException
    {
        return values.containsKey(name) ? getIntValue(name) : defaultValue;
    }

    public String getStringValue(String name) throws IOException
    {
        return value(name);
    }

    public String getStringValue(String name, String defaultValue)
    {
        return values.getProperty(name, defaultValue);
    }

    public byte[] getBinaryValue(String name) throws IOException
    {
        String[] hex = value(name).trim().split("[\\s,]+");
        byte[] b = new byte[hex.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex[i], 16);
        return b;
    }

    public void close()
    {
        values.clear();
    }

    private String value(String name) throws IOException
    {
        String v = values.getProperty(name);
        if (v == null)
            throw new IOException("no value " + name);
        return v;
    }
}
