/*
 * Stand-in for the browser plug-in's netscape.javascript.JSObject, whose
 * getWindow(Applet) JDK 17's jdk.jsobject lacks (that module is left out
 * at compile and run time). getWindow hands out the page window that the
 * host set up for the applet with setWindow.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class JSObject
{
    private static final Map<Applet, JSObject> windows = new WeakHashMap<Applet, JSObject>();

    public abstract Object call(String methodName, Object[] args);

    public abstract Object eval(String s);

    public abstract Object getMember(String name);

    public abstract void setMember(String name, Object value);

    public abstract void removeMember(String name);

    public abstract void setSlot(int index, Object value);

    public static JSObject getWindow(Applet applet)
    {
        synchronized (windows) {
            return windows.get(applet);
        }
    }

    /** Called by the host page: the window that applet runs in. */
    public static void setWindow(Applet applet, JSObject window)
    {
        synchronized (windows) {
            windows.put(applet, window);
        }
    }
}
