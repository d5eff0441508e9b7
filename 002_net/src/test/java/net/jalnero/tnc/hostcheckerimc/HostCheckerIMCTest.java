package net.jalnero.tnc.hostcheckerimc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.StandardProtocolFamily;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.trustedcomputinggroup.tnc.ifimc.IMC;
import org.trustedcomputinggroup.tnc.ifimc.IMCConnection;
import org.trustedcomputinggroup.tnc.ifimc.TNCC;

import net.jalnero.tnc.client.IMCModule;
import net.jalnero.tnc.client.TNCClient;
import net.jalnero.tnc.interfaces.JuniperTNCC;

/**
 * The host checker IMC driven through TNCClient as the NAR drives it, with a
 * connection that records what the IMC sends (notes/tnc.md 5.2).
 */
class HostCheckerIMCTest {
    static final long TYPE = HostCheckerIMC.FUNK_MESSAGE_TYPE_0;

    @TempDir
    Path dir;
    final List<String> log = new ArrayList<String>();
    final List<String> sent = new ArrayList<String>();
    TNCClient tncc;
    IMCConnection conn;
    Process proc;
    String procName;

    @BeforeEach
    void start() throws Exception {
        System.setProperty("tnc_config", dir.resolve("no_tnc_config").toString());
        JuniperTNCC nar = new JuniperTNCC() {
            public void logError(String m) { log.add("ERROR " + m); }
            public void logWarning(String m) { log.add(m); }
            public void logNormal(String m) { log.add(m); }
            public void logDetail(String m) { log.add(m); }
            public void logDebug(String m) { log.add(m); }
            public ClassLoader getClassloader() { return getClass().getClassLoader(); }
            public void reportMessageTypes(IMC imc, long[] types) { }
            public void requestHandshakeRetry(IMC imc, long reason) { }
        };
        conn = new IMCConnection() {
            public void sendMessage(long type, byte[] msg) { sent.add(type + ":" + new String(msg)); }
            public void requestHandshakeRetry(long reason) { }
        };
        tncc = new TNCClient();
        tncc.initialize(nar);
        tncc.loadbundledIMC("HC", null, HostCheckerIMC.class.getName(), 1);
        tncc.notifyConnectionChange(conn, 0);
        tncc.notifyConnectionChange(conn, 1);
        tncc.beginHandshake(conn);
        assertEquals(TYPE + ":policy request\0", sent.remove(0));
    }

    @AfterEach
    void stop() throws Exception {
        if (proc != null)
            proc.destroyForcibly().waitFor();
        tncc.terminate();
        System.clearProperty("tnc_config");
    }

    /** Sends a message to the IMC; returns what it sends back, or null. */
    String receive(byte[] message) throws Exception {
        tncc.receiveMessage(conn, TYPE, message);
        return sent.isEmpty() ? null : sent.remove(0).substring((TYPE + ":").length());
    }

    /** The report for a policy made of the given parameter lines after the globals line. */
    String check(String... params) throws Exception {
        StringBuilder policy = new StringBuilder("<param name=\"Parameter0\" value=\"interval=10;locale=en\">\n");
        for (int i = 0; i < params.length; i++)
            policy.append("<param name=\"Parameter").append(i + 1).append("\" value=\"").append(params[i]).append("\">\n");
        return receive(policy.toString().getBytes());
    }

    static String ok(String id) {
        return "\npolicy:" + id + "\nstatus:OK\n";
    }

    static String notok(String id, String error) {
        return "\npolicy:" + id + "\nstatus:NOTOK\nerror:" + error + "\n";
    }

