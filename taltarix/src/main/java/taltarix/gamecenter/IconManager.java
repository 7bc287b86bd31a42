/*
 * Keeps game icons as drawables, loaded from a local icon folder or downloaded one at a time from
 * the server's gameicon path. Prepare splits a game list into icons already on disk, which it
 * decodes into the cache, and items whose icon file is missing, which it queues. Each
 * DownloadOneIcon call starts the queue head. OnHttpDownloadFinish pops it, caches the new image
 * and reports to the callback, and the caller must call DownloadOneIcon again to continue.
 * GetImage falls back to the file on disk, then to a default drawable.
 */
package taltarix.gamecenter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import taltarix.game.downloadservice.GameCenterConfig;
import taltarix.infrastructure.AsyncHTTPDownloader;
import taltarix.infrastructure.FileUtility;
import taltarix.infrastructure.IHTTPDownloaderCallback;
import taltarix.infrastructure.UIUtility;

public class IconManager implements IHTTPDownloaderCallback
{
	//=== Public ======
	public IconManager(Activity pkMainActivity, IIconDownloadCallback pkCallback, int iCallbackTag)
	{
		m_pkCallback = pkCallback;
		m_iCallbackTag = iCallbackTag;
		m_pkFileUtility = new FileUtility(pkMainActivity);
		m_szLocalFolder = m_pkFileUtility.GetIconDownloadDirectory();
	}

	public void Stop()
	{
		// Stop leaves the queue head in place, so a later DownloadOneIcon starts that same icon
		// again.
		if (m_pkDownloader != null)
		{
			m_pkDownloader.Stop();
			m_pkDownloader = null;
			m_bDownloading = false;
		}
	}
	
	public Drawable GetImage(String szIconID)
	{
		// Lookup order: the cache, then the icon file on disk (cached when it decodes), then the
		// DEFAULT_ICON_ID drawable resource, which is not cached.
		Drawable pkImage = m_mapIcon.get(szIconID);
		if (pkImage == null)
		{
			pkImage = LoadIconFromFile(szIconID);
		}
		
		if (pkImage == null) // 尚未下載圖片使用預設圖片
		{
			int iImageID = UIUtility.GetResourceID("drawable", DEFAULT_ICON_ID);
			pkImage = UIUtility.GetDrawable(iImageID);
		}

		return pkImage;
	}

	public void Prepare(ArrayList<GameItem> pklistGameItem)
	{
		// Refused while downloading, because OnHttpDownloadFinish removes index 0 and relies on
		// the head still being the icon it started.
		if (m_bDownloading == true)
		{
			Log.e("[IconDownloader]", "正在下載icon時不能重新製作下載清單");
			return;
		}

		m_listDownloadIcon.clear();
		// The cache is rebuilt from scratch and keyed by icon ID, so items that share an icon
		// share one cache entry.
		m_mapIcon.clear();

		int iGameItemCount = pklistGameItem.size();
		for (int i = 0; i < iGameItemCount; ++i)
		{
			String szIconID = pklistGameItem.get(i).GetIconID();
			String szIconFullPath = m_szLocalFolder + "/" + szIconID;

			if (m_pkFileUtility.IsFileExist(szIconFullPath) == false) // 圖片不存在
			{
				m_listDownloadIcon.add(pklistGameItem.get(i));
			}
			else // 圖片存在
			{
				Drawable pkDrawable = Drawable.createFromPath(szIconFullPath);
				m_mapIcon.put(szIconID, pkDrawable);
			}
		}
	}

	public boolean DownloadOneIcon()
	{
		if (m_bDownloading == true)
		{
			Log.e("[IconDownloader]", "已經有icon正在下載, 不能再下載另一個icon");
			return false;
		}

		// A false result means either busy or nothing left to fetch; the return value alone does
		// not tell which.
		if (m_listDownloadIcon.size() <= 0)
		{
			return false;
		}
		
		m_bDownloading = true;
		// Game and icon IDs are kept in fields because the finish callback receives only a tag and
		// a result code.
		m_szGameID = m_listDownloadIcon.get(0).GetGameID();
		m_szIconID = m_listDownloadIcon.get(0).GetIconID();
		String szIconURL = GameCenterConfig.GetServerURL() + "/gameicon/" + m_szIconID;
		String szDownloadIconAbsPath = m_pkFileUtility.GetIconDownloadDirectory() + "/" + m_szIconID;
		m_pkDownloader = new AsyncHTTPDownloader(szIconURL, szDownloadIconAbsPath , this, TAG_DOWNLOAD_ICON, AsyncHTTPDownloader.EMode.BINARY_DOWNLOAD, 0);
		m_pkDownloader.start();
		
		return true;
	}

	@Override
	public void OnProgressChanged(int iTag, int iProgress)
	{
	
	}
	
	@Override
	public void OnHttpDownloadFinish(int iTag, int iReturnValue)
	{
		m_bDownloading = false;
		m_pkDownloader = null;

		// The head is removed whether the download succeeded or failed, so a failed icon is not
		// tried again until the next Prepare.
		m_listDownloadIcon.remove(0);

		if (iReturnValue == AsyncHTTPDownloader.DOWNLOAD_SUCCEEDED)
		{
			String szDownloadIconAbsPath = m_pkFileUtility.GetIconDownloadDirectory() + "/" + m_szIconID;
			Drawable pkDrawable = Drawable.createFromPath(szDownloadIconAbsPath);
			m_mapIcon.put(m_szIconID, pkDrawable);
			if (m_pkCallback != null)
			{
				m_pkCallback.OnIconDownloadFinished(true, m_szGameID, m_szIconID, m_iCallbackTag);
			}
		}
		else if (m_pkCallback != null)
		{
			// On failure the icon ID passed on is null; the game ID still identifies the item.
			m_pkCallback.OnIconDownloadFinished(false, m_szGameID, null, m_iCallbackTag);
		}
	}
	//=== Public ======

	//=== Private ======
	private Drawable LoadIconFromFile(String szIconID)
	{
		String szDownloadIconAbsPath = m_pkFileUtility.GetIconDownloadDirectory() + "/" + szIconID;
		Drawable pkDrawable = Drawable.createFromPath(szDownloadIconAbsPath);
		if (pkDrawable != null)
		{
			m_mapIcon.put(szIconID, pkDrawable);
		}
		return pkDrawable;
	}
	//=== Private ======

	//=== Private Field ======
	private HashMap<String, Drawable> m_mapIcon = new HashMap<String, Drawable>();
	private ArrayList<GameItem> m_listDownloadIcon = new ArrayList<GameItem>();
	private IIconDownloadCallback m_pkCallback = null;
	private int m_iCallbackTag = 0; //calback tag
	private String m_szLocalFolder = "";
	private FileUtility m_pkFileUtility = null;
	private AsyncHTTPDownloader m_pkDownloader = null;
	private boolean m_bDownloading = false;
	private String m_szGameID = "";
	private String m_szIconID = "";
	//=== Private Field ======
	
	//=== Constant ======
	public static final String DEFAULT_ICON_ID = "bike";
	public static final int TAG_DOWNLOAD_ICON = 1;
}
