package net.jalnero.tnc.NARPlatform.linux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import gateway.Gateway;
import net.jalnero.tnc.HttpNAR.HttpConnection;
import net.jalnero.tnc.client.ExtraIMC;

/** The TNC client daemon as its main starts it, against the gateway stand-in. */
class LinuxHttpNARTest {
    @TempDir
    Path dir;
    Properties settings;
    Gateway gateway;
    Process nar;
    Process proc;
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
        settings = new Properties();
        settings.setProperty("keystore", keystore.getPath());
        settings.setProperty("storepass", "changeit");
        settings.setProperty("policy", dir.resolve("policy.txt").toString());
        settings.setProperty("interval", "0");
        gateway = new Gateway(settings);
        new Thread(gateway).start();

        File home = dir.resolve("home").toFile();
        new File(home, ".juniper_networks").mkdirs();
        portFile = new File(home, ".juniper_networks/narport.txt");
        // an extra IMC, packed in a jar that only tnc_config names
        File jar = dir.resolve("extra imc.jar").toFile();
        String entry = ExtraIMC.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
             InputStream in = ExtraIMC.class.getClassLoader().getResourceAsStream(entry)) {
            out.putNextEntry(new JarEntry(entry));
            in.transferTo(out);
        }
        Files.writeString(dir.resolve("tnc_config"), "# IMCs\nJAVA-IMC \"Extra\" " + ExtraIMC.class.getName() + " "
            + jar.toURI() + "\n");
        String classPath = System.getProperty("java.class.path").replaceAll("[^" + File.pathSeparator + "]*test-classes", "");
        List<String> cmd = new ArrayList<String>(Arrays.asList(java + "java",
            "-Djavax.net.ssl.trustStore=" + keystore, "-Djavax.net.ssl.trustStorePassword=changeit",
            "-Dtnc_config=" + dir.resolve("tnc_config"),
            "-Duser.home=" + home, "-cp", classPath, LinuxHttpNAR.class.getName(),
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
        if (proc != null)
            proc.destroyForcibly();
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
    void connectionsFromThisHostsOtherAddressDoNotStopTheDaemon() throws Exception {
        InetAddress other = null;
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress a : Collections.list(ni.getInetAddresses()))
                if (a instanceof Inet4Address && !a.isLoopbackAddress())
                    other = a;
        assumeTrue(other != null, "no non-loopback IPv4 address");
        int port = Integer.parseInt(Files.readString(portFile.toPath()).trim());
        for (int i = 0; i < 25; i++) {
            try (Socket s = new Socket(other, port)) {
            } catch (ConnectException e) {
            }
        }
        assertEquals("result=allowed", action("start\nDSPREAUTH=c0ffee\nDSSIGNIN=url_default\n\n", true).get(0));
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

    @Test
    void gatewayAnswerInTwoPacketsIsReadWhole() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance(new File(settings.getProperty("keystore")), pass);
        KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
        keys.init(ks, pass);
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(ks);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        try (ServerSocket server = tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    int length = 0;
                    for (String line; !(line = in.readLine()).isEmpty(); )
                        if (line.startsWith("Content-Length: "))
                            length = Integer.parseInt(line.substring(16));
                    in.skip(length);
                    String first = "TNCS\nconnId=0\nmsg=aGVs\nbG8=\n", rest = "\ninterval=5\nSESSION=OK\n";
                    OutputStream out = s.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + (first + rest).length() + "\r\n\r\n" + first).getBytes());
                    out.flush();
                    Thread.sleep(300);
                    out.write(rest.getBytes());
                    out.flush();
                } catch (Exception e) {
                }
            }).start();
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            HttpConnection http = new HttpConnection("127.0.0.1:" + server.getLocalPort(), "c0ffee", "UA", "url_default");
            ByteArrayOutputStream msg = new ByteArrayOutputStream();
            assertEquals(200, http.sendUpdate(new byte[0], msg, true));
            assertEquals("hello", msg.toString());
            assertEquals(5, http.getCheckInterval());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
        }
    }

    /** Starts a copy of sleep under a name no other process has; returns that name. */
    String startProcess() throws Exception {
        String name = "hc" + ProcessHandle.current().pid() + "d" + (System.nanoTime() % 1000);
        Files.copy(new File("/bin/sleep").toPath(), dir.resolve(name));
        dir.resolve(name).toFile().setExecutable(true);
        proc = new ProcessBuilder(dir.resolve(name).toString(), "600").start();
        return name;
    }

    @Test
    void compressedPolicyWithEveryKindOfRule() throws Exception {
        settings.setProperty("compress", "1");
        String rule = ";provider=file;object_number=1;rulename1=r;ruleid1=1;file1=";
        policy("policy=Rules;provider=file;object_number=2;rulename1=f;ruleid1=1;file1=<%user.home%>/.juniper_networks/*.txt;age1=1"
            + ";rulename2=g;ruleid2=2;file2=" + dir + "/absent\">\n"
            + "<param name=\"Parameter2\" value=\"policy=Rules;provider=process;object_number=1;rulename1=p;ruleid1=3;flag1=0;process1="
            + "hcnone" + ProcessHandle.current().pid() + "\">\n"
            + "<param name=\"Parameter3\" value=\"policy=Rules;provider=port;object_number=1;rulename1=n;ruleid1=4;flag1=0;port1=1-2\">\n"
            + "<param name=\"Parameter4\" value=\"policy=Rules;provider=policydata;object_number=1;expressionIDs=1 AND ( 2 OR 3 ) AND 4\">\n"
            + "<param name=\"Parameter5\" value=\"policy=Fails" + rule + dir + "/absent\">\n"
            + "<param name=\"Parameter6\" value=\"policy=Fails;provider=policydata;object_number=1;remediate=POLICIES=Cond\">\n"
            + "<param name=\"Parameter7\" value=\"policy=Cond" + rule + dir + "/absent;flag1=0\">\n"
            + "<param name=\"Parameter8\" value=\"policy=Cond;provider=policydata;object_number=1;conditional=1");
        List<String> result = action("start\nDSPREAUTH=c0ffee\nDSSIGNIN=url_default\n\n", true);
        result.remove(1);
        assertEquals(Arrays.asList("result=none", "policy=Fails", "remediation=Required file not found"), result);
    }

    @Test
    void remediationKillsAndDeletesThenPasses() throws Exception {
        String name = startProcess();
        File denied = dir.resolve("denied").toFile();
        Files.writeString(denied.toPath(), "x");
        policy("policy=NoProc;provider=process;object_number=1;rulename1=p;ruleid1=1;flag1=0;process1=" + name + "\">\n"
            + "<param name=\"Parameter2\" value=\"policy=NoProc;provider=policydata;object_number=1;remediate=KILL=" + name + "\">\n"
            + "<param name=\"Parameter3\" value=\"policy=NoFile;provider=file;object_number=1;rulename1=f;ruleid1=1;flag1=0;file1=" + denied);
        settings.setProperty("remediate", "DELETE=" + denied);
        List<String> result = action("start\nDSPREAUTH=c0ffee\nDSSIGNIN=url_default\n\n", true);
        assertEquals(Arrays.asList("result=none", "policy=NoFile", "remediation=Found restricted file"),
            Arrays.asList(result.get(0), result.get(2), result.get(3)));
        assertTrue(proc.waitFor(10, TimeUnit.SECONDS));
        assertFalse(denied.exists());
        assertEquals("result=allowed", action("tryagain\n", true).get(0));
    }

    @Test
    void extraImcFromTncConfigRunsInTheHandshake() throws Exception {
        assertEquals("result=allowed", action("start\nDSPREAUTH=c0ffee\nDSSIGNIN=url_default\n\n", true).get(0));
        action("stop\n", false);
        assertTrue(nar.waitFor(20, TimeUnit.SECONDS));
        String log = Files.readString(dir.resolve("home/dsHostChecker_linux1.log"));
        for (String line : new String[] {"ExtraIMC: initialized", "ExtraIMC: begin handshake",
                "ExtraIMC: received", "HostCheckerIMC: initialized", "ExtraIMC: connection state 2"})
            assertTrue(log.contains(line), line);
    }
}
