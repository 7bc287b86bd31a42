/*
 * Records one voice message and uploads it. Start creates the folder and begins a SpeechRecorder,
 * and StopRecord ends the recording and hands the file to a SpeechUploader. IsDone is polled until
 * the upload stops or fails to start, after which the manager reads the server URL, file name and
 * attached info to report back. Abandon cancels either stage and marks the task done.
 */
package taltarix.speech;

import android.util.Log;

import java.io.File;

public class SpeechRecordTask {

	public void Start(String szServerURL, String szLocalFolder, String szAttachInfo)
	{
		m_szAttachInfo = szAttachInfo;
		m_szServerURL = szServerURL;
		
		File recordpath = new File(szLocalFolder);
		if(!recordpath.exists())
		{
			recordpath.mkdir();
			Log.i("Create Path", recordpath.toString());
		}
		m_pkRecorder = new SpeechRecorder();
		m_pkRecorder.Start(szLocalFolder);
		// The path is read right after Start because the recorder builds its random file name
		// there.
		m_szFileFullPath = m_pkRecorder.GetFileFullPath();
	}
	
	public void Abandon()
	{
		if(m_pkRecorder != null)
		{
			m_pkRecorder.Stop();
			m_pkRecorder = null;
		}
		if(m_pkUploader != null)
		{
			m_pkUploader.Stop();
			m_pkUploader = null;
		}
		m_bIsDone = true;
	}
	
	public void StopRecord()
	{
		if(null == m_pkRecorder)
			return;
		
		m_pkRecorder.Stop();
		m_pkRecorder = null;
		
		m_pkUploader = new SpeechUploader();
		// If the upload cannot start, the task is done at once, and with no uploader left
		// IsSucceed reports false.
		if(!m_pkUploader.StartUpload(m_szServerURL, m_szFileFullPath))
		{
			//上傳失敗
			m_pkUploader.Stop();
			m_pkUploader = null;
			m_bIsDone = true;
		}
	}
	
	public boolean IsDone()
	{
		if(m_bIsDone)
			return m_bIsDone;
		
		// No uploader while not done means recording is still running, since StopRecord has not
		// been called yet.
		if(m_pkUploader == null)
			return false;
		
		if(m_pkUploader.IsDone())
		{
			m_bIsDone = true;
		}
		
		return m_bIsDone;
	}
	
	public boolean IsSucceed()
	{
		// Success needs both a finished task and a held uploader. Abandon drops the uploader, so
		// an abandoned task reports false.
		if(!m_bIsDone)
			return false;
		
		if(m_pkUploader == null)
			return false;
		
		return m_pkUploader.IsSucceed();
	}
	
	public String GetServerURL()
	{
		return m_szServerURL;
	}
	
	public String GetServerFileName()
	{
		String szFileName = "";
		// Example: "/sd/rec/abc.amr" gives "abc.amr", the same name SpeechUploader sends. A path
		// without '/' gives an empty name.
		int iSlashIndex = m_szFileFullPath.lastIndexOf('/');
		if(iSlashIndex >= 0)
		{
			szFileName = m_szFileFullPath.substring(iSlashIndex + 1);
		}
		
		return szFileName;
	}
	
	public String GetAttachInfo()
	{
		return m_szAttachInfo;
	}
	
	
	private SpeechRecorder m_pkRecorder = null;
	private SpeechUploader m_pkUploader = null;
	private String m_szServerURL = "";
	private boolean m_bIsDone = false;
	private String m_szFileFullPath = "";
	private String m_szAttachInfo = "";	//紀錄附加資訊，當錄音成功後將此附加資訊傳給使用者
}
