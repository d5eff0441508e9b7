package com.zaldatix;

import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;

import javax.accessibility.AccessibleContext;
import javax.swing.JRootPane;

public class ZaldatixJApplet extends javax.swing.JApplet
{
        /**
         * The field initializer runs before any constructor body, so every instance is registered
         * with Util before it is used; destroy() unregisters it.
         */
        private int appletId = Util.addApplet(this); // registers this applet with Util
        static String javaVendor;
        static String javaVersion;

        static {
                // Any exception here, including a NullPointerException when java.version is
                // missing, is caught and printed, so class loading never fails because of these
                // checks.
                try {
                        // System.getProperty may throw under restrictive security settings
                        javaVendor = System.getProperty("java.vendor");
                        javaVersion = System.getProperty("java.version");
                        System.out.println(" Java Vendor: " + javaVendor + " Java Version: " + javaVersion);

                        // Version checks are skipped when ZaldatixSocket._skipAppletChecks is set
                        // or there is no socket support; an old version only triggers a popup and
                        // loading continues.
                        if (!ZaldatixSocket._skipAppletChecks && ZaldatixConst.hasSocket()) {
                                if (javaVendor != null && javaVendor.indexOf("Sun Micro") >= 0){
                                        if (javaVersion.indexOf("1.3.") >= 0 ||
                                            javaVersion.indexOf("1.2.") >= 0 ||
                                            javaVersion.indexOf("1.1.") >= 0 ) {
                                                    System.out.println("Invalid JVM version: " + javaVersion);
                                            MsgBox.popup(MsgBox.MsgPleaseDownloadJVM);
                                        }
                                }
                                if (javaVendor != null && (javaVendor.indexOf("Netscape") >= 0 || javaVendor.indexOf("Sun Micro") >= 0)) {
                                }
                        }
                }
                catch (Exception e) {
                        System.out.println("Exception in static block: " + e);
                }
        }

        protected void addImpl(java.awt.Component comp, Object constraints, int index)
        {
                super.addImpl(comp, constraints, index);
        }

        protected JRootPane createRootPane()
        {
                return super.createRootPane();
        }

        /**
         * Unregistering happens before super.destroy(). A count of zero from Util.removeApplet
         * means no applets remain.
         */
        public void destroy()
        {
            /* Unregister before destroying; the watcher is aborted once the last applet is gone */
            if (Util.removeApplet(this) == 0 && ZaldatixConst.hasSocket() && Util.isSunJVM()) {
                Watcher.abort();
            }
            super.destroy();
        }

        public AccessibleContext getAccessibleContext()
        {
                return super.getAccessibleContext();
        }

        public AppletContext getAppletContext()
        {
                return super.getAppletContext();
        }

        public String getAppletInfo()
        {
                return super.getAppletInfo();
        }

        /**
         * checkDestination runs on the caller's URL before translation. Any failure while
         * translating or loading returns null instead of throwing.
         */
        public AudioClip getAudioClip(URL url)
        {
                ZaldatixStatic.checkDestination(url);
                try {
                    return super.getAudioClip(ZaldatixStatic.translateURL(url));
                }
                catch (Exception e) {
                        return null;
                }
        }

        /**
         * A resource found next to this class is returned directly, with no checkDestination call
         * and no translation. A null url throws before the try block is reached.
         */
        public AudioClip getAudioClip(URL url, String filename)
        {
                URL clipUrl = ZaldatixStatic.getResource(this.getClass(), filename);
                if (clipUrl != null)
                        return super.getAudioClip(clipUrl);
                String urlString = url.toString();
                if (urlString.endsWith("/"))
                        urlString += filename;
                else
                        urlString += "/" + filename;
                try {
                        clipUrl = new URL(urlString);
                        ZaldatixStatic.checkDestination(clipUrl);
                        return super.getAudioClip(ZaldatixStatic.translateURL(clipUrl));
                }
                catch (Exception e) {
                        Logger.log("src/ZaldatixJApplet.java", 91,  e);
                        return null;
                }
        }

