/*
 * Callback that reports whether a registration succeeded or failed, with no further detail.
 */
package taltarix.login;

public interface IRegisterCallback 
{
	public void OnRegisterSucceed();
	public void OnRegisterFailed();
}
