package taltarix.infrastructure;

public interface IHTTPDownloaderCallback 
{
	/**
	 * Reports the percent downloaded so far by the download with this tag.
	 */
	public void OnProgressChanged(int iTag, int iProgress);
	/**
	 * Gives the download's tag and its result, DOWNLOAD_SUCCEEDED or DOWNLOAD_FAILED, when it ends.
	 */
	public void OnHttpDownloadFinish(int iTag, int iReturnValue);
}
