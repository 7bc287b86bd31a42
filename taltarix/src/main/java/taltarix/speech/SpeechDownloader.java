/*
 * Fetches one speech file into a local folder with a background downloader and passes its
 * completion code to a single caller callback. The callback is cleared after the first OnDone or
 * on Stop, both under the same lock, so it fires at most once and never after Stop has returned.
 */
package taltarix.speech;

import taltarix.infrastructure.AsyncHTTPDownloaderSimple;
import taltarix.infrastructure.IHTTPDownloaderSimpleCallback;

public class SpeechDownloader implements IHTTPDownloaderSimpleCallback {

	public void StartDownload(String szServerURL, String szSpeechFileName, String szLocalDir, IHTTPDownloaderSimpleCallback pkCallback)
	{
		m_pkCallback = pkCallback;
		
		// Example: server "S", file "a.amr" and folder "/sd/x" request "S/dl.asp?file=a.amr" and
		// save it as "/sd/x/a.amr".
		String szFileURL = szServerURL;
		szFileURL += "/dl.asp?file=";
		szFileURL += szSpeechFileName;
		String szLocalPath = szLocalDir;
		szLocalPath += "/";
		szLocalPath += szSpeechFileName;
		
		try
		{
			m_pkAsyncDownloader = new AsyncHTTPDownloaderSimple(szFileURL, szLocalPath, this);
			m_pkAsyncDownloader.start();
		}
		catch(Exception e)
		{
			if(m_pkAsyncDownloader != null)
			{
				m_pkAsyncDownloader.Stop();
			}
		}
	}

	@Override
	public void OnDone(int iValue)
	{
		// This lock pairs with the one in Stop, so reading and clearing the callback cannot
		// interleave.
		synchronized(m_pkSyncObject)
		{
			if(m_pkCallback != null)
			{
				m_pkCallback.OnDone(iValue);
			}
			m_pkCallback = null;
		}
	}

	public boolean IsDone()
	{
		// With no downloader (never started, or stopped), the download counts as done, while
		// IsSucceed reports false.
		if(m_pkAsyncDownloader == null)
			return true;
		
		return m_pkAsyncDownloader.IsStop();
	}

	public boolean IsSucceed()
	{
		if(m_pkAsyncDownloader == null)
			return false;
		
		return m_pkAsyncDownloader.IsSucceed();
	}
	
	public void Stop()
	{
		if(m_pkAsyncDownloader != null)
		{
			m_pkAsyncDownloader.Stop();
			m_pkAsyncDownloader = null;
		}
		
		synchronized(m_pkSyncObject)
		{
			m_pkCallback = null;
		}
	}
	
	private AsyncHTTPDownloaderSimple m_pkAsyncDownloader = null;
	private IHTTPDownloaderSimpleCallback m_pkCallback = null;
	private Object m_pkSyncObject = new Object();
}
