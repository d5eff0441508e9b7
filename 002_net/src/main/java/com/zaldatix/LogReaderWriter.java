/*
 * Writes a size-limited text log that alternates between two files, and opens read or write
 * streams through a platform-specific helper class loaded by reflection. writeLog adds the byte
 * size of each message and line separator to a running count, and calls openLogFile when no writer
 * is open or the count passes MaxLogFileSize. openLogFile closes the current writer and builds a
 * name from the base name, a platform suffix and the current file index. It opens that name
 * through openWriteFileForPlatform, which delegates to openFileForPlatform. The writer, count and
 * flag word are shared state behind synchronized methods, and any failure to open sets the flags
 * to DISABLED_FLAG, after which writes are dropped.
 */
package com.zaldatix;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;

public class LogReaderWriter {
    /**
     * Rotation threshold of 10 * 1024 * 1024 = 10485760 bytes, compared against m_bytesWritten.
     */
    public static final int MaxLogFileSize = 10 * 1024 * 1024;
    String m_fileName;
    String m_subPath;
    /**
     * The low 16 bits hold the file index used in the log name, starting at 1 and alternating with
     * 0; OPENED_FLAG is ORed in while an open is under way, and the whole word is replaced by
     * DISABLED_FLAG once opening fails.
     */
    int m_logFlags = 0x1;
    int m_bytesWritten = 0;
    PrintWriter m_logWriter = null;
    /**
     * Set once a helper class has been loaded and instantiated; while it is non-null, openLogFile
     * skips the fallback file in the user home.
     */
    Class m_helperClass = null;
    /**
     * Byte length of the platform line separator, e.g. 2 for "\r\n" and 1 for "\n"; it stays 1 if
     * reading the property fails.
     */
    int m_lineSeparatorLength = 1;

    private static final int DISABLED_FLAG = 0x10000;
    private static final int OPENED_FLAG = 0x20000;

    public LogReaderWriter(String subPath, String fileName) {
        try {
            m_fileName = fileName;
            m_subPath = subPath;
            m_lineSeparatorLength = Array.getLength(System.getProperty("line.separator").getBytes());
        } catch (Throwable e) {
            System.out.println("LogReaderWriter.LogReaderWriter subPath=\""
                    + subPath + "\" name=\"" + fileName + "\" failed.");
            e.printStackTrace();
        }
    }

    public BufferedInputStream openReadFileForPlatform(String fname) {
        try {
            // A null result casts to null, and a helper returning another type raises
            // ClassCastException, which the catch below turns into a null return.
            Object bis = openFileForPlatform(m_subPath, fname, "openFileToRead");
            return (BufferedInputStream)bis;
        } catch (Throwable e) {
            System.out.println("LogReaderWriter.openReadFileForPlatform compoundName=\""+fname+"\" failed.");
            e.printStackTrace();
        }
        return null;
    }

    public PrintWriter openWriteFileForPlatform(String fname) {
        try {
            Object pw = openFileForPlatform(m_subPath, fname, "openFileToWrite");
            return (PrintWriter)pw;
        } catch (Throwable e) {
            System.out.println("LogReaderWriter.openWriteFileForPlatform compoundName=\""+fname+"\" failed.");
            e.printStackTrace();
        }
        return null;
    }