        /**
         * The zaldatix-code-base parameter, when present, replaces the real codebase. A malformed
         * value is logged and null is returned, so callers must handle null.
         */
        public URL getCodeBase(){
            try {
               String custCodeBase = getParameter("zaldatix-code-base");
                if (custCodeBase != null)
                             {
                    if (Logger.isLogging())
                        Logger.log("src/ZaldatixJApplet.java", 32,  Logger.Info, getClass().getName() + " codebase: " + getParameter("zaldatix-code-base"));
                                 return custCodeBase.endsWith("/") ? new URL(custCodeBase) : new URL(custCodeBase + '/');
                             }
                else {
                             if (Logger.isLogging())
                        Logger.log("src/ZaldatixJApplet.java", 35,  Logger.Info, "Super codebase: " + super.getCodeBase());
                    return super.getCodeBase();
                }
            }
        catch (Exception e){
                Logger.log("src/ZaldatixJApplet.java", 39,  e);
                return null;
                }
        }

        public java.awt.Container getContentPane()
        {
                return super.getContentPane();
        }

        /**
         * Unlike getCodeBase, the zaldatix-doc-base value is used as given, with no slash added. A
         * malformed value yields null.
         */
        public URL getDocumentBase()
        {
                try {
                String docBase = getParameter("zaldatix-doc-base");
                        if (docBase != null) {
                    if (Logger.isLogging())
                        Logger.log("src/ZaldatixJApplet.java", 49,  Logger.Info, getClass().getName() + " docbase: " + docBase);
                                return new URL(docBase);
                }
                else
                        return super.getDocumentBase();
                }
                catch (Exception e) {
                        Logger.log("src/ZaldatixJApplet.java", 55,  e);
                        return null;
                }
        }

        public java.awt.Component getGlassPane()
        {
                return super.getGlassPane();
        }

        public Image getImage(URL url)
        {
            if (Logger.isLogging())
                Logger.log("src/ZaldatixJApplet.java", 98,  Logger.Info, "getImage: " + url);
            ZaldatixStatic.checkDestination(url);
            URL base = getCodeBase();
            String codeBase = (base == null) ? null : base.toString();
            if (codeBase != null) {
                String imgUrl = ZaldatixStatic.urlToString(url);
                if (imgUrl.startsWith(codeBase)) {
                    String superCodeBase = super.getCodeBase().toString();
                    String newUrlStr = superCodeBase + imgUrl.substring(codeBase.length());
                    URL     newUrl = null;
                    try {
                        newUrl = new URL(newUrlStr);
                    }
                    catch (MalformedURLException e){
                        if (Logger.isLogging())
                            Logger.log("src/ZaldatixJApplet.java", 121,  Logger.Info, "getImage: malformed URL: " + newUrlStr);
                        return null;
                    }
                    Image img =  super.getImage(newUrl);
                    // The rebased URL is tried first. Translation is a fallback only when no image
                    // came back and the URL does not already carry ",DanaInfo=".
                    if (img == null && newUrl.toString().indexOf(",DanaInfo=") < 0)
                    {
                        try {
                            newUrl = ZaldatixStatic.translateURL(newUrl);
                        }
                        catch (MalformedURLException e){
                            if (Logger.isLogging())
                                Logger.log("src/ZaldatixJApplet.java", 141,  Logger.Info, "getImage: malformed URL on translate: " + newUrl);
                            return null;
                        }
                        img = super.getImage(newUrl);
                    }
                    return img;
                }
            }
            // Every URL outside the overridden codebase is always translated before loading.
            URL translatedUrl = null;
            try {
                translatedUrl = ZaldatixStatic.translateURL(url);
            }
            catch (MalformedURLException e){
                if (Logger.isLogging())
                    Logger.log("src/ZaldatixJApplet.java", 156,  Logger.Info, "getImage: malformed URL on translate: " + url);
                return null;
            }
            return super.getImage(translatedUrl);
        }

        public Image getImage(URL url, String filename)
        {
                try {
                        return getImage(new URL(url, filename));
                }
                catch (MalformedURLException e) {
                        if (Logger.isLogging())
                            Logger.log("src/ZaldatixJApplet.java", 168,  Logger.Info, "getImage: malformed URL: " + url + " + " + filename);
                        return null;
                }
        }

        public javax.swing.JMenuBar getJMenuBar()
        {
                return super.getJMenuBar();
        }

        public javax.swing.JLayeredPane getLayeredPane()
        {
                return super.getLayeredPane();
        }

