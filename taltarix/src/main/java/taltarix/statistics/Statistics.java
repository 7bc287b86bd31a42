/*
 * Shows a record web page over the main activity's root view and reports when the user leaves it.
 * The return button in StatisticsUI calls OnReturnButtonClicked, which posts MSG_STATISTICS_CLOSED
 * through the Messanger.
 */
package taltarix.statistics;

import android.app.Activity;
import android.view.ViewGroup;

import taltarix.api.TaltaRixAPI;
import taltarix.infrastructure.MemberInfo;
import taltarix.infrastructure.Messanger;
import taltarix.infrastructure.UIUtility;

public class Statistics 
{
	public Statistics(Activity pkMainActivity, Messanger pkMessanger)
	{
		m_pkStatisticsUI = new StatisticsUI(this);
		m_pkMessanger = pkMessanger;
	}
	
	public void Start()
	{
		ViewGroup pkRootView = UIUtility.GetRootView();
        pkRootView.addView(m_pkStatisticsUI.GetMainView());
        
        String szAuthKey = MemberInfo.GetUniqueID(UIUtility.GetMainActivity());
        // The address can be replaced with the taltarix.record.url system property. The ID from
        // MemberInfo is appended as the call parameter by plain string joining.
        String szURL = System.getProperty("taltarix.record.url", "http://203.0.113.1:15890/record.aspx");
        szURL += ("?call=" + szAuthKey);		
        
		m_pkStatisticsUI.Display(szURL);
	}
	
	public void Stop()
	{
		ViewGroup pkRootView = UIUtility.GetRootView();
        pkRootView.removeView(m_pkStatisticsUI.GetMainView());		
	}
	
	public void OnReturnButtonClicked()
	{
		m_pkMessanger.PostMessage(TaltaRixAPI.MSG_STATISTICS_CLOSED, null);
	}
	
	private StatisticsUI m_pkStatisticsUI = null;
	private Messanger m_pkMessanger = null;
}
