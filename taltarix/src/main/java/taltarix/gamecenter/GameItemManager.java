/*
 * Downloads the tab-separated game catalog file from the server into a local folder, parses it
 * into GameItem objects keyed by game ID and serves lookups to GameCenter. StartDownload starts an
 * asynchronous HTTP download; OnHttpDownloadFinish parses the file on success and then reports the
 * result to GameCenter with the tag given at construction. Before the first successful parse the
 * map is empty, so GetGameItem returns null for every ID. It also asks the package manager whether
 * a game's package is installed.
 */
package taltarix.gamecenter;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import taltarix.game.downloadservice.GameCenterConfig;
import taltarix.infrastructure.AsyncHTTPDownloader;
import taltarix.infrastructure.FileUtility;
import taltarix.infrastructure.IHTTPDownloaderCallback;

public class GameItemManager implements IHTTPDownloaderCallback
{
	public GameItemManager(Activity pkMainActivity, GameCenter pkGameCenter, int iTag)
	{
		m_pkGameCenter = pkGameCenter;
		m_pkMainActivity = pkMainActivity;
		m_iTag = iTag;
		
		m_pkFileUtility = new FileUtility(pkMainActivity);
		m_szLocalFolder = m_pkFileUtility.GetGameItemCollectionLocalDir();
		// The download writes to this local path and ExtractGameItem reads from it.
		m_szGameCollectionAbsPath = m_szLocalFolder + "/" +ITEM_COLLECTION_NAME;
	}
	
	public void StartDownload()
	{
		// A call while a download is running is logged and ignored; the flag is cleared in
		// OnHttpDownloadFinish.
		if(m_bIsDownloading)
		{
			Log.e("[GameItemManager]", "重複下載GameItem");
			return;
		}
		
		// The URL is the configured server URL followed by /gamecollection/all_items.txt.
		String szGameCollectionURL = GameCenterConfig.GetServerURL() +"/gamecollection/" + ITEM_COLLECTION_NAME;
		Log.e("[GameItemManager]", "開始下載GameItem From: "+szGameCollectionURL+" to "+m_szGameCollectionAbsPath);
		m_pkDownloader = new AsyncHTTPDownloader(szGameCollectionURL, m_szGameCollectionAbsPath, this, 0, AsyncHTTPDownloader.EMode.BINARY_DOWNLOAD, 0);
		m_pkDownloader.start();
		m_bIsDownloading = true;
	}
	
	public void ClearAll()
	{
		m_mapGameItem.clear();
	}
	
	public GameItem	GetGameItem(String szGameID)
	{
		return m_mapGameItem.get(szGameID);
	}
	
	public boolean	AddGameItem(String szGameID, String szActivityName, String szAPKName, String szTitle, String szIconID)
	{
		// Rejects an ID that is already present, so an existing item and its status are never
		// replaced, and rejects a null ID.
		if(null != GetGameItem(szGameID)) return false;
		if(null == szGameID) return false;
		
		GameItem	pkNewItem = new GameItem(szGameID, szActivityName, szAPKName, szTitle, szIconID);
		m_mapGameItem.put(szGameID, pkNewItem);
		return true;
	}
	
	public void	Stop()
	{
		if(m_pkDownloader != null)
		{
			m_pkDownloader.Stop();
			m_pkDownloader = null;
		}
	}
	
	/*
	 * @brief IHTTPDownloaderCallback functions
	 * */
	public void OnProgressChanged(int iTag, int iProgress)
	{
		
	}
	
	public void	OnHttpDownloadFinish(int iTag, int iReturnValue)
	{
		// Cleared first so that a new StartDownload is accepted even after a failure.
		m_bIsDownloading = false;
		// The map is filled before GameCenter is notified, so it can look items up right away.
		if(iReturnValue==AsyncHTTPDownloader.DOWNLOAD_SUCCEEDED)
		{
			ExtractGameItem();
			m_pkGameCenter.OnGameItemsDownloadFinished(true, m_iTag);
		}
		else
		{
			Log.e("[GameItemManager]", "遊戲清單下載失敗");
			m_pkGameCenter.OnGameItemsDownloadFinished(false, m_iTag);
		}
	}
	
