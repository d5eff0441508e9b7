/*
 * Keeps one shared logger that writes formatted lines to local log files and to the Windows
 * console, and can also upload them over HTTPS to a server. Every static entry point first loads
 * the log level once from the server, then formats the message and hands it to logMessage.
 * logMessage writes the line locally and, when upload is enabled, appends it to an in-memory
 * LogOutputStream. A low-priority background thread drains that stream in chunks of up to
 * POST_SIZE bytes and posts each chunk. checkRestart and stopThread let callers replace a stuck
 * poster or stop it; threadLock, notifyLock and STATIC_LOCK guard the shared posting state.
 */
package com.zaldatix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.StringTokenizer;

public class Logger implements Runnable {

    /**
     * Largest chunk sent in one post; the stream also wakes the poster early once this many bytes
     * are buffered.
     */
    static final int POST_SIZE  = 200000;
    /**
     * A post running longer than this is treated as stuck by checkRestart; the run loop also stops
     * once its failure back-off passes it.
     */
    static final int POST_TIMEOUT_MS  = 60000;
    /**
     * Writes are dropped once more than this many bytes wait in the stream, so a server that
     * cannot be reached cannot grow memory without limit.
     */
    static final int MAX_BUFFER_SIZE = 2 * POST_SIZE;
    static final int MAX_CONSOLE_LINES = 10000;
    /**
     * Level bits are combined with a bitwise OR; Error and Console lines reach the console even
     * when logging is off.
     */
    public static final int Data = 1;
    public static final int Info = 2;
    public static final int Error = 4;
    public static final int Console = 8;
    public static final int Summary = 16;

    private static final String POST_PATH = "/dana/cs/ncpupload.cgi";
    private static final String FILE_NAME = "src/Logger.java";

    private static Object STATIC_LOCK = new Object();
    /**
     * Single shared instance behind all the static methods; the constructor is private.
     */
    private static Logger INSTANCE = new Logger();
    private static int threadCounter = 0;
    private static ThreadGroup threadGroup = null;
    /**
     * Negative sentinels for logLevel; any other negative value also makes loadLogLevel fetch the
     * level again.
     */
    private static final int LEVEL_NOT_LOADED  = -1;
    private static final int LEVEL_LOADING     = -2;

    /**
     * The low 16 bits enable local logging (any value above zero), and the high 16 bits enable
     * uploading; for example 0x00010002 does both, and masking with 0xFFFF leaves 0x0002, which
     * keeps local logging and ends uploads.
     */
    int logLevel = LEVEL_NOT_LOADED;
    Thread thread = null;
    Object notifyLock = new Object();
    Object threadLock = new Object();
    String threadName = null;

    LogOutputStream outputStream = null;
    /**
     * True only while postLog has an HTTP request in flight; checkRestart uses it with
     * postStartTime to spot a hung post.
     */
    boolean posting = false;
    long postStartTime = 0;
    /**
     * Holds the chunk being sent; it is kept after a failed post, so the next attempt resends the
     * same bytes rather than reading new ones.
     */
    byte[] postBuffer = null;
    int postLength;

    LogReaderWriter m_logWriter = null;
    LogReaderWriter m_summaryWriter = null;
    String m_fileName = "dsJava";
    String m_subPath = "Java Secure Application Manager";
    boolean m_configured = false;
    int m_consoleLinesPrinted = 0;

    /**
     * Returns false while the level is being fetched, so logging done inside that fetch cannot
     * start a second fetch.
     */
    public static boolean isLogging() {
        if(INSTANCE.logLevel == LEVEL_LOADING) {
            return false;
        }

        INSTANCE.loadLogLevel();
        return (INSTANCE.logLevel > 0);
    }

    public static void log(String fileName, int lineNum, int level, String message)
    {
        // Same re-entrancy guard as isLogging: calls made while the server fetch runs are silently
        // dropped.
        if(INSTANCE.logLevel == LEVEL_LOADING) {
            return;
        }

        INSTANCE.loadLogLevel();
        INSTANCE.logMessage(fileName, lineNum, level, message);
    }

