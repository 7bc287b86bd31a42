package taltarix.login;

public interface ITaltaRixLoginCallback 
{
	/**
	 * Each event reports the TaltaRix login outcome; errors carry a code.
	 */
	public void OnTaltaRixLoginSucceed(); 
	public void OnTaltaRixRegisterSucceed();
	public void OnTaltaRixError(int iErrorCode);
}
