package net.jalnero.tnc.NARPlatform.linux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import gateway.Gateway;

/** The daemon run with part 001's own copies of HttpNAR, NARUtil, TncConnection and the rules first. */
class Part001NARTest {
    @TempDir
    Path dir;

    @Test
    void handshakeReportsPart001sFailureMessages() throws Exception {
        String java = System.getProperty("java.home") + "/bin/";
        File keystore = dir.resolve("gw.p12").toFile();
        assertEquals(0, new ProcessBuilder(java + "keytool", "-genkeypair", "-alias", "gw", "-keyalg", "RSA",
            "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-keystore", keystore.getPath(),
            "-storetype", "PKCS12", "-storepass", "changeit").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        String process = "hcnone" + ProcessHandle.current().pid();
        String rule = ";object_number=1;rulename1=r;ruleid1=1;";
        Files.writeString(dir.resolve("policy.txt"), "<param name=\"Parameter0\" value=\"interval=0\">\n"
            + "<param name=\"Parameter1\" value=\"policy=File;provider=file" + rule + "file1=" + dir + "/absent\">\n"
            + "<param name=\"Parameter2\" value=\"policy=Port;provider=port" + rule + "port1=" + closed + "\">\n"
            + "<param name=\"Parameter3\" value=\"policy=Proc;provider=process" + rule + "process1=" + process + "\">\n"
            + "<param name=\"Parameter4\" value=\"policy=NoPort;provider=port" + rule + "\">\n");
        Properties settings = new Properties();
        settings.setProperty("keystore", keystore.getPath());
        settings.setProperty("storepass", "changeit");
        settings.setProperty("policy", dir.resolve("policy.txt").toString());
        Gateway gateway = new Gateway(settings);
        new Thread(gateway).start();
        File home = dir.resolve("home").toFile();
        new File(home, ".juniper_networks").mkdirs();
        File portFile = new File(home, ".juniper_networks/narport.txt");
        Process nar = new ProcessBuilder(java + "java", "-Djavax.net.ssl.trustStore=" + keystore,
            "-Djavax.net.ssl.trustStorePassword=changeit", "-Dtnc_config=" + dir.resolve("none"), "-Duser.home=" + home,
            "-cp", System.getProperty("java.class.path"), LinuxHttpNAR.class.getName(), "ivehost", "127.0.0.1:" + gateway.getPort(),
            "user_agent", "UA", "locale", "en", "log_level", "1", "home_dir", home.getPath(),
            "Parameter0", "logging=1;process_timeout=0").redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(nar.getInputStream()));
            String line;
            while ((line = out.readLine()) != null && !line.equals("socket opened")) {
            }
            assertEquals("socket opened", line);
            int port = Integer.parseInt(Files.readString(portFile.toPath()).trim());
            // connections from this host's other addresses do not stop the daemon
            for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress a : Collections.list(i.getInetAddresses()))
                    for (int n = 0; n < 25 && a instanceof Inet4Address && !a.isLoopbackAddress(); n++)
                        try (Socket s = new Socket(a, port)) {
                        }
                        catch (IOException e) {
                        }
            List<String> result = new ArrayList<String>();
            try (Socket s = new Socket("127.0.0.1", port)) {
                s.getOutputStream().write("start\nDSPREAUTH=c0ffee\nDSSIGNIN=url_default\n\n".getBytes());
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                while ((line = in.readLine()) != null)
                    result.add(line);
            }
            result.remove(1);
            assertEquals(List.of("result=none", "policy=File", "remediation=" + dir + "/absent not found", "policy=Port",
                "remediation=port " + closed + " not open", "policy=Proc", "remediation=" + process + " not running",
                "policy=NoPort", "remediation=no port list"), result);
            try (Socket s = new Socket("127.0.0.1", port)) {
                s.getOutputStream().write("stop\n".getBytes());
            }
            assertTrue(nar.waitFor(20, TimeUnit.SECONDS));
            assertFalse(portFile.exists());
        }
        finally {
            nar.destroy();
            gateway.close();
        }
    }
}