    public static void log(String fileName, int lineNum, Throwable t)
    {
        if(INSTANCE.logLevel == LEVEL_LOADING) {
            return;
        }

        INSTANCE.loadLogLevel();
        INSTANCE.logThrowable(fileName, lineNum, t);
    }

    public static void log
        ( String fileName, int lineNum, int level, String message, Object[] replaceValues)
    {
        if(INSTANCE.logLevel == LEVEL_LOADING) {
            return;
        }

        INSTANCE.loadLogLevel();
        // MessageFormat substitutes {n} placeholders, for example "Got {0} of {1}" with 3 and 4
        // gives "Got 3 of 4"; integers are formatted with locale grouping, so 12345 may appear as
        // "12,345".
        message = MessageFormat.format(message, replaceValues);
        log(fileName, lineNum, level, message);
    }

    public static void log(String fileName, int lineNum, int level, String message, int replaceValue)
    {
        if(INSTANCE.logLevel == LEVEL_LOADING) {
            return;
        }

        INSTANCE.loadLogLevel();
        message = MessageFormat.format(message, new Object[]{new Integer(replaceValue)});
        INSTANCE.logMessage(fileName, lineNum, level, message);
    }

    public static void log
        (String fileName, int lineNum, int level, String message, int value1, int value2)
    {
        if(INSTANCE.logLevel == LEVEL_LOADING) {
            return;
        }

        INSTANCE.loadLogLevel();
        message = MessageFormat.format(message, new Object[]{new Integer(value1), new Integer(value2)});
        INSTANCE.logMessage(fileName, lineNum, level, message);
    }

    public static void log
        (String fileName, int lineNum, int level, String message, int value1, int value2, int value3)
    {
        if(INSTANCE.logLevel == LEVEL_LOADING) {
            return;
        }

        INSTANCE.loadLogLevel();
        message = MessageFormat.format( message, new Object[]{new Integer(value1),
            new Integer(value2), new Integer(value3)} );
        INSTANCE.logMessage(fileName, lineNum, level, message);
    }

    public static void setConfigurationPath(String subPath, String fileName) {
        // Only the first call takes effect; later calls are ignored, even before any writer has
        // been created.
        if (!INSTANCE.m_configured) {
            INSTANCE.m_fileName = fileName;
            INSTANCE.m_subPath = subPath;
            INSTANCE.m_configured = true;
        }
    }

    public static int setConfigurationLevel(int level) {
        int oldLevel = INSTANCE.logLevel;

        // Callers cannot leave the logger stuck in the loading state; that value becomes "not
        // loaded", so the next log call fetches the level from the server again.
        if (level == LEVEL_LOADING) {
            level = LEVEL_NOT_LOADED;
        }
        INSTANCE.logLevel = level;
        return oldLevel;
    }

    static void stopLogThread() {
        INSTANCE.stopThread(false);
    }

    static void restartCheck() {
        INSTANCE.checkRestart();
    }

    static void notifyPoster() {
        // Wakes the poster only when a retained chunk or buffered bytes exist, avoiding empty
        // wake-ups.
        if(INSTANCE.hasPendingData()) {
            INSTANCE.wakeUp();
        }
    }

    private Logger()
    {

    }

    void loadLogLevel()
    {
        // The level is set to LEVEL_LOADING before the server call so that any log call made
        // during the fetch returns early instead of recursing here.
        if((logLevel < 0) && (logLevel != LEVEL_LOADING))
        {
            logLevel = LEVEL_LOADING;

            Util.getLogSettingFromServer();
            logLevel = Util.getLogLevel();
        }
    }

    public void finalize()
    {
        stopThread(false);
        closeLogs();
    }

