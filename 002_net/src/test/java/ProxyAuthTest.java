import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import gateway.AuthProxy;
import gateway.Gateway;
import net.jalnero.tnc.NARPlatform.linux.LinuxHttpNAR;

/**
 * Proxy sign-in: the daemon (in this JVM, so its dialog can be answered)
 * behind a proxy that asks for Basic credentials, and both ProxyAuth mains.
 * The run needs -Djdk.http.auth.tunneling.disabledSchemes= (see the pom).
 */
class ProxyAuthTest {
    static final PAResLCText TEXT = new PAResLCText();

    @TempDir
    Path dir;

    @AfterEach
    void reset() {
        for (String p : new String[] {"https.proxyHost", "https.proxyPort", "http.nonProxyHosts",
                "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"})
            System.clearProperty(p);
        Authenticator.setDefault(null);
    }

    /** Whether a thread waits in a ProxyAuth for the dialog's answer. */
    static boolean asking() {
        for (var e : Thread.getAllStackTraces().entrySet())
            if (e.getKey().getState() == Thread.State.WAITING)
                for (StackTraceElement f : e.getValue())
                    if (f.getClassName().endsWith("ProxyAuth") && f.getMethodName().equals("getPasswordAuthentication"))
                        return true;
        return false;
    }

    /** The shown dialog once its ProxyAuth waits for it, or null. */
    static Window dialog() {
        for (Window w : Window.getWindows())
            if (w.isVisible() && w.getClass().getSimpleName().equals("AuthDialog") && asking())
                return w;
        return null;
    }

    static Window waitForDialog() throws Exception {
        Window w;
        for (int i = 0; (w = dialog()) == null && i < 500; i++)
            Thread.sleep(20);
        return w;
    }

    static void texts(Container c, List<String> out) {
        for (Component k : c.getComponents()) {
            if (k instanceof JLabel)
                out.add(((JLabel) k).getText());
            else if (k instanceof AbstractButton)
                out.add(((AbstractButton) k).getText());
            if (k instanceof Container)
                texts((Container) k, out);
        }
    }

    /** The dialog's texts: header, user name, password, OK, Cancel, footer. */
    static List<String> texts(Window w) {
        List<String> out = new ArrayList<String>();
        texts(w, out);
        return out;
    }

    static List<String> expected(int lang) {
        return List.of(TEXT.PA_get_localized_text(lang, 2) + "*", TEXT.PA_get_localized_text(lang, 0),
            TEXT.PA_get_localized_text(lang, 1), TEXT.PA_get_localized_text(lang, 4),
            TEXT.PA_get_localized_text(lang, 5), "*" + TEXT.PA_get_localized_text(lang, 3));
    }

    /** Types the credentials and presses the button with that label. */
    static void answer(Window w, String user, String password, String button) throws Exception {
        SwingUtilities.invokeAndWait(() -> press(w, user, password, button));
    }

    static void press(Container c, String user, String password, String button) {
        for (Component k : c.getComponents()) {
            if (k instanceof JPasswordField)
                ((JPasswordField) k).setText(password);
            else if (k instanceof JTextField)
                ((JTextField) k).setText(user);
            else if (k instanceof AbstractButton && ((AbstractButton) k).getText().equals(button))
                ((AbstractButton) k).doClick();
            else if (k instanceof Container)
                press((Container) k, user, password, button);
        }
    }

