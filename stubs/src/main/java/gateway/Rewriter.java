/*
 * Part of the gateway stand-in (see Gateway): the IVE's web rewriter. A path
 * such as /app/,DanaInfo=host,Port=8080,CT=txt+data.txt?x=1 names the
 * original URL http://host:8080/app/data.txt?x=1 (,SSL for https; a ,DSID=
 * field may come first). The gateway fetches that URL from the named host,
 * which must be on loopback, and returns what it answers. The URLs it
 * fetched are kept in order (fetched), for the tests to read.
 */
package gateway;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Rewriter
{
    public static final List<String> fetched = Collections.synchronizedList(new ArrayList<String>());

    /** Any path: the original URL's answer, or 404 where the path names none. */
    void fetch(Request r) throws IOException
    {
        int start = r.path.indexOf(",DanaInfo=");
        int dsid = r.path.indexOf(",DSID=");
        if (dsid >= 0 && dsid < start)
            start = dsid;
        int end = start < 0 ? -1 : r.path.indexOf('+', start);
        if (end < 0) {
            r.reply(404, "text/plain", "no such endpoint\n".getBytes());
            return;
        }
        String scheme = "http";
        String host = null;
        int port = -1;
        for (String field : r.path.substring(start + 1, end).split(",")) {
            if (field.startsWith("DanaInfo="))
                host = field.substring(9);
            else if (field.startsWith("Port="))
                port = Integer.parseInt(field.substring(5));
            else if (field.equals("SSL"))
                scheme = "https";
        }
        String path = (r.path.substring(0, start) + r.path.substring(end + 1)).replaceAll("//+", "/");
        URL url = new URL(scheme, host, port, path + (r.query == null ? "" : "?" + r.query));
        if (!InetAddress.getByName(host).isLoopbackAddress()) {
            Gateway.log("rewriter: " + url + " is not on loopback");
            r.reply(403, "text/plain", "not on loopback\n".getBytes());
            return;
        }
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(r.method);
        if (r.body.length > 0) {
            c.setDoOutput(true);
            c.getOutputStream().write(r.body);
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        byte[] content = in == null ? new byte[0] : in.readAllBytes();
        Gateway.log("rewriter: " + r.method + " " + url + ": " + status + ", " + content.length + " bytes");
        fetched.add(url.toString());
        r.reply(status, c.getContentType(), content);
    }
}