    private boolean startThread()
    {
        // STATIC_LOCK serialises thread creation with logMessage and checkRestart, so only one
        // poster is started at a time.
        synchronized(STATIC_LOCK)
        {
            try
            {
                // The stream survives thread restarts; only resetState discards it and the data it
                // holds.
                if(outputStream == null)
                {
                    outputStream = new LogOutputStream(this, this);
                }

                int threadId = ZaldatixConst.getLoaderId();
                // Each thread gets a name made of the loader id and an increasing counter, for
                // example "+++3 0", then "+++3 1" after a restart.
                threadName = "+++" + threadId + " " + threadCounter++;

                if(threadGroup == null)
                {
                    threadGroup = new ThreadGroup("Logger " + threadId);
                }

                thread = new Thread(threadGroup, this, threadName);
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();

                return true;
            }
            catch(Throwable e)
            {
                // Any failure, including failure to create the thread, is reported only through
                // the false return; callers here ignore it.
                return false;
            }
        }
    }

    private void stopThread(boolean dead)
    {
        Thread t = null;
        // The running thread is taken and cleared under threadLock; the run loop tests whether it
        // is still the current thread and leaves once it is not.
        synchronized(threadLock)
        {
            if(thread == null)
            {
                return;
            }

            writeLog(FILE_NAME, 307, Logger.Info, "Stop logging thread");
            if(!thread.isAlive())
            {
                thread = null;
                return;
            }

            t = thread;
            thread = null;
        }

        // On a normal stop the poster gets one extra wake-up and a yield to send pending data; a
        // stop with dead set to true skips this.
        if(!dead)
        {
            if(hasPendingData())
            {
                synchronized(notifyLock)
                {
                    notifyLock.notifyAll();
                }
                Thread.yield();
            }
        }

        Util.stopThread(t, 30);
    }

    private void checkRestart()
    {
        synchronized(STATIC_LOCK)
        {
            if(thread == null)
            {
                return;
            }

            // When uploading is now disabled and nothing is waiting, the poster has no work left,
            // so it is stopped without a final flush.
            if(!canPost() && !hasPendingData())
            {
                stopThread(true);
                return;
            }
        }

        boolean restart = false;
        long currentTime = System.currentTimeMillis();
        synchronized(threadLock)
        {
            if(!posting)
            {
                return;
            }

            if(postStartTime == 0)
            {
                return;
            }

            // A post counts as stuck only when one is in flight and started more than
            // POST_TIMEOUT_MS ago.
            if((currentTime - postStartTime) > POST_TIMEOUT_MS)
            {
                restart = true;
            }
        }

        if(restart)
        {
            writeLog(FILE_NAME, 346, Logger.Error, "Logging thread needs restart");
            // The old thread is detached rather than joined; once thread no longer points to it,
            // its run loop exits without calling resetState.
            synchronized(STATIC_LOCK)
            {
                stopThread(true);
                startThread();
            }
        }
    }

    static boolean canPost()
    {
        synchronized(STATIC_LOCK)
        {
            if(INSTANCE.logLevel == LEVEL_LOADING)
            {
                return false;
            }

            INSTANCE.loadLogLevel();

            // Uploading needs both a set bit in the high 16 bits of the level and an open socket
            // as reported by ZaldatixConst.
            if(((INSTANCE.logLevel & 0xFFFF0000) > 0) && ZaldatixConst.hasSocket())
            {
                return true;
            }

            return false;
        }
    }

    boolean hasPendingData()
    {
        synchronized(threadLock)
        {
            // A chunk kept after a failed post counts as pending even when the stream is empty.
            if(postBuffer != null)
            {
                return true;
            }

            if(outputStream != null)
            {
                return (outputStream.available() > 0);
            }

            return false;
        }
    }

    private void wakeUp()
    {
        // Notify the post thread that something must be posted
        synchronized(notifyLock)
        {
            notifyLock.notifyAll();
        }
    }

    private static String formatLine
        ( String fileName, int lineNum, String message )
    {
        // Only the part before the first slash is removed, for example "src/Logger.java" becomes
        // "Logger.java".
        int fnPos = fileName.indexOf('/');
        if (fnPos >= 0) {
            fileName = fileName.substring(fnPos + 1);
        }
        // Names are fitted to 16 columns: "Logger.java" (11 characters) gets 5 leading spaces, and
        // longer names keep only their first 16 characters.
        int indent = 16 - fileName.length();
        if (indent > 0) {
            String saveName = fileName;
            fileName = "";
            for (int fi = 0; fi < indent; fi++) fileName += " ";
            fileName += saveName;
        }
        else {
            if (indent < 0) fileName = fileName.substring(0, 16);
        }

        return MessageFormat.format( "{0}:{1} ({2})[{3}] {4}",
            new Object[]
            {
                fileName,
                Util.padNumber(lineNum, 3),
                Util.getTimestamp(),
                Util.fillString( Util.threadName(), 16),
                message
            }
        );
    }

