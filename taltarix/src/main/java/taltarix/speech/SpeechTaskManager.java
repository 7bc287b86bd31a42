/*
 * Static coordinator for all speech work, driven by polling. StartRecord creates the single
 * current record task, abandoning any earlier one. StopRecord moves that task into a pending list
 * while it uploads, and PlaySpeech adds independent playback tasks. Each Update advances playback,
 * drops finished tasks and returns at most one finished recording's result, and ClearAll abandons
 * everything. All state is static and unlocked.
 */
package taltarix.speech;

import java.util.ArrayList;
import java.util.List;

public class SpeechTaskManager
{		
	
	public static void StartRecord(String szServerURL, String szLocalFolder, String szAttachInfo)
	{
		if(null != m_pkCurrentRecordTask)
		{
			m_pkCurrentRecordTask.Abandon();
			m_pkCurrentRecordTask = null;
		}
		
		m_pkCurrentRecordTask = new SpeechRecordTask();
		m_pkCurrentRecordTask.Start(szServerURL, szLocalFolder, szAttachInfo);
	}
	
	public static void StopRecord()
	{		
		if(null == m_pkCurrentRecordTask)
			return;
		
		m_pkCurrentRecordTask.StopRecord();
		// The task is listed even when StopRecord marked it done at once, so Update still reports
		// its failure.
		m_listRecordTask.add(m_pkCurrentRecordTask);
		m_pkCurrentRecordTask = null;
	}
	
	
	public static void PlaySpeech(String szURL, String szFileName, String szLocalFolder)
	{
		SpeechPlaybackTask pkPlaybackTask = new SpeechPlaybackTask();
		pkPlaybackTask.Start(szURL, szFileName, szLocalFolder);
		m_listPlaybackTask.add(pkPlaybackTask);
	}
	
	public static void ClearAll()
	{
		if(null != m_pkCurrentRecordTask)
		{
			m_pkCurrentRecordTask.Abandon();
			m_pkCurrentRecordTask = null;
		}
		
		int iRecordTaskCount = m_listRecordTask.size();
		for(int i = iRecordTaskCount - 1; i >= 0; i--)
		{
			m_listRecordTask.get(i).Abandon();
		}
		m_listRecordTask.clear();
		
		
		
		int iPlaybackCount = m_listPlaybackTask.size();
		for(int i = iPlaybackCount - 1; i >=0; i--)
		{
			m_listPlaybackTask.get(i).Abort();
		}
		m_listPlaybackTask.clear();
	}
	
	public static SpeechUploadInfo Update()
	{
		// When nothing has finished, the shared empty info is returned with m_bValid false.
		// Callers must not change it, because every idle call returns that same object.
		SpeechUploadInfo pkNewInfo = m_pkEmptyUploadInfo;
		
		//更新錄音狀態
		int iRecordTaskCount = m_listRecordTask.size();
		SpeechRecordTask pkRecordTask = null;
		// Lists are walked from the end, so removing index i does not shift the entries still to
		// be visited.
		for(int i = iRecordTaskCount - 1; i >= 0; i--)
		{
			pkRecordTask = m_listRecordTask.get(i);
			if(pkRecordTask.IsDone())
			{
				pkNewInfo = new SpeechUploadInfo();
				pkNewInfo.m_bValid = pkRecordTask.IsSucceed();
				pkNewInfo.m_szFileName = pkRecordTask.GetServerFileName();
				pkNewInfo.m_szServerURL = pkRecordTask.GetServerURL();
				pkNewInfo.m_szAttachInfo = pkRecordTask.GetAttachInfo();
				
				//一次只回傳一筆
				m_listRecordTask.remove(i);
				break;
			}
		}
		
		//更新播放狀態
		int iPlaybackCount = m_listPlaybackTask.size();
		SpeechPlaybackTask pkPlaybackTask = null;
		for(int i = iPlaybackCount - 1; i >= 0; i--)
		{
			pkPlaybackTask = m_listPlaybackTask.get(i);
			// Update is what starts playback after a successful download, so PlaySpeech plays
			// nothing until Update is polled.
			pkPlaybackTask.Update();
			if(pkPlaybackTask.IsFinishPlayback())
				m_listPlaybackTask.remove(i);
		}

		return pkNewInfo;
	}
	
	private static SpeechUploadInfo m_pkEmptyUploadInfo = new SpeechUploadInfo();
	private static SpeechRecordTask m_pkCurrentRecordTask = null;			//目前進行中的錄音或是上傳任務
	private static List<SpeechRecordTask> m_listRecordTask = new ArrayList<SpeechRecordTask>();	
	private static List<SpeechPlaybackTask> m_listPlaybackTask = new ArrayList<SpeechPlaybackTask>();
}
