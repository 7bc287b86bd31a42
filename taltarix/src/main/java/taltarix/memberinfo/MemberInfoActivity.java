/*
 * Shows a screen for editing the member's nickname. onCreate inflates the "member_info" layout and
 * wires the change button. onStart refills the text box from MemberInfo each time the activity
 * becomes visible. onClick sends a changed, trimmed name through TaltaRixAPI, and m_szNickName
 * caches the last loaded or sent name so repeated clicks with the same text send nothing.
 */
package taltarix.memberinfo;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import taltarix.api.TaltaRixAPI;
import taltarix.infrastructure.BaseActivity;
import taltarix.infrastructure.MemberInfo;

public class MemberInfoActivity extends BaseActivity implements View.OnClickListener{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		m_pkRootView = GetLayoutByID("member_info");
		
		int iNickNameID = GetResourceID("id", "editText_nickname");
		m_pkEditNickName = (EditText)m_pkRootView.findViewById(iNickNameID);
		
		int iChangeNameID = GetResourceID("id","button_change_nickname");
		m_pkBtnChangeName = (Button)m_pkRootView.findViewById(iChangeNameID);
		m_pkBtnChangeName.setOnClickListener(this);

		this.setContentView(m_pkRootView);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		m_szNickName = MemberInfo.GetNickName();
		m_pkEditNickName.setText(m_szNickName);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onClick(View pkView)
	{
		// Trimming first means "Bob " and "Bob" count as the same name, so added spaces alone
		// never trigger a change.
		String szNewNickName = m_pkEditNickName.getText().toString().trim();
		
		if(!szNewNickName.equals(m_szNickName))
		{
			// The cache is updated before the call, so a second click with the same text sends
			// nothing, whatever ChangeNickName did with the first.
			m_szNickName = szNewNickName;
			TaltaRixAPI.ChangeNickName(m_szNickName);
		}
	}
	
	private View m_pkRootView = null;
	private EditText m_pkEditNickName = null;
	private Button m_pkBtnChangeName = null;
	private String m_szNickName = "";
}