    static String md5(File f) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())));
    }

    /** Starts a copy of sleep under a name no other process has. */
    File startProcess() throws Exception {
        procName = "hc" + ProcessHandle.current().pid() + "t" + (System.nanoTime() % 1000);
        File bin = dir.resolve(procName).toFile();
        Files.copy(new File("/bin/sleep").toPath(), bin.toPath());
        bin.setExecutable(true);
        proc = new ProcessBuilder(bin.getPath(), "600").start();
        return bin;
    }

    @Test
    void fileRules() throws Exception {
        File f = dir.resolve("present.txt").toFile();
        Files.writeString(f.toPath(), "host checker\n");
        File old = dir.resolve("old.txt").toFile();
        Files.writeString(old.toPath(), "old\n");
        old.setLastModified(System.currentTimeMillis() - 10L * 24 * 3600 * 1000);
        System.setProperty("hc.test.dir", dir.toString());
        String rule = "provider=file;object_number=1;rulename1=r;ruleid1=1;";
        String report = check(
            "policy=Exists;" + rule + "file1=" + f,
            "policy=Missing;" + rule + "file1=" + dir + "/absent.txt",
            "policy=Absent;" + rule + "file1=" + dir + "/absent.txt;flag1=0",
            "policy=Denied;" + rule + "file1=" + f + ";flag1=0",
            "policy=Young;" + rule + "file1=" + old + ";age1=30",
            "policy=TooOld;" + rule + "file1=" + old + ";age1=5",
            "policy=Md5;" + rule + "file1=" + f + ";cksum1=00112233445566778899aabbccddeeff," + md5(f).toUpperCase(),
            "policy=BadMd5;" + rule + "file1=" + f + ";cksum1=00112233445566778899aabbccddeeff",
            "policy=Prop;" + rule + "file1=<%hc.test.dir%>/pres*.txt",
            "policy=FirstFailure;provider=file;object_number=2;rulename1=a;ruleid1=1;file1=" + f
                + ";rulename2=b;ruleid2=2;file2=" + dir + "/absent.txt");
        System.clearProperty("hc.test.dir");
        assertEquals(ok("Exists") + notok("Missing", "Required file not found") + ok("Absent")
            + notok("Denied", "Found restricted file") + ok("Young")
            + notok("TooOld", "Detected file with 10 days old which is older than expected") + ok("Md5")
            + notok("BadMd5", "checksum does not match") + ok("Prop")
            + notok("FirstFailure", "Required file not found"), report);
    }

    @Test
    void processRules() throws Exception {
        File bin = startProcess();
        String rule = "provider=process;object_number=1;rulename1=p;ruleid1=1;";
        String report = check(
            "policy=Running;" + rule + "process1=" + procName,
            "policy=Wildcard;" + rule + "process1=" + procName.substring(0, 6) + "*",
            "policy=NotRunning;" + rule + "process1=" + procName + "x",
            "policy=DeniedAbsent;" + rule + "process1=" + procName + "x;flag1=0",
            "policy=Denied;" + rule + "process1=" + procName + ";flag1=0",
            "policy=Md5;" + rule + "process1=" + procName + ";cksum1=" + md5(bin),
            "policy=BadMd5;" + rule + "process1=" + procName + ";cksum1=00112233445566778899aabbccddeeff");
        assertEquals(ok("Running") + ok("Wildcard") + notok("NotRunning", "Required process not found")
            + ok("DeniedAbsent") + notok("Denied", "Found restricted process") + ok("Md5")
            + notok("BadMd5", "Required process not found"), report);
    }

    @Test
    void portRules() throws Exception {
        // netstat --inet lists IPv4 sockets only
        try (ServerSocketChannel open = ServerSocketChannel.open(StandardProtocolFamily.INET)) {
            open.bind(new InetSocketAddress("127.0.0.1", 0));
            int p = ((InetSocketAddress) open.getLocalAddress()).getPort();
            int closed;
            try (ServerSocket s = new ServerSocket(0)) {
                closed = s.getLocalPort();
            }
            String rule = "provider=port;object_number=1;rulename1=n;ruleid1=1;";
            String report = check(
                "policy=Open;" + rule + "port1=" + p,
                "policy=NotOpen;" + rule + "port1=" + closed,
                "policy=Closed;" + rule + "port1=" + closed + ";flag1=0",
                "policy=DeniedOpen;" + rule + "port1=" + closed + "," + (p - 1) + "-" + (p + 1) + ";flag1=0",
                "policy=RangeOpen;" + rule + "port1=" + p + "-" + p + "," + p,
                "policy=DeniedOpenBadEntry;" + rule + "port1=" + p + ",x;flag1=0",
                "policy=NoPorts;" + rule + "flag1=0");
            assertEquals(ok("Open") + notok("NotOpen", "Required port is not open") + ok("Closed")
                + notok("DeniedOpen", "Denied port is open") + ok("RangeOpen")
                + notok("DeniedOpenBadEntry", "Denied port is open") + notok("NoPorts", "No or empty port list"), report);
        }
    }

    @Test
    void imcsOfAPlainTnccFromTheClassPath() throws Exception {
        // a TNCC without the Juniper interface, an IMC that cannot be loaded, and the bundled one
        TNCClient plain = new TNCClient();
        plain.initialize(new TNCC() {
            public void reportMessageTypes(IMC imc, long[] types) { }
            public void requestHandshakeRetry(IMC imc, long reason) { }
        });
        plain.loadbundledIMC("Missing", null, "net.jalnero.tnc.NoSuchIMC", 1);
        plain.loadbundledIMC("HC", null, HostCheckerIMC.class.getName(), 1);
        plain.notifyConnectionChange(conn, 0);
        plain.beginHandshake(conn);
        assertEquals(List.of(TYPE + ":policy request\0"), sent);
        plain.terminate();

        // a message type of any vendor with the host checker's subtype
        IMCModule any = new IMCModule(plain, "Any", null, HostCheckerIMC.class.getName(), 1);
        any.reportMessageTypes(null, new long[] {0xFFFFFF00L | (TYPE & 0xFF)});
        assertTrue(any.isRegisteredMessageType(TYPE));
    }

    @Test
    void expressionsAndConditionalPolicies() throws Exception {
        String pass = dir.toString();
        String fail = dir + "/absent";
        String rule = "provider=file;object_number=1;rulename1=a;ruleid1=1;file1=";
        String data = "provider=policydata;object_number=1;";
        // rules 1 and 3 pass, 2 and 4 fail
        String rules = "provider=file;object_number=4;rulename1=a;ruleid1=1;file1=" + pass
            + ";rulename2=b;ruleid2=2;file2=" + fail + ";rulename3=c;ruleid3=3;file3=" + pass
            + ";rulename4=d;ruleid4=4;file4=" + fail;
        String[] exprs = {"1 AND 2", "1 OR 2", "2 OR 3", "2 AND ( 1 OR 3 )", "( 2 OR 3 ) AND 1",
            "1 AND ( 4 OR 3 )", "1 OR ( ( 2 OR 3 ) AND 4 )", "( 1 AND 2 ) OR ( 4 OR 3 )"};
        List<String> params = new ArrayList<String>();
        for (int i = 0; i < exprs.length; i++) {
            params.add("policy=E" + i + ";" + rules);
            params.add("policy=E" + i + ";" + data + "expressionIDs=" + exprs[i]);
        }
        // a failing policy brings in its conditional policies; a passing one does not
        params.add("policy=Fails;" + rule + fail);
        params.add("policy=Fails;" + data + "remediate=POLICIES=CondOk^CondFails");
        params.add("policy=Passes;" + rule + pass);
        params.add("policy=Passes;" + data + "remediate=POLICIES=CondNever");
        for (String cond : new String[] {"CondOk;" + rule + pass, "CondFails;" + rule + fail, "CondNever;" + rule + fail}) {
            params.add("policy=" + cond);
            params.add("policy=" + cond.substring(0, cond.indexOf(';')) + ";" + data + "conditional=1");
        }
        String missing = "Required file not found";
        assertEquals(notok("E0", missing) + ok("E1") + ok("E2") + notok("E3", missing) + ok("E4") + ok("E5")
            + ok("E6") + ok("E7") + notok("Fails", missing) + ok("CondOk") + notok("CondFails", missing)
            + ok("Passes"), check(params.toArray(new String[0])));
    }

    @Test
    void remediationThenEvaluatedAgain() throws Exception {
        File bin = startProcess();
        File f = dir.resolve("denied.txt").toFile();
        Files.writeString(f.toPath(), "x");
        String data = "provider=policydata;object_number=1;remediate=";
        String report = check(
            "policy=KillOther;provider=process;object_number=1;rulename1=p;ruleid1=1;flag1=0;process1=" + procName,
            "policy=KillOther;" + data + "KILL=" + procName + ",00112233445566778899aabbccddeeff",
            "policy=Kill;provider=process;object_number=1;rulename1=p;ruleid1=1;flag1=0;process1=" + procName,
            "policy=Kill;" + data + "KILL=" + procName + "," + md5(bin),
            "policy=Delete;provider=file;object_number=1;rulename1=f;ruleid1=1;flag1=0;file1=" + f,
            "policy=Delete;" + data + "DELETE=" + f + "|REMEDFUNC=0");
        assertEquals(notok("KillOther", "Found restricted process") + ok("Kill") + ok("Delete"), report);
        assertTrue(proc.waitFor(10, TimeUnit.SECONDS));
        assertFalse(f.exists());

        // a REMEDIATE: message acts and sends no report
        startProcess();
        Files.writeString(f.toPath(), "x");
        assertEquals(null, receive(("REMEDIATE:KILL=" + procName + "|DELETE=" + f + "|CUSTINSTR=1").getBytes()));
        assertTrue(proc.waitFor(10, TimeUnit.SECONDS));
        assertFalse(f.exists());
        assertFalse(log.toString().contains("EXCEPTION"), log.toString());
    }
}
