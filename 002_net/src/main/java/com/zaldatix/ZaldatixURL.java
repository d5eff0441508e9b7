/*
 * Splits a URL string into protocol, host, port and file. First it pulls out comma-separated
 * fields (DanaInfo, Port, SSL, DSID and others) that sit in the path before a "+". getURL rewrites
 * the URL to https on port 443 at the host from Util.getIVEHost() and inserts such a field block
 * before the last path segment; getFallbackURL rebuilds the plain back-end URL from the same
 * fields. Both constructors call parse, which fills the fields the getters read, and setDsid
 * changes the DSID that buildDanaInfo adds. Strings whose protocol is not http, https or jar are
 * kept whole as the file.
 */
package com.zaldatix;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

class ZaldatixURL
{
    /**
     * Keeps the given URL as the fallback that getURL and getFallbackURL return on failure. It
     * also stays as m_parsedUrl in case parse stops before replacing it.
     */
    ZaldatixURL(URL url)
    {
        this.m_originalUrl = url;
        this.m_parsedUrl = url;
        parse(url.toString());
    }

    /**
     * Leaves both URL fields null, so there is no original to fall back on and build failures
     * reach the caller.
     */
    ZaldatixURL(String urlString)
    {
        parse(urlString);
    }

    boolean hasDanaInfo()
    {
        return (this.m_danaInfo != null);
    }

    /**
     * Returns the back-end host carried in DanaInfo only when the parsed host is the gateway. For
     * example, a host equal to Util.getIVEHost() with DanaInfo=back returns "back", while any
     * other host is returned as is.
     */
    String getHost()
    {
        if ( this.m_danaInfo == null)
        {
            return(this.m_host);
        }

        if (!this.m_host.equalsIgnoreCase(Util.getIVEHost()))
        {
            // Not talking to IVE, return the original host.
            return(this.m_host);
        }

        return(this.m_danaInfo);
    }

    private String unescape(String str)
    {
        String result = null;
        String l_str = null;
        int end_index = 0;
        int start_index = 0;
        l_str = str.toLowerCase();
        start_index = l_str.indexOf("%2cdanainfo%3d");
        // somehow make sure this stuff exists
        if (start_index <= 0)
        {
            return str;
        }
        // Find where the non-escaped comma after the other characters are
        end_index = l_str.indexOf("%2b", start_index);
        if (end_index < 0)
        {
            return str;
        }
        end_index += ("%2b").length();
        result = str.substring(0, start_index);
        int i = start_index;
        while (i < end_index)
        {
            int j = str.indexOf('%',i);
            // A '%' with fewer than three characters left in the region cannot hold a full escape,
            // so the remainder is copied verbatim.
            if ((j < 0) || ((end_index - j) < 3))
            {
                result += str.substring(i, end_index);
                break;
            }
            result += str.substring(i, j);
            try
            {
                int val = Integer.parseInt(str.substring(j+1, j+3), 16);
                result += String.valueOf((char) val);
                i = j +3;
            }
            catch (NumberFormatException e)
            {
                if (Logger.isLogging())
                {
                    Logger.log("src/ZaldatixURL.java", 89,
                               Logger.Info, "Number format exception while unescaping ["+str+"]" +
                               " (escape sequence \""+str.substring(j, j + 3)+"\" at index "+j+")");
                }
                // A pair that is not hex is kept as its three literal characters.
                result += str.substring(j, j + 3);
                i = j + 3;
            }
        }
        if (end_index < str.length())
        {
            result += str.substring(end_index);
        }
        return result;
    }

