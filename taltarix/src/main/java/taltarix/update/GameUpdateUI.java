/*
 * Holds the update screen, which has three panels inside one layout: waiting, download progress
 * and confirm. GameUpdateAgent creates it, adds GetMainView to the root view, picks the visible
 * panel with TogglePanel and feeds progress through SetDownloadProgress. The download and cancel
 * buttons call back into AcceptDownload and RejectDownload. Every view is looked up by resource
 * name through UIUtility at construction, so those names must exist in the layout.
 */
package taltarix.update;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import taltarix.infrastructure.UIUtility;

public class GameUpdateUI implements View.OnClickListener
{
	/**
	 * eWaiting shows the loading layout while the version is checked, eConfirm shows the prompt,
	 * and eDownload shows the download progress bar.
	 */
	public enum EPanelType
	{
		eWaiting,
		eDownload,
		eConfirm;
	}
	
	public GameUpdateUI(Activity pkMainActivity, GameUpdateAgent pkAgent)
	{
		m_pkMainActivity = pkMainActivity;
		m_pkUpdateAgent = pkAgent;
		
		// get UI components
		
		// get main view
		m_pkMainView = UIUtility.GetLayoutByID("game_update");
		
		// get title
		int iIDTitle = UIUtility.GetResourceID("id", "textView_title");
		m_pkGameTitle = (TextView) m_pkMainView.findViewById(iIDTitle);

		// get panel layouts
		int iIDLayoutLoading = UIUtility.GetResourceID("id", "layout_loading");
		m_pkLayoutLoading = (LinearLayout) m_pkMainView.findViewById(iIDLayoutLoading);

		int iIDLayoutDownload = UIUtility.GetResourceID("id", "layout_download");
		m_pkLayoutDownload = (LinearLayout) m_pkMainView.findViewById(iIDLayoutDownload);
		
		int iIDLayoutConfirm = UIUtility.GetResourceID("id", "layout_confirm");
		m_pkLayoutConfirm = (LinearLayout) m_pkMainView.findViewById(iIDLayoutConfirm);		
		
		int iIDProgressBarWaiting = UIUtility.GetResourceID("id", "progressbar_waiting");
		m_pkProgressBarWaiting = (ProgressBar) m_pkMainView.findViewById(iIDProgressBarWaiting);
		
		int iIDProgressBarDownload = UIUtility.GetResourceID("id", "progressbar_download");
		m_pkProgressBarDownload = (ProgressBar) m_pkMainView.findViewById(iIDProgressBarDownload);

		// get download button
		int iIDButtonDownload = UIUtility.GetResourceID("id", "button_download");
		m_pkButtonDownload = (Button) m_pkMainView.findViewById(iIDButtonDownload);
		m_pkButtonDownload.setOnClickListener(this);
		
		// get cancel button
		int iIDButtonCancel = UIUtility.GetResourceID("id", "button_cancel");
		m_pkButtonCancel = (Button) m_pkMainView.findViewById(iIDButtonCancel);
		m_pkButtonCancel.setOnClickListener(this);		
	}
	
	public View GetMainView()
	{
		return m_pkMainView;
	}
	
	/**
	 * Does nothing if the layout has no textView_title view.
	 */
	public void SetTitle(String szTitle)
	{
		if(null == m_pkGameTitle)
			return;
		
		m_pkGameTitle.setText(szTitle);
	}
	
	/**
	 * Exactly one panel is VISIBLE after each call. The other two are INVISIBLE rather than GONE,
	 * so they still take up layout space. A null or unknown value leaves the current visibility
	 * unchanged.
	 */
	public void TogglePanel(EPanelType ePanelType)
	{
		if(EPanelType.eWaiting == ePanelType)
		{
			m_pkLayoutLoading.setVisibility(View.VISIBLE);
			m_pkLayoutDownload.setVisibility(View.INVISIBLE);
			m_pkLayoutConfirm.setVisibility(View.INVISIBLE);
		}
		else if(EPanelType.eDownload == ePanelType)
		{
			m_pkLayoutLoading.setVisibility(View.INVISIBLE);
			m_pkLayoutDownload.setVisibility(View.VISIBLE);
			m_pkLayoutConfirm.setVisibility(View.INVISIBLE);
		}		
		else if(EPanelType.eConfirm == ePanelType)
		{
			m_pkLayoutLoading.setVisibility(View.INVISIBLE);
			m_pkLayoutDownload.setVisibility(View.INVISIBLE);
			m_pkLayoutConfirm.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The value is passed straight to the bar. GameUpdateAgent sends values from both the HTTP
	 * downloader and the download job, and the bar starts at zero in AcceptDownload.
	 */
	public void SetDownloadProgress(int iProgress)
	{
		if(null == m_pkProgressBarDownload)
			return;
		
		m_pkProgressBarDownload.setProgress(iProgress);
	}
	
	/**
	 * Advances a looping counter by one and wraps at 100, so 99 becomes 0. The waiting bar
	 * therefore cycles on repeated calls.
	 */
	public void UpdateLoadingProgress()
	{
		if(null == m_pkProgressBarWaiting)
			return;
		
		m_iLoadingProgress = (m_iLoadingProgress + 1) % 100;
		
		m_pkProgressBarWaiting.setProgress(m_iLoadingProgress);
	}	
	
	@Override
	public void onClick(View pkView) 
	{
		// This listener is registered only on the two buttons; each is matched by identity, and
		// any other view is ignored.
		if(pkView == m_pkButtonDownload)
		{
			m_pkUpdateAgent.AcceptDownload();
		}
		else if(pkView == m_pkButtonCancel)
		{
			m_pkUpdateAgent.RejectDownload();
		}
	}
	
	private View m_pkMainView = null;
	private TextView m_pkGameTitle = null;
	private LinearLayout m_pkLayoutLoading = null;
	private LinearLayout m_pkLayoutDownload = null;
	private LinearLayout m_pkLayoutConfirm = null;
	private ProgressBar m_pkProgressBarWaiting = null;
	private ProgressBar m_pkProgressBarDownload = null;
	private Button m_pkButtonDownload = null;
	private Button m_pkButtonCancel = null;
	private Activity m_pkMainActivity = null;
	private GameUpdateAgent m_pkUpdateAgent = null;
	
	/**
	 * Counter for UpdateLoadingProgress, always kept between 0 and 99.
	 */
	private int m_iLoadingProgress = 0;
}
