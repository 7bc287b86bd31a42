/*
 * Keeps two prebuilt panels, looked up by resource name, and shows at most one of them in the
 * given root layout; every show first removes both, and the retry button on the failed panel calls
 * the agent's ReRegister.
 */
package taltarix.login;

import android.view.View;
import android.view.ViewGroup;

import taltarix.infrastructure.UIUtility;

/**
 * The registration panels laid over the root view: waiting, and failed with a retry button that
 * asks the agent to register again.
 */
public class TaltaRixRegisterUI implements View.OnClickListener
{
	public TaltaRixRegisterUI(ViewGroup pkRootLayout, RegisterAgent pkAgent)
	{
		m_pkRootLayout = pkRootLayout;
		m_pkAgent = pkAgent;

		m_pkWaitingView = UIUtility.GetLayoutByID("register_waiting");
		m_pkFailedView = UIUtility.GetLayoutByID("register_failed");

		int iRetryBtnID = UIUtility.GetResourceID("id", "button_relogin");
		m_pkFailedView.findViewById(iRetryBtnID).setOnClickListener(this);
	}

	public void DisplayWaitingUI()
	{
		// Removing both first means a panel shown twice in a row is never added while it already
		// has a parent, which addView rejects.
		RemoveAllUI();
		m_pkRootLayout.addView(m_pkWaitingView);
	}

	public void DisplayRegisterFailedUI()
	{
		RemoveAllUI();
		m_pkRootLayout.addView(m_pkFailedView);
	}

	public void RemoveAllUI()
	{
		m_pkRootLayout.removeView(m_pkWaitingView);
		m_pkRootLayout.removeView(m_pkFailedView);
	}

	@Override
	public void onClick(View pkView)
	{
		m_pkAgent.ReRegister();
	}

	private ViewGroup m_pkRootLayout = null;
	private RegisterAgent m_pkAgent = null;
	private View m_pkWaitingView = null;
	private View m_pkFailedView = null;
}
