package com.zaldatix;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * Splits a URL string into host, port, scheme and path, taking out any DanaInfo/DSID fields. It
 * can rebuild the URL either plainly or as https on Util.getIVEHost() port 443 with those fields
 * placed before the file name.
 */
class ZaldatixURL {
	private URL     originalUrl;
	private String	dsid;		// DSID to use in URL, if neccessary.
	private String	danaInfo;	// DanaInfo field value (Java string host).
	private int	    danaPort;	// DanaInfo field Port value (or -1).
	private String	protocol;	// Protocol of the DanaInfo target (http, or https with SSL).

	private String	host;		// URL host (Java string).
	private int	    urlPort;	// URL port (or -1);
	private String	scheme;		// URL scheme (Java string).
	private String	path;		// URL file part (path, query and reference).

	private boolean	jarWrapped;	// Whether we are wrapped in a jar:

	/**
	 * Creates a URL wrapper from the given string.
	 */
	ZaldatixURL(String strURL) {
		originalUrl	= null;
		dsid		= null;
		danaInfo	= null;
		danaPort	= -1;
		protocol	= "http";
		host		= null;
		urlPort		= -1;
		scheme		= null;
        path		= "/";
		jarWrapped	= false;

		parseUrl(strURL);
	}


	/**
	 * Creates a URL wrapper from the given URL, which is kept as the original.
	 */
	ZaldatixURL(URL url) {
        originalUrl	= null;
		dsid		= null;
		danaInfo	= null;
		danaPort	= -1;
		protocol	= "http";
		host		= null;
		urlPort		= -1;
		scheme		= null;
        path		= "/";
		jarWrapped	= false;

		originalUrl	= url;
		parseUrl(originalUrl.toString());
	}


	/**
	 * Builds &amp; bundles a URL based on the specified fields.
	 */
	URL buildUrl(String scheme, String host, int port, String file)
														throws MalformedURLException {
	    if (jarWrapped == false) {
		    return (new URL(scheme, host, port, file));
	    }

        StringBuffer buf = new StringBuffer();
    	// A port of -1 means the default port, so it is left out of the string.
    	if (port > 0) {
            buf.append(scheme);
            buf.append("://");
            buf.append(host);
            buf.append(":");
            buf.append(port);
            buf.append(file);
	    } else {
            buf.append(scheme);
            buf.append("://");
            buf.append(host);
            buf.append(file);
	    }
	    return (new URL("jar", "", -1, buf.toString()));
	}


	/**
	 * Generates & returns the prepared URL (if possible).
	 */
	URL getUrl() throws MalformedURLException {
	    try {
    		if ((scheme != null) && scheme.startsWith("http")) {
    			String iveHost = Util.getIVEHost();
    			if ((host != null) && host.equalsIgnoreCase(iveHost)) {
                   	if (danaInfo == null) {
                   		return (new URL(scheme, iveHost, urlPort, path));
                   	} else {
                        // With DanaInfo, the target URL itself is returned, using https only if
                        // the SSL field was present.
                        return new URL(protocol, danaInfo, danaPort, path);
                    }
            	}
                return (buildUrl(scheme, host, urlPort, path));
            }
            if (originalUrl != null) {
                return originalUrl;
            }
            return (new URL(path));
        }
        catch (MalformedURLException mue) {
            Logger.log("src/ZaldatixURL.java", 339, mue);
            if (originalUrl != null) {
                return originalUrl;
            }
            throw mue;
        }
	}

    String getHost() {
        if (danaInfo == null) {
           	return host;
        }
        String iveHost = Util.getIVEHost();
        if (!host.equalsIgnoreCase(iveHost)) {
           	return host;
        }
        return danaInfo;
    }


