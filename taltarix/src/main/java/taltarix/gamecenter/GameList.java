/*
 * Downloads a named game list file from the game center server into a local folder, then turns it
 * into GameItem objects. DownloadGameList starts an AsyncHTTPDownloader with this object as its
 * callback. OnHttpDownloadFinish parses the saved file through ExtractGameList, resolving each ID
 * via the GameCenter's GameItemManager, and reports success or failure to the GameCenter with the
 * constructor's tag. GetTotalItems and GetGameItemByID read the list built by the last parse,
 * which stays empty until a download succeeds.
 */
package taltarix.gamecenter;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedReader;
import java.util.ArrayList;

import taltarix.game.downloadservice.GameCenterConfig;
import taltarix.infrastructure.AsyncHTTPDownloader;
import taltarix.infrastructure.FileUtility;
import taltarix.infrastructure.IHTTPDownloaderCallback;

/**
 * 遊戲清單
 */
public class GameList implements IHTTPDownloaderCallback
{

	/**
	 * The list file path is fixed here as download folder + "/" + list name, so every download of
	 * this list writes to the same file.
	 */
	public GameList(Activity pkMainActivity, GameCenter pkGameCenter, int iTag, String szGameListName)
	{
		m_pkGameCenter = pkGameCenter;
		m_iTag = iTag;
		m_pkFileUtility = new FileUtility(pkMainActivity);
		m_szGameListName = szGameListName;
		
		m_szLocalFolder = m_pkFileUtility.GetGameListDownloadDirectory();
		m_szGameListAbsPath = m_szLocalFolder + "/" + m_szGameListName;
	}
	
	public void DownloadGameList()
	{
		// A second call while a download runs is logged and ignored; the flag is only cleared in
		// OnHttpDownloadFinish.
		if (m_bIsDownloading == true)
		{
			Log.e("[GameList]", "重複下載GameList");
			return;
		}

		String szGameListURL = GameCenterConfig.GetServerURL() + "/gamelist/" + m_szGameListName;
		Log.e("[GameList]", "開始下載GameList From: " + szGameListURL);
		Log.e("[GameList]", "開始下載GameList to: " + m_szGameListAbsPath);
		m_pkDownloader = new AsyncHTTPDownloader(szGameListURL, m_szGameListAbsPath, this, TAG_DOWNLOAD_GAMELIST, AsyncHTTPDownloader.EMode.BINARY_DOWNLOAD, 0);
		m_pkDownloader.start();
		m_bIsDownloading = true;
	}
	
	public ArrayList<GameItem> GetTotalItems()
	{
		return m_listGameItem;
	}
	
	public void Stop()
	{
		if (m_pkDownloader != null)
		{
			m_pkDownloader.Stop();
			m_pkDownloader = null;
		}
	}
	
	@Override
	public void OnProgressChanged(int iTag, int iProgress)
	{
		
	}
	
	@Override
	public void OnHttpDownloadFinish(int iTag, int iReturnValue)
	{
		// Cleared before parsing and reporting, so the GameCenter may start a new download from
		// inside its callback.
		m_bIsDownloading = false;
		if (iReturnValue == AsyncHTTPDownloader.DOWNLOAD_SUCCEEDED)
		{
			ExtractGameList();
			m_pkGameCenter.OnGameListDownloadFinished(true, m_iTag);
		}
		else
		{
			Log.e("[GameList]", "遊戲清單下載失敗");
			m_pkGameCenter.OnGameListDownloadFinished(false, m_iTag);
		}
	}

	public GameItem GetGameItemByID(String szGameID)
	{
		// Linear search for an exact ID match; returns the first match, or null when none matches
		// or no list has been parsed yet.
		int iCount = m_listGameItem.size();
		GameItem pkGameItem = null;
		for (int i = 0; i < iCount; ++i)
		{
			pkGameItem = m_listGameItem.get(i);
			if (szGameID.equals(pkGameItem.GetGameID()) == true)
			{
				return pkGameItem;
			}
		}

		return null;
	}

	//=== Private ======
	private void ExtractGameList()
	{
		// Cleared first so a re-download replaces the old items; on a read error the list keeps
		// only the items read before the error.
		m_listGameItem.clear();
		GameItemManager pkItemManager = m_pkGameCenter.GetGameItemManager();
		String szData;
		BufferedReader pkBufferReader;
		Log.e("[GameList]", "loading game list from local path: " + m_szGameListAbsPath);
		pkBufferReader = m_pkFileUtility.OpenFile(m_szGameListAbsPath);
		if (pkBufferReader != null)
		{
			try
			{
				boolean bFirstLine = true;
				while ((szData = pkBufferReader.readLine()) != null)
				{
					// The first line of the file is always skipped and never used as an ID.
					if (bFirstLine == true)
					{
						bFirstLine = false;
						continue;
					}
					
					String szGameID = szData.trim();
					Log.e("[GameList]", "Extract Game ID:" + szGameID);
					// A trimmed ID for which the GameItemManager returns no item is dropped, so
					// the list holds only known games, in file order.
					GameItem pkItem = pkItemManager.GetGameItem(szGameID);
					if (pkItem == null)
					{
						continue;
					}
					
					m_listGameItem.add(pkItem);
				}
			}
			catch(Exception e1)
			{
				Log.e("[GameList]", "解析遊戲清單發生錯誤:" + m_szGameListName);
			}
		}
		m_pkFileUtility.CloseFile(pkBufferReader);
	}
	//=== Private ======
	

	//=== Field ======
	private ArrayList<GameItem> m_listGameItem = new ArrayList<GameItem>();
	private String m_szGameListName = "";

	private AsyncHTTPDownloader m_pkDownloader = null;
	private GameCenter m_pkGameCenter = null;
	
	private String m_szLocalFolder = "";
	private String m_szGameListAbsPath = "";
	private boolean m_bIsDownloading = false;
	private int m_iTag = 0; //calback tag
	private FileUtility m_pkFileUtility = null;
	
	//=== Constant ======
	public static final int TAG_DOWNLOAD_GAMELIST = 1;
	public static final int TAG_DOWNLOAD_ICON = 2;
}
