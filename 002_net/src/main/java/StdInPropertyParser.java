import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Reads the parameters a launcher writes to this process's stdin, a name
 * line then a value line each (ISO-8859-1), into the applet's parameter
 * table, until the launcher closes stdin.
 */
public class StdInPropertyParser extends Thread {
    private Hashtable _properties;

    public StdInPropertyParser(Hashtable properties) {
        _properties = properties;
    }

    public void run() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "ISO-8859-1"));
            String name;
            String value;
            while ((name = in.readLine()) != null && (value = in.readLine()) != null) {
                System.out.println("StdInPropertyParser.java:run - read <" + name + ">");
                _properties.put(name, value);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
