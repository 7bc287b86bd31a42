/*
 * Receives a game list's download result: a success flag and its tag.
 */
package taltarix.gamecenter;

public interface IGameListCallback
{
	void OnGameListDownloadFinished(boolean bSuccess, int iTag);
}