    /**
     * Fills the fields from the string. A null sets m_file to null, and a string with no colon
     * returns with every field at its default.
     */
    private void parse(String urlString)
    {
        //
        // Check for no string
        //

        if (urlString == null)
        {
            this.m_file = null;
            return;
        }
        //
        // Check if at least there is a protocol, skip if not.
        //

        int proto_index = urlString.indexOf(":");
        if (proto_index < 0)
        {
            if (Logger.isLogging())
            {
                Logger.log("src/ZaldatixURL.java", 113, Logger.Info, "initFromString: no protocol found, skipping: "+
                           urlString);
            }
            return;
        }

        //
        // Check if it's a real protocol: http:, https: or jar:
        // if not file: support

        String proto = urlString.substring(0,proto_index);
        // In this case m_protocol stays null, so getURL and getFallbackURL treat the string as
        // non-http; e.g. "file:/t/x.jar" ends up only in m_file.
        if (!proto.equals("http") && !proto.equals("https") && !proto.equals("jar"))
        {
            this.m_file = urlString;
            return;
        }

        //
        // First look for early dana info/port/ssl
        //

        // Unescape any URL codes
        if ((urlString.toLowerCase().indexOf("%2c")>0) && (urlString.toLowerCase().indexOf("%3d")>0))
        {
            urlString=unescape(urlString);
        }

        // Each marker may start with ',' or '_'; the comma form is looked for first.
        int dsid_index=urlString.indexOf(",DSID=");
        int early_danainfo_index=urlString.indexOf(",DanaInfo=");
        if (dsid_index < 0)
        {
            dsid_index=urlString.indexOf("_DSID=");
        }
        if (early_danainfo_index < 0)
        {
            early_danainfo_index=urlString.indexOf("_DanaInfo=");
        }

        // Starting at the earlier marker lets one cut take the whole field block up to the '+'.
        if ((dsid_index >=0) || (early_danainfo_index >=0))
        {
            int start_index = 0;
            if (dsid_index < 0) {
                start_index = early_danainfo_index;
            }
            else if (early_danainfo_index < 0) {
                start_index = dsid_index;
            }
            else
            {
                //
                // they are both positive. Take the first one to prevent early exit.
                //
                if (dsid_index < early_danainfo_index)
                {
                    start_index = dsid_index;
                }
                else
                {
                    start_index = early_danainfo_index;
                }
            }
            int end_index = urlString.indexOf("+", start_index);
            if (end_index >=0) {
                // Turning '_' into ',' lets fields that start with an underscore split into tokens
                // the same way as comma-led ones.
                String args = urlString.substring(start_index,end_index).replace('_', ',');
                //
                // Remove the danainfo and other early params from the url
                //
                urlString = urlString.substring(0, start_index) + urlString.substring(end_index + 1);
                StringTokenizer tk = new StringTokenizer(args, ",");
                while (tk.hasMoreTokens())
                {
                    String arg = tk.nextToken();
                    if (arg.startsWith("DanaInfo="))
                    {
                        this.m_danaInfo = arg.substring("DanaInfo=".length());
                    }
                    else if (arg.startsWith("Port="))
                    {
                        // A non-numeric value throws NumberFormatException out of the constructor.
                        this.m_port = Integer.parseInt(arg.substring("Port=".length()));
                    }
                    else if (arg.equals("SSL"))
                    {
                        this.m_scheme = "https";
                    }
                    else if (arg.startsWith("DSID="))
                    {
                        // Keeps the whole "DSID=..." token so buildDanaInfo can append it after a
                        // comma unchanged.
                        this.m_dsid = arg;
                    }
                    else if (arg.startsWith("CT="))
                    {
                        // Content-type list. *Eat* this field now
                    }
                    else if (arg.startsWith("SSO="))
                    {
                        // SSO= field. *Eat* this field now
                    }
                    else if (arg.startsWith("ST="))
                    {
                        // Stype= field. *Eat* this field now
                    }
                    else
                    {
                        // An unknown field is logged with the whole block, and the remaining
                        // tokens are still read.
                        Logger.log("src/ZaldatixURL.java", 168, Logger.Error, "Invalid dana field: "+args);
                    }
                }
            }
        }

        //
        // Check if it's a JAR, eat the jar thing and continue.
        //

        if (urlString.indexOf("jar:")==0)
        {
            // m_inJar lets newURL and getFallbackURL put the "jar:" prefix back on rebuilt URLs.
            urlString = urlString.substring("jar:".length());
            this.m_inJar = true;
        }

        //
        // Merge slashes and dots.
        //

        urlString = Util.mergeDotsAndSlashes(urlString);

        //
        // Get the individual pieces.
        //

        try
        {
            // A failure here is logged and leaves the fields as set so far. On success,
            // m_parsedUrl holds the URL without the field block or jar prefix.
            URL url = new URL(urlString);
            this.m_parsedUrl = url;
            this.m_host = url.getHost();
            this.m_urlPort= url.getPort();
            this.m_protocol = url.getProtocol();
            this.m_file = url.getFile();
            if (this.m_file.length() == 0)
            {
                this.m_file = "/";
            }

            //
            // if there was a ref part of the URL, append it
            //
            if (url.getRef() != null)
            {
                // getFile holds the path and query but not the fragment, so the fragment is added
                // back here.
                this.m_file += "#" + url.getRef();
            }

        }
        catch (Exception e)
        {
            Logger.log("src/ZaldatixURL.java", 193, e);
        }
    }

