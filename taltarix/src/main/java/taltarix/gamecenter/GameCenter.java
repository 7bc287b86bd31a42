/*
 * Coordinates the game center screen. It downloads the game catalog, then the new-game and
 * full-game lists, then the icons, and finally hands the catalog to a download service whose
 * callbacks keep each game's status current. Start must run before any callback: its item manager
 * triggers both list downloads on success, and once both lists arrive the icons download one at a
 * time and the service is connected. GameItem objects are the shared state, and every callback
 * looks one up by game ID, changes its status or progress and asks the main UI to redraw it. Stop
 * nulls the managers, so later callbacks that find the item manager null return without effect.
 */
package taltarix.gamecenter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.List;

import taltarix.api.TaltaRixAPI;
import taltarix.gamecenter.GameItem.EStatus;
import taltarix.game.downloadservice.GameDownloadAgency;
import taltarix.game.downloadservice.IGameDownloadAgencyCallback;
import taltarix.infrastructure.FileUtility;
import taltarix.infrastructure.Messanger;
import taltarix.infrastructure.UIUtility;

public class GameCenter implements IGameListCallback, IIconDownloadCallback, IGameDownloadAgencyCallback, IGameItemManagerCallback
{
	/**
	 * The main UI is built once here and kept across Start/Stop cycles; Start only attaches its
	 * view and Stop detaches it.
	 */
	public GameCenter(Activity pkMainActivity, Messanger pkMessanger)
	{
		m_pkMessanger = pkMessanger;
		m_pkMainActivity = pkMainActivity;

		m_pkFileUtility = new FileUtility(pkMainActivity);
		m_pkMainUI = new GameCenterMainUI(this);
	}
	
	public void Start()
	{
		// A new item manager, icon manager and both list objects are made on every Start, while
		// the download agency from an earlier run is reused, since Stop halts it but does not null
		// it.
		m_pkGameItemManager = new GameItemManager(m_pkMainActivity, this, 0);
		m_pkIconManager = new IconManager(m_pkMainActivity, this, 0);
		if(null==m_pkGameDownloadAgency)
		{
			m_pkGameDownloadAgency = new GameDownloadAgency(m_pkMainActivity, this);
		}

		m_pkNewGameList = new GameList(m_pkMainActivity, this, TAG_NEW_GAME, NEW_GAME_LIST);
		m_pkTotalGameList = new GameList(m_pkMainActivity, this, TAG_TOTAL_GAME, TOTAL_GAME_LIST);
		// Reset so that icon download and service connection wait for both lists from this run.
		m_bNewGameListDownloaded = false;
		m_bTotalGameListDownloaded = false;

		// Only the catalog download starts here; the two list downloads follow from
		// OnGameItemsDownloadFinished.
		m_pkGameItemManager.StartDownload();
		
		ViewGroup pkRootView = UIUtility.GetRootView();
		pkRootView.addView(m_pkMainUI.GetMainView());
	}
	
	public void Stop()
	{
		// The agency is stopped but kept for the next Start, while the other helpers are stopped
		// and nulled so their late callbacks see null and return.
		if(m_pkGameDownloadAgency !=null)
		{
			m_pkGameDownloadAgency.Stop();
		}
		
		if(m_pkIconManager != null)
		{
			m_pkIconManager.Stop();
			m_pkIconManager = null;
		}
		
		if(m_pkNewGameList != null)
		{
			m_pkNewGameList.Stop();
			m_pkNewGameList = null;
		}
		
		if(m_pkTotalGameList != null)
		{
			m_pkTotalGameList.Stop();
			m_pkTotalGameList = null;
		}
		
		if(m_pkGameItemManager!=null)
		{
			m_pkGameItemManager.Stop();
			m_pkGameItemManager = null;
		}
		
		ViewGroup pkRootView = UIUtility.GetRootView();
		pkRootView.removeView(m_pkMainUI.GetMainView());
	}
	
	public IconManager GetIconManager()
	{
		return m_pkIconManager;
	}
	
	public GameItemManager GetGameItemManager()
	{
		return m_pkGameItemManager;
	}
	
	public void	StartLoadingData()
	{

	}
	
