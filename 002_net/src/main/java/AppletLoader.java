import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Hashtable;

public class AppletLoader implements AppletStub {
    private Hashtable _properties;
    private Applet _applet;
    private String[] _hiddenParamsNames;

    public AppletLoader(String[] parameters, Applet applet,
                        String[] hiddenParamNames, boolean useStdIn
        )
    {
        // With useStdIn, further key/value pairs are read from stdin
        // instead of being passed on the command line.
        System.out.println("AppletLoader.java:AppletLoader > constructor");
        _applet = applet;
        _properties = new Hashtable();
        _hiddenParamsNames = hiddenParamNames;
        if (useStdIn)
          new StdInPropertyParser(_properties).start();
        String nullDefaultStr = " *** null *** ";
        Arrays.sort(_hiddenParamsNames);
        for (int i = 0; i < parameters.length; i+=2) {
            try
              {
                String hiddenParamStr;
                if (Arrays.binarySearch(_hiddenParamsNames, parameters[i]) >= 0)
                  {
                    hiddenParamStr = String.valueOf(parameters[i+1].length());
                  }
                else
                  {
                    hiddenParamStr = parameters[i+1];
                  }
                System.out.println( "AppletLoader.java:AppletLoader - <"+ parameters[i] + ">=<"+hiddenParamStr+">" ); 
                setProperty(parameters[i], parameters[i+1]);
              }
            catch (ArrayIndexOutOfBoundsException e)
              {
                e.printStackTrace();
              }
          }
        System.out.println("AppletLoader.java:AppletLoader < (constructor)");
    }
    
    /**
     * Called when the applet wants to be resized. 
     */
    public void appletResize(int width, int height) {
        _applet.resize(width, height);
    }
    
    /**
     * Gets the AppletContext. Always returns null.
     */
    public AppletContext getAppletContext() {
        return null;
    }
    
    /**
     * Gets the URL of the applet code base. Using the hostname if passed in
     */
    public URL getCodeBase() {
        String host;
        if ((host = getParameter("host")) == null)
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        URL url = null;
        try { url = new URL("file://" + host); } catch (Exception e) {}
        return url;
    }
    
    /**
     * Get the URL of the document (or application). Same as the code base.
     */
    public URL getDocumentBase() {
        return getCodeBase();
    }
    
    /**
     * Gets the value of the given parameter
     */
    public String getParameter(String name) {
        String nullDefaultStr = " *** null *** ";
        String hiddenParamStr = nullDefaultStr;
        String value = (String) _properties.get(name);
        if (value != null) 
          {
            Arrays.sort(_hiddenParamsNames);
            if (Arrays.binarySearch(_hiddenParamsNames, name) >= 0) 
              {
                hiddenParamStr = String.valueOf(value.length());
              } 
            else 
              {
                hiddenParamStr = value;
              }
          }
        System.out.println("AppletLoader.java:getParameter - name=value <"+ name+">=<"+hiddenParamStr+">");
        return value;
    }
    
    /**
     * Is the applet active? There is no real concept of active/non-active so just say we always are.
     */
    public boolean isActive() {
        return true;
    }

    protected void setProperty(String key, String value) {
        _properties.put(key, value);
    }
}
