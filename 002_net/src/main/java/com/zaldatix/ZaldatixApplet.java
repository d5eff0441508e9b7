/*
 * Applet subclass that can take its code and document base from page parameters and sends its
 * image, audio clip and play requests through ZaldatixStatic before loading them. A static
 * initializer checks the running JVM once per class load and shows a download notice when it
 * judges the version too old. Each instance registers with Util when constructed. destroy and
 * stopApplet deregister it, and when the count reaches zero they reset all ZaldatixSocket state on
 * JVMs for which Util.isSunJVM holds. The remaining overrides only delegate to Applet.
 */
package com.zaldatix;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class ZaldatixApplet extends Applet {
    private int appletId;

    /**
     * Starts true and is only ever cleared by the static initializer, so a skipped check, an
     * exception, or a vendor other than the two tested leaves the JVM accepted.
     */
    static public boolean bValidJvm = true;

    static String vendor;
    static String version;
        
    static {
        try {
            vendor = System.getProperty("java.vendor");
            version = System.getProperty("java.version");

            System.out.println("Java vendor: " + vendor + " version: " + version);

            // The version rules run only when applet checks are not skipped, socket support is
            // reported, and a vendor string exists. The vendor name test uses indexOf, so any
            // vendor string containing the name matches.
            if (!ZaldatixSocket._skipAppletChecks && ZaldatixConst.hasSocket() && vendor != null) {
                boolean isSun = Util.isSunJVM();                      
                boolean isApple  = vendor.indexOf("Apple") >= 0;

                // A 1.1.8 runtime from the name-matched vendor is rejected before the general
                // rules, which would also reject it through the "1.1." test.
                if (isApple && version.indexOf("1.1.8") != -1) {
                    // this version of the MRJ is not supported.
                    bValidJvm = false;
                } else if (isSun || isApple) {
                    // The following checks are for Sun and Apple JVMs only.
                    // Version must be 1.4.1_01 or greater.
                    if (version.compareTo("1.4.1") == 0 ||
                        version.indexOf("1.4.0") >= 0 ||
                        version.indexOf("1.3.") >= 0 ||
                        version.indexOf("1.2.") >= 0 ||
                        version.indexOf("1.1.") >= 0
                        ) {
                        // Rejects exactly "1.4.1" with no update suffix, and any version
                        // containing 1.4.0, 1.3., 1.2. or 1.1. anywhere in the string.
                        bValidJvm = false;
                    } else {
                        if (version.indexOf("1.4.1_") >= 0) {
                            // Parses everything after the first underscore. For "1.4.1_02" that is
                            // "02", giving 2, which passes. A suffix that is not all digits makes
                            // parseInt throw; the catch below then leaves bValidJvm as it was and
                            // shows no notice.
                            int subversion = Integer.parseInt(version.substring(version.indexOf("_") + 1));

                            // Only an update number of 0, as in "1.4.1_00", fails here.
                            if (subversion < 1) {
                                bValidJvm = false;
                            }
                        }
                    }
                }
            }

            // Prompt user to download JVM if necessary.
            if (!bValidJvm) {
                // popup calls run on this thread as well as from the thread started by ask, and
                // run is synchronized around showing a modal dialog. Class initialization
                // therefore waits until the user dismisses the notice.
                MsgBox.popup(MsgBox.MsgPleaseDownloadJVM);
            }
        } catch (Exception ex) {
            // Any exception only logs to standard output, so the applet still loads when the check
            // itself fails.
            System.out.println("Exception in static block: " + ex);
            // ignore this and let the applet try to run.
        }
    }

    
    public ZaldatixApplet() {
        // The id that Util returns is kept per instance; deregistration goes through the applet
        // object, not the id.
        appletId = Util.addApplet(this);
    }

    public void init()
    {
        super.init();
    }

    public URL getCodeBase()
    {
        try {
            String codeBase = super.getParameter("zaldatix-code-base");
            if (codeBase != null) {
                if (Logger.isLogging()) Logger.log("src/ZaldatixApplet.java", 31, Logger.Info, getClass().getName() + " codebase: " + super.getParameter("zaldatix-code-base"));
                URL url;
                if (codeBase.endsWith("/")) {
                    url = new URL(codeBase);
                } else {
                    url = new URL(codeBase + "/");
                }
                return url;
            } else {
                if (Logger.isLogging()) Logger.log("src/ZaldatixApplet.java", 34, Logger.Info, "Super codebase: " + super.getCodeBase());
                return super.getCodeBase();
            }
        } catch (Exception e) {
            Logger.log("src/ZaldatixApplet.java", 38, e);
        }
        return null;
    }
    
    /**
     * Gives callers the code base the browser supplied, bypassing the parameter override.
     */
    public URL getOrigCodeBase() {
        return super.getCodeBase();
    }
    
    /**
     * Unlike getCodeBase, the "zaldatix-doc-base" value is used exactly as given, with no trailing
     * slash added. A malformed value is logged and returns null.
     */
    public URL getDocumentBase()
    {
        try {
            String docBase = super.getParameter("zaldatix-doc-base");
            if (docBase != null) {
                if (Logger.isLogging()) Logger.log("src/ZaldatixApplet.java", 52, Logger.Info, getClass().getName() + " docbase: " + super.getParameter("zaldatix-doc-base"));
                return new URL(docBase);
            } else {
                return super.getDocumentBase();
            }
        } catch (Exception e) {
            Logger.log("src/ZaldatixApplet.java", 58, e);
        }
        return null;
    }
    
    public String getParameter(String name)
    {
        return super.getParameter(name);
    }

    public AudioClip getAudioClip(URL url)
    {
        // checkDestination is called outside the try, so anything it throws reaches the caller.
        // Failures in translation or loading return null instead.
        ZaldatixStatic.checkDestination(url);
        try {
            url = ZaldatixStatic.translateURL(url);
            return super.getAudioClip(url);
        } catch (Exception e) {
            return null;
        }
    }

    public AudioClip getAudioClip(URL url, String name)
    {
        String path = null;
        URL rurl = ZaldatixStatic.getResource(getClass(), name);
        if (rurl != null) {
            return super.getAudioClip(rurl);
        }
        String urlString = url.toString();
        if (urlString.endsWith("/"))
            path = urlString + name;
        else
            path = urlString + "/" + name;
        
        try {
            url = new URL(path);
            ZaldatixStatic.checkDestination(url);
        } catch (Exception e) {
            return null;
        }
        
        try {
            url = ZaldatixStatic.translateURL(url);
            return super.getAudioClip(url);
        } catch (Exception e) {
            return null;
        }
    }

    public Image getImage(URL url)
    {
        if (Logger.isLogging()) Logger.log("src/ZaldatixApplet.java", 105, Logger.Info, "getImage: " + url);
        ZaldatixStatic.checkDestination(url);
        
        String codeBaseString = null;
        try {
            // getCodeBase returns null when the override parameter is malformed, and the resulting
            // NullPointerException is swallowed so the method falls through to the translated
            // load.
            codeBaseString = getCodeBase().toString();
        } catch (NullPointerException e) {}
        
        if (codeBaseString != null) {
            // Images under the code base are loaded from the original code base.
                String urlString = ZaldatixStatic.urlToString(url);
                if (urlString.startsWith(codeBaseString)) {
                    String iveBaseString = super.getCodeBase().toString();
                    String newbase = iveBaseString + urlString.substring(codeBaseString.length());
                    URL newurl = null;
                    try {
                        newurl = new URL(newbase);
                    } catch (MalformedURLException e) {

                        if (Logger.isLogging()) Logger.log("src/ZaldatixApplet.java", 138, Logger.Info, "getImage: malformed URL: " + newbase);
                        return null;
                    }
                    Image image = super.getImage(newurl);
                    // Only a null image whose URL lacks the marker substring gets a second attempt
                    // through translateURL; a URL that already carries the marker is returned as
                    // loaded.
                    if (image == null && newurl.toString().indexOf(",DanaInfo=") < 0) {
                        try {
                            newurl = ZaldatixStatic.translateURL(newurl);
                        } catch (MalformedURLException e) {
                            if (Logger.isLogging()) Logger.log("src/ZaldatixApplet.java", 158, Logger.Info, "getImage: malformed URL on translate: " + newurl);
                            return null;
                        }
                        image = super.getImage(newurl);
                    }
                    return image;
                }
        }
        // Otherwise load the translated URL.
        try {
            url = ZaldatixStatic.translateURL(url);
        } catch (MalformedURLException e) {
            if (Logger.isLogging()) Logger.log("src/ZaldatixApplet.java", 173, Logger.Info, "getImage: malformed URL on translate: " + url);
            return null;
        }
        return super.getImage(url);
    }

    public Image getImage(URL url, String name)
    {
        try {
            return getImage(new URL(url, name));
        } catch (MalformedURLException e) {
            if (Logger.isLogging()) Logger.log("src/ZaldatixApplet.java", 185, Logger.Info, "getImage: malformed URL: " + url + " + " + name);
            return null;

        }
    }

    /**
     * Util.removeApplet returning 0 is taken to mean no registered applets remain, and only then
     * is shared socket state reset.
     */
    public void destroy() {
        boolean lastApplet = (Util.removeApplet(this) == 0);

        if (lastApplet) {
            if (ZaldatixConst.hasSocket()) {
                if (Util.isSunJVM())
                    ZaldatixSocket.resetAll();
            }
        }

        super.destroy();
    }
    
    public AppletContext getAppletContext()
    {
        return super.getAppletContext();
    }

        public String getAppletInfo()
    {
        return super.getAppletInfo();
    }

    public Locale getLocale()
    {
        return super.getLocale();
    }

    public String[][] getParameterInfo()
    {
        return super.getParameterInfo();
    }

    public boolean isActive()
    {
        return super.isActive();
    }

    /**
     * URLs that contain the marker past index 0 are played as given. Others are translated first,
     * and any failure silently skips playback.
     */
    public void play(URL url)
    {
        if (url.toString().indexOf(",DanaInfo=") > 0) {
            super.play(url);
        } else {
            try {
                url = ZaldatixStatic.translateURL(url);
                super.play(url);
            } catch (Exception e) {
                return;
            }
        }
    }

    public void play(URL url, String name)
    {
        if (url.toString().indexOf(",DanaInfo=") > 0) {
            super.play(url, name);
        } else {
            try {
                // translateURL receives the base and name separately and returns one combined URL,
                // so the single-argument play is used for the translated form.
                url = ZaldatixStatic.translateURL(url, name);
                super.play(url);
            } catch (Exception e) {
                return;
            }
        }
    }

    public void resize(Dimension d)
    {
        super.resize(d);
    }

    public void resize(int width, int height)
    {
        super.resize(width, height);
    }

    public void showStatus(String msg)
    {
        super.showStatus(msg);
    }

    public void start()
    {
        super.start();
    }

    public void stop()
    {
        super.stop();
    }

    /**
     * Does the same stop and deregistration as stop plus destroy, but leaves super.destroy
     * uncalled.
     */
    public void stopApplet()
    {
        super.stop();

        boolean lastApplet = (Util.removeApplet(this) == 0);

        if (lastApplet) {
            if (ZaldatixConst.hasSocket()) {
                if (Util.isSunJVM())
                    ZaldatixSocket.resetAll();
            }
        }

    }

    public static final boolean MAC_OS_9_SUPPORTED = false;
}