	/**
	 * Generates & returns the prepared HTTPS URL (if possible).
	 */
    URL getHttpsUrl() throws MalformedURLException {
        try {
    		if ((scheme != null) && scheme.startsWith("http")) {
    			// Without a host there is nothing to route. The original URL is returned, or path
    			// is parsed on its own.
    			if (host == null) {
	    			Logger.isLogging();
					Logger.log("src/ZaldatixURL.java", 240, Logger.Error,
								"No url host in: "+path+" proto: "+scheme);
	                if (originalUrl != null) {
	                    return originalUrl;
	                }
	                return (new URL(path));
    			}
    			String iveHost = Util.getIVEHost();
				if (host.equalsIgnoreCase(iveHost)) {
                  	if (danaInfo == null) {
                  		return (buildUrl("https", iveHost, 443, path));
                  	}
                  	String dInfo = buildDanaInfo(danaInfo, danaPort, protocol);

					if (path.endsWith ("/")) {
						return (buildUrl("https", iveHost, 443, path+dInfo));
					}

					// For jar URLs the split is at the last "/" before "!", so the fields go into
					// the archive path. Example: "/lib/a.jar!/c/D.class" gives topname "/lib/" and
					// filename "a.jar!/c/D.class".
					int fileStart = path.lastIndexOf ("/");
	        		if (jarWrapped == true) {
					    int ndx = path.indexOf("!");
					    if (ndx > 0) {
					    	fileStart = path.lastIndexOf("/", ndx);
					    }
				    }
					String topname = path.substring (0, fileStart+1);
					String filename = path.substring (fileStart+1);
                   	return (buildUrl("https", iveHost, 443, topname+dInfo+filename));
        		}

				String dInfo = buildDanaInfo(host, urlPort, scheme);
				if (path.endsWith ("/")) {
					return (buildUrl("https", iveHost, 443, path+dInfo));
				}

				int fileStart = path.lastIndexOf ("/");
	        	if (jarWrapped == true) {
					int ndx = path.indexOf("!");
					if (ndx > 0) {
						fileStart = path.lastIndexOf("/", ndx);
	                }
	            }
				String topname = path.substring (0, fileStart+1);
				String filename = path.substring (fileStart+1);
               	return (buildUrl("https", iveHost, 443, topname+dInfo+filename));
			}

            if (originalUrl != null) {
                return originalUrl;
            }

            if ((scheme != null) && scheme.equals("file")) {
				if (jarWrapped == true) {
            		return (new URL("jar:" + scheme + ':' + path));
            	}
				return (new URL(scheme + ':' + path));
            }

			return (new URL(path));
        }
        catch (MalformedURLException mue) {
            if (Logger.isLogging()) {
                Logger.log("src/ZaldatixURL.java", 291, Logger.Info,
                								"getURL exception: " + mue);
            }
            if (originalUrl != null) {
                if (Logger.isLogging()) {
	                Logger.log("src/ZaldatixURL.java", 293, Logger.Info,
               								"getURL Failed, use original: "
										+ originalUrl );
				}
                return originalUrl;
            }
            throw mue;
        }
    }


    /**
     * Returns whether or not we have DANA info (DanaInfo field).
     */
    boolean hasDanaInfo() {
        return (danaInfo != null);
    }


	/**
	 * parses the passed string to try & suck out its parts (if valid).
	 */
	private void parseUrl(String strURL) {
	    // if null URL, ignore..
	    if (strURL == null) {
            path = null;
        	return;
        }
        
        // get the scheme/protocol
        int colon = strURL.indexOf(":");
        // With no colon, scheme stays null and path stays "/".
        if (colon < 0) {
	    	if (Logger.isLogging()) {
	    	    Logger.log("src/ZaldatixURL.java", 110, Logger.Info, 
	    	    					"initFromString: no protocol found, "
	    	    					+ "skipping: " + strURL);
	    	}
	    	return;
	    }
	    String protocol = strURL.substring(0, colon);
 		// Other schemes, such as file, are not parsed. The whole string becomes the path and
 		// scheme stays null.
 		if (!protocol.equals("http") &&
			!protocol.equals("https") &&
			!protocol.equals("jar")) {
            // protocol is something else, ignore
            path = strURL;
            return;
        }

 		// Unescaping is done only when both "%2c" and "%3d" occur past index 0. Even then,
 		// unescape decodes only the ",DanaInfo=...+" segment.
 		if ((strURL.toLowerCase().indexOf("%2c") > 0) && (strURL.toLowerCase().indexOf("%3d") > 0)) {
	 		strURL = unescape (strURL);
 		}

	    // search for the DanaInfo fields
	    int dsidStart = strURL.indexOf(",DSID=");
		// The comma form of each marker wins. The underscore form is searched only when the comma
		// form is missing, and the fields start at whichever marker comes first.
		int danaInfoStart = strURL.indexOf(",DanaInfo=");
		if (dsidStart < 0)
			dsidStart = strURL.indexOf ("_DSID=");
		if (danaInfoStart < 0)
			danaInfoStart = strURL.indexOf ("_DanaInfo=");
        // if we have dana info, parse it
		if ((dsidStart >= 0) || (danaInfoStart >= 0)) {
			// find first dana info start
			int danaSt = dsidStart;
			if (dsidStart < 0)
				danaSt = danaInfoStart;
			else if (danaInfoStart < 0)
				danaSt = dsidStart;
			else if (dsidStart < danaInfoStart)
				danaSt = dsidStart;
			else
				danaSt = danaInfoStart;

	        // find dana info end
	        int end = strURL.indexOf("+", danaSt);
			// The field block ends at the first "+" after its start. Without a "+", the fields are
			// neither parsed nor removed from the URL.
			if (end >= 0) {
				// get dana info and remove it from the string
				String fields = strURL.substring(danaSt,end);
				// Underscores become commas so both forms split alike. An underscore inside a
				// value, such as a host name, splits it as well.
				fields = fields.replace ('_', ',');
				strURL = strURL.substring(0, danaSt) + strURL.substring(end+1);

				// parse fields
				StringTokenizer tok = new StringTokenizer(fields, ",");
				while (tok.hasMoreTokens()) {
					String fld = tok.nextToken();
					if (fld.startsWith("DanaInfo=")) {
						this.danaInfo = fld.substring("DanaInfo=".length());
					}
					else if (fld.startsWith("Port=")) {
						// A non-numeric Port throws NumberFormatException out of the constructor,
						// because only the URL parse below is caught.
						this.danaPort = Integer.parseInt(
												fld.substring("Port=".length()));
					}
					else if (fld.equals("SSL")) {
						this.protocol = "https";
					}
					else if (fld.startsWith("DSID=")) {
						// The "DSID=" prefix is kept so buildDanaInfo can append the field
						// unchanged.
						this.dsid = fld;
					}
					else if (fld.startsWith("CT=") ||
							 fld.startsWith("SSO=")) {
						// known fields, nothing to keep
					}
					else {
						Logger.isLogging();
						Logger.log("src/ZaldatixURL.java", 165, Logger.Error,
								"Invalid dana field: " + fields);
					}
				}
			}
	    }

		// "jar:" is stripped only after the fields are removed. buildUrl puts the jar wrapping
		// back.
		if (strURL.indexOf("jar:") == 0) {
			strURL = strURL.substring("jar:".length());
			jarWrapped = true;
		}

	    // generate the URL to be parsed
	    String strURLtoParse = Util.mergeDotsAndSlashes(strURL);

		// try to parse the URL:
        try {
            URL url = new URL(strURLtoParse);
            host = url.getHost();
            urlPort = url.getPort();
            scheme = url.getProtocol();
            path = url.getFile();
            if ((path.length() == 0))
                path = "/";
            // URL.getFile leaves out the reference, so it is added back to path.
            if (url.getRef() != null) {
                path += "#" + url.getRef();
            }
        } catch (Exception e) {
            // If parsing fails, host and scheme stay null and path keeps its earlier value.
            Logger.log("src/ZaldatixURL.java", 189, e);
        }
	}


