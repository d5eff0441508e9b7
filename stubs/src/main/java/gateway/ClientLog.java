/*
 * Part of the gateway stand-in (see Gateway): the client log endpoints.
 * GET /dana/cs/csdbg.cgi?app=NAME answers the log level and the read timeout
 * the client is to use, two big-endian ints. POST /dana/cs/ncpupload.cgi
 * takes the client's log lines and appends them to a file; the answer is
 * the byte '1' (go on uploading), or '0' (logging refused) when no file is set.
 *
 * Settings: loglevel (default 0; bits above the low 16 ask for uploads),
 * readtimeout (ms, default 90000), upload (the file the uploaded lines go to).
 */
package gateway;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Properties;

public class ClientLog
{
    private final Properties settings;

    ClientLog(Properties settings)
    {
        this.settings = settings;
    }

    void level(Request r) throws IOException
    {
        int level = Integer.decode(settings.getProperty("loglevel", "0"));
        int timeout = Integer.decode(settings.getProperty("readtimeout", "90000"));
        Gateway.log("log level for " + r.param("app") + ": 0x" + Integer.toHexString(level) + ", read timeout " + timeout);
        r.reply(200, "application/octet-stream", ByteBuffer.allocate(8).putInt(level).putInt(timeout).array());
    }

    synchronized void upload(Request r) throws IOException
    {
        String file = settings.getProperty("upload");
        if (file != null) {
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write(r.body);
            }
        }
        Gateway.log("log upload: " + r.body.length + " bytes" + (file == null ? " refused" : " kept in " + file));
        r.reply(200, "application/octet-stream", new byte[] { (byte) (file == null ? '0' : '1') });
    }
}
