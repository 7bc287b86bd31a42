/*
 * Declares the four notifications a download agency sends its client, each keyed by game id.
 */
package taltarix.game.downloadservice;

//回调接口
public abstract interface IGameDownloadAgencyCallback
{
	public abstract void OnFirstDataReceived(String szGameID);		
	public abstract void OnDownloadSucceed(String szGameID);
	public abstract void OnDownloadFailed(String szGameID);
	public abstract void OnProgressChange(String szGameID, int iProgress);
}
