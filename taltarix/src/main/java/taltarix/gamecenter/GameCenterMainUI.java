/*
 * Builds the game center screen from the gamecenter_main layout, putting one GameListUI for new
 * games and one for all games into their containers and wiring the back button to GameCenter.
 * GameCenter calls it to fill each list once its data arrives and to redraw icons and statuses,
 * which it passes on to both lists.
 */
package taltarix.gamecenter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;

import taltarix.infrastructure.UIUtility;

public class GameCenterMainUI
{
	public GameCenterMainUI(GameCenter pkGameCenter)
	{
		m_pkGameCenter = pkGameCenter;
		
		//construct main view
		m_pkMainView = (ViewGroup)UIUtility.GetLayoutByID("gamecenter_main");
		//construct sub views
		int	iNewGameViewID = UIUtility.GetResourceID("id", "view_new_game_list");
		ViewGroup pkNewGameView = (ViewGroup)m_pkMainView.findViewById(iNewGameViewID);
		int iTotalGameViewID = UIUtility.GetResourceID("id", "view_total_game_list");
		ViewGroup	pkTotalGameView = (ViewGroup)m_pkMainView.findViewById(iTotalGameViewID);
		//construct two gamelist uis
		m_pkNewGameListUI = new GameListUI(pkGameCenter);
		pkNewGameView.addView(m_pkNewGameListUI.GetMainView());
		
		m_pkTotalGameListUI = new GameListUI(pkGameCenter);
		pkTotalGameView.addView(m_pkTotalGameListUI.GetMainView());
		///construct exit button
		int iBtnPrevID = UIUtility.GetResourceID("id", "buttonPrev");
		m_pkBtnPrev = (Button)m_pkMainView.findViewById(iBtnPrevID);
		m_pkBtnPrev.setOnClickListener(new GameCenterClickListener());
	}
	
	/**
	 * Clears the list first, so a repeat call replaces the items instead of appending; items are
	 * added in the order of the given list.
	 */
	public void ConstructTotalGameListUI(ArrayList<GameItem>listGameItem)
	{
		if(m_pkTotalGameListUI==null)
		{
			return;
		}
		
		m_pkTotalGameListUI.RemoveAllChildUI();
		int	iItemCount = listGameItem.size();
		GameItem	pkItem = null;
		for(int i=0; i<iItemCount; ++i)
		{
			pkItem = listGameItem.get(i);
			m_pkTotalGameListUI.AddGameItemUI(pkItem);
		}
	}
	
	/**
	 * Same steps as ConstructTotalGameListUI, applied to the new-game list.
	 */
	public void ConstructNewGameListUI(ArrayList<GameItem> listGameItem)
	{
		if(m_pkNewGameListUI==null)
		{
			return;
		}
		
		m_pkNewGameListUI.RemoveAllChildUI();
		int	iItemCount = listGameItem.size();
		GameItem	pkItem = null;
		for(int i=0; i<iItemCount; ++i)
		{
			pkItem = listGameItem.get(i);
			m_pkNewGameListUI.AddGameItemUI(pkItem);
		}
	}
	
	/**
	 * Both lists receive the update because the same game may be shown in each.
	 */
	public void UpdateIconImage(String szGameID, String szIconID)
	{
		if(m_pkNewGameListUI!=null)
		{
			m_pkNewGameListUI.UpdateIcon(szGameID, szIconID);
		}
		
		if(m_pkTotalGameListUI!=null)
		{
			m_pkTotalGameListUI.UpdateIcon(szGameID, szIconID);
		}
	}
	
	public void UpdateGameStatus(GameItem pkGameItem)
	{
		if(m_pkNewGameListUI!=null)
		{
			m_pkNewGameListUI.UpdateGameStatus(pkGameItem);
		}
		
		if(m_pkTotalGameListUI!=null)
		{
			m_pkTotalGameListUI.UpdateGameStatus(pkGameItem);
		}
	}
	
	public View GetMainView()
	{
		return m_pkMainView;
	}
	
	/**
	 * Reports the back button to GameCenter, which posts the game-center-closed message.
	 */
	class GameCenterClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			m_pkGameCenter.ProcessFinishButtonClicked();
		}
	}
	
	private GameCenterActivity		m_pkMainActivity = null;
	private ViewGroup		m_pkMainView = null;
	
	private GameListUI			m_pkNewGameListUI = null;
	private GameListUI			m_pkTotalGameListUI = null;
	
	private Button				m_pkBtnPrev = null;
	private GameCenter			m_pkGameCenter = null;
}
