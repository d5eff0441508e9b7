package com.zaldatix;

import java.io.InputStream;
import java.net.URL;

public class ZaldatixClassLoader extends ClassLoader {
   
   private ClassLoader parent;
   
   
   public ZaldatixClassLoader(ClassLoader parent) {
      this.parent = parent;
   }
   

   public URL getResource(String resource) {
      if (Logger.isLogging())
         Logger.log("src/ZaldatixClassLoader.java", 19, Logger.Info, "getResource called with "+resource);
      return ZaldatixStatic.getResource(parent, resource);
   }
   
   
   public InputStream getResourceAsStream(String resource) {
      if (Logger.isLogging())
         Logger.log("src/ZaldatixClassLoader.java", 25, Logger.Info, "getResourceAsStream called with "+resource);
      return ZaldatixStatic.getResourceAsStreamImpl(parent, resource, false);
   }
   
   
   public Class loadClass(String name) throws ClassNotFoundException {
      if (Logger.isLogging())
          Logger.log("src/ZaldatixClassLoader.java", 32, Logger.Info, "loadClass called with "+name);
      return ZaldatixStatic.loadClass(parent, name);
      
   }
}