    private void logThrowable(String fileName, int lineNum, Throwable e)
    {
        // A null Throwable still produces an empty Error line, so the call site is recorded.
        if (e == null) {
            logMessage(fileName, lineNum, Logger.Error, "");
        }
        else {
            logMessage(fileName, lineNum, Logger.Error, e.getMessage());

            String str = Util.stackTraceToString(e);
            // Tokenizing on both CR and LF gives one Error line per stack frame, with no blank
            // lines between frames.
            StringTokenizer token = new StringTokenizer(str, "\r\n");

            while (token.hasMoreTokens()) {
                str = token.nextToken();
                logMessage(fileName, lineNum, Logger.Error, "Stack Trace: " + str);
            }
        }
    }

    private void logMessage(String fileName, int lineNum, int level, String message)
    {
        try
        {
            writeLog(fileName, lineNum, level, message);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Local output happens first and does not depend on uploading; the stream is written only
        // when canPost holds.
        if(canPost())
        {
            synchronized(STATIC_LOCK)
            {
                if(thread == null)
                {
                    startThread();
                }
            }

            String logLine = formatLine( fileName, lineNum, message );
            logLine += "\n";
            try
            {
                outputStream.write(logLine.getBytes());
                // Summary lines go into the upload stream twice, the second time prefixed with
                // "Summary: ".
                if((level & Logger.Summary) != 0) {
                    logLine = "Summary: " + logLine;
                    outputStream.write(logLine.getBytes());
                }
            }
            catch(Exception e)
            {
                log(FILE_NAME, 450, e);
            }
        }
    }

    private void writeLog(String fileName, int lineNum, int level, String message) {
        boolean shouldLog = isLogging();
        // When logging is off, only lines carrying the Error or Console bit go further, and then
        // only to the console.
        if (!shouldLog && ((level & Logger.Error) == 0)
            && ((level & Logger.Console) == 0)) {
            return;
        }

        String logLine = formatLine(fileName, lineNum, message);
        if (shouldLog) {
            // Writers are created on first use, so setConfigurationPath must come before the first
            // logged line to affect file names.
            if (m_logWriter == null) {
                m_logWriter = new LogReaderWriter(m_subPath, m_fileName);
            }
            m_logWriter.writeLog(logLine);

            if ((level & Logger.Summary) != 0) {
                if (m_summaryWriter == null) {
                    // Summary lines also go to a second file whose name is the configured name
                    // plus "Summary".
                    m_summaryWriter = new LogReaderWriter(m_subPath, m_fileName + "Summary");
                }
                m_summaryWriter.writeLog(logLine);
            }
        }

        if (!Util.isWin32() ) {
            return;
        }
        // Console output happens only on Windows and stops after MAX_CONSOLE_LINES lines for the
        // life of the instance.
        if (
            ( ((level & Logger.Error) != 0) || ((level & Logger.Console) != 0) )
            &&   (m_consoleLinesPrinted < MAX_CONSOLE_LINES) ) {
            System.out.println(logLine);
            m_consoleLinesPrinted++;
        }
    }

    public void setFileName(String fileName) {
        m_fileName = fileName;
    }

    private void closeLogs() {
        if (m_logWriter != null) {
            m_logWriter.closeLog();
        }
        if (m_summaryWriter != null) {
            m_summaryWriter.closeLog();
        }
    }

    private boolean postLog()
    {
        try
        {
            synchronized(threadLock)
            {
                // A new chunk is read only when no earlier chunk is waiting, so a retry resends
                // exactly the bytes that failed.
                if(postBuffer == null)
                {
                    postBuffer = new byte[POST_SIZE];
                    postLength = outputStream.read(postBuffer, 0, postBuffer.length);
                }

                if(postLength == 0)
                {
                    postBuffer = null;
                    return true;
                }

                // A second post must not overlap one already in flight; this attempt fails and the
                // chunk stays for later.
                if(posting)
                {
                    writeLog(FILE_NAME, 511, Logger.Error, "m_inPosting true!");
                    return false;
                }

                posting = true;
                postStartTime = System.currentTimeMillis();
            }

            URL url = new URL("https://" + Util.getIVEHost() + POST_PATH);
            URLConnection conn = url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);

            // On macOS the session id is sent as a cookie when Util supplies one.
            if(Util.isMacOSX())
            {
                String dsid = Util.getZaldatixDSID(true);
                if(dsid != null)
                {
                    conn.setRequestProperty("Cookie", dsid);
                }
            }

            conn.setRequestProperty(
                "Content-Type",
                "application/octet-stream"
            );

            writeLog
                (FILE_NAME, 536, Logger.Info, "Posting log size: " + postLength);

            OutputStream out = conn.getOutputStream();
            out.write(postBuffer, 0, postLength);
            out.close();

            InputStream in = conn.getInputStream();
            String responseType = conn.getContentType();

            // Any reply that is not binary counts as a failure; the chunk is kept and posting is
            // cleared so it can be retried.
            if(responseType.compareTo("application/octet-stream") != 0)
            {
                synchronized(threadLock)
                {
                    posting = false;
                    postStartTime = 0;
                }

                writeLog(FILE_NAME, 550, Logger.Error, "Post log failed: " + responseType);
                return false;
            }

            byte status = ZaldatixStatic.readByte(in);
            writeLog(FILE_NAME, 556, Logger.Info, "Post status: " + status);

            // The chunk is released only after the server has answered with a status byte.
            synchronized(threadLock)
            {
                posting = false;
                postStartTime = 0;
                postBuffer = null;
                postLength = 0;
            }

            switch(status)
            {
                case '0':
                {
                    writeLog(FILE_NAME, 566, Logger.Info, "Server rejected logging");
                    // Status '0' and status '2' both clear the upload bits of the level, so later
                    // lines are only logged locally; other status values change nothing.
                    logLevel &= 0xFFFF;
                    break;
                }

                case '2':
                {
                    logLevel &= 0xFFFF;
                    break;
                }
            }

            return true;
        }
        catch(Exception e)
        {
            writeLog(FILE_NAME, 579, Logger.Error, "Post exception:" + e.getMessage());
            posting = false;
            postStartTime = 0;
            return false;
        }
    }

