/*
 * Builds the game center panel and fills its container with one inflated item view per game, each
 * tagged with the game ID. Each item shows the title, the icon from the GameCenter's IconManager,
 * and either a status button or a progress bar chosen from the item's status. UpdateGameStatus and
 * UpdateIcon find item views again by searching the container for views whose tag equals the game
 * ID, so they only reach items added through AddGameItemUI. A click on any item forwards its game
 * ID to GameCenter.ProcessGameItemClick.
 */
package taltarix.gamecenter;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import taltarix.infrastructure.UIUtility;

public class GameListUI
{
	//=== Public ======
	public GameListUI(GameCenter pkGameCenter)
	{
		m_pkGameCenter = pkGameCenter;
		m_pkMainView = UIUtility.GetLayoutByID("gamecenter_panel");

		int iGridViewID = UIUtility.GetResourceID("id", "scroll_view");
		m_pkGridView = (LinearLayout)m_pkMainView.findViewById(iGridViewID);
		// The container itself has no tag, so clicks on it reach ItemClickListener but stop at the
		// null-tag check.
		m_pkGridView.setOnClickListener(new ItemClickListener());
	}
	
	public void RemoveAllChildUI()
	{
		m_pkGridView.removeAllViews();
	}
	
	public void AddGameItemUI(GameItem pkGameItem)
	{
		int iButtonID = 0;
		iButtonID = UIUtility.GetResourceID("drawable", IconManager.DEFAULT_ICON_ID);
		String szGameID = pkGameItem.GetGameID();
		View pkNewView = UIUtility.GetLayoutByID("grid_item");
		// This game ID tag is what GetViewsByGameID and ItemClickListener use to link a view back
		// to its game.
		pkNewView.setTag(szGameID);
		pkNewView.setOnClickListener(new ItemClickListener());
		
		int iTextID = UIUtility.GetResourceID("id", "item_text");
		TextView pkTextView = (TextView)pkNewView.findViewById(iTextID);
		pkTextView.setText(pkGameItem.GetTitle());

		String szIconID = pkGameItem.GetIconID();
		IconManager pkIconManager = m_pkGameCenter.GetIconManager();
		Drawable pkImage = pkIconManager.GetImage(szIconID);
		
		int iImageItemID = UIUtility.GetResourceID("id", "item_image");
		ImageView pkImgView = (ImageView)pkNewView.findViewById(iImageItemID);
		pkImgView.setImageDrawable(pkImage);

		ChangeButtonStatus(pkGameItem, pkNewView);

		// 設定GridView寬度
		Display pkDisplay = UIUtility.GetDefaultDisplay();

		// For example, a 1080x1920 portrait display gives items 0.3 × 1080 = 324 px wide with 19
		// px margins; the same display in landscape (1920x1080) gives 0.16 × 1920 = 307 px and 10
		// px margins. Margins are always the height divided by 100.
		int iWidth = pkDisplay.getWidth();
		int iHeight = pkDisplay.getHeight();
		float fScaleFactor = 0.16f;
		if (iWidth < iHeight)
		{
			fScaleFactor = 0.3f;
		}
		LinearLayout.LayoutParams pkLayoutParams = new LinearLayout.LayoutParams((int) (iWidth * fScaleFactor), LinearLayout.LayoutParams.FILL_PARENT);
		pkLayoutParams.setMargins(iHeight / 100, iHeight / 100, iHeight / 100, iHeight / 100);

		m_pkGridView.addView(pkNewView, pkLayoutParams);
	}
	
	public void UpdateGameStatus(GameItem pkGameItem)
	{
		// Every view tagged with this game ID is updated, so a game added twice keeps both of its
		// views in step.
		ArrayList<View> pkListView = GetViewsByGameID(m_pkGridView, pkGameItem.GetGameID());		
		View pkView = null;
		GameItem.EStatus eStatus = GameItem.EStatus.eNone;
		
		int iCount = pkListView.size();
		for (int i = 0; i < iCount; ++i)
		{
			View pkGameItemView = pkListView.get(i);
			ChangeButtonStatus(pkGameItem, pkGameItemView);
		}
	}
	
	public void UpdateIcon(String szGameID, String szIconID)
	{
		ArrayList<View> pkListView = GetViewsByGameID(m_pkGridView, szGameID);
		int iImageItemID = UIUtility.GetResourceID("id", "item_image");
		int iCount = pkListView.size();
		
		IconManager pkIconManager = m_pkGameCenter.GetIconManager();
		// One drawable instance is set on every matching item; GetImage falls back to the default
		// icon when this icon is not loaded.
		Drawable pkIconImage = pkIconManager.GetImage(szIconID);
		for (int i = 0; i < iCount; ++i)
		{
			ImageView pkImgView = (ImageView)pkListView.get(i).findViewById(iImageItemID);
			pkImgView.setImageDrawable(pkIconImage);
		}
	}
	
