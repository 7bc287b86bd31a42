/*
 * Reports a job's progress and final outcome, with the game id and APK file.
 */
package taltarix.game.downloadservice;

public interface IGameDownloadJobCallback 
{
	public void OnDownloadFinished(boolean bSucceed, String szGameID, String szAPKFile);
	public void OnProgressChange(int iProgress, String szGameID, String szAPKFile);
}