    void setDsid(String dsid)
    {
        this.m_dsid = dsid;
    }

    /**
     * Builds the block inserted into gateway paths: an optional DSID, DanaInfo=host, Port when
     * above zero, SSL for https, then a CT field ending in '+'. For host "back", port 8080,
     * "https", no DSID and a file named in the applet's zaldatix-archive parameter, the result is
     * ",DanaInfo=back,Port=8080,SSL,CT=java+".
     */
    private String buildDanaInfo(String hostname, int hostport, String protocol )
    {

        String extra = "";

        // A DSID set by parse or setDsid wins; otherwise one is taken from Util only when
        // Util.needToAddDSIDToURL() says so.
        if (this.m_dsid != null)
        {
            extra += "," + this.m_dsid;
        }
        else if (Util.needToAddDSIDToURL())
        {
            String zaldatixDSID = Util.getZaldatixDSID(false);
            if (zaldatixDSID != null)
            {
                extra += "," + zaldatixDSID;
            }
        }

        String danaInfo = extra + ",DanaInfo=" + hostname;

        if (hostport > 0)
        {
            danaInfo += ",Port="+hostport;
        }
        if (protocol.equals("https"))
        {
            danaInfo += ",SSL";
        }

        try
        {
            // CT=java is used only when the last path segment before "!" (in a jar) or "?" is
            // non-empty and appears as a substring of the archive list. Any exception here gives
            // CT=txt.
            String filelist = Util.getFirstApplet().getParameter("zaldatix-archive");

            //
            // Isolate url filename
            //
            String fullPath = m_parsedUrl.toString();
            int endPath = 0;
            if (m_inJar)
            {
                endPath = fullPath.indexOf("!");
            }
            else
            {
                endPath = fullPath.indexOf("?");
            }
            if (endPath == -1)
            {
                endPath = fullPath.length();
            }
            String url = fullPath.substring(0, endPath);
            int slash = url.lastIndexOf("/");
            String file = url.substring(slash+1);

            if ((file.length() > 0) && (filelist.indexOf(file) >= 0))
            {
                danaInfo += ",CT=java+";
            } else {
                danaInfo += ",CT=txt+";
            }
        }
        catch (Exception e)
        {
            danaInfo += ",CT=txt+";
        }
        return(danaInfo);
    }

