/*
 * Holds one catalog game's fixed fields (ID, activity name, APK name, title, icon ID) together
 * with its changing status and download progress. GameCenter changes the status and progress from
 * clicks and download callbacks and then has the UI redraw the item.
 */
package taltarix.gamecenter;

import android.graphics.drawable.Drawable;

public class GameItem
{
	/**
	 * eNone is the starting status; a click on an item in eNone only redraws it.
	 */
	public enum EStatus {eNone, eCanInstall, eInstalled, eCanDownload, eDownloading};
	
	public GameItem(String szGameID, String szActivityName, String szAPKName, String szTitle, String szIconID)
	{
		m_szGameID = szGameID;
		m_szTitle = szTitle;
		m_szIconID = szIconID;
		m_szAPKName = szAPKName;
		m_szActivityName = szActivityName;
	}
	
	public void SetStatus(EStatus eStatus)
	{
		m_eStatus = eStatus;
	}
	
	public EStatus GetStatus()
	{
		return m_eStatus;
	}
	
	public int GetInstallProgress()
	{
		return m_iProgress;
	}

	/**
	 * Only set together with eDownloading by GameCenter, and not reset when the status changes.
	 */
	public void SetInstallProgress(int iProgress)
	{
		 m_iProgress = iProgress;
	}

	public String GetGameID()
	{
		return m_szGameID;
	}
	
	public String GetActivityName()
	{
		return m_szActivityName;
	}
	
	public String GetAPKName()
	{
		return m_szAPKName;
	}
	
	public String GetTitle()
	{
		return m_szTitle;
	}
	
	public String GetIconID()
	{
		return m_szIconID;
	}
	
	public void SetTitle(String szTitle)
	{
		m_szTitle = szTitle;
	}

	public void SetIcon(Drawable pkImage)
	{
	}
	
	public void SetButtonImage(Drawable pkImage)
	{
	}
	
	private String		m_szTitle = "";
	private String		m_szActivityName = "";
	private String		m_szGameID = "";
	private String		m_szAPKName = "";
	private String		m_szIconID = "";
	private EStatus		m_eStatus = EStatus.eNone;
	private int			m_iProgress = 0;
	
}
