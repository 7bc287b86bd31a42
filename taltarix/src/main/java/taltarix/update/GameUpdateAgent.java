/*
 * Checks a server for a newer build of this app and, if the user agrees, downloads and installs
 * it. CheckUpdate attaches GameUpdateUI, shows the waiting panel and fetches a version number as
 * text. OnHttpDownloadFinish compares that number with the installed versionCode and either shows
 * the confirm panel or posts MSG_UPDATE_DONE. AcceptDownload starts a GameDownloadJob and a worker
 * thread that polls it. The worker reports through m_pkMsgHandler, so install and progress updates
 * happen on the thread that built this agent. Stop tears everything down and must come before a
 * new check.
 */
package taltarix.update;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;

import java.io.File;

import taltarix.api.TaltaRixAPI;
import taltarix.game.downloadservice.DownloadItem;
import taltarix.game.downloadservice.GameCenterConfig;
import taltarix.game.downloadservice.GameDownloadJob;
import taltarix.infrastructure.AsyncHTTPDownloader;
import taltarix.infrastructure.IHTTPDownloaderCallback;
import taltarix.infrastructure.Messanger;
import taltarix.infrastructure.UIUtility;

public class GameUpdateAgent implements IHTTPDownloaderCallback
{
	public GameUpdateAgent(Activity pkMainActivity, Messanger pkMessanger)
	{
		m_pkMessanger = pkMessanger;
		m_pkMainActivity = pkMainActivity;

		// A Handler created with no arguments binds to the constructing thread's Looper, so
		// ProcessMessage runs on that thread rather than on the worker thread.
		m_pkMsgHandler = new Handler()
		{
			@Override
		    public void handleMessage(Message msg)
			{
		    	super.handleMessage(msg);
		    	ProcessMessage(msg);
			}
		};
		
		m_pkGameUpdateUI = new GameUpdateUI(m_pkMainActivity, this);
	}
	
	public void CheckUpdate(String szMachineID, String szMoLoKey)
	{
		// Stop detaches the view and cancels any earlier request or download, so repeated calls do
		// not stack views or threads.
		Stop();
		
		ViewGroup pkRootView = UIUtility.GetRootView();
        pkRootView.addView(m_pkGameUpdateUI.GetMainView());
		
		String szGameID = GetGameID();
		String szServerURL  = GameCenterConfig.GetServerURL();
		// For a server URL S and package name P, the request goes to
		// S/check_version.aspx?gameid=P.
		szServerURL += "/check_version.aspx?gameid=";
		szServerURL += szGameID;

		// show loading bar
		m_pkGameUpdateUI.TogglePanel(GameUpdateUI.EPanelType.eWaiting);
		
		// download version file
		m_pkDownloader = new AsyncHTTPDownloader(szServerURL, null, this, 0, AsyncHTTPDownloader.EMode.TEXT_MODE, 0);
		m_pkDownloader.start();
	}
	
	public void Stop()
	{
		ViewGroup pkRootView = UIUtility.GetRootView();
        pkRootView.removeView(m_pkGameUpdateUI.GetMainView());

        // HTTP downloader
		if(null != m_pkDownloader)
		{
			m_pkDownloader.Stop();
			m_pkDownloader = null;
		}
		
		// stop working thread
		if(null != m_pkWorkingThread)
		{
			m_bStopThread = true;
			
			try 
			{
				m_pkWorkingThread.join();
			}
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}
		
		// job
		if(null != m_pkGameDownloadJob )
		{
			m_pkGameDownloadJob.Stop();
			m_pkGameDownloadJob = null;
		}
	}
	
	/**
	 * Reads versionCode from the package manager and returns -1 if the package lookup fails.
	 */
	public int GetCurrentVersion()
	{
		PackageInfo pInfo = null;

		try 
    	{
    		pInfo = m_pkMainActivity.getPackageManager().
    		getPackageInfo(m_pkMainActivity.getPackageName(), 0);
    	} 
    	catch (PackageManager.NameNotFoundException e) 
    	{
    		pInfo = null;
    		e.printStackTrace();
    	}
		
		if(null == pInfo)
			return -1;
    	
    	return pInfo.versionCode;
	}
	
	/**
	 * The package name serves as both game ID and APK name. It returns an empty string when no
	 * activity is set.
	 */
	public String GetGameID()
	{
		if(null == m_pkMainActivity)
			return "";
		
		return m_pkMainActivity.getPackageName();
	}
	
