/*
 * Inflates the "sns_panel" layout and its tab host once, then attaches it to the shared root view
 * on Display and detaches it on RemoveAllUI. setup() runs in the constructor because a TabHost
 * found by ID needs it before setCurrentTab can be used.
 */
package taltarix.sns;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import taltarix.infrastructure.UIUtility;

public class SNSUI implements View.OnClickListener {

	public SNSUI(SNSAgent pkSNSAgent)
	{
		
		m_pkRootView = UIUtility.GetRootView();

		m_pkSNSAgent = pkSNSAgent;
		
		m_pkMainView = UIUtility.GetLayoutByID("sns_panel");
		
		int iTabHostID = UIUtility.GetResourceID("id", "sns_tabhost");
		
		m_pkTabHost = ((TabHost)m_pkMainView.findViewById(iTabHostID));
		
		m_pkTabHost.setup();
	}
	
	public void Display(int iDisplayType)
	{
		// Removing first stops the panel being added twice on a repeated Display, which addView
		// would reject because the view would already have a parent.
		RemoveAllUI();
		
		if(m_pkRootView != null)
		{
			m_pkRootView.addView(m_pkMainView);
		}
		
		switch(iDisplayType)
		{
			case 0:
			{
				m_pkTabHost.setCurrentTab(0);
			}
			break;
			case 1:
			{
				m_pkTabHost.setCurrentTab(0);
			}
			break;
		}
	}
	

	
	public void RemoveAllUI()
	{
		if(m_pkRootView != null)
		{
			m_pkRootView.removeView(m_pkMainView);
		}
	}
	




	@Override
	public void onClick(View v) {

	}
	private SNSAgent m_pkSNSAgent = null;
	private View m_pkMainView = null;
	private TabHost m_pkTabHost = null;
	
	private ViewGroup m_pkRootView = null;

}
