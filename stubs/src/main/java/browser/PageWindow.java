/*
 * Stand-in for the browser page's JavaScript window, which the plug-in hands
 * to an applet (netscape.javascript.JSObject.getWindow). It holds the members
 * the applets read: document (cookie, location), location (host) and
 * navigator (userAgent). It records every eval and call it receives, and runs
 * the functions the gateway puts in rewritten pages: DanaGetCookie(document)
 * returns document.cookie, DanaPutCookie(document, value, 0) sets that cookie
 * in it; other code, such as eval(DanaEvalStrange('...')), is only recorded.
 */
package browser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageWindow extends PageObject
{
    private static final Pattern PUT_COOKIE =
        Pattern.compile("DanaPutCookie\\(window\\.document, '((?:[^'\\\\]|\\\\.)*)', 0\\);?");

    /** What the page received, in order: "eval CODE" or "call NAME[ARGS]". */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    public final PageObject document = new PageObject("HTMLDocument");

    public PageWindow(String host, String cookie, String userAgent)
    {
        super("Window");
        PageObject location = new PageObject("Location");
        location.setMember("host", host);
        PageObject navigator = new PageObject("Navigator");
        navigator.setMember("userAgent", userAgent);
        document.setMember("cookie", cookie);
        document.setMember("location", location);
        setMember("document", document);
        setMember("location", location);
        setMember("navigator", navigator);
    }

    public Object eval(String code)
    {
        received.add("eval " + code);
        if (code.startsWith("DanaGetCookie(window.document)"))
            return document.getMember("cookie");
        Matcher put = PUT_COOKIE.matcher(code);
        if (put.matches())
            putCookie(put.group(1).replaceAll("\\\\(.)", "$1"));
        return null;
    }

    public Object call(String name, Object[] args)
    {
        received.add("call " + name + Arrays.toString(args));
        if (name.equals("DanaGetCookie"))
            return document.getMember("cookie");
        if (name.equals("DanaPutCookie"))
            putCookie(String.valueOf(args[1]));
        return null;
    }

    /** Sets one "name=value[; attributes]" cookie, as assigning to document.cookie does. */
    private synchronized void putCookie(String value)
    {
        String pair = value.split(";")[0].trim();
        String name = pair.split("=")[0] + "=";
        List<String> kept = new ArrayList<String>();
        for (String c : String.valueOf(document.getMember("cookie")).split(";"))
            if (!c.trim().isEmpty() && !c.trim().startsWith(name))
                kept.add(c.trim());
        kept.add(pair);
        document.setMember("cookie", String.join("; ", kept));
    }
}
