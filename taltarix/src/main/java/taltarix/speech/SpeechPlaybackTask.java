/*
 * Downloads one speech file and plays it once it has arrived, driven by polling. Start begins the
 * download and sets DOWNLOADING, and SpeechDownloader's OnDone moves the state to succeeded or
 * failed. Each Update call starts playback after success. IsFinishPlayback tells the manager when
 * the task can be dropped, either after playback ends or after a failed download.
 */
package taltarix.speech;

import android.util.Log;

import java.io.File;

import taltarix.infrastructure.IHTTPDownloaderSimpleCallback;

public class SpeechPlaybackTask implements IHTTPDownloaderSimpleCallback
{
	enum EState
	{
		NONE,					//初始狀態
		DOWNLOADING,			//正在下載
		DOWNLOAD_SUCCEED,		//下載成功
		DOWNLOAD_FAILED,		//下載失敗
		PLAYBACK				//正在播放
	}
	
	public void Start(String szServerURL, String szFileName, String szLocalFolder)
	{
		// mkdir creates only the last directory level, so the parent folder must already exist.
		File fd = new File(szLocalFolder);
		if(!fd.exists())
		{
			fd.mkdir();
			Log.i("Create Path", fd.toString());
		}

		//建立下載物件
		m_pkDownloader = new SpeechDownloader();
		m_pkDownloader.StartDownload(szServerURL, szFileName, szLocalFolder, this);
		
		m_szLocalFullPath = szLocalFolder;
		m_szLocalFullPath += "/";
		m_szLocalFullPath += szFileName;
		
		m_eState = EState.DOWNLOADING;
	}
	
	@Override
	public void OnDone(int iReturnValue)
	{
		// Only a return value of 1 counts as success. Any other value ends in DOWNLOAD_FAILED,
		// which IsFinishPlayback treats as finished.
		if(1 == iReturnValue)
		{
			m_eState = EState.DOWNLOAD_SUCCEED;
		}
		else
		{
			m_eState = EState.DOWNLOAD_FAILED;
		}
	}
	
	
	public void Update()
	{
		// Playback starts only from DOWNLOAD_SUCCEED, and the state then moves to PLAYBACK, so
		// later Update calls never create a second player.
		if(EState.DOWNLOAD_SUCCEED == m_eState)
		{
			m_pkSpeechPlayer = new SpeechPlayer();
			m_pkSpeechPlayer.Playback(m_szLocalFullPath);
			m_eState = EState.PLAYBACK;
		}
	}
	
	public void Abort()
	{
		if(null != m_pkDownloader)
		{
			m_pkDownloader.Stop();
			m_pkDownloader = null;
		}
		
		if(null != m_pkSpeechPlayer)
		{
			synchronized(m_pkSpeechPlayer)
			{
				m_pkSpeechPlayer.Stop();
				m_pkSpeechPlayer = null;
			}
		}
	}
	
	public boolean IsFinishPlayback()
	{
		boolean bIsDone = false;
		
		// Once a player exists, its own done flag decides. Before that, only a failed download
		// counts as finished, so a task still downloading reports false.
		if(null != m_pkSpeechPlayer)
		{
			bIsDone = m_pkSpeechPlayer.IsDone();
		}
		else if(EState.DOWNLOAD_FAILED == m_eState)
		{
			bIsDone = true;
		}
		
		return bIsDone;
	}
	
	private SpeechDownloader m_pkDownloader = null;
	private SpeechPlayer m_pkSpeechPlayer = null;
	private String m_szLocalFullPath = "";
	private EState m_eState = EState.NONE;
}