	/*
	 *@brief extract game item information from game collection file
	 * */
	private void ExtractGameItem()
	{
		// Each parse starts from an empty map, so games missing from the new file disappear.
		m_mapGameItem.clear();
		
		GameItemManager pkItemManager = m_pkGameCenter.GetGameItemManager();
		Log.e("[GameItemManager]", "loading game items from local path: "+ m_szGameCollectionAbsPath);
		BufferedReader pkBufferReader = m_pkFileUtility.OpenFile(m_szGameCollectionAbsPath);
		if(pkBufferReader != null)
		{
			boolean bFirstLine = true;
			try
			{
				String szData = "";
				while ((szData = pkBufferReader.readLine()) != null)
				{
					// The first line is a header and is skipped.
					if(bFirstLine)
					{
						bFirstLine = false;
						continue;
					}
					// Each later line holds five tab-separated fields in order: game ID, activity
					// name, APK name, title and icon ID, each trimmed. A line with fewer fields
					// makes nextToken throw, which the catch below logs, ending the parse while
					// keeping the items already added.
					StringTokenizer pkTokenizer = new StringTokenizer(szData, "\t", false);
					String szGameID = pkTokenizer.nextToken().trim();
					Log.e("[GameItemManager]", "Extract Game ID:"+szGameID);
					
					String szActivityName = pkTokenizer.nextToken().trim();
					String szAPKName = pkTokenizer.nextToken().trim();
					String szTitle = pkTokenizer.nextToken().trim();
					String szIconID = pkTokenizer.nextToken().trim();
					
					GameItem	pkGameItem = pkItemManager.GetGameItem(szGameID);
					// A new item is always built with status eNone, and a repeated ID later in the
					// file replaces the earlier entry.
					pkGameItem = new GameItem(szGameID, szActivityName, szAPKName, szTitle, szIconID);
					pkGameItem.SetStatus(GameItem.EStatus.eNone);

					m_mapGameItem.put(szGameID, pkGameItem);
				}	
			}catch(Exception e1)
			{
				Log.e("[GameItemManager]", "解析遊戲清單發生錯誤:");
			}
		}
		m_pkFileUtility.CloseFile(pkBufferReader);
	}
	
	//Check the specified apk is already installed
	public boolean IsGameInstalled(String szGameID)
	{
		// getPackageInfo throws NameNotFoundException when no package by that name is installed,
		// which is the only case that yields false; GameCenter calls this when an install activity
		// returns.
		PackageManager pm = m_pkMainActivity.getPackageManager();
		boolean	bResult = true;
		try{
			pm.getPackageInfo(szGameID, PackageManager.GET_ACTIVITIES);
		}catch (PackageManager.NameNotFoundException e) {
			bResult = false;
		}
		
		if(bResult)
		{
			Log.e("[GameItemManager]", "IsGameInstalled() :" + szGameID+" true");
		}
		else
		{
			Log.e("[GameItemManager]", "IsGameInstalled() :" + szGameID+" false");
		}
		return bResult;
	}
	
	public List<GameItem> GetAllItems()
	{
		// Returns a new list on each call, so callers can change it without touching the map; its
		// order follows the HashMap and is unspecified.
		return new ArrayList<GameItem>(m_mapGameItem.values());
	}
	
	private AsyncHTTPDownloader	m_pkDownloader = null;
	private Activity			m_pkMainActivity = null;
	
	private String				m_szLocalFolder = "";
	private String				m_szGameCollectionAbsPath = "";
	private boolean				m_bIsDownloading = false;
	/**
	 * Given by the creator and echoed back in OnGameItemsDownloadFinished; GameCenter passes 0.
	 */
	private int					m_iTag = 0;
	
	private FileUtility			m_pkFileUtility = null;
	private GameCenter			m_pkGameCenter = null;
	
	private HashMap <String, GameItem>		m_mapGameItem = new HashMap <String, GameItem> ();
	
	public final static String 	ITEM_COLLECTION_NAME = "all_items.txt";
}