    private void resetState()
    {
        synchronized(threadLock)
        {
            postBuffer = null;
            postLength = 0;
            outputStream = null;
            thread = null;
            posting = false;
            postStartTime = 0;
            thread = null;
        }
    }

    public void run()
    {
        try
        {
            boolean killed = false;
            if(isLogging())
            {
                log(FILE_NAME, 601, Logger.Info, "Logger thread started...");
            }

            // Wait time starts at 10 s and grows by 5 s after each failed post; after 11 failures
            // in a row it reaches 65 s, which is past POST_TIMEOUT_MS, and the thread gives up.
            long timeout = 10000;
            // The loop runs only while this thread is still the registered poster; stopThread and
            // checkRestart end it by changing or clearing that field.
            while(Thread.currentThread() == thread)
            {
                synchronized(notifyLock)
                {
                    // Wait until something to post
                    notifyLock.wait(timeout);
                }

                while(hasPendingData())
                {
                    if(!postLog())
                    {
                        timeout += 5000;
                        if(timeout > POST_TIMEOUT_MS)
                        {
                            killed = true;
                            break;
                        }

                        // After a failure the inner loop stops draining and waits the longer
                        // timeout before trying again.
                        break;
                    }

                    // Reset
                    timeout = 10000;
                    // Give a chance to writers
                    Thread.yield();
                }

                if(killed)
                {
                    break;
                }
            }

            if(killed)
            {
                synchronized(STATIC_LOCK)
                {
                    // Giving up clears the upload bits, so canPost returns false and logMessage
                    // stops filling the stream.
                    logLevel &= 0xFFFF;
                }
            }

            writeLog(FILE_NAME, 629, Logger.Info, "Exiting logger thread...");
            // A thread that has been replaced must not reset state that now belongs to its
            // successor.
            if((thread != null) && (Thread.currentThread() != thread))
            {
                return;
            }

            resetState();
        }
        catch(InterruptedException e)
        {
            writeLog(FILE_NAME, 635, Logger.Info, "Interrupted, exiting...");
            synchronized(threadLock)
            {
                // Clears the field only if it still refers to this thread, leaving any replacement
                // thread registered.
                if(thread == Thread.currentThread())
                {
                    thread = null;
                }
            }
        }
        catch(Exception e)
        {
            writeLog(FILE_NAME, 643, Logger.Error, "Logger exception:" + e);
            resetState();
        }
        catch(Throwable t)
        {

        }
    }

