/*
 * Part of the gateway stand-in (see Gateway): one HTTP/1.1 request read
 * off a connection, and the answer written back on it.
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Request
{
    public String method;
    public String path;
    public String query;
    public final Map<String, String> headers = new HashMap<String, String>();
    public byte[] body = new byte[0];
    public Socket socket;
    public InputStream in;
    public OutputStream out;

    /** Reads the request line, the headers and a Content-Length body; null at end of stream. */
    static Request read(Socket sock) throws IOException
    {
        Request r = new Request();
        r.socket = sock;
        r.in = sock.getInputStream();
        r.out = sock.getOutputStream();
        String line = readLine(r.in);
        if (line == null || line.isEmpty())
            return null;
        String[] parts = line.split(" ");
        r.method = parts[0];
        String target = parts.length > 1 ? parts[1] : "/";
        int q = target.indexOf('?');
        r.path = q < 0 ? target : target.substring(0, q);
        r.query = q < 0 ? null : target.substring(q + 1);
        while ((line = readLine(r.in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0)
                r.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        String length = r.header("Content-Length");
        // the tunnel declares a body it never sends: chunks follow its reply
        if (length != null && !r.path.equals("/dana/js")) {
            r.body = r.in.readNBytes(Integer.parseInt(length));
        }
        return r;
    }

    /** A line ended by LF or CRLF, in ISO-8859-1; null at end of stream. */
    static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            line.write(c);
        if (c == -1 && line.size() == 0)
            return null;
        String s = line.toString(StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    public String header(String name)
    {
        return headers.get(name.toLowerCase());
    }

    /** The value of a cookie sent with the request, or null. */
    public String cookie(String name)
    {
        String cookies = header("Cookie");
        if (cookies == null)
            return null;
        for (String c : cookies.split(";")) {
            c = c.trim();
            if (c.startsWith(name + "="))
                return c.substring(name.length() + 1);
        }
        return null;
    }

    /** A parameter of the query string, or null. */
    public String param(String name)
    {
        if (query == null)
            return null;
        for (String p : query.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).equals(name))
                return URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    /** Writes a complete answer; extra headers are "Name: value" strings. */
    public void reply(int status, String contentType, byte[] content, String... extraHeaders) throws IOException
    {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(status).append(status == 200 ? " OK" : " Error").append("\r\n");
        if (contentType != null)
            head.append("Content-Type: ").append(contentType).append("\r\n");
        head.append("Content-Length: ").append(content.length).append("\r\n");
        for (String h : extraHeaders)
            head.append(h).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(content);
        out.flush();
    }
}
