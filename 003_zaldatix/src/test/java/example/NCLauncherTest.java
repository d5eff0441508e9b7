package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import gateway.Gateway;

/** The Network Connect launcher applets as the example page runs them, against the gateway stand-in. */
class NCLauncherTest {
    static final String JAVA = System.getProperty("java.home") + "/bin/";
    static final String[] INSTALL = {"zaldatix-dsid", "DSID=c0ffee", "cert_md5", "0f1e2d", "action", "install",
        "enable_logupload", "0", "enable_logging", "1"};
    static final String[] INSTALLED = {"NC.jar", "xlaunchNC.sh", "installNC.sh", "ncdiag", "libncui.so", "ncsvc"};

    @TempDir
    static Path keys;
    static File keystore;
    @TempDir
    Path home;
    File ncDir;
    List<Gateway> gateways = new ArrayList<Gateway>();

    @BeforeAll
    static void keystore() throws Exception {
        keystore = keys.resolve("gw.p12").toFile();
        assertEquals(0, new ProcessBuilder(JAVA + "keytool", "-genkeypair", "-alias", "gw", "-keyalg", "RSA",
            "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-keystore", keystore.getPath(),
            "-storetype", "PKCS12", "-storepass", "changeit").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
    }

    @AfterEach
    void stop() throws Exception {
        stopNC();
        for (Gateway g : gateways)
            g.close();
    }

    /** A gateway stand-in with the session DSID=c0ffee and these settings; its ivehost. */
    String gateway(String... settings) throws Exception {
        Properties p = new Properties();
        p.setProperty("keystore", keystore.getPath());
        p.setProperty("storepass", "changeit");
        p.setProperty("dsid", "c0ffee");
        for (int i = 0; i < settings.length; i += 2)
            p.setProperty(settings[i], settings[i + 1]);
        Gateway g = new Gateway(p);
        gateways.add(g);
        new Thread(g).start();
        ncDir = home.resolve(".juniper_networks/network_connect").toFile();
        return "127.0.0.1:" + g.getPort();
    }

    /** Runs the example page with this applet and these parameters; what it showed, and its dialogs. */
    List<String> page(String applet, String... params) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(JAVA + "java"));
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments())
            if (arg.startsWith("--"))
                cmd.add(arg);
        cmd.addAll(Arrays.asList("-Duser.home=" + home, "-Djavax.net.ssl.trustStore=" + keystore,
            "-Djavax.net.ssl.trustStorePassword=changeit", "-cp", System.getProperty("java.class.path"),
            LauncherPage.class.getName(), applet, "host", "127.0.0.1"));
        cmd.addAll(Arrays.asList(params));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.onExit().orTimeout(60, TimeUnit.SECONDS).exceptionally(e -> p.destroyForcibly());
        List<String> shown = new ArrayList<String>();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        while ((line = out.readLine()) != null)
            if (line.startsWith("show") || line.startsWith("dialog"))
                shown.add(line.trim());
        assertEquals(0, p.waitFor(), "the page did not end within 60 s");
        return shown;
    }

    List<String> install(String ivehost, String... more) throws Exception {
        List<String> params = new ArrayList<String>(Arrays.asList("ivehost", ivehost));
        params.addAll(Arrays.asList(INSTALL));
        params.addAll(Arrays.asList(more));
        return page("SecureNCLauncher", params.toArray(new String[0]));
    }

    /** What the NC stand-in recorded, once it has; it is then stopped. */
    List<String> stopNC() throws Exception {
        File run = new File(ncDir, "NC.run");
        for (int i = 0; i < 100 && ncDir != null && new File(ncDir, "NC.jar").exists() && !run.exists(); i++)
            Thread.sleep(100);
        if (ncDir == null || !run.exists())
            return null;
        List<String> lines = Files.readAllLines(run.toPath());
        ProcessHandle.of(Long.parseLong(lines.get(0).substring(4))).ifPresent(h -> {
            h.destroy();
            h.onExit().join();
        });
        run.delete();
        return lines;
    }

    @Test
    void installDownloadsInstallsAndStartsNC() throws Exception {
        String ivehost = gateway();
        List<String> shown = install(ivehost, "enable_logging", "0", "linux_start_script", "/opt/start.sh",
            "linux_end_script", "/opt/end.sh", "openurl", "/dana/home/index.cgi", "openwin", "_blank");
        assertEquals(Arrays.asList("showStatus: Loading...", "showStatus: Preparing file hierarchy...",
            "showStatus: Version checking...", "showStatus: Upgrading components...",
            "showStatus: Launching Manager...", "showStatus: Road Runner setup complete.",
            "showDocument: https://127.0.0.1/dana/home/index.cgi _blank",
            "showDocument: https://127.0.0.1/dana-na/launcher/wclose.cgi"), shown);
        for (String f : INSTALLED)
            assertTrue(new File(ncDir, f).exists(), f);

        List<String> nc = stopNC();
        assertEquals("args -h " + ivehost + " -L 0 -l 0 -n /opt/start.sh -t /opt/end.sh -x", nc.get(1));
        assertEquals(Arrays.asList("stdin zaldatix-dsid", "stdin DSID=c0ffee", "stdin cookie",
            "stdin DSID=c0ffee; path=/; secure"), nc.subList(2, 6));
        assertEquals(Arrays.asList("stdin ivehost", "stdin " + ivehost, "stdin cert_md5", "stdin 0f1e2d",
            "stdin action", "stdin install"), nc.subList(6, 12));
    }

    @Test
    void installWithoutALoggingParameterStartsNC() throws Exception {
        String ivehost = gateway();
        String[][] cases = {{"enable_logging", "0", " -L 0 -l 0 -x"}, {"enable_logupload", "0", " -x"}};
        for (String[] c : cases) {
            List<String> shown = page("SecureNCLauncher", "ivehost", ivehost, "zaldatix-dsid", "DSID=c0ffee", c[0], c[1]);
            assertTrue(shown.contains("showStatus: Road Runner setup complete."), shown.toString());
            assertEquals("args -h " + ivehost + c[2], stopNC().get(1));
        }
    }

    @Test
    void installerScriptWritingMuchToStandardErrorEnds() throws Exception {
        String ivehost = gateway();
        install(ivehost);
        stopNC();
        repack("seq 1 20000 | sed 's/^/warning: /' >&2");
        List<String> shown = install(ivehost);
        assertTrue(shown.contains("showStatus: Road Runner setup complete."), shown.toString());
        assertTrue(Files.readString(ncDir.toPath().resolve("installnc.log")).endsWith("warning: 20000\n"));
    }

    /** Adds this line to the downloaded package's xlaunchNC.sh, keeping the package's size and date. */
    void repack(String line) throws Exception {
        File jar = home.resolve(".juniper_networks/ncLinuxApp.jar").toFile();
        long size = jar.length(), modified = jar.lastModified();
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        try (ZipFile zip = new ZipFile(jar)) {
            for (ZipEntry e : Collections.list(zip.entries()))
                if (!e.getName().equals("padding"))
                    entries.put(e.getName(), zip.getInputStream(e).readAllBytes());
        }
        entries.put("xlaunchNC.sh", (new String(entries.get("xlaunchNC.sh")) + line + "\n").getBytes());
        Files.write(jar.toPath(), zip(entries, (int) size - zip(entries, 0).length));
        jar.setLastModified(modified);
    }

    /** These entries, then a stored entry of this many zero bytes. */
    static byte[] zip(Map<String, byte[]> entries, int padding) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue());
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

    @Test
    void downloadOnlyWhenLastModifiedChanged() throws Exception {
        String ivehost = gateway("nc_modified", "1700000000000");
        assertTrue(install(ivehost).contains("showStatus: Upgrading components..."));
        stopNC();
        List<String> again = install(ivehost);
        assertFalse(again.contains("showStatus: Upgrading components..."));
        assertTrue(again.contains("showStatus: Road Runner setup complete."));
        stopNC();
        assertTrue(install(gateway("nc_modified", "1800000000000")).contains("showStatus: Upgrading components..."));
        assertEquals(1800000000000L, home.resolve(".juniper_networks/ncLinuxApp.jar").toFile().lastModified());
    }

    @Test
    void packageOfAnotherSizeIsNetworkError18() throws Exception {
        List<String> shown = install(gateway("nc_size", "1234000"));
        assertTrue(shown.contains("showStatus: Installation aborted: network error #18."), shown.toString());
        assertTrue(shown.contains("dialog: Network Connect Error: Installation aborted: network error #18.  Please try again."));
        assertTrue(shown.contains("showStatus: Setup failed, sorry."));
        assertFalse(ncDir.exists());
    }

    @Test
    void answerWithoutLastModifiedSendsTheUserToSignIn() throws Exception {
        String ivehost = gateway();
        List<String> shown = install(ivehost, "zaldatix-dsid", "DSID=expired");
        assertTrue(shown.get(3).startsWith("dialog: Network Connect Session ended: Session has ended"), shown.toString());
        assertEquals("showDocument: http://" + ivehost + " null", shown.get(4));
        assertTrue(shown.contains("showStatus: Setup failed, sorry."));
        assertFalse(ncDir.exists());
    }

    @Test
    void quitClosesTheLauncherPage() throws Exception {
        assertEquals(Arrays.asList("showStatus: Loading...", "showDocument: https://127.0.0.1/dana-na/launcher/wclose.cgi"),
            page("SecureNCLauncher", "ivehost", gateway(), "action", "quit"));
    }

    @Test
    void uninstallAndStopNCRunNcsvcKAndRemoveTheFiles() throws Exception {
        String ivehost = gateway();
        String[] listed = {"ncsvc", "ncdiag", "xlaunchNC.sh", "installNC.sh", "version.txt", "NC.jar", "libncui.so",
            "ncsvc.log", "ncuijava.log", "installnc.log", "ncdiag.log", "missing.info", "../ncLinuxApp.jar", "ncui.log"};
        String[][] runs = {{"SecureNCLauncher", "ivehost", ivehost, "action", "uninstall"}, {"StopNC", "action", "uninstall"}};
        for (String[] run : runs) {
            ncDir.mkdirs();
            for (String f : listed)
                Files.writeString(new File(ncDir, f).toPath(), "#!/bin/sh\necho \"$*\" >> \"$(dirname \"$0\")/ncsvc.calls\"\n");
            new File(ncDir, "ncsvc").setExecutable(true);
            page(run[0], Arrays.copyOfRange(run, 1, run.length));
            for (String f : listed)
                assertFalse(new File(ncDir, f).exists(), f);
            assertEquals(run[0].equals("StopNC") ? "-K\n-K\n" : "-K\n", Files.readString(ncDir.toPath().resolve("ncsvc.calls")));
            new File(ncDir, "ncsvc.calls").delete();
        }
    }
}
