/*
 * Supplies proxy credentials to Java networking. Constructing an instance makes it the JVM-wide
 * default Authenticator, replacing any earlier one. On a credential request it shows an AuthDialog
 * and blocks until mutex is notified. It then returns the stored username and password.
 */
package net.jalnero.tnc.NARPlatform.linux;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import net.jalnero.tnc.HttpNAR.IProxyAuth;
import net.jalnero.tnc.HttpNAR.NARUtil;

class ProxyAuth extends Authenticator implements IProxyAuth {

    String m_username   = null;
    String m_password   = null;
    String m_lan        = null;
    Object mutex        = new Object();
    
    public ProxyAuth(){
	super();
	Authenticator.setDefault(this);
    }

    public ProxyAuth(String username, String password, String lan)
    {
	super();
	m_username = username;
	m_password = password;
	m_lan      = lan;
	Authenticator.setDefault(this);
    }

    public void Initialize(String username, String password, String lan){
	m_username = username;
	m_password = password;
	m_lan      = lan;
    }

    public void setUsername(String username)
    {
	m_username = username;
    }

    public void setPassword(String password)
    {
	m_password = password;
    }

    public String getUsername()
    {
	return m_username;
    }

    public String getPassword()
    {
	return m_password;
    }

    public String getLanguage()
    {
	return m_lan;
    }

    protected PasswordAuthentication getPasswordAuthentication() 
    {
	// This method does not set the credentials itself. They are read only after another thread
	// notifies mutex.
	new AuthDialog(this).show();

	// Wait for input
	try
	{
	    synchronized (mutex) {
		mutex.wait();
	    }
	}

	catch (Exception e)
	{
	    NARUtil.logException(e);
	}   

	// Missing values become empty strings, so toCharArray and PasswordAuthentication get non-null
	// input.
	if (m_username == null)
	    m_username = "";
	if (m_password == null)
	    m_password = "";

	return (new PasswordAuthentication(m_username, m_password.toCharArray()));
    }

    public static void main(String [] args){
	ProxyAuth auth = new ProxyAuth(null,null,"ja");
	auth.getPasswordAuthentication();

    }

}
