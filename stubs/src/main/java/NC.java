/*
 * Stand-in for Network Connect's client: the class NC in NC.jar, which the
 * launcher applet (SecureNCLauncher) starts as
 * "java -classpath .../network_connect/NC.jar NC -h <ivehost> ... -x" and
 * hands the hidden parameters on its stdin, a name line then a value line
 * each. The gateway stand-in packs this class into the NC.jar it serves.
 * It writes its pid, its arguments and what came on stdin to NC.run next
 * to its jar, then stays up a while, as the client does while connected.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class NC
{
    public static void main(String[] args) throws Exception
    {
        File jar = new File(NC.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        StringBuilder run = new StringBuilder("pid " + ProcessHandle.current().pid() + "\nargs");
        for (String arg : args)
            run.append(' ').append(arg);
        run.append('\n');
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.ISO_8859_1));
        String line;
        while ((line = in.readLine()) != null)
            run.append("stdin ").append(line).append('\n');
        Files.write(new File(jar.getParentFile(), "NC.run").toPath(), run.toString().getBytes(StandardCharsets.ISO_8859_1));
        Thread.sleep(10000);
    }
}