        public java.util.Locale getLocale()
        {
                return super.getLocale();
        }

        /**
         * Returns the browser-supplied codebase, ignoring the zaldatix-code-base parameter.
         */
        public URL getOrigCodeBase()
        {
                return super.getCodeBase();
        }

        public String getParameter(String name)
        {
                return super.getParameter(name);
        }

        public String[][] getParameterInfo()
        {
                return super.getParameterInfo();
        }

        public javax.swing.JRootPane getRootPane()
        {
                return super.getRootPane();
        }

        public boolean isActive()
        {
                return super.isActive();
        }

        protected boolean isRootPaneCheckingEnabled()
        {
                return super.isRootPaneCheckingEnabled();
        }

        protected String paramString()
        {
                return super.paramString();
        }

        /**
         * A URL already carrying ",DanaInfo=" is played unchanged. Any other URL is translated
         * first, and if that fails nothing is played and no error is reported.
         */
        public void play(URL url)
        {
            if (url.toString().indexOf(",DanaInfo=") > 0)
            {
                super.play(url);
            }
            else {
                try {
                    super.play(ZaldatixStatic.translateURL(url));
                }
                catch (Exception e) {
                }
            }
        }

        /**
         * Same rule as play(URL), but the two-argument translateURL combines url and filename into
         * one URL.
         */
        public void play(URL url, String filename)
        {
           if (url.toString().indexOf(",DanaInfo=") > 0)
           {
               super.play(url, filename);
           }
           else {
               try {
                    super.play(ZaldatixStatic.translateURL(url, filename));
               }
               catch (Exception e){
               }
           }
        }

        public void remove(java.awt.Component comp)
        {
                super.remove(comp);
        }

        public void resize(int width, int height)
        {
                super.resize(width, height);
        }

        public void resize(java.awt.Dimension d)
        {
                super.resize(d);
        }

        public void setContentPane(java.awt.Container cp)
        {
                super.setContentPane(cp);
        }

        public void setGlassPane(java.awt.Component g)
        {
                super.setGlassPane(g);
        }

        public void setJMenuBar(javax.swing.JMenuBar menubar)
        {
                super.setJMenuBar(menubar);
        }

        public void setLayeredPane(javax.swing.JLayeredPane layered)
        {
                super.setLayeredPane(layered);
        }

        public void setLayout(java.awt.LayoutManager manager)
        {
                super.setLayout(manager);
        }

        /**
         * Set the page of a JEditorPane, using the translated URL.
         */
        public static void setPage(javax.swing.JEditorPane pane, String url) throws java.net.MalformedURLException, java.io.IOException
        {
                // A malformed string throws MalformedURLException here, before any translation is
                // done.
                setPage(pane, new URL(url));    // call the URL-based setPage method
        }

        public static void setPage(javax.swing.JEditorPane pane, URL url) throws java.net.MalformedURLException, java.io.IOException
        {
                url = ZaldatixStatic.translateURL(url);
                // Only translated URLs containing ",DanaInfo=" are edited, and only the first
                // ",CT=txt" is removed: "a,CT=txt,b" becomes "a,b". If rebuilding fails, the
                // translated URL is still used.
                try {               // drop the ",CT=txt" marker from translated URLs
                        String urlString = url.toString();
                        if(urlString.indexOf(",DanaInfo=") > 0)  {
                                String strFindTxtHtml = ",CT=txt";
                                int n = urlString.indexOf(strFindTxtHtml);
                                if(n > 0) {
                                        url = new URL(urlString.substring(0, n) + urlString.substring(n + strFindTxtHtml.length()));
                                }
                        }
                }
                catch (Exception e) {
                        Logger.log("src/ZaldatixJApplet.java", 404,  e);
                }
                pane.setPage(url);
        }

        protected void setRootPane(javax.swing.JRootPane root)
        {
                super.setRootPane(root);
        }

        protected void setRootPaneCheckingEnabled(boolean enabled)
        {
                super.setRootPaneCheckingEnabled(enabled);
        }

        public void showStatus(String message)
        {
                super.showStatus(message);
        }

        public void start()
        {
                super.start();
        }

        public void stop()
        {
                super.stop();
        }

        public void update(java.awt.Graphics g)
        {
                super.update(g);
        }
}
