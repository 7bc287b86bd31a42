/*
 * Connects the member profile view to the messenger. Start attaches the MemberInfoUI view, built
 * once in the constructor, to the shared root view and loads a profile page whose query carries
 * the device's unique ID. Stop detaches that same view, and the UI's return button leads to a
 * posted MSG_MEMBERINFO_CLOSED. Start and Stop must be paired, because each adds or removes that
 * single view.
 */
package taltarix.memberinfo;

import android.view.ViewGroup;

import taltarix.api.TaltaRixAPI;
import taltarix.infrastructure.MemberInfo;
import taltarix.infrastructure.Messanger;
import taltarix.infrastructure.UIUtility;

public class MemberInfoAgent {

	public MemberInfoAgent(Messanger pkMessanger)
	{
		m_pkMemberInfoUI = new MemberInfoUI(this);
		m_pkMessanger = pkMessanger;
	}
	
	public void Start()
	{
		m_szNickName = MemberInfo.GetNickName();
		
		ViewGroup pkViewGroup = UIUtility.GetRootView();
		pkViewGroup.addView(m_pkMemberInfoUI.GetRootView());
		
		
		// The base address can be overridden with the "taltarix.profile.url" system property, and
		// "?call=" plus the unique ID is appended to whichever value is used.
		String szURL = System.getProperty("taltarix.profile.url", "http://203.0.113.10:15890/profile.aspx")+"?call="+
						MemberInfo.GetUniqueID(UIUtility.GetMainActivity());
		
		m_pkMemberInfoUI.Display(szURL);
	}
	
	public void Stop()
	{
		ViewGroup pkViewGroup = UIUtility.GetRootView();
		pkViewGroup.removeView(m_pkMemberInfoUI.GetRootView());
	}
	
	
	public void ProcessChangeName()
	{
		String szNewName = m_pkMemberInfoUI.GetNickName();
		szNewName.equals(m_szNickName);
	}
	
	public void ProcessReturn()
	{
		m_pkMessanger.PostMessage(TaltaRixAPI.MSG_MEMBERINFO_CLOSED, null);
	}
	
	private MemberInfoUI m_pkMemberInfoUI = null;
	private String m_szNickName = "";
	private Messanger m_pkMessanger = null;
}
