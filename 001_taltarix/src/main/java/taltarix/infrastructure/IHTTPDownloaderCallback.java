package taltarix.infrastructure;

public interface IHTTPDownloaderCallback 
{
	/**
	 * Reports download progress as bytes so far out of the total length.
	 */
	public void OnProgressChanged(int iCurrent, int iTotalLength);
	/**
	 * Gives the result code and content length when a download ends.
	 */
	public void OnHttpDownloadFinish(int iResult, int iContentLength);
}
