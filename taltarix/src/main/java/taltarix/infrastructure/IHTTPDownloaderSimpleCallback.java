/*
 * Callback that receives one integer result code when a download ends.
 */
package taltarix.infrastructure;

public interface IHTTPDownloaderSimpleCallback 
{
	public void OnDone(int iResult);
}
