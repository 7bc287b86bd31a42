/*
 * Reports whether a game items download succeeded, with the caller's tag.
 */
package taltarix.gamecenter;

public interface IGameItemManagerCallback
{
	void OnGameItemsDownloadFinished(boolean bSuccess, int iTag);
}