    static List<String> action(int port, String text) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.getOutputStream().write(text.getBytes());
            List<String> lines = new ArrayList<String>();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            String line;
            while ((line = in.readLine()) != null)
                lines.add(line);
            return lines;
        }
    }

    @Test
    void daemonAsksForProxyCredentialsInItsLocale() throws Exception {
        File keystore = dir.resolve("gw.p12").toFile();
        String java = System.getProperty("java.home") + "/bin/";
        assertEquals(0, new ProcessBuilder(java + "keytool", "-genkeypair", "-alias", "gw", "-keyalg", "RSA",
            "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-keystore", keystore.getPath(),
            "-storetype", "PKCS12", "-storepass", "changeit").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
        Files.writeString(dir.resolve("policy.txt"), "<param name=\"Parameter0\" value=\"interval=0\">\n"
            + "<param name=\"Parameter1\" value=\"policy=P;provider=file;object_number=1;rulename1=r;ruleid1=1;file1=" + keystore + "\">\n");
        Properties settings = new Properties();
        settings.setProperty("keystore", keystore.getPath());
        settings.setProperty("storepass", "changeit");
        settings.setProperty("policy", dir.resolve("policy.txt").toString());
        Gateway gateway = new Gateway(settings);
        new Thread(gateway).start();
        settings = new Properties();
        settings.setProperty("user", "alice");
        settings.setProperty("password", "s3cret");
        AuthProxy proxy = new AuthProxy(settings);
        new Thread(proxy).start();

        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("http.nonProxyHosts", "");
        File home = dir.resolve("home").toFile();
        new File(home, ".juniper_networks").mkdirs();
        File portFile = new File(home, ".juniper_networks/narport.txt");
        Thread nar = new Thread(() -> LinuxHttpNAR.main(new String[] {"ivehost", "127.0.0.1:" + gateway.getPort(),
            "user_agent", "UA", "locale", "es", "log_level", "0", "home_dir", home.getPath(),
            "Parameter0", "logging=0;process_timeout=0", "dsProxyHost", "127.0.0.1", "dsProxyPort", "" + proxy.getPort()}));
        nar.start();
        try {
            for (int i = 0; !portFile.exists() && i < 500; i++)
                Thread.sleep(20);
            int port = Integer.parseInt(Files.readString(portFile.toPath()).trim());

            // Cancel gives no credentials: the proxy keeps answering 407
            CompletableFuture<List<String>> reply = CompletableFuture.supplyAsync(() -> {
                try {
                    return action(port, "start\nDSPREAUTH=c0ffee\nDSSIGNIN=url_default\n\n");
                }
                catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            int asked = 0;
            while (!reply.isDone()) {
                Window w = dialog();
                if (w == null) {
                    Thread.sleep(20);
                    continue;
                }
                assertEquals(expected(PAResLCText.PA_LANGUAGE_ES), texts(w));
                answer(w, "alice", "s3cret", TEXT.PA_get_localized_text(PAResLCText.PA_LANGUAGE_ES, 5));
                asked++;
            }
            List<String> result = reply.get();
            assertTrue(asked > 0);
            assertEquals("result=none", result.get(0));
            assertTrue(result.get(2).contains("407"), result.get(2));

            // OK hands the typed credentials to the proxy
            reply = CompletableFuture.supplyAsync(() -> {
                try {
                    return action(port, "tryagain\n");
                }
                catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            answer(waitForDialog(), "alice", "s3cret", TEXT.PA_get_localized_text(PAResLCText.PA_LANGUAGE_ES, 4));
            assertEquals("result=allowed", reply.get(20, TimeUnit.SECONDS).get(0));
            try (Socket s = new Socket("127.0.0.1", port)) {
                s.getOutputStream().write("stop\n".getBytes());
            }
            nar.join(20000);
            // no dialog is left to keep the daemon's JVM alive
            for (Window w : Window.getWindows())
                assertTrue(!w.isDisplayable() || !w.getClass().getName().startsWith("net."), w.toString());
        }
        finally {
            proxy.close();
            gateway.close();
        }
    }

    @Test
    void bothProxyAuthMainsShowTheirDialog() throws Exception {
        for (String cls : new String[] {"ProxyAuth", "net.jalnero.tnc.NARPlatform.linux.ProxyAuth"}) {
            var main = Class.forName(cls).getMethod("main", String[].class);
            main.setAccessible(true);
            Thread t = new Thread(() -> {
                try {
                    main.invoke(null, (Object) new String[0]);
                }
                catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            t.start();
            Window w = waitForDialog();
            assertEquals(expected(PAResLCText.PA_LANGUAGE_JA), texts(w), cls);
            answer(w, "u", "p", TEXT.PA_get_localized_text(PAResLCText.PA_LANGUAGE_JA, 4));
            t.join(10000);
            assertTrue(!t.isAlive(), cls);
        }
    }
}
