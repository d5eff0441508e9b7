package com.zaldatix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import example.RewrittenApplet;
import gateway.AuthProxy;

/** The proxy sign-in through part 004's ProxyConnector: part 002's tests, where ProxyCredentialsDialog asks; its Cancel ends the program. */
class ProxyCredentialsDialogTest extends ProxyConnectorTest
{
    @Test
    void cancelEndsTheProgram() throws Exception
    {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        cmd.add("-Duser.home=" + System.getProperty("user.home"));
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(ProxyCredentialsDialogTest.class.getName());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (!p.waitFor(60, TimeUnit.SECONDS))
            p.destroyForcibly();
        assertEquals(0, p.waitFor());
    }

    /** The program of cancelEndsTheProgram: a CONNECT through a proxy that asks, and the user presses Cancel. */
    public static void main(String[] args) throws Exception
    {
        Properties settings = new Properties();
        settings.setProperty("user", "alice");
        settings.setProperty("password", "s3cret");
        settings.setProperty("scheme", "basic");
        AuthProxy proxy = new AuthProxy(settings);
        new Thread(proxy).start();
        RewrittenApplet.click("Cancel");
        ProxyConnector.connect("127.0.0.1", proxy.getPort(), "127.0.0.1", 9);
        System.exit(1);
    }
}