	public void ProcessActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Reads the game ID placed in the result intent and sets the item to eInstalled if the
		// package manager now finds that package, otherwise to eNone.
		String szGameID = data.getStringExtra("GameID");
		EStatus eStatus = EStatus.eNone;
		if(m_pkGameItemManager.IsGameInstalled(szGameID))
		{
			eStatus = EStatus.eInstalled;
		}
		
				// updates the status of the corresponding game item
		GameItem	pkGameItem = m_pkGameItemManager.GetGameItem(szGameID);
				if(pkGameItem!=null)
				{
					pkGameItem.SetStatus(eStatus);
					m_pkMainUI.UpdateGameStatus(pkGameItem);
				}

		Log.d("requestCode, resultCode from Install APK: ", Integer.toString(requestCode)+", "+Integer.toString(resultCode));
	}
	
	public void	ProcessFinishButtonClicked()
	{
		// Closing is not handled here; it is reported as a message for the owner of the messenger
		// to act on.
		m_pkMessanger.PostMessage(TaltaRixAPI.MSG_GAMECENTER_CLOSED, null);
	}
	
	public void ProcessGameItemClick(String szGameID)
	{
		GameItem	pkGameItem = m_pkGameItemManager.GetGameItem(szGameID);
		if(pkGameItem == null)
		{
			return;
		}
		
		// Acts by current status: a downloadable game starts a download, an installed one is
		// launched, a downloaded one is handed to the agency to install, and a downloading one has
		// its job cancelled.
		EStatus eStatus = pkGameItem.GetStatus();
		if(EStatus.eNone == eStatus)	//no response
		{
			pkGameItem.SetStatus(EStatus.eNone);
			m_pkMainUI.UpdateGameStatus(pkGameItem);
			return;
		}
		
		if(EStatus.eCanDownload == eStatus)//clickable
		{
			// Status changes before the job is queued so the redraw below already shows the
			// downloading state.
			pkGameItem.SetStatus(EStatus.eDownloading);
			m_pkGameDownloadAgency.AddDownloadJob(pkGameItem.GetGameID(), pkGameItem.GetAPKName());
			
			m_pkMainUI.UpdateGameStatus(pkGameItem);
			
		}else if(EStatus.eInstalled == eStatus)	//installed, GameStart
		{
			Toast.makeText(m_pkMainActivity, pkGameItem.GetGameID(), Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			// The component is the game ID as package and the game ID, a dot and the activity name
			// as class, e.g. ID "p" with activity "Main" gives p / p.Main.
			intent.setClassName(pkGameItem.GetGameID(), pkGameItem.GetGameID()+"."+pkGameItem.GetActivityName());
			m_pkMainActivity.startActivity(intent);
			 
		}	
		else if(EStatus.eCanInstall == eStatus)
		//downloaded
		{
			m_pkGameDownloadAgency.InstallGame(pkGameItem.GetGameID(), pkGameItem.GetAPKName());
		}
		else if(EStatus.eDownloading == eStatus)
		{	
			//cancel download
			m_pkGameDownloadAgency.CancelDownloadJob(pkGameItem.GetGameID());
			m_pkMainUI.UpdateGameStatus(pkGameItem);
		}
	}

	public void SetGameProgressState(String szGameID, int iValue)
	{
		// This and the two setters below change nothing for an ID that is not in the catalog.
		GameItem	pkGameItem = m_pkGameItemManager.GetGameItem(szGameID);
		if(pkGameItem != null)
		{	
			pkGameItem.SetStatus(EStatus.eDownloading);
			pkGameItem.SetInstallProgress(iValue);
			
			m_pkMainUI.UpdateGameStatus(pkGameItem);
		}
	}
	
	public void SetCanInstallState(String szGameID)
	{
		GameItem	pkGameItem = m_pkGameItemManager.GetGameItem(szGameID);
		if(pkGameItem != null)
		{	
			pkGameItem.SetStatus(EStatus.eCanInstall);
			
			m_pkMainUI.UpdateGameStatus(pkGameItem);
		}
	}

	public void SetCanDownloadState(String szGameID)
	{
		GameItem	pkGameItem = m_pkGameItemManager.GetGameItem(szGameID);
		if(pkGameItem != null)
		{	
			pkGameItem.SetStatus(EStatus.eCanDownload);
			
			m_pkMainUI.UpdateGameStatus(pkGameItem);
		}
	}
	
	/*
	 * @brief IGameItemManagerCallback functions
	 * */
	public void OnGameItemsDownloadFinished(boolean bSucceed, int iTag)
	{
		if(m_pkGameItemManager == null)
		{
			return;
		}
		// Both lists are requested together, and each reports back through
		// OnGameListDownloadFinished with its own tag.
		if(bSucceed)
		{
			m_pkNewGameList.DownloadGameList();
			m_pkTotalGameList.DownloadGameList();
		}
		else
		{
			Log.e("[GameItemManager]", "Download Game Items failed");
		}
	}
	
	public boolean IsGameInstalled(String szGameID)
	{
		PackageManager pm = m_pkMainActivity.getPackageManager();
		boolean	bResult = true;
		try{
			// getPackageInfo throws NameNotFoundException when no package has this name, which is
			// the only case reported as false.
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
	
	/*
	 * @brief IGameListCallback
	 * */
	public void	OnGameListDownloadFinished(boolean bSucceed, int iTag)
	{
		if(m_pkGameItemManager == null)
		{
			return;
		}
		// The tag tells the two lists apart; a failed list leaves its flag false, so the icon and
		// service step below stays blocked for this Start cycle.
		if(TAG_NEW_GAME == iTag)
		{
			if(bSucceed)
			{
				m_bNewGameListDownloaded = true;
				m_pkMainUI.ConstructNewGameListUI(m_pkNewGameList.GetTotalItems());
			}
		}
		else if(TAG_TOTAL_GAME == iTag)
		{
			if(bSucceed)
			{
				m_bTotalGameListDownloaded = true;
				m_pkMainUI.ConstructTotalGameListUI(m_pkTotalGameList.GetTotalItems());
			}
		}
		
		// Icons are prepared from the full list only and fetched one at a time, with each finished
		// icon requesting the next in OnIconDownloadFinished.
		if(m_bNewGameListDownloaded == true && m_bTotalGameListDownloaded == true)
		{
			//start download all icons
			m_pkIconManager.Prepare(m_pkTotalGameList.GetTotalItems());
			m_pkIconManager.DownloadOneIcon();
			
			ConnectDownloadService();
		}
	}

	/*
	 * @brief IIconDownloadCallback functions
	 * */
	public void OnIconDownloadFinished(boolean bSucceed, String szGameID, String szIconID, int iTag)
	{
		if(m_pkIconManager != null)
		{
			// The next icon is requested whether or not this one succeeded, so a single failure
			// does not halt the chain.
			m_pkIconManager.DownloadOneIcon();
			
			if(bSucceed)
			{
				m_pkMainUI.UpdateIconImage(szGameID, szIconID);
			}
		}
	}
	
	/*
	 * @brief IGameDownloadAgencyCallback functions
	 * */	
	public void OnFirstDataReceived(String szAllGamesState)
	{
		if(m_pkGameItemManager == null)
		{
			return;
		}
		// The service reports all games as "id,state" pairs joined by semicolons; e.g. "a,-2;b,40"
		// marks a as installed and b as downloading at progress 40, and IDs not in the catalog are
		// skipped.
		String[] arszGameList = szAllGamesState.split(";");
		int	iGameCount = arszGameList.length;
		String[]	arszGameInfo = null;
		GameItem	pkGameItem = null;
		int iGameState = 0;
		for(int i=0; i<iGameCount; ++i)
		{
			arszGameInfo = arszGameList[i].split(",");
			pkGameItem = m_pkGameItemManager.GetGameItem(arszGameInfo[0]);///GameID
			if(pkGameItem != null)
			{
				iGameState = Integer.valueOf(arszGameInfo[1]);
				// -1 and -4 map to eCanDownload, -2 to eInstalled and -3 to eCanInstall; any other
				// value is taken as download progress.
				if(-1 == iGameState || -4 == iGameState)///GameState
				{
					pkGameItem.SetStatus(EStatus.eCanDownload);
				}
				else if(-2 == iGameState)
				{
					pkGameItem.SetStatus(EStatus.eInstalled);
				}
				else if(-3 == iGameState)
				{
					pkGameItem.SetStatus(EStatus.eCanInstall);
				}
				else
				{
					pkGameItem.SetStatus(EStatus.eDownloading);
					pkGameItem.SetInstallProgress(iGameState);///for downloading state, the state means the progress
				}
				m_pkMainUI.UpdateGameStatus(pkGameItem);
			}
		}
	}
	
	public void OnDownloadSucceed(String szGameID)
	{
		if(m_pkGameItemManager == null)
		{
			return;
		}
		GameItem	pkGameItem = m_pkGameItemManager.GetGameItem(szGameID);
		if(pkGameItem == null)
		{
			return;
		}
		// A finished download makes the game installable, while OnDownloadFailed below makes it
		// downloadable again.
		pkGameItem.SetStatus(EStatus.eCanInstall);
		m_pkMainUI.UpdateGameStatus(pkGameItem);
	}
	
	public void OnDownloadFailed(String szGameID)
	{
		if(m_pkGameItemManager == null)
		{
			return;
		}
		GameItem	pkGameItem = m_pkGameItemManager.GetGameItem(szGameID);
		if(pkGameItem == null)
		{
			return;
		}
		pkGameItem.SetStatus(EStatus.eCanDownload);
		m_pkMainUI.UpdateGameStatus(pkGameItem);
	}
	
	public void OnProgressChange(String szGameID, int iProgress)
	{
		if(m_pkGameItemManager == null)
		{
			return;
		}
		GameItem	pkGameItem = m_pkGameItemManager.GetGameItem(szGameID);
		if(pkGameItem == null)
		{
			return;
		}
		pkGameItem.SetStatus(EStatus.eDownloading);
		pkGameItem.SetInstallProgress(iProgress);
		m_pkMainUI.UpdateGameStatus(pkGameItem);
	}
	
	
	/// private functions
	private void ConnectDownloadService()
	{
		// Builds "id,apk;" for each catalog item, e.g. "a,a.apk;b,b.apk;", in the map's
		// unspecified order, and passes it to the agency's Start.
		String szGameList = "";
		List<GameItem> listGameItem = m_pkGameItemManager.GetAllItems();
		if(listGameItem != null)
		{
			GameItem pkGameItem = null;
			int	iCount = listGameItem.size();
			for(int i=0; i<iCount; ++i)
			{
				pkGameItem = listGameItem.get(i);
				szGameList += pkGameItem.GetGameID()+","+pkGameItem.GetAPKName()+";";
			}
		}
		
		Log.v("GameCenter", "ConnectDownloadService() GameList:"+szGameList);
		m_pkGameDownloadAgency.Start(szGameList);
	}
	
	private IconManager				m_pkIconManager = null;
	private Activity				m_pkMainActivity = null;
	
	private GameList				m_pkNewGameList = null;
	private GameList				m_pkTotalGameList = null;
	/**
	 * Set by OnGameListDownloadFinished; both must be true before icons and the download service
	 * start.
	 */
	private boolean					m_bNewGameListDownloaded = false;
	private boolean					m_bTotalGameListDownloaded = false;
	
	private GameDownloadAgency	m_pkGameDownloadAgency = null;
	private FileUtility			m_pkFileUtility = null;
	
	private GameItemManager		m_pkGameItemManager = null;
	
	private GameCenterMainUI		m_pkMainUI = null;
	
	private Messanger				m_pkMessanger = null;
	
	/**
	 * Tags passed to each GameList and returned in OnGameListDownloadFinished to tell the two
	 * lists apart.
	 */
	public final static int		TAG_NEW_GAME = 1;
	public final static int		TAG_TOTAL_GAME = 2;

	/**
	 * File names given to each GameList together with its tag.
	 */
	public final static String 	NEW_GAME_LIST = "new_game_list.txt";
	public final static String		TOTAL_GAME_LIST = "total_game_list.txt";
}
