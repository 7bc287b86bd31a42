/*
 * Inflates the statistics layout, wires its return button and loads a given address into its
 * WebView. Statistics owns this object, adds GetMainView to the root view and calls Display.
 * Clicks on the return button are passed back to Statistics.
 */
package taltarix.statistics;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import taltarix.infrastructure.UIUtility;

public class StatisticsUI implements View.OnClickListener
{
	public StatisticsUI(Statistics pkStatistics)
	{
		m_pkStatistics = pkStatistics;
		
		// get main view
		m_pkMainView = UIUtility.GetLayoutByID("molo_sports_statistics");
		
		// get webview
		int iIDWebBrowser = UIUtility.GetResourceID("id", "webView_staticstics");
		m_pkWebView = (WebView) m_pkMainView.findViewById(iIDWebBrowser);

		// get return button
		int iReturnBtnID = UIUtility.GetResourceID("id", "button_statistics_return");
		m_pkBtnReturn = (Button) m_pkMainView.findViewById(iReturnBtnID);
		m_pkBtnReturn.setOnClickListener(this);		
	}
	
	/**
	 * The settings are applied again on every call. JavaScript and zoom controls are turned on,
	 * and a plain WebViewClient keeps link navigation inside this WebView rather than handing it
	 * to another app.
	 */
	public void Display(String szURL)
	{
	    WebSettings websettings = m_pkWebView.getSettings();
	    websettings.setSupportZoom(true);
	    websettings.setBuiltInZoomControls(true);		
	    websettings.setJavaScriptEnabled(true);
	    m_pkWebView.setWebViewClient(new WebViewClient());
 	    m_pkWebView.loadUrl(szURL);		
	}
	
	public View GetMainView()
	{
		return m_pkMainView;
	}	
	
	public void onClick(View v) 
	{
		m_pkStatistics.OnReturnButtonClicked();
	}
	
	private Statistics m_pkStatistics = null;
	
	private View m_pkMainView = null;
	private WebView m_pkWebView = null;
	private Button m_pkBtnReturn = null;
}
