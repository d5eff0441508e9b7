import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** An applet run outside a browser with AppletLoader as its stub. */
class AppletLoaderTest {
    String user, password, cookie;

    @Test
    void appletReadsArgumentAndStdinParametersAndHiddenOnesAreLoggedByLength() throws Exception {
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // what a launcher writes to its child's stdin: a name line, then a value line
        System.setIn(new ByteArrayInputStream("cookie\nDSID=c0ffee; path=/\nrealm\nUsers\n".getBytes(StandardCharsets.ISO_8859_1)));
        System.setOut(new PrintStream(log, true));
        try {
            Applet applet = new Applet() {
                public void init() {
                    user = getParameter("user");
                    password = getParameter("password");
                    cookie = getParameter("cookie");
                }
            };
            AppletLoader stub = new AppletLoader(new String[] {"user", "bob", "password", "hunter2"}, applet,
                new String[] {"password", "cookie"}, true);
            applet.setStub(stub);
            for (int i = 0; stub.getParameter("realm") == null && i < 250; i++)
                Thread.sleep(20);
            applet.init();
        }
        finally {
            System.setIn(stdin);
            System.setOut(stdout);
        }
        assertEquals("bob", user);
        assertEquals("hunter2", password);
        assertEquals("DSID=c0ffee; path=/", cookie);
        String text = log.toString();
        assertTrue(text.contains("<user>=<bob>") && text.contains("<password>=<7>") && text.contains("<cookie>=<19>"), text);
        assertFalse(text.contains("hunter2") || text.contains("c0ffee"), text);
    }
}
