package com.zaldatix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Opens the log files on Linux and Solaris for LogReaderWriter, under the
 * user's home directory (in subPath, when one is given).
 */
public class LogHelperLinux
{
    public PrintWriter openFileToWrite(String subPath, String fileName) throws IOException
    {
        File dir = (subPath == null) ? new File(Util.getUserHome()) : new File(Util.getUserHome(), subPath);
        dir.mkdirs();
        return new PrintWriter(new FileOutputStream(new File(dir, fileName)), true);
    }
}
