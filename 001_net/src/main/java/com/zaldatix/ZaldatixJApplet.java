/*
 * Extends JApplet so that every resource URL an applet asks for is checked and rewritten before
 * JApplet loads it. Each instance registers with Util when constructed and unregisters in destroy;
 * when that call returns 0, Watcher may be aborted. getCodeBase and getDocumentBase can be
 * overridden by applet parameters. getImage maps URLs under that effective code base back onto
 * JApplet's own code base. Other image, audio and editor-page URLs go through
 * ZaldatixStatic.checkDestination and translateURL. A static initializer logs the JVM vendor and
 * version once per class load and warns about older Sun JVMs.
 */
package com.zaldatix;

import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import javax.accessibility.AccessibleContext;
import javax.swing.JApplet;
import javax.swing.JEditorPane;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.JRootPane;

/**
 * Defines a "stub" that corresponds to the JApplet class in standard Java.
 *
 * @see javax.swing.JApplet
 */
public class ZaldatixJApplet extends JApplet {

    /**
     * Holds the value Util.addApplet returns for this instance when it is constructed.
     */
    private int appletId;    

    /**
     * Set once by the static initializer from system properties, so each may be null if the
     * property is absent.
     */
    static String javaVendor;
    static String javaVersion;

    /**
     * Default constructor
     */
    public ZaldatixJApplet() {
        super();
        // Pairs with Util.removeApplet in destroy; an instance that is never destroyed stays
        // registered.
        this.appletId = Util.addApplet(this);
    }

    static {
        try {
            javaVendor = System.getProperty("java.vendor");
            javaVersion = System.getProperty("java.version");
            System.out.println(" Java Vendor: " +
                    javaVendor + " Java Version: " + javaVersion);
            // The JVM version checks run only when ZaldatixSocket._skipAppletChecks is false and
            // ZaldatixConst.hasSocket() is true.
            if (!ZaldatixSocket._skipAppletChecks &&
                    ZaldatixConst.hasSocket()) {

                // Matches by substring, not by exact version: for example a vendor containing "Sun
                // Micro" with version "1.3.1_02" shows the download prompt, but "1.4.2" does not.
                // If java.version is null, the exception is caught below.
                if (javaVendor != null && javaVendor.indexOf("Sun Micro") >= 0 &&

                        (javaVersion.indexOf("1.3.") >= 0 || javaVersion.indexOf("1.2.") >= 0 || javaVersion.indexOf("1.1.") >= 0)) {
                    System.out.println("Invalid JVM version: " + javaVersion);
                    MsgBox.popup(MsgBox.MsgPleaseDownloadJVM);
                }
                if (javaVendor != null &&
                        (javaVendor.indexOf("Netscape") >= 0 ||
                                javaVendor.indexOf("Sun Micro") >= 0)) {
                }
            }
        } catch (Exception e) {
            // Any exception here, including one from MsgBox.popup, is only printed, so class
            // initialization still completes.
            System.out.println("Exception in static block: " + e);
        }
    }

    protected void addImpl(Component comp, Object constraints, int index) {
        super.addImpl(comp, constraints, index);
    }

    protected JRootPane createRootPane() {
        return super.createRootPane();
    }

    public void destroy() {
        // Watcher.abort runs only when removeApplet returns 0, socket support is present and the
        // JVM is a Sun JVM. super.destroy runs in every case.
        if (Util.removeApplet(this) == 0) {
            if (ZaldatixConst.hasSocket() && Util.isSunJVM()) {
                Watcher.abort();
            }
        }
        super.destroy();
    }

    public AccessibleContext getAccessibleContext() {
        return super.getAccessibleContext();
    }

    public AppletContext getAppletContext() {
        return super.getAppletContext();
    }

    public String getAppletInfo() {
        return super.getAppletInfo();
    }

    public AudioClip getAudioClip(URL url) {
        // The untranslated URL is checked outside the try, so an exception thrown by
        // checkDestination reaches the caller. Failures in translation or loading only yield null.
        ZaldatixStatic.checkDestination(url);
        try {
            return super.getAudioClip(ZaldatixStatic.translateURL(url));
        } catch (Exception e) {
        }
        return null;
    }

