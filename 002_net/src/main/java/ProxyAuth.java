import com.zaldatix.Logger;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Authenticator that supplies the web proxy username and password at run time.
 * The constructor registers the instance as the default Authenticator; the
 * username and password passed in may be null.
 * When the Java runtime needs proxy credentials it calls
 * getPasswordAuthentication(), which prompts the user with an AuthDialog.
 * The main() method shows the prompt for manual testing.
 */

class ProxyAuth extends Authenticator {

  /** The username for proxy authentication */
  String m_username;

  /** The password for proxy authentication */
  String m_password;

  /** The language to be used in the menus */
  String m_lan;

  /** Used by AuthDialog class */
  Object mutex = new Object();

  /**
   * Constructor needs to setup this object to be called by the JRE.
   * @param name the username for proxy auth, or null
   * @param pw the password for proxy auth, or null
   * @param lan language for the prompt, or null for English
   */
  public ProxyAuth(String name, String pw, String lan) {
    m_username = name;
    m_password = pw;
    m_lan = lan;
    Authenticator.setDefault(this);
  }

  /**
   * Set the username to be used with proxy authentication.
   */
  public void setUsername(String name) {
    m_username = name;
  }
  
  /**
   * Set the password to be used with proxy authentication.
   */
  public void setPassword(String pw) {
    m_password = pw;
  }
  
  /**
   * Get the username to be used with proxy authentication.
   */
  public String getUsername() {
    return m_username;
  }
  
  /**
   * Get the password to be used with proxy authentication.
   */
  public String getPassword() {
    return m_password;
  }
  
  /**
   * Get the langauge to be used for the prompt.
   */
    public String getLanguage() {
      return m_lan;
    }

  /**
   * Called when password authentication is needed.
   * Shows the dialog and waits until it notifies the mutex.
   */
  
  protected PasswordAuthentication getPasswordAuthentication() {
    AuthDialog dialog = new AuthDialog(this);
    dialog.show();
    try {
      synchronized(mutex) {
        mutex.wait();
      }
    } catch(Exception e) {
      Logger.log("../../common/ProxyAuth.java", 56, e);
    }

    if(null==m_username)
      m_username="";
    if(null==m_password)
      m_password="";

    return new PasswordAuthentication (m_username, m_password.toCharArray());
  }

  /**
   * Shows the prompt for manual testing.
   */
  public static void main(String[] argv) {
    ProxyAuth auth = new ProxyAuth(null, null, "ja");
    auth.getPasswordAuthentication();

  }
  
}
