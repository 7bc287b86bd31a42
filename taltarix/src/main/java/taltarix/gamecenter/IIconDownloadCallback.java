/*
 * Receives each icon download result; the icon ID is null on failure.
 */
package taltarix.gamecenter;

public interface IIconDownloadCallback
{
	void OnIconDownloadFinished(boolean bSuccess, String szGameID, String szIconID, int iTag);
}