	public View GetMainView()
	{
		return m_pkMainView;
	}
	//=== Public ======
	
	//=== Private ======
	private void ChangeButtonStatus(GameItem pkGameItem, View pkGameItemView)
	{
		int iButtonID = 0;
		// Each status maps to a drawable resource name; eDownloading maps to 0, which selects the
		// progress bar branch below instead of a button.
		GameItem.EStatus eStatus = pkGameItem.GetStatus();
		if (GameItem.EStatus.eInstalled == eStatus)
		{
			iButtonID = UIUtility.GetResourceID("drawable", "start_play");
		}
		else if (GameItem.EStatus.eNone == eStatus)
		{
			iButtonID = UIUtility.GetResourceID("drawable", "loading");
		}
		else if (GameItem.EStatus.eDownloading == eStatus)
		{
			iButtonID = 0;
		}
		else if (GameItem.EStatus.eCanInstall == eStatus)
		{
			iButtonID = UIUtility.GetResourceID("drawable", "can_install");
		}
		else if (GameItem.EStatus.eCanDownload == eStatus)
		{
			iButtonID = UIUtility.GetResourceID("drawable", "start_download");
		}
		else
		{
			// An unlisted status leaves the view exactly as it was.
			Log.e("[GameListUI]", "ChangeButtonStatus() 未支援的按鈕狀態.");
			return;
		}

		// Exactly one of the button and the progress bar is visible after this method; for
		// example, eCanInstall shows the "can_install" button and hides the bar.
		if (iButtonID != 0) // 設定按鍵
		{
			int iButtonItemID = UIUtility.GetResourceID("id", "item_button");
			ImageView pkImgBtnView = (ImageView)pkGameItemView.findViewById(iButtonItemID);
			pkImgBtnView.setImageResource(iButtonID);
			pkImgBtnView.setVisibility(View.VISIBLE);
			int iLoadingBarID = UIUtility.GetResourceID("id", "loading_bar");
			View pkProgressBar = pkGameItemView.findViewById(iLoadingBarID);
			pkProgressBar.setVisibility(View.INVISIBLE);

		}
		else
		{
			// 設定progess bar
			int iLoadingBarID = UIUtility.GetResourceID("id", "loading_bar");
			ProgressBar pkProgressBar = (ProgressBar) pkGameItemView.findViewById(iLoadingBarID);
			pkProgressBar.setVisibility(View.VISIBLE);
			// The bar shows the item's install progress at call time, so it only moves when
			// UpdateGameStatus is called again.
			pkProgressBar.setProgress(pkGameItem.GetInstallProgress());
			
			// 隱藏按鍵
			int iButtonItemID = UIUtility.GetResourceID("id", "item_button");
			ImageView pkImgBtnView = (ImageView)pkGameItemView.findViewById(iButtonItemID);
			pkImgBtnView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Depth-first search: a child's descendants are collected before the child itself, and a view
	 * at any depth matches when its tag equals the given string.
	 */
	private ArrayList<View> GetViewsByGameID(ViewGroup pkRootView, String szTag)
	{
		ArrayList<View> pkTotalViews = new ArrayList<View>();
		int iChildCount = pkRootView.getChildCount();

		for (int i = 0; i < iChildCount; i++)
		{
			View pkChildView = pkRootView.getChildAt(i);
			if (pkChildView instanceof ViewGroup)
			{
				pkTotalViews.addAll(GetViewsByGameID((ViewGroup)pkChildView, szTag));
			}
			
			Object tagObj = pkChildView.getTag();
			if (tagObj != null && tagObj.equals(szTag))
			{
				pkTotalViews.add(pkChildView);
			}
		}
		return pkTotalViews;
	}

	class ItemClickListener implements View.OnClickListener
    {   
		public void onClick(View v) 
		{
			// The tag is cast to String, so any tagged view given this listener must carry a
			// String tag.
			String szGameID = (String)v.getTag();
			if (szGameID == null)
			{
				return;
			}
			
			m_pkGameCenter.ProcessGameItemClick(szGameID);
	     }
	}

	//=== Private ======
	
	//=== Field ======
	private LinearLayout m_pkGridView = null;
	private View m_pkMainView = null;
	private GameCenter m_pkGameCenter = null;

}
