/*
 * Stand-in for the browser plug-in's side of an applet: the AppletStub and
 * AppletContext it hands the applet. The applet gets the parameters of its
 * tag, its code base (the folder the gateway served it from), its document base
 * and the page window; images are read from their URLs, and the documents
 * and status lines it asks the browser to show are recorded.
 */
package browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import netscape.javascript.JSObject;

public class AppletHost implements AppletStub, AppletContext
{
    public final Map<String, String> params;
    public URL codeBase;
    public URL documentBase;
    /** What the applet asked the browser to show: "TARGET URL" or "status TEXT". */
    public final List<String> shown = Collections.synchronizedList(new ArrayList<String>());
    private final Applet applet;
    private final Map<String, InputStream> streams = new HashMap<String, InputStream>();

    public AppletHost(Applet applet, URL codeBase, URL documentBase, Map<String, String> params, PageWindow window)
    {
        this.applet = applet;
        this.codeBase = codeBase;
        this.documentBase = documentBase;
        this.params = params;
        applet.setStub(this);
        JSObject.setWindow(applet, window);
    }

    public boolean isActive()
    {
        return true;
    }

    public URL getDocumentBase()
    {
        return documentBase;
    }

    /** The plug-in's code base names a folder: it always ends in /. */
    public URL getCodeBase()
    {
        try {
            return codeBase == null || codeBase.toString().endsWith("/") ? codeBase : new URL(codeBase + "/");
        }
        catch (MalformedURLException e) {
            return codeBase;
        }
    }

    public String getParameter(String name)
    {
        return params.get(name);
    }

    public AppletContext getAppletContext()
    {
        return this;
    }

    public void appletResize(int width, int height)
    {
        applet.setSize(width, height);
    }

    public AudioClip getAudioClip(URL url)
    {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url)
    {
        try {
            return ImageIO.read(url);
        }
        catch (IOException e) {
            return null;
        }
    }

    public Applet getApplet(String name)
    {
        return name.equals(params.get("name")) ? applet : null;
    }

    public Enumeration<Applet> getApplets()
    {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url)
    {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target)
    {
        shown.add(target + " " + url);
    }

    public void showStatus(String status)
    {
        shown.add("status " + status);
    }

    public void setStream(String key, InputStream stream)
    {
        streams.put(key, stream);
    }

    public InputStream getStream(String key)
    {
        return streams.get(key);
    }

    public Iterator<String> getStreamKeys()
    {
        return streams.keySet().iterator();
    }
}