    public AudioClip getAudioClip(URL url, String name) {
        // The clip name is first looked up as a class resource. Only when that lookup returns null
        // is the name joined onto url.
        URL audioClipURL = ZaldatixStatic.getResource(this.getClass(), name);

        if (audioClipURL == null) {

            String urlString = url.toString();
            String fullURL = null;
            if (urlString.endsWith("/")) {
                fullURL = urlString+name;
            }
            else {
                fullURL = urlString+"/"+name;
            }
            try {
                url = new URL(fullURL);
                ZaldatixStatic.checkDestination(url);
                return super.getAudioClip(ZaldatixStatic.translateURL(url));
            }
            catch (Exception e) {
                Logger.log("src/ZaldatixJApplet.java", 95, e);
                return null;
            }
        }
        else {
            // A class-resource URL is loaded as is, with no destination check or translation.
            return super.getAudioClip(audioClipURL);
        }
    }

    public URL getCodeBase() {
        try {
            String codeBase = getParameter("zaldatix-code-base");
            if (codeBase != null) {
                if (Logger.isLogging()) {
                    Logger.log("src/ZaldatixJApplet.java", 32, Logger.Info, this.getClass().getName()+" codebase: "+getParameter("zaldatix-code-base"));
                }
                if (codeBase.endsWith("/")) {
                    return new URL(codeBase);
                }
                else {
                    return new URL(codeBase+"/");
                }
            }
            else {
                if (Logger.isLogging()) {
                    Logger.log("src/ZaldatixJApplet.java", 35, Logger.Info, "Super codebase: "+super.getCodeBase());
                }
                return super.getCodeBase();
            }
        }
        catch (Exception e) {
            Logger.log("src/ZaldatixJApplet.java", 39, e);
            return null;
        }
    }

    public Container getContentPane() {
        return super.getContentPane();
    }

    public URL getDocumentBase() {
        try {
            // Unlike the code base, the "zaldatix-doc-base" value is used exactly as given, with
            // no trailing slash added. A malformed value yields null.
            String docBase = getParameter("zaldatix-doc-base");
            if (docBase != null) {
                if (Logger.isLogging()) {
                    Logger.log("src/ZaldatixJApplet.java", 53, Logger.Info, this.getClass().getName()+" docbase: "+getParameter("zaldatix-doc-base"));
                }
                return new URL(docBase);
            }
            else {
                return super.getDocumentBase();
            }
        }
        catch (Exception e) {
            Logger.log("src/ZaldatixJApplet.java", 59, e);
            return null;
        }
    }

    public Component getGlassPane() {
        return super.getGlassPane();
    }

    public Image getImage(URL url) {
        if (Logger.isLogging()) {
            Logger.log("src/ZaldatixJApplet.java", 102, Logger.Info, "getImage: "+url);
        }

        ZaldatixStatic.checkDestination(url);
        String codeBase = null;
        try {
            // getCodeBase may return null, for example when the parameter is malformed. The
            // NullPointerException is caught so the URL is then treated as lying outside any code
            // base.
            codeBase = getCodeBase().toString();
        }
        catch (NullPointerException e) {
            codeBase = null;
        }

        if (codeBase != null) {
            String urlString = ZaldatixStatic.urlToString(url);
            if (urlString.startsWith(codeBase)) {
                // Map the image URL from the effective code base onto the applet's real code base
                String superCodeBase = super.getCodeBase().toString();
                String realURL = superCodeBase+urlString.substring(codeBase.length());
                try {
                    url = new URL(realURL);
                }
                catch (MalformedURLException e) {
                    if (Logger.isLogging()) {
                        Logger.log("src/ZaldatixJApplet.java", 135, Logger.Info, "getImage: malformed URL: "+realURL);
                    }
                    return null;
                }
                Image image = super.getImage(url);
                // A second attempt, with the translated URL, is made only when the first load
                // returned null and the URL does not already contain ",DanaInfo=".
                if (image == null && url.toString().indexOf(",DanaInfo=") < 0) {
                    try {
                        url = ZaldatixStatic.translateURL(url);
                    }
                    catch (MalformedURLException e) {
                        if (Logger.isLogging()) {
                            Logger.log("src/ZaldatixJApplet.java", 155, Logger.Info, "getImage: malformed URL on translate: "+url);
                        }
                        return null;
                    }
                    image = super.getImage(url);
                }
                return image;
            }
        }
        try {
            // URLs outside the effective code base are always translated before loading. A
            // translation failure is logged and yields null.
            return super.getImage(ZaldatixStatic.translateURL(url));
        }
        catch (MalformedURLException e) {
            if (Logger.isLogging()) {
                Logger.log("src/ZaldatixJApplet.java", 170, Logger.Info, "getImage: malformed URL on translate: "+url);
            }
            return null;
        }
    }

