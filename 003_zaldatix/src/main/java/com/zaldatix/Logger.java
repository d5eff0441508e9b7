/*
 * Collects log lines from static log calls into one shared instance. It writes them to local log
 * files and, on Windows, to standard output. When the upper 16 bits of the level are set and
 * ZaldatixConst.hasSocket() holds, it also queues them in an in-memory LogBuffer. A low-priority
 * thread, started on demand by logToBuffer, waits on wakeLock and, while data is pending, posts
 * chunks of up to postBufferSize bytes over HTTPS to the host from Util.getIVEHost(). configLock
 * guards level checks and thread setup, and stateLock guards the post fields. Server replies or
 * repeated failed posts can clear the posting bits, which leaves only file logging.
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
     * Largest chunk read from the buffer for one post, and the fill level at which LogBuffer wakes
     * the writer thread early.
     */
    static final int postBufferSize = 200000;
    /**
     * A post running longer than this counts as stalled in restartIfStalled, and the run loop
     * gives up once its backoff wait grows past it.
     */
    static final int restartTimeoutMillis = 60000;
    private static Object configLock = new Object();
    /**
     * The constructor is private, so every static entry point works on this one instance.
     */
    private static Logger instance = new Logger();
    /**
     * Incremented on each startThread call so each logger thread gets a distinct name.
     */
    private static int loggerCount = 0;
    private static ThreadGroup threadGroup = null;
    /**
     * levelUnset means the level has yet to be fetched. levelLoading marks a fetch in progress, so
     * log calls made during the fetch return early instead of recursing.
     */
    private static final int levelUnset = -1;
    private static final int levelLoading = -2;
    int level = levelUnset;
    Thread thread = null;
    /**
     * The writer thread sleeps on wakeLock. stateLock guards buffer, thread and the post fields.
     */
    Object wakeLock = new Object();
    Object stateLock = new Object();
    String threadName = null;

    /**
     * Byte queue between logging callers and the writer thread. Every access to the ChunkBuffer is
     * serialized on lock, and waiters are notified after each change.
     */
    private static class LogBuffer extends OutputStream {

        Object lock;

        ChunkBuffer ring;

        Logger logger;
        private final Logger owner;

        LogBuffer(Logger owner, Logger logger) {
            this.owner = owner;
            this.lock = new Object();
            // Sizes the ring in ChunkBuffer.BLOCK_SIZE blocks to cover maxBufferSize, plus one
            // block for a partial block.
            this.ring = new ChunkBuffer(Logger.maxBufferSize / ChunkBuffer.BLOCK_SIZE + 1);
            this.logger = logger;
        }

        /**
         * When bytes are queued, wakes the writer and waits up to 2 seconds on lock for a read to
         * notify, so they get a chance to be posted. With nothing queued it returns at once.
         */
        public void close() {
            if (size() > 0) {
                this.logger.notifyWriter();
                synchronized (this.lock) {
                    try {
                        this.lock.wait(2000);
                    } catch (Exception e) {
                        this.lock.notifyAll();
                    }
                }
            }
        }

        /**
         * Copies len bytes from offset 0 of the ring to out. Failures are logged as errors rather
         * than thrown.
         */
        void drainTo(int len, OutputStream out) {
            try {
                synchronized (this.lock) {
                    this.ring.writeTo(0, len, out);
                    this.lock.notifyAll();
                }
            } catch (Exception e) {
                Logger.isLogging();
                Logger.log("src/Logger.java", 90, Logger.Error, e.getMessage());
            }
        }

        int size() {
            int count;
            synchronized (this.lock) {
                count = this.ring.available();
            }
            return count;
        }

        public void flush() {
            this.logger.notifyWriter();
        }

        /**
         * True once the ring holds at least postBufferSize bytes, enough for one full post.
         */
        boolean isFull() {
            synchronized (this.lock) {
                if (this.ring.available() >= Logger.postBufferSize) {
                    return true;
                }
                return false;
            }
        }

        /**
         * Moves up to count bytes into data and returns how many were taken. notifyAll releases a
         * close() that is waiting on lock.
         */
        public int read(byte[] data, int start, int count) {
            int read;
            synchronized (this.lock) {
                read = this.ring.readInto(data, start, count);
                this.lock.notifyAll();
            }
            return read;
        }

        /**
         * The int is written as its decimal text, so 65 adds the two bytes '6' and '5'.
         */
        public void write(int oneByte) throws IOException {
            write(String.valueOf(oneByte).getBytes());
        }

        public void write(byte[] bytes) throws IOException {
            write(bytes, 0, bytes.length);
        }

        /**
         * Appends only while the ring reports at most maxBufferSize bytes, so the total can pass
         * that limit by at most one write; later bytes are dropped without error. Reaching
         * postBufferSize wakes the writer before its timeout.
         */
        public void write(byte[] bytes, int offset, int length) throws IOException {
            synchronized (this.lock) {
                if (this.ring.available() <= Logger.maxBufferSize) {
                    this.ring.write(bytes, offset, length);
                    if (isFull()) {
                        flush();
                    }
                    this.lock.notifyAll();
                }
            }
        }
    }

    /**
     * Created on the first write in writeLogLine. summaryWriter receives only Summary-flagged
     * lines, in a file named fileName plus "Summary".
     */
    LogReaderWriter logWriter = null;
    LogReaderWriter summaryWriter = null;
    String fileName = "dsJava";
    String appName = "Java Secure Application Manager";

    /**
     * Set by the first setConfigurationPath call, so later calls cannot change fileName or
     * appName.
     */
    boolean configured = false;
    /**
     * Counts lines echoed to stdout; echoing stops at 10000.
     */
    int stdoutCount = 0;
    static final int maxBufferSize = 400000;
    static final int defaultWaitMillis = 10000;
    private static final String uploadPath = "/dana/cs/ncpupload.cgi";
    /**
     * Bit flags combined in a message's level argument. Error and Console lines are formatted even
     * with logging off, and Summary copies the line to the summary file and the buffer.
     */
    public static final int Data = 1;
    public static final int Info = 2;
    public static final int Error = 4;
    public static final int Console = 8;
    public static final int Summary = 16;
    LogBuffer buffer = null;
    /**
     * posting and postStartTime let restartIfStalled spot a hung post. postData keeps an unsent
     * chunk, so a failed post retries the same bytes.
     */
    boolean posting = false;
    long postStartTime = 0L;
    byte[] postData = null;
    int postLength;

    private Logger() {
    }

    /**
     * Drops everything up to and including the first '/' and fits the name to 16 columns: shorter
     * names get leading spaces, longer ones are cut. For example, "src/Logger.java" becomes
     * "Logger.java" with 5 leading spaces. The line number goes through Util.padNumber(lineNum, 3)
     * and the thread name is filled to 16.
     */
    private static String formatLogLine(String fileName, int lineNum, String message) {
        int slashIndex = fileName.indexOf('/');
        if (slashIndex >= 0) {
            fileName = fileName.substring(slashIndex + 1);
        }
        int indent = 16 - fileName.length();
        if (indent > 0) {
            String padding = "";
            for (int i = 0; i < indent; i++) {
                padding += " ";
            }
            fileName = padding + fileName;
        } else if (indent < 0) {
            fileName = fileName.substring(0, 16);
        }
        return MessageFormat.format("{0}:{1} ({2})[{3}] {4}", new Object[]{fileName, Util.padNumber(lineNum, 3), Util.getTimestamp(), Util.fillString(Util.threadName(), 16), message});
    }

    static void checkLoggerStalled() {
        instance.restartIfStalled();
    }

    /**
     * Stops the thread outright when posting is disabled and nothing is queued. Otherwise it
     * restarts the thread if the current post began more than restartTimeoutMillis ago; a post
     * started 61 seconds back counts as stalled. configLock is held across stop and start so setup
     * calls cannot interleave.
     */
    private void restartIfStalled() {
        synchronized (configLock) {
            if (this.thread == null) {
                return;
            }
            if (!canPost() && !hasPendingData()) {
                stopThread(true);
                return;
            }
        }
        boolean stalled = false;
        long currentTimeMillis = System.currentTimeMillis();
        synchronized (this.stateLock) {
            if (!this.posting) {
                return;
            } else if (this.postStartTime == 0L) {
                return;
            } else if (currentTimeMillis - this.postStartTime > restartTimeoutMillis) {
                stalled = true;
            }
        }
        if (stalled) {
            writeLogLine("src/Logger.java", 346, Logger.Error, "Logging thread needs restart");
            synchronized (configLock) {
                stopThread(true);
                startThread();
            }
        }
    }

    private void closeWriters() {
        if (this.logWriter != null) {
            this.logWriter.closeLog();
        }
        if (this.summaryWriter != null) {
            this.summaryWriter.closeLog();
        }
    }

    /**
     * Sends one chunk and returns true on success or when nothing was queued. A new chunk is read
     * only when postData is null, so after a failure the same bytes go again. The posting flag set
     * under stateLock refuses a second concurrent post.
     */
    private boolean postLogData() {
        try {
            synchronized (this.stateLock) {
                if (this.postData == null) {
                    this.postData = new byte[postBufferSize];
                    this.postLength = this.buffer.read(this.postData, 0, this.postData.length);
                }
                if (this.postLength == 0) {
                    this.postData = null;
                    return true;
                } else if (!this.posting) {
                    this.posting = true;
                    this.postStartTime = System.currentTimeMillis();
                } else {
                    writeLogLine("src/Logger.java", 511, Logger.Error, "m_inPosting true!");
                    return false;
                }
            }
            // Caching and user interaction are off for the request. On Mac OS X the cookie from
            // Util.getZaldatixDSID is attached when it is available.
            URLConnection connection = new URL("https://" + Util.getIVEHost() + uploadPath).openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            if (Util.isMacOSX()) {
                String zaldatixDSID = Util.getZaldatixDSID(true);
                if (zaldatixDSID != null) {
                    connection.setRequestProperty("Cookie", zaldatixDSID);
                }
            }
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            writeLogLine("src/Logger.java", 536, Logger.Info, "Posting log size: " + this.postLength);
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(this.postData, 0, this.postLength);
            outputStream.close();
            InputStream inputStream = connection.getInputStream();
            String contentType = connection.getContentType();
            // A reply that is not octet-stream fails the post but keeps postData for the next
            // attempt.
            if (contentType.compareTo("application/octet-stream") != 0) {
                synchronized (this.stateLock) {
                    this.posting = false;
                    this.postStartTime = 0L;
                }
                writeLogLine("src/Logger.java", 550, Logger.Error, "Post log failed: " + contentType);
                return false;
            }
            // The first reply byte is the status. The chunk is dropped only after such a reply has
            // been read.
            byte status = ZaldatixStatic.readByte(inputStream);
            writeLogLine("src/Logger.java", 556, Logger.Info, "Post status: " + status);
            synchronized (this.stateLock) {
                this.posting = false;
                this.postStartTime = 0L;
                this.postData = null;
                this.postLength = 0;
            }
            // '0' and '2' from the server switch off posting (upper 16 bits of the level)
            switch (status) {
                case '0':
                    writeLogLine("src/Logger.java", 566, Logger.Info, "Server rejected logging");
                    // For example, a level of 0x00030002 becomes 0x00000002, which keeps file
                    // logging but stops posting.
                    this.level &= 0xFFFF;
                    break;
                case '2':
                    this.level &= 0xFFFF;
                    break;
                default:
                    break;
            }
            return true;
        } catch (Exception e) {
            writeLogLine("src/Logger.java", 579, Logger.Error, "Post exception:" + e.getMessage());
            this.posting = false;
            this.postStartTime = 0L;
            return false;
        }
    }

    /**
     * Stops without the immediate flag, so queued data gets one wake-up, then closes the files.
     */
    public void finalize() {
        stopThread(false);
        closeWriters();
    }

    /**
     * True while a read chunk is unsent or the buffer holds bytes; either case keeps the run loop
     * posting.
     */
    boolean hasPendingData() {
        synchronized (this.stateLock) {
            if (this.postData != null) {
                return true;
            } else if (this.buffer != null) {
                if (this.buffer.size() > 0) {
                    return true;
                }
                return false;
            } else {
                return false;
            }
        }
    }

    /**
     * Fetches only while the level is negative and no fetch is running. levelLoading is set before
     * the server call, so logging triggered by the fetch itself returns early.
     */
    void loadLogLevel() {
        if (this.level < 0 && this.level != levelLoading) {
            this.level = levelLoading;
            Util.getLogSettingFromServer();
            this.level = Util.getLogLevel();
        }
    }

    /**
     * Returns false during a fetch; otherwise any positive level counts as logging.
     */
    public static boolean isLogging() {
        if (instance.level == levelLoading) {
            return false;
        }
        instance.loadLogLevel();
        return instance.level > 0;
    }

    /**
     * Every log overload returns at once while the level is being fetched and then loads the
     * level, so the first log call triggers the server fetch.
     */
    public static void log(String sourceFile, int line, int level, String message) {
        if (instance.level == levelLoading) {
            return;
        }
        instance.loadLogLevel();
        instance.logToBuffer(sourceFile, line, level, message);
    }

    /**
     * The int arguments fill {0}, {1} and {2} through MessageFormat; for example, "size {0}" with
     * 5 gives "size 5".
     */
    public static void log(String sourceFile, int line, int level, String message, int arg) {
        if (instance.level == levelLoading) {
            return;
        }
        instance.loadLogLevel();
        instance.logToBuffer(sourceFile, line, level, MessageFormat.format(message, new Object[]{new Integer(arg)}));
    }

    public static void log(String sourceFile, int line, int level, String message, int arg1, int arg2) {
        if (instance.level == levelLoading) {
            return;
        }
        instance.loadLogLevel();
        instance.logToBuffer(sourceFile, line, level, MessageFormat.format(message, new Object[]{new Integer(arg1), new Integer(arg2)}));
    }

    public static void log(String sourceFile, int line, int level, String message, int arg1, int arg2, int arg3) {
        if (instance.level == levelLoading) {
            return;
        }
        instance.loadLogLevel();
        instance.logToBuffer(sourceFile, line, level, MessageFormat.format(message, new Object[]{new Integer(arg1), new Integer(arg2), new Integer(arg3)}));
    }

    /**
     * Formats with args, then goes through the plain overload, which repeats the level checks.
     */
    public static void log(String sourceFile, int line, int level, String message, Object[] args) {
        if (instance.level == levelLoading) {
            return;
        }
        instance.loadLogLevel();
        log(sourceFile, line, level, MessageFormat.format(message, args));
    }

    public static void log(String sourceFile, int line, Throwable exception) {
        if (instance.level == levelLoading) {
            return;
        }
        instance.loadLogLevel();
        instance.logThrowable(sourceFile, line, exception);
    }

    /**
     * Logs the throwable's message, then each non-empty stack trace line as its own Error entry. A
     * null throwable logs one empty Error line.
     */
    private void logThrowable(String sourceFile, int line, Throwable exception) {
        if (exception == null) {
            logToBuffer(sourceFile, line, Logger.Error, "");
            return;
        }
        logToBuffer(sourceFile, line, Logger.Error, exception.getMessage());
        StringTokenizer stringTokenizer = new StringTokenizer(Util.stackTraceToString(exception), "\r\n");
        while (stringTokenizer.hasMoreTokens()) {
            logToBuffer(sourceFile, line, Logger.Error, "Stack Trace: " + stringTokenizer.nextToken());
        }
    }

    /**
     * The file writers get lines only when logging is on. Error or Console lines are still
     * formatted with logging off so that on Windows they reach stdout, up to 10000 lines. Other
     * lines with logging off are skipped entirely.
     */
    private void writeLogLine(String sourceFile, int line, int level, String message) {
        boolean shouldWrite;
        boolean isLogging = isLogging();
        if (!isLogging && (level & Logger.Error) == 0 && (level & Logger.Console) == 0) {
            shouldWrite = false;
        } else {
            shouldWrite = true;
        }
        if (shouldWrite) {
            String logLine = Logger.formatLogLine(sourceFile, line, message);
            if (isLogging) {
                if (this.logWriter == null) {
                    this.logWriter = new LogReaderWriter(this.appName, this.fileName);
                }
                this.logWriter.writeLog(logLine);
                if ((level & Logger.Summary) != 0) {
                    if (this.summaryWriter == null) {
                        this.summaryWriter = new LogReaderWriter(this.appName, this.fileName + "Summary");
                    }
                    this.summaryWriter.writeLog(logLine);
                }
            }
            if (Util.isWin32()) {
                if (((level & Logger.Error) != 0 || (level & Logger.Console) != 0) && this.stdoutCount < 10000) {
                    System.out.println(logLine);
                    this.stdoutCount++;
                }
            }
        }
    }

    /**
     * File output comes first, and its failures are only printed. If posting is allowed, the
     * thread is started on demand and the line plus a newline is queued, with a second "Summary: "
     * copy for Summary-flagged lines.
     */
    private void logToBuffer(String sourceFile, int line, int level, String message) {
        try {
            writeLogLine(sourceFile, line, level, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (canPost()) {
            if (this.thread == null) {
                startThread();
            }
            String logText = Logger.formatLogLine(sourceFile, line, message) + "\n";
            try {
                this.buffer.write(logText.getBytes());
                if ((level & Logger.Summary) != 0) {
                    this.buffer.write(("Summary: " + logText).getBytes());
                }
            } catch (Exception e) {
                writeLogLine("src/Logger.java", 450, Logger.Error, e.toString());
            }
        }
    }

    /**
     * Returns the logger to its unstarted state and drops the buffer and any unsent chunk. The
     * next queued line then starts a fresh thread and buffer.
     */
    private void resetState() {
        synchronized (this.stateLock) {
            this.buffer = null;
            this.thread = null;
            this.posting = false;
            this.postStartTime = 0L;
            this.postData = null;
            this.postLength = 0;
            this.thread = null;
        }
    }

    /**
     * Loops while this thread is still the current one, so stopThread or a restart ends it by
     * replacing thread. Each pass waits up to waitMillis, then posts until nothing is pending. A
     * failed post adds 5000 ms to the wait, and a success resets it to 10000. The eleventh failure
     * in a row brings it to 65000, over 60000, which ends the loop and clears the posting bits.
     */
    public void run() {
        try {
            if (Logger.isLogging()) {
                Logger.log("src/Logger.java", 601, Logger.Info, "Logger thread started...");
            }
            int waitMillis = defaultWaitMillis;
            boolean gaveUp = false;
            outer:
            while (Thread.currentThread() == this.thread) {
                synchronized (this.wakeLock) {
                    this.wakeLock.wait(waitMillis);
                }
                while (hasPendingData()) {
                    if (!postLogData()) {
                        // back off after each failed post, give up past a minute
                        waitMillis += 5000;
                        if (waitMillis > restartTimeoutMillis) {
                            gaveUp = true;
                            break outer;
                        }
                        continue outer;
                    }
                    waitMillis = defaultWaitMillis;
                    Thread.yield();
                }
            }
            if (gaveUp) {
                synchronized (Logger.configLock) {
                    this.level &= 0xFFFF;
                }
            }
            writeLogLine("src/Logger.java", 629, Logger.Info, "Exiting logger thread...");
            // A restart has already installed a new thread, so this old one must not reset that
            // thread's state.
            if (this.thread != null && Thread.currentThread() != this.thread) {
                return;
            }
            resetState();
        } catch (InterruptedException e) {
            writeLogLine("src/Logger.java", 635, Logger.Info, "Interrupted, exiting...");
            synchronized (this.stateLock) {
                if (this.thread == Thread.currentThread()) {
                    this.thread = null;
                }
            }
        } catch (Exception e) {
            writeLogLine("src/Logger.java", 643, Logger.Error, "Logger exception:" + e);
            resetState();
        } catch (Throwable th) {
        }
    }

    /**
     * Returns the previous level. levelLoading cannot be set from outside and maps to levelUnset,
     * which makes the next log call fetch from the server.
     */
    public static int setConfigurationLevel(int logLevel) {
        int previous = instance.level;
        if (logLevel == levelLoading) {
            logLevel = levelUnset;
        }
        instance.level = logLevel;
        return previous;
    }

    /**
     * Only the first call takes effect.
     */
    public static void setConfigurationPath(String displayName, String logFileName) {
        if (!instance.configured) {
            instance.fileName = logFileName;
            instance.appName = displayName;
            instance.configured = true;
        }
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Posting needs a positive upper half of the level and a socket. For example, 0x00010002
     * allows posting, while 0x00000002 logs only to file.
     */
    static boolean canPost() {
        boolean enabled = false;
        synchronized (configLock) {
            if (instance.level == levelLoading) {
                return false;
            }
            instance.loadLogLevel();
            // upper 16 bits of the level enable posting to the server
            if ((instance.level & 0xFFFF0000) > 0 && ZaldatixConst.hasSocket()) {
                enabled = true;
            }
            return enabled;
        }
    }

    /**
     * Reuses an existing buffer so queued data survives a restart, and creates the thread group
     * only once. Loader id 3 with counter 0 gives the name "+++3 0". Any failure leaves started
     * false.
     */
    private boolean startThread() {
        boolean started = false;
        synchronized (configLock) {
            try {
                if (this.buffer == null) {
                    this.buffer = new LogBuffer(this, this);
                }
                int loaderId = ZaldatixConst.getLoaderId();
                this.threadName = "+++" + loaderId + " " + loggerCount++;
                if (threadGroup == null) {
                    threadGroup = new ThreadGroup("Logger " + loaderId);
                }
                this.thread = new Thread(threadGroup, this, this.threadName);
                this.thread.setPriority(Thread.MIN_PRIORITY);
                this.thread.start();
                started = true;
            } catch (Throwable th) {
            }
        }
        return started;
    }

    static void stopLogging() {
        instance.stopThread(false);
    }

    /**
     * Detaches the thread under stateLock first, so its run loop sees it is no longer current.
     * Unless immediate, pending data gets one wake-up and a yield, giving the loop a last posting
     * pass before Util.stopThread(thread, 30).
     */
    private void stopThread(boolean immediate) {
        Thread thread;
        synchronized (this.stateLock) {
            if (this.thread == null) {
                return;
            }
            writeLogLine("src/Logger.java", 307, Logger.Info, "Stop logging thread");
            if (this.thread.isAlive()) {
                thread = this.thread;
                this.thread = null;
            } else {
                this.thread = null;
                return;
            }
        }
        if (!immediate && hasPendingData()) {
            synchronized (this.wakeLock) {
                this.wakeLock.notifyAll();
            }
            Thread.yield();
        }
        Util.stopThread(thread, 30);
    }

    /**
     * Wakes the writer only when there is something to post.
     */
    static void wakeLogger() {
        if (instance.hasPendingData()) {
            instance.notifyWriter();
        }
    }

    private void notifyWriter() {
        synchronized (this.wakeLock) {
            this.wakeLock.notifyAll();
        }
    }
}
