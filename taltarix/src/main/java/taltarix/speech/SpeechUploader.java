/*
 * Posts a recorded file to the server's "/postfile.asp" on a background AsyncHTTPUploader, naming
 * it by the part of the local path after the last '/'. IsDone and IsSucceed poll that uploader.
 * With no uploader, the upload counts as done and failed.
 */
package taltarix.speech;

import taltarix.infrastructure.AsyncHTTPUploader;

public class SpeechUploader {

	public boolean StartUpload(String szServerURL, String szLocalSpeechFilePath)
	{
		String szUploadURL = szServerURL + "/postfile.asp";
		String szFileName = "";
		int iSlashIndex = szLocalSpeechFilePath.lastIndexOf('/');
		// A path with no '/' starts nothing and returns false, so SpeechRecordTask ends the task
		// as failed at once.
		if(iSlashIndex >= 0)
		{
			szFileName = szLocalSpeechFilePath.substring(iSlashIndex + 1);
			
			try
			{
				m_pkAsyncUploader = new AsyncHTTPUploader(szUploadURL, szLocalSpeechFilePath, szFileName);
				m_pkAsyncUploader.start();
			}
			catch(Exception e)
			{
				if(m_pkAsyncUploader != null)
				{
					m_pkAsyncUploader.Stop();
					m_pkAsyncUploader = null;
				}
				return false;
			}
			
			return true;
		}
		
		return false;
	}

	public boolean IsDone()
	{
		if(m_pkAsyncUploader == null)
			return true;
		
		return m_pkAsyncUploader.IsStop();
	}

	public boolean IsSucceed()
	{
		if(m_pkAsyncUploader == null)
			return false;
		
		return m_pkAsyncUploader.IsSucceed();
	}

	public void Stop()
	{
		if(m_pkAsyncUploader != null)
		{
			m_pkAsyncUploader.Stop();
			m_pkAsyncUploader = null;
		}
	}
	
	
	private AsyncHTTPUploader m_pkAsyncUploader = null;
}