    /**
     * Returns the URL to fetch through the gateway. A jar entry whose jar is named in the archive
     * list is first pointed at that list entry. Otherwise, http(s) URLs are rewritten to https on
     * port 443 at the gateway host with a field block, and other protocols fall back to the
     * original URL or one built from m_file.
     */
    URL getURL() throws MalformedURLException
    {
        try
        {
            //
            // Try to transform it to IVE href if it's pointing to IVE
            //
            String urlStr = null;
            if (m_parsedUrl != null)
            {
                urlStr = m_parsedUrl.toString();
            }
            if ((m_parsedUrl != null) &&
                (urlStr != null) &&
                (urlStr.indexOf("jar!")>0))
            {
                try
                {
                URL codeBase = Util.getOriginalCodeBase();
                String filelist = com.zaldatix.Util.getFirstApplet().getParameter("zaldatix-archive");
                boolean archiveRewritten = false;
                if (filelist != null)
                {
                    int jarPos = m_parsedUrl.toString().indexOf(".jar!");
                    String jarUrl = m_parsedUrl.toString().substring(0, jarPos+".jar".length());
                    int slashIndex = jarUrl.lastIndexOf("/");
                    String relativeJar = null;
                    String jarRewriteBase = null;

                    if (slashIndex>=0)
                    {
                        relativeJar = jarUrl.substring(slashIndex + 1);
                        if (filelist.indexOf(relativeJar)>=0)
                        {
                            StringTokenizer st = new StringTokenizer(filelist, ",", false);
                            while (st.hasMoreTokens())
                            {
                                String archUrl = st.nextToken();
                                if (archUrl.indexOf(relativeJar)>=0)
                                {
                                    jarRewriteBase = archUrl;
                                    archiveRewritten = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (archiveRewritten == true)
                    {
                        int jarEnd = m_parsedUrl.toString().indexOf("!");
                        if (jarRewriteBase.startsWith("http:"))
                        {
                            if (m_inJar)
                            {
                                return new URL("jar:"+jarRewriteBase+m_parsedUrl.toString().substring(jarEnd));
                            }
                            else
                            {
                                return new URL(jarRewriteBase+m_parsedUrl.toString().substring(jarEnd));
                            }
                        }
                        else if (codeBase != null)
                        {
                            if (m_inJar)
                            {
                                return new URL("jar:"+codeBase.toString()+relativeJar+m_parsedUrl.toString().substring(jarEnd));
                            }
                            else
                            {
                                return new URL(codeBase.toString()+relativeJar+m_parsedUrl.toString().substring(jarEnd));
                            }
                        }
                    }
                }
                }
                catch (Exception e)
                {
                    // Any failure in the rewrite is only logged, and the general rules below
                    // apply.
                    if (Logger.isLogging())
                    {
                        Logger.log("src/ZaldatixURL.java", 325, Logger.Info,"getURL:Rewritten excption: "+e.toString() +"FallBack to original Sequence");
                    }
                }
            }

            //
            // Check if it's a real protocol: http:, https:
            //

            if (this.m_protocol != null && this.m_protocol.startsWith("http"))
            {
                // Without a host no gateway URL can be built, so the original URL, or one made
                // from m_file, is returned.
                if (m_host == null)
                {
                    Logger.log("src/ZaldatixURL.java", 343, Logger.Error, "No url host in: "+this.m_file+" proto: "+
                               this.m_protocol);

                    if (m_originalUrl != null)
                    {
                        return m_originalUrl;
                    }
                    return(new URL(this.m_file));
                }

                String hostname = Util.getIVEHost();

                if (this.m_host.equalsIgnoreCase(hostname))
                {
                    // Talking to IVE, put the dana info in the url

                    if (this.m_danaInfo == null)
                    {
                        // A gateway URL with no DanaInfo field is only moved to https on port 443.
                        return newURL("https", hostname, 443, this.m_file);
                    }

                    // Reuses the Port and SSL fields read in parse, so the rebuilt block names the
                    // same back end.
                    String danaInfo = buildDanaInfo(m_danaInfo, m_port, m_scheme);

                    // Jump into existing dana port and url

                    if (this.m_file.endsWith("/"))
                    {
                        return newURL("https", hostname, 443, this.m_file + danaInfo);
                    }

                    // The block goes after the last '/', or inside a jar after the last '/' before
                    // '!'. For example, "/app/x.jar" becomes "/app/,DanaInfo=back,CT=java+x.jar".
                    int idx = this.m_file.lastIndexOf("/");
                    //
                    // If it's inJar, find the "virtual" end of URL, i.e. !
                    //
                    if (m_inJar)
                    {
                        int exIdx =  this.m_file.indexOf("!");
                        if (exIdx > 0)
                        {
                            idx = this.m_file.lastIndexOf("/", exIdx);
                        }
                    }

                    return newURL("https",
                                  hostname,
                                  443,
                                  this.m_file.substring(0, idx + 1) +
                                  danaInfo +
                                  this.m_file.substring(idx + 1));
                }
                else
                {                // Talking to bck_end server; put dana port and url in the url

                    String danaInfo = buildDanaInfo(this.m_host, this.m_urlPort, this.m_protocol);

                    // Jump into existing dana port and url

                    if (this.m_file.endsWith("/"))
                    {
                        return newURL("https", hostname, 443, this.m_file + danaInfo + "/");
                    }

                    int idx = this.m_file.lastIndexOf("/");
                    //
                    // If it's inJar, find the "virtual" end of URL, i.e. !
                    //
                    if (m_inJar)
                    {
                        int exIdx =  this.m_file.indexOf("!");
                        if (exIdx > 0)
                        {
                            idx = this.m_file.lastIndexOf("/", exIdx);
                        }
                    }
                    return newURL("https",
                                  hostname,
                                  443,
                                  this.m_file.substring(0, idx + 1) +
                                  danaInfo  +
                                  this.m_file.substring(idx + 1));
                }
            }

            //
            // What to do for other protocols. If there was m_originalUrl, return
            // that, otherwise construct a URL from the protocol and file.
            //

            if (m_originalUrl != null)
            {
                return m_originalUrl;
            }
            else if (m_protocol != null && m_protocol.equals("file"))
            {
                // A string like "jar:file:/x.jar!/C.class" reaches here with protocol "file" and
                // m_inJar set, so the "jar:" prefix is restored.
                if (m_inJar)
                {
                    return(new URL("jar" + ":" +m_protocol + ":" + this.m_file));
                }
                else {
                    return(new URL(m_protocol + ":" + this.m_file));
                }

            }
            return(new URL(this.m_file));
        }
        catch (MalformedURLException em)
        {
            // Only MalformedURLException is caught. The original URL is returned when there is
            // one; otherwise the exception reaches the caller.
            if (Logger.isLogging())
            {
                Logger.log("src/ZaldatixURL.java",394,Logger.Info, "getURL exception: "+em);
            }
            if (m_originalUrl != null)
            {
                if (Logger.isLogging())
                {
                    Logger.log("src/ZaldatixURL.java",396,Logger.Info, "getURL Failed, use original: "+m_originalUrl);
                }
                return m_originalUrl;
            }
            throw(em);
        }
    }
    URL newURL(String protocol, String host, int port, String file) throws MalformedURLException
    {
        if (m_inJar == false)
            return new URL(protocol, host, port, file);
        String url = null;
        if (port > 0)
            url = protocol + "://" + host + ":" + port + file;
        else
            url = protocol + "://" + host + file;
        return new URL("jar", "", -1, url);
    }

    URL getFallbackURL() throws MalformedURLException
    {
        try
        {
            if ((m_protocol != null && (m_protocol.startsWith("http"))) == false)
            {
                if (m_originalUrl != null)
                {
                    return m_originalUrl;
                }
                else
                {
                    return(new URL(this.m_file));
                }
            }

            String hostname = Util.getIVEHost();

            if ((m_host != null && m_host.equalsIgnoreCase(hostname)) == false)
            {
                return newURL(this.m_protocol, this.m_host, this.m_urlPort, this.m_file);
            }

            // Pointing at IVE: rebuild the back-end URL from the dana info

            URL url;
            if (this.m_danaInfo == null)
            {
                url = new URL(this.m_protocol, hostname, this.m_urlPort, this.m_file);
            }
            else
            {
                url = new URL(this.m_scheme, this.m_danaInfo, this.m_port, this.m_file);
            }
            // Restores the jar prefix that parse removed.
            if (this.m_inJar)
            {
                return new URL("jar:" + url.toString());
            }
            return url;
        }
        catch (MalformedURLException e)
        {
            Logger.log("src/ZaldatixURL.java",449,e);
            if (this.m_originalUrl != null)
            {
                return this.m_originalUrl;
            }
            throw(e);
        }
    }

    /**
     * Shows the fallback URL and, when known, the original; any exception gives "Error URL".
     */
    public String toString()
    {
        try
        {
            String original = "Original: "+getFallbackURL().toString();

            if (this.m_originalUrl != null)
            {
                original += " m_url: "+this.m_originalUrl.toString();
            }

            return original;

        }
        catch(Exception exc)
        {
            return "Error URL";
        }
    }
    private URL m_parsedUrl = null;
    private URL m_originalUrl = null;
    /**
     * Back-end host from the DanaInfo field; null when the string had none.
     */
    private String m_danaInfo = null;
    private String m_dsid = null;
    /**
     * Port field from the block, -1 when absent; m_urlPort holds the URL's own port.
     */
    private int m_port = -1;
    /**
     * Becomes "https" only when the block has SSL.
     */
    private String m_scheme = "http";
    private String m_host = null;
    private int m_urlPort = -1;
    private String m_protocol = null;
    /**
     * Path and query plus any fragment; "/" when the URL had no path.
     */
    private String m_file = "/";
    private boolean m_inJar = false;
}
