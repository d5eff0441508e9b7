package net.jalnero.tnc.HttpNAR;

/**
 * Interface for proxy authentication providers.
 */
public interface IProxyAuth
  {
	/**
  * Initializes this authentication provider's username and password.
	* @param username
	* @param password
	* @param nes_locale String containing UI locale code
  */
	public void Initialize(String username, String password, String nes_locale);

  }//interface IProxyAuth