    public Image getImage(URL url, String name) {
        try {
            // The name is resolved against url by standard relative-URL rules, then goes through
            // getImage(URL) so the same checks and mapping apply.
            return getImage(new URL(url, name));
        }
        catch (MalformedURLException e) {
            if (Logger.isLogging()) {
                Logger.log("src/ZaldatixJApplet.java", 182, Logger.Info, "getImage: malformed URL: "+url+" + "+name);
            }
            return null;
        }
    }

    public JMenuBar getJMenuBar() {
        return super.getJMenuBar();
    }

    public JLayeredPane getLayeredPane() {
        return super.getLayeredPane();
    }

    public Locale getLocale() {
        return super.getLocale();
    }

    /**
     * Returns JApplet's own code base, ignoring any "zaldatix-code-base" parameter that
     * getCodeBase honours.
     */
    public URL getOrigCodeBase() {
        return super.getCodeBase();
    }

    public String getParameter(String name) {
        return super.getParameter(name);
    }

    public String[][] getParameterInfo() {
        return super.getParameterInfo();
    }

    public JRootPane getRootPane() {
        return super.getRootPane();
    }

    public boolean isActive() {
        return super.isActive();
    }

    protected boolean isRootPaneCheckingEnabled() {
        return super.isRootPaneCheckingEnabled();
    }

    protected String paramString() {
        return super.paramString();
    }

    public void play(URL url) {
        // A URL containing ",DanaInfo=" after its first character is played unchanged. Others are
        // translated first, and any failure is silently dropped. Neither play method calls
        // checkDestination.
        if (url.toString().indexOf(",DanaInfo=") > 0) {
            super.play(url);
        }
        else {
            try {
                url = ZaldatixStatic.translateURL(url);
                super.play(url);
            }
            catch (Exception e) {}
        }
    }

    public void play(URL url, String name) {
        if (url.toString().indexOf(",DanaInfo=") > 0) {
            super.play(url, name);
        }
        else {
            try {
                // translateURL(url, name) builds a single combined URL, so the one-argument
                // super.play is used.
                url = ZaldatixStatic.translateURL(url, name);
                super.play(url);
            }
            catch (Exception e) {
            }
        }
    }

    public void remove(Component comp) {
        super.remove(comp);
    }

    public void resize(int width, int height) {
        super.resize(width, height);
    }

    public void resize(Dimension d) {
        super.resize(d);
    }

    public void setContentPane(Container contentPane) {
        super.setContentPane(contentPane);
    }

    public void setGlassPane(Component glass) {
        super.setGlassPane(glass);
    }

    public void setJMenuBar(JMenuBar menuBar) {
        super.setJMenuBar(menuBar);
    }

    public void setLayeredPane(JLayeredPane layeredPane) {
        super.setLayeredPane(layeredPane);
    }

    public void setLayout(LayoutManager manager) {
        super.setLayout(manager);
    }

    public static void setPage(JEditorPane jep, String urlString)
            throws MalformedURLException, IOException {
        // A malformed string throws MalformedURLException here, before any translation.
        setPage(jep, new URL(urlString));
    }

    public static void setPage(JEditorPane jep, URL url)
            throws MalformedURLException, IOException {
        // Translation is outside the try, so its MalformedURLException reaches the caller rather
        // than being logged.
        url = ZaldatixStatic.translateURL(url);
        try {
            String urlString = url.toString();
            String textString = ",CT=txt";

            // Strip the text content-type marker from translated URLs
            if (urlString.indexOf(",DanaInfo=") > 0) {
                // Only the first ",CT=txt" is removed, and only when it is found past index 0. For
                // example "A,CT=txtB" becomes "AB".
                int textSpec = urlString.indexOf(textString);
                if (textSpec > 0) {
                    url = new URL(urlString.substring(0, textSpec)+
                            urlString.substring(textSpec+textString.length()));
                }
            }
        }
        catch (Exception e) {
            // If stripping fails, url keeps its translated value and the page is still loaded.
            Logger.log("src/ZaldatixJApplet.java", 418, e);
        }
        // Any IOException from JEditorPane.setPage propagates to the caller.
        jep.setPage(url);
    }

    protected void setRootPane(JRootPane root) {
        super.setRootPane(root);
    }

    protected void setRootPaneCheckingEnabled(boolean enabled) {
        super.setRootPaneCheckingEnabled(enabled);
    }

    public void showStatus(String msg) {
        super.showStatus(msg);
    }

    public void start() {
        super.start();
    }

    public void stop() {
        super.stop();
    }

    public void update(Graphics g) {
        super.update(g);
    }
}