	public void AcceptDownload()
	{
		// loading panel
		m_pkGameUpdateUI.TogglePanel(GameUpdateUI.EPanelType.eDownload);
		m_pkGameUpdateUI.SetDownloadProgress(0);
		
		String szGameID = GetGameID();
		DownloadItem pkItem = new DownloadItem();
		
		pkItem.m_szGameID = szGameID;
		pkItem.m_szAPKName = szGameID;
		// The version is set to -1 and all byte counts and progress start at zero; the job fills
		// them in.
		pkItem.m_iVersionNo = -1;
		pkItem.m_lDownloadBytes = 0;
		pkItem.m_lTotalBytes = 0;
		pkItem.m_lCheckSum = 0;
		pkItem.m_iProgress = 0;
		
		m_pkGameDownloadJob = new GameDownloadJob(m_pkMainActivity, pkItem);
		m_pkGameDownloadJob.StartDownload();
		
		// job working thread
		m_bStopThread = false;
		// Polls about every 10 ms. A progress of 100 sends 700 and ends the loop, -1 sends 702 and
		// ends the loop, and any other value sends 701 with the progress in arg1. For example, 42
		// becomes SetDownloadProgress(42) on the handler's thread.
		m_pkWorkingThread = new Thread(new Runnable() 
		{
			public void run() 
			{
				while(false == m_bStopThread)
				{
					try {Thread.sleep(10); }catch(InterruptedException e1) { }

					m_pkGameDownloadJob.Process();
					int iProgress = m_pkGameDownloadJob.GetProgress();
					
					if(100 == iProgress)
					{
						Message msg = new Message();
						msg.what = 700;
						m_pkMsgHandler.sendMessage(msg);
						
						// stop this thread
						m_bStopThread = true;
					}
					else if(-1 == iProgress)
					{
						Message msg = new Message();
						msg.what = 702;
						m_pkMsgHandler.sendMessage(msg);
						
						m_bStopThread = true;
					}
					else
					{
						Message msg = new Message();
						msg.what = 701;
						msg.arg1 = iProgress;
						m_pkMsgHandler.sendMessage(msg);
					}
				}
			}
		});
		m_pkWorkingThread.start();
	}
	
	/**
	 * Runs on the handler's thread. On 700 it starts the install and then posts MSG_UPDATE_DONE.
	 * On 702 it posts MSG_UPDATE_DONE without installing.
	 */
	public void ProcessMessage(Message msg)
	{
		switch (msg.what) 
		{
        case 701:
        {
        	m_pkGameUpdateUI.SetDownloadProgress(msg.arg1);
        	break;
        }
        
        case 700:
        {
        	Install(GetGameID());
			m_pkMessanger.PostMessage(TaltaRixAPI.MSG_UPDATE_DONE, null);
  			break;
        }
        case 702:
        {
  			m_pkMessanger.PostMessage(TaltaRixAPI.MSG_UPDATE_DONE, null);
  			break;
        }
        default:
            break;            
		}
	}
	
	/**
	 * Only posts MSG_UPDATE_DONE; the view stays attached until Stop is called.
	 */
	public void RejectDownload()
	{
		m_pkMessanger.PostMessage(TaltaRixAPI.MSG_UPDATE_DONE, null);
	}
	
	@Override
	public void OnProgressChanged(int iTag, int iProgress) 
	{
		if(null == m_pkMainActivity)
			return;
		
		m_pkGameUpdateUI.SetDownloadProgress(iProgress);
	}

	/**
	 * Example: a body of "12" with an installed versionCode of 10 shows the confirm panel. A body
	 * of "10", or an empty one that leaves -1, posts MSG_UPDATE_DONE. A failed download also posts
	 * it.
	 */
	@Override
	public void OnHttpDownloadFinish(int iTag, int iReturnValue) 
	{
		if(null == m_pkMainActivity || null == m_pkDownloader)
			return;

		switch(iTag)
		{
			case 0:
			{
				if(AsyncHTTPDownloader.DOWNLOAD_SUCCEEDED == iReturnValue)
				{
					String szVersion = m_pkDownloader.GetTextContent();
					
					int iVersionNo = -1;
					if(null != szVersion && !szVersion.isEmpty())
					{
						iVersionNo = Integer.parseInt(szVersion);
					}

					if(iVersionNo > GetCurrentVersion() && -1 != iVersionNo)
					{
						// must download
						m_pkGameUpdateUI.TogglePanel(GameUpdateUI.EPanelType.eConfirm);
					}
					else
					{
						// nothing to be done, use old version
						m_pkMessanger.PostMessage(TaltaRixAPI.MSG_UPDATE_DONE, null);						
					}
				}
				else
				{

					// nothing to be done, use old version
					m_pkMessanger.PostMessage(TaltaRixAPI.MSG_UPDATE_DONE, null);
				}
				break;
			}
		}

		// The downloader is released after its single result. Because m_pkDownloader is now null,
		// any later callback returns early at the guard above.
		if(null != m_pkDownloader)
		{
			// downloader has finished downloading file, release it now
			m_pkDownloader.Stop();
			m_pkDownloader = null;
		}
	}
	
	/**
	 * Opens the package installer on DIRECTORY_DOWNLOADS/<gameID>.apk under the app's external
	 * files directory. It does nothing for a null ID or one longer than 100 characters.
	 */
	private void Install(String szGameID)
	{
		if(null == m_pkMainActivity)
			return;

		if(null == szGameID)
			return;
		
		if(szGameID.length() > 100)
			return;

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(
			Uri.fromFile(new File(m_pkMainActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), 
								  szGameID + ".apk")), "application/vnd.android.package-archive");
		// NEW_TASK lets the installer start as its own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("GameID", szGameID);
		m_pkMainActivity.startActivity(intent);
	}
	
	private Activity m_pkMainActivity = null;	
	private GameDownloadJob m_pkGameDownloadJob = null;
	private AsyncHTTPDownloader m_pkDownloader = null;
	private Thread m_pkWorkingThread = null;
	private Handler m_pkMsgHandler = null; // for communication between main thread and working thread
	private GameUpdateUI m_pkGameUpdateUI = null;
	private Messanger m_pkMessanger = null;
	/**
	 * Written by Stop and AcceptDownload on the main thread and read by the worker loop; volatile
	 * makes those writes visible across threads.
	 */
	private volatile boolean m_bStopThread = false;
}