    /**
     * Thread-safe byte queue between the logging callers and the poster; every access to the
     * ChunkBuffer goes through lock.
     */
    private static class LogOutputStream extends OutputStream
    {
        ChunkBuffer buffer;
        Object lock;
        Logger logger;
        private final Logger owner;

        LogOutputStream(Logger owner, Logger logger)
        {
            this.owner = owner;
            lock = new Object();
            // Sizes the chunk buffer with enough blocks to hold MAX_BUFFER_SIZE bytes, plus one
            // extra block for a partial one.
            buffer = new ChunkBuffer(MAX_BUFFER_SIZE / ChunkBuffer.BLOCK_SIZE + 1);
            this.logger = logger;
        }

        public void write(int b)
            throws IOException
        {
            // Writes the decimal text of the value, so 65 becomes the two bytes '6' and '5'.
            write(String.valueOf(b).getBytes());
        }

        public void write(byte buf[])
            throws IOException
        {
            write(buf, 0, buf.length);
        }

        public void write(byte buf[], int offset, int len)
            throws IOException
        {
            synchronized(lock) {
                // The check is made before writing, so a write is dropped whole and the buffer can
                // overrun the limit by up to one write.
                if (buffer.available() > MAX_BUFFER_SIZE) {
                    return;
                }
                buffer.write(buf, offset, len);
                // Once a full post's worth of bytes is buffered, the poster is woken without
                // waiting for its timeout.
                if (hasEnough())
                {
                    flush();
                }
                lock.notifyAll();
            }
        }

        public int read(byte buffer[], int offset, int len)
        {
            int ret;
            synchronized(lock)
            {
                ret = this.buffer.readInto(buffer, offset, len);
                // Reads notify the lock so that close, which waits on it, can return early once
                // data has been drained.
                lock.notifyAll();
            }

            return ret;
        }

        boolean hasEnough()
        {
            synchronized(lock)
            {
                if(buffer.available() < POST_SIZE)
                {
                    return false;
                }
                else
                {
                    return true;
                }
            }
        }

        void drainTo(int len, OutputStream out)
        {
            try
            {
                synchronized(lock)
                {
                    buffer.writeTo(0, len, out);
                    lock.notifyAll();
                }
            }
            catch(Exception e)
            {
                Logger.isLogging();
                Logger.log(FILE_NAME, 90, Logger.Error, e.getMessage());
            }
        }

        /**
         * Flushing only wakes the poster; it does not wait for the data to be sent.
         */
        public void flush()
        {
            logger.wakeUp();
        }

        int available()
        {
            synchronized(lock)
            {
                return buffer.available();
            }
        }

        public void close()
        {

            // With data still buffered, close wakes the poster and waits up to 2 s, or less if a
            // read or drain notifies the lock first.
            if(available() > 0)
            {
                // If closing, try to flush within 2 secs
                logger.wakeUp();
                synchronized(lock)
                {
                    try
                    {
                        lock.wait(2000);
                    }
                    catch(Exception e)
                    {
                        lock.notifyAll();
                    }
                }
            }
        }
    }
}