	/**
	 * Generates a DanaInfo string for adding to the dana URLs.
	 */
	private String buildDanaInfo(String host, int port, String protocol) {
		StringBuffer buf = new StringBuffer("");

	    // A dsid already set, from the URL or from setDsid, wins over the one Util supplies.
	    if (dsid != null) {
			buf.append(",");
			buf.append(dsid);
	    } else if (Util.needToAddDSIDToURL()) {
	    	String dsid = Util.getZaldatixDSID(false);
	    	if (dsid != null) {
	    		buf.append(",");
	    		buf.append(dsid);
	    	}
	    }

        buf.append(",DanaInfo=");
        buf.append(host);
        // A port of -1, meaning the URL had none, produces no Port field.
        if (port > 0) {
        	buf.append(",Port=");
        	buf.append(port);
        }
		if (protocol.equals("https")) {
			buf.append(",SSL");
		}
        // The trailing "+" ends the field block, matching the end marker that parseUrl looks for.
        buf.append(",CT=txt+");
		return (buf.toString());
	}


    void setDsid( String dsid ) {
        this.dsid = dsid;
        return;
    }


    public String toString() {
        try {
            String urlStr = "Original: " + getUrl().toString();
            if ( originalUrl != null ) {
                urlStr += " m_url: " + originalUrl.toString();
            }
            return urlStr;
        } catch (Exception e) {
            return "Error URL";
        }
    }

	/**
	 * Expands % sequences in URLs
	 */
	private String unescape( String escaped ) {
		String	workingEscaped = escaped.toLowerCase();
		int start = workingEscaped.indexOf("%2cdanainfo%3d");
		// A match at index 0 is treated as not found, so the string comes back unchanged.
		if (start <= 0) {
			return escaped;
		}
		int end = workingEscaped.indexOf("%2b", start);
		if (end < 0) {
			return escaped;
		}
		end += "%2b".length();
		String	    retVal = escaped.substring(0, start);

		int pos = start;
		while (pos < end) {
			// get the percent position, if any
			int percentPos = escaped.indexOf('%', pos);
			// A "%" with fewer than two characters before end is copied as it is, along with the
			// rest of the segment.
			if ((percentPos < 0) || (end - percentPos < 3)) {
				retVal += escaped.substring(pos, end);
				break;
			}

			// append the string up to the percent
			retVal += escaped.substring(pos, percentPos);

			try {
				// get the integer represented by the hex numbers
				retVal += Character.toString(
					(char)Integer.parseInt(escaped.substring(percentPos+1, percentPos+3), 16));
			}
			catch (NumberFormatException nfe) {
                if (Logger.isLogging()) {
                    Logger.log("src/ZaldatixURL.java", 86, Logger.Info,
                        "Number format exception while unescaping [" +
                        escaped + "] (escape sequence \"" + escaped.substring(percentPos, percentPos + 3) + "\" at index " + percentPos + ")");
                }

				// couldn't parse, do not decode
				retVal += escaped.substring(percentPos, percentPos + 3);
			}

			pos = percentPos + 3;
		}

		// If there's still string left at the end, throw it on
		if( end < escaped.length() ) {
			retVal += escaped.substring(end);
		}

		return retVal;
	}
}