    public synchronized void writeLog(String msg) {
        try {
            if (m_logFlags == DISABLED_FLAG) {
                return;
            }

            if (null == msg) {
                msg = "";
            }

            // Size is estimated from default-charset bytes; e.g. with a 2-byte separator, a
            // 100-byte message adds 102.
            int msgLength = Array.getLength(msg.getBytes());
            m_bytesWritten += (msgLength + m_lineSeparatorLength);

            // The count is added before the check, so the message that would push the total past
            // the limit goes into the newly opened file, whose count restarts at that message's
            // size.
            if (null == m_logWriter || m_bytesWritten > MaxLogFileSize) {
                openLogFile();
                m_bytesWritten = msgLength + m_lineSeparatorLength;
            }

            // Opening failed, so the count is cleared rather than left to grow while nothing is
            // written.
            if (null == m_logWriter) {
                m_bytesWritten = 0;
                return;
            }

            try {
                m_logWriter.println(msg);
                m_logWriter.flush();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            System.out.println("LogReaderWriter.writeLog msg=\"" + msg + "\" failed.");
            e.printStackTrace();
        }
    }

    public synchronized void closeLog() {
        try {
            // Clearing the count and the writer makes the next writeLog reopen, and because the
            // index was flipped at the last open, that reopen goes to the other file.
            m_bytesWritten = 0;
            if (m_logWriter == null) {
                return;
            }
            try {
                m_logWriter.close();
            } catch (Throwable e) {
            }
            m_logWriter = null;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private synchronized void openLogFile() {
        try {
            if (m_logFlags == DISABLED_FLAG) {
                return;
            }

            // if already opening the log file
            if ( (m_logFlags & OPENED_FLAG) != 0) {
                return;
            }

            // The old writer must be closed before its field is replaced, or its file handle would
            // stay open.
            closeLog();

            // Any platform not detected as Linux, macOS or Solaris gets the "_win" suffix.
            String platform = "_win";
            if (Util.isLinux()) {
                platform = "_linux";
            } else if (Util.isMacOSX()) {
                platform = "_mac";
            } else if (Util.isSolaris()) {
                platform = "_solaris";
            }
            // With base name "app" on Linux and index 1, this yields "app_linux1.log".
            String fname = m_fileName + platform + m_logFlags + ".log"; // add _win, _linux, _mac or _solaris
            m_logFlags |= OPENED_FLAG;
            m_logWriter = openWriteFileForPlatform(fname);
            // The fallback only runs when no helper class was ever loaded; FileOutputStream(File)
            // truncates an existing file, and the PrintWriter flushes on each println.
            if ((m_logWriter == null) && (m_helperClass == null)) {
                File logFile = new File(Util.getUserHome(), fname);
                m_logWriter = new PrintWriter(new FileOutputStream(logFile), true);
            }

            // On success the index flips: after opening "...1.log" it becomes 0, so the next
            // rotation opens "...0.log" and the names alternate between two files.
            if (m_logWriter == null) {
                m_logFlags = DISABLED_FLAG;
            } else {
                m_logFlags &= 0xFFFF; // get rid of OPENED_FLAG
                m_logFlags = 1 - m_logFlags; // alternate between file index 0 and 1
                m_bytesWritten = 0;
            }

        } catch (Throwable e) {
            System.out.println("Opening log file exception m_subPath=\""+m_subPath
                +"\" m_fileName=\""+m_fileName+"\" failed.");
            e.printStackTrace();
            // Any exception while opening also disables logging for the rest of this object's
            // life.
            m_logFlags = DISABLED_FLAG;
        }
    }

    private Object openFileForPlatform(String subPath, String fname, String rwMethod) {
        try {
            String logHelperClass = null;
            // Windows is checked first and split by JVM vendor; an unrecognised platform returns
            // null, which leaves the caller to its fallback.
            if (Util.isWin32()) {
                if (Util.isSunJVM()) {
                    logHelperClass = "com.zaldatix.LogHelperWinSun";
                }
                else {
                    logHelperClass = "com.zaldatix.LogHelperWinMS";
                }
            }
            else if (Util.isMacOSX()) {
                logHelperClass = "com.zaldatix.LogHelperMac";
            }
            else if (Util.isLinux() || Util.isSolaris()) {
                logHelperClass = "com.zaldatix.LogHelperLinux";
            }
            else {
                System.out.println("Unsupported logging platform");
                return null;
            }

            // get the class of the accessor for the platform
            Class classForPlatform = null;
            try {
                classForPlatform = Class.forName(logHelperClass);
            }
            catch(ClassNotFoundException xClassNotFound) {
                System.out.println("Class \"" + logHelperClass + "\" not found");
                xClassNotFound.printStackTrace();
                return null;
            }

            // get the open file method from the helper class
            Method rwMethodObj = null;
            String logMsg = "";
            try {
                String sDummy = new String();
                // Looks up a public method taking two String parameters, matching the (subPath,
                // fname) arguments passed at invoke.
                rwMethodObj = classForPlatform.getMethod(rwMethod, new Class[]{sDummy.getClass(), fname.getClass()});
            }
            catch(NoSuchMethodException xMethod) {
                logMsg = "Class {0} does not have an \'" + rwMethod + "\' method";
                logMsg = MessageFormat.format(logMsg, new Object[]{logHelperClass});
                System.out.println(logMsg);
                xMethod.printStackTrace();
                return null;
            }
            catch(SecurityException xSecurity) {
                logMsg = "Security exception while getting the \'" + rwMethod + "\' method";
                System.out.println(logMsg);
                xSecurity.printStackTrace();
                return null;
            }

            // create an instance of the helper class
            Object oLogHelper;
            try
            {
                // Requires an accessible no-argument constructor; any failure here returns null
                // before m_helperClass is set.
                oLogHelper = classForPlatform.newInstance();
            }
            catch(Exception xInstantiation)
            {
                System.out.println("Failed to instantiate the log helper class.");
                xInstantiation.printStackTrace();
                return null;
            }

            // Recorded before the invoke, so even if the open method fails, openLogFile will not
            // fall back to the user-home file.
            m_helperClass = classForPlatform;

            // invoke the right open method with the log directory and log file name
            try {
                Object logOutput = rwMethodObj.invoke(oLogHelper, new Object[]{subPath, fname});
                return logOutput;
            }
            catch(InvocationTargetException xInvocLog) {
                System.out.println("Crash inside " + logHelperClass + "." + rwMethod + ": " + xInvocLog);
                // Unwraps the reflection wrapper so the helper's own exception is printed.
                Throwable actualException = xInvocLog.getTargetException();
                actualException.printStackTrace();
                return null;
            }
            catch(Exception xLog) {
                System.out.println("Failed to execute \'" + rwMethod);
                xLog.printStackTrace();
                return null;
            }
        } catch (Throwable e) {
            System.out.println("LogReaderWriter.openFileForPlatform subPath=\"" + subPath
                + "\" fname=\"" + fname + "\" rwMethod=\"" + rwMethod + "\" failed.");
            e.printStackTrace();
        }
        return null;
    }
}
