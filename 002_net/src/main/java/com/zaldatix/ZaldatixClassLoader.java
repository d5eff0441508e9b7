package com.zaldatix;

import java.io.InputStream;
import java.net.URL;

/**
 * This class loader routes class and resource lookups for a wrapped class loader
 * through ZaldatixStatic.
 */
public class ZaldatixClassLoader extends ClassLoader
{
    /**
     * Creates a delegating class loader.
     *
     * @param parent    the class loader passed on to ZaldatixStatic for every lookup.
     */
    public ZaldatixClassLoader(ClassLoader parent)
    {
        // The superclass keeps its default parent. The wrapped loader is only ever handed to
        // ZaldatixStatic.
        super();
        this.parent = parent;
    }

    /* (non-Javadoc)
     * @see java.lang.ClassLoader#getResource(java.lang.String)
     */
    public URL getResource(String name)
    {
    	if (Logger.isLogging())
    	{
    		Logger.log("src/ZaldatixClassLoader.java", 19, Logger.Info, "getResource called with " + name);
    	}
    	return ZaldatixStatic.getResource(parent, name);
    }

    /* (non-Javadoc)
     * @see java.lang.ClassLoader#getResourceAsStream(java.lang.String)
     */
    public InputStream getResourceAsStream(String name)
    {
    	if (Logger.isLogging())
    	{
    		Logger.log("src/ZaldatixClassLoader.java", 25, Logger.Info, "getResourceAsStream called with " + name);
    	}
    	return ZaldatixStatic.getResourceAsStreamImpl(parent, name, false);
    }

    /* (non-Javadoc)
     * @see java.lang.ClassLoader#loadClass(java.lang.String)
     */
    public Class loadClass(String name) 
    throws ClassNotFoundException
    {
    	if (Logger.isLogging())
    	{
    		Logger.log("src/ZaldatixClassLoader.java", 32, Logger.Info, "loadClass called with " + name);
    	}
    	// Because loadClass(String) itself is overridden, no lookup reaches the superclass's
    	// parent-first delegation.
    	return ZaldatixStatic.loadClass(parent, name);
    }
    
    private ClassLoader parent;
}
