/*
 * Builds the "member_profile" view that MemberInfoAgent places on screen: a web view for the
 * profile page and a return button. Clicks go back to the agent, which decides what happens next,
 * so this class only holds views and relays events. Display applies the web settings and client
 * just before loading, so it must follow the constructor.
 */
package taltarix.memberinfo;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import taltarix.infrastructure.UIUtility;

public class MemberInfoUI implements View.OnClickListener {

	
	public MemberInfoUI(MemberInfoAgent pkMemberInfoAgent)
	{
		m_pkMemberInfoAgent = pkMemberInfoAgent;
		
		m_pkRootView = UIUtility.GetLayoutByID("member_profile");
		
		int iIDWebBrowser = UIUtility.GetResourceID("id", "webView_profile");
		m_pkWebView = (WebView)m_pkRootView.findViewById(iIDWebBrowser);

		int iBtnReturnID = UIUtility.GetResourceID("id", "button_member_profile_return");
		m_pkBtnReturn = (Button)m_pkRootView.findViewById(iBtnReturnID);
		// The UI registers itself as listener, so its onClick receives the return button's
		// presses.
		m_pkBtnReturn.setOnClickListener(this);
	}
	
	public void Display(String szURL)
	{
		WebSettings websettings = m_pkWebView.getSettings();
		websettings.setSupportZoom(true);
		websettings.setBuiltInZoomControls(true);
		websettings.setJavaScriptEnabled(true);
		// A plain WebViewClient makes links open inside this web view rather than in a separate
		// browser app.
		m_pkWebView.setWebViewClient(new WebViewClient());
		
		m_pkWebView.loadUrl(szURL);
	}

	public void SetNickName(String szNickName)
	{
		m_pkEditNickName.setText(szNickName);
	}
	
	public String GetNickName()
	{
		return m_pkEditNickName.getText().toString();
	}
	

	
	public View GetRootView()
	{
		return m_pkRootView;
	}
	

	@Override
	public void onClick(View pkView)
	{
		// The clicked view is matched by reference against the stored button fields, so only the
		// exact instances held here are recognised.
		if(pkView == m_pkBtnChangeName)
		{
			m_pkMemberInfoAgent.ProcessChangeName();
		}
		else if(pkView == m_pkBtnReturn)
		{
			m_pkMemberInfoAgent.ProcessReturn();
		}
	}
	
	
	private View m_pkRootView = null;
	
	private EditText m_pkEditNickName = null;
	private Button m_pkBtnChangeName = null;
	private Button m_pkBtnReturn = null;
	
	
	
	private MemberInfoAgent m_pkMemberInfoAgent = null;
	private WebView m_pkWebView = null;
}
