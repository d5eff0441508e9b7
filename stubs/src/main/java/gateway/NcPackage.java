/*
 * Part of the gateway stand-in (see Gateway): GET /dana-cached/nc/ncLinuxApp.jar,
 * the IVE's Network Connect package for Linux, which the launcher applet
 * (SecureNCLauncher) downloads and InstallNC unpacks. The package is built
 * when the gateway starts: a zip of NC.jar (holding the NC stand-in's class),
 * and the stand-ins xlaunchNC.sh, installNC.sh, ncdiag and libncui.so (in
 * gateway/nc/), padded with a stored entry to the size asked for. Only the
 * signed-in session (its DSID cookie) gets it; any other request gets the
 * sign-in page, which has no Last-Modified.
 *
 * Settings: dsid (the signed-in session's DSID), nc_size (the package's size
 * in bytes, default 1234352), nc_modified (its Last-Modified in ms since 1970,
 * default the gateway's start).
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class NcPackage
{
    private static final String[] SCRIPTS = {"xlaunchNC.sh", "installNC.sh", "ncdiag", "libncui.so"};

    private final String dsid;
    private final String lastModified;
    private final byte[] zip;

    NcPackage(Properties settings) throws IOException
    {
        dsid = settings.getProperty("dsid");
        long modified = Long.parseLong(settings.getProperty("nc_modified", "" + System.currentTimeMillis() / 1000 * 1000));
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        lastModified = http.format(new Date(modified));
        int size = Integer.parseInt(settings.getProperty("nc_size", "1234352"));
        zip = build(size - build(0).length);
    }

    /** GET /dana-cached/nc/ncLinuxApp.jar */
    void serve(Request r) throws IOException
    {
        if (dsid == null || !dsid.equals(r.cookie("DSID"))) {
            Gateway.log("no session for Cookie: " + r.header("Cookie") + ", sending the sign-in page");
            r.reply(200, "text/html", "<html><body>Sign in</body></html>\n".getBytes());
            return;
        }
        Gateway.log("Cookie: " + r.header("Cookie") + ", sending the package (" + zip.length + " bytes, " + lastModified + ")");
        r.reply(200, "application/java-archive", zip, "Last-Modified: " + lastModified);
    }

    /** The package, with a stored entry of padding zero bytes at its end. */
    private static byte[] build(int padding) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("NC.jar"));
            ByteArrayOutputStream jar = new ByteArrayOutputStream();
            try (ZipOutputStream jarOut = new ZipOutputStream(jar)) {
                jarOut.putNextEntry(new ZipEntry("NC.class"));
                jarOut.write(resource("/NC.class"));
            }
            out.write(jar.toByteArray());
            for (String name : SCRIPTS) {
                out.putNextEntry(new ZipEntry(name));
                out.write(resource("nc/" + name));
            }
            ZipEntry pad = new ZipEntry("padding");
            pad.setMethod(ZipEntry.STORED);
            pad.setSize(padding);
            CRC32 crc = new CRC32();
            crc.update(new byte[padding]);
            pad.setCrc(crc.getValue());
            out.putNextEntry(pad);
            out.write(new byte[padding]);
        }
        return bytes.toByteArray();
    }

    private static byte[] resource(String name) throws IOException
    {
        try (InputStream in = NcPackage.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }
}
