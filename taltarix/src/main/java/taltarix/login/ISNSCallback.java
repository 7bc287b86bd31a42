/*
 * Callback with separate success and failure events for a social-network login.
 */
package taltarix.login;

public interface ISNSCallback 
{
	public void OnSNSLoginSucceed();
	public void OnSNSLoginFailed();
}
