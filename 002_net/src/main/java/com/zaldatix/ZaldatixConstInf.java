/*
 * Declares what an implementing object must supply: name, protocol, host, loader id, debug level,
 * status updates, socket presence, keyed integer lookups and file writers.
 */
package com.zaldatix;

import java.io.PrintWriter;

public interface ZaldatixConstInf
{
    public String getName();
    public String getProtocol();
    public String getIVEHost();
    public int getLoaderId();
    public int getDebugLevel();
    public void setStatus(String st);
    public boolean hasSocket();
    public int getKeyValue(String key);
    public PrintWriter openFileToWrite(String fileName);
}
