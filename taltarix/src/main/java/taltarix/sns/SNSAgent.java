/*
 * Controls the SNS panel. DisplayUI lazily creates SNSUI and shows it with a type chosen from
 * MemberInfo's SNS type. The close and register handlers post message codes 20 or 21 and then tear
 * the panel down. Nulling m_pkSNSUI after removal makes the next DisplayUI build a fresh panel.
 */
package taltarix.sns;

import taltarix.infrastructure.MemberInfo;

import taltarix.infrastructure.Messanger;

public class SNSAgent {
	
	public SNSAgent(Messanger pkMessanger)
	{
		m_pkMessanger = pkMessanger;
	}

	public void DisplayUI(int iTriggeredFlag)
	{
		if(null == m_pkSNSUI)
		{
			m_pkSNSUI = new SNSUI(this);
		}
		
		// Kept so that the close message can report which trigger opened the panel.
		m_iTriggeredFlag = iTriggeredFlag;
		
		MemberInfo.ESNSType eType = MemberInfo.GetSNSType();
		
		if(MemberInfo.ESNSType.MOLO == eType)
		{
			m_pkSNSUI.Display(1);
		}
		else
		{
			m_pkSNSUI.Display(0);
		}
	}
	
	public void Stop()
	{
		if(m_pkSNSUI != null)
		{
			m_pkSNSUI.RemoveAllUI();
			m_pkSNSUI = null;
		}
	}

	public void OnCloseBtnClicked()
	{
		if(null != m_pkMessanger)
		{
			m_pkMessanger.PostMessage(20, m_iTriggeredFlag);
		}
		m_pkSNSUI.RemoveAllUI();
		m_pkSNSUI = null;
	}
	
	public void OnRegisterBtnClicked()
	{
		if(null != m_pkMessanger)
		{
			m_pkMessanger.PostMessage(21, null);
		}
		m_pkSNSUI.RemoveAllUI();
		m_pkSNSUI = null;
	}
	

	private Messanger m_pkMessanger = null;
	private int m_iTriggeredFlag = 0;
	private SNSUI m_pkSNSUI = null;

}
