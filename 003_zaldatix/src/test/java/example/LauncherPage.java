package example;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Label;
import java.awt.Window;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.swing.JLabel;

import browser.PageWindow;
import netscape.javascript.JSObject;

/**
 * Does the browser page's part for a launcher applet of part 003: creates the
 * applet (SecureNCLauncher or StopNC), gives it part 002's AppletLoader as its
 * stub, with the parameters given as name/value pairs, and a context that only
 * prints showStatus and showDocument, and the page's window, whose cookie is
 * the session's (the zaldatix-dsid value); then calls init and start. A modal
 * dialog the applet shows is printed and closed, as if its OK were pressed.
 *
 *   example.LauncherPage SecureNCLauncher|StopNC [name value ...]
 */
public class LauncherPage
{
    public static void main(String[] args) throws Exception
    {
        Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        AppletStub loader = (AppletStub) Class.forName("AppletLoader")
            .getConstructor(String[].class, Applet.class, String[].class, boolean.class)
            .newInstance(Arrays.copyOfRange(args, 1, args.length), applet,
                new String[] {"zaldatix-dsid", "cookie", "cert_md5"}, false);
        AppletContext context = (AppletContext) Proxy.newProxyInstance(null, new Class<?>[] {AppletContext.class},
            (proxy, method, a) -> {
                if (method.getName().startsWith("show"))
                    System.out.println(method.getName() + ": " + String.join(" ", Arrays.stream(a).map(String::valueOf).toArray(String[]::new)));
                return null;
            });
        int dsid = Arrays.asList(args).indexOf("zaldatix-dsid");
        JSObject.setWindow(applet, new PageWindow(loader.getParameter("host"),
            dsid > 0 ? args[dsid + 1] : "", "Mozilla/5.0 (X11; Linux x86_64)"));
        applet.setStub((AppletStub) Proxy.newProxyInstance(null, new Class<?>[] {AppletStub.class},
            (proxy, method, a) -> method.getName().equals("getAppletContext") ? context : method.invoke(loader, a)));

        applet.init();
        Thread start = new Thread(applet::start, "start");
        start.start();
        while (start.isAlive()) {
            start.join(500);
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing()) {
                    System.out.println("dialog: " + ((Dialog) w).getTitle() + ": " + text(w));
                    w.dispose();
                }
            }
        }
        System.exit(0);
    }

    private static String text(Container c)
    {
        StringBuilder s = new StringBuilder();
        for (Component k : c.getComponents()) {
            if (k instanceof JLabel)
                s.append(((JLabel) k).getText() == null ? "" : ((JLabel) k).getText() + " ");
            else if (k instanceof Label)
                s.append(((Label) k).getText()).append(' ');
            else if (k instanceof Container)
                s.append(text((Container) k));
        }
        return s.toString();
    }
}
