package net.jalnero.tnc.NARPlatform.linux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import gateway.Gateway;

/** The TNC client daemon as its main starts it, against the gateway stand-in. */
class LinuxHttpNARTest {
    @TempDir
    Path dir;
    Gateway gateway;
    Process nar;
    File portFile;

    @BeforeEach
    void start() throws Exception {
        String java = System.getProperty("java.home") + "/bin/";
        File keystore = dir.resolve("gw.p12").toFile();
        assertEquals(0, new ProcessBuilder(java + "keytool", "-genkeypair", "-alias", "gw", "-keyalg", "RSA",
            "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-keystore", keystore.getPath(),
            "-storetype", "PKCS12", "-storepass", "changeit").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
        policy("policy=FilePolicy;provider=file;object_number=1;rulename1=r;ruleid1=1;file1=" + keystore + ";flag1=1");
        Properties settings = new Properties();
        settings.setProperty("keystore", keystore.getPath());
        settings.setProperty("storepass", "changeit");
        settings.setProperty("policy", dir.resolve("policy.txt").toString());
        gateway = new Gateway(settings);
        new Thread(gateway).start();

        File home = dir.resolve("home").toFile();
        new File(home, ".juniper_networks").mkdirs();
        portFile = new File(home, ".juniper_networks/narport.txt");
        List<String> cmd = new ArrayList<String>(Arrays.asList(java + "java",
            "-Djavax.net.ssl.trustStore=" + keystore, "-Djavax.net.ssl.trustStorePassword=changeit",
            "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), LinuxHttpNAR.class.getName(),
            "ivehost", "127.0.0.1:" + gateway.getPort(), "user_agent", "UA", "locale", "en", "log_level", "1",
            "home_dir", home.getPath(), "Parameter0", "logging=1;process_timeout=0"));
        nar = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(nar.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.equals("socket opened")) {
        }
        assertEquals("socket opened", line);
    }

    @AfterEach
    void stop() throws Exception {
        nar.destroy();
        gateway.close();
    }

    void policy(String rule) throws Exception {
        Files.writeString(dir.resolve("policy.txt"), "<param name=\"Parameter0\" value=\"interval=0\">\n"
            + "<param name=\"Parameter1\" value=\"" + rule + "\">\n");
    }

    /** Sends one action (and its data) on the daemon's port; with reply, returns what comes back. */
    List<String> action(String text, boolean reply) throws Exception {
        int port = Integer.parseInt(Files.readString(portFile.toPath()).trim());
        try (Socket s = new Socket("127.0.0.1", port)) {
            OutputStream out = s.getOutputStream();
            out.write(text.getBytes());
            out.flush();
            List<String> lines = new ArrayList<String>();
            if (!reply)
                return lines;
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            String line;
            while ((line = in.readLine()) != null)
                lines.add(line);
            return lines;
        }
    }

    @Test
    void daemonIgnoresUnknownActionsAndStops() throws Exception {
        assertTrue(portFile.exists());
        action("nosuchaction\n", false);
        action("stop\n", false);
        assertTrue(nar.waitFor(20, TimeUnit.SECONDS));
        assertFalse(portFile.exists());
    }

    @Test
    void handshakeReportsThisMachinesPolicyResult() throws Exception {
        List<String> result = action("start\nDSPREAUTH=c0ffee\nDSSIGNIN=url_default\n\n", true);
        assertEquals("result=allowed", result.get(0));
        assertTrue(result.get(1).startsWith("DSPREAUTH="));
        assertNotEquals("DSPREAUTH=c0ffee", result.get(1));

        policy("policy=FilePolicy;provider=file;object_number=1;rulename1=r;ruleid1=1;file1=" + dir + "/absent;flag1=1");
        result = action("tryagain\n", true);
        assertEquals(Arrays.asList("result=none", "policy=FilePolicy", "remediation=Required file not found"),
            Arrays.asList(result.get(0), result.get(2), result.get(3)));
    }
}
