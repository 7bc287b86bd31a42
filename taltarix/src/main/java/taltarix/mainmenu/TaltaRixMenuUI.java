/*
 * Builds a sliding main-menu overlay on the parent Activity's content view. The constructor
 * inflates the menu layout, finds its buttons by resource name and attaches their listeners.
 * Display and Hide add or remove that layout. The main button toggles m_bExpanded and slides the
 * animated layout by its own width over 500 ms. A shared animation listener then fixes the final
 * position through the left margin and shows or hides the expand button. The static
 * ActivityResultCallback reads the static parent Activity set by the latest constructor.
 */
package taltarix.mainmenu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import taltarix.api.TaltaRixAPI;
import taltarix.infrastructure.UIUtility;

public class TaltaRixMenuUI
{
	/**
	 * Only REQUESTCODE_MOLOAPP is matched in ActivityResultCallback, so results for this code are
	 * ignored.
	 */
	protected static final int REQUESTCODE_GAMECENTER = 100;
	protected static final int REQUESTCODE_MOLOAPP = 101;

	/**
	 * m_pkParentActivity is static, so each construction replaces the Activity used by every
	 * instance and by ActivityResultCallback.
	 */
	public TaltaRixMenuUI(Activity pkParentActivity)
	{
		// 紀錄父Activity
		m_pkParentActivity = pkParentActivity;

		// Inflated with a null parent, so the menu stays detached until Display adds it.
		LayoutInflater pkInflater = UIUtility.GetLayoutInflater();

		// 主選單Layout - Frame Layout
		m_pkMainLayout =
				(FrameLayout) pkInflater.inflate(
						UIUtility.GetResourceID("layout", "molo_sports_menu"), null);

		// 運動介面功能按鍵 Main
		m_pkButtonMain = (Button) m_pkMainLayout.findViewById(UIUtility.GetResourceID("id",
																						"button_main"));

		// The listener fields are initialized before the constructor body runs, so they are
		// already non-null when attached here.
		m_pkButtonMain.setOnClickListener(m_pkButtonMainClickListener);

		// 運動介面功能按鍵 會員資訊
		m_pkButtonAccount = (Button) m_pkMainLayout.findViewById(UIUtility.GetResourceID("id",
																							"button_account"));

		m_pkButtonAccount.setOnClickListener(m_pkButtonAccountClickListener);

		// 運動介管功能按鍵 遊戲大廳
		m_pkButtonGameList = (Button) m_pkMainLayout.findViewById(UIUtility.GetResourceID("id",
																							"button_gamelist"));

		m_pkButtonGameList.setOnClickListener(m_pkButtonGameListClickListener);

		// 運動介管功能按鍵 統計資訊
		m_pkButtonStatistics = (Button) m_pkMainLayout.findViewById(UIUtility.GetResourceID("id",
																							"button_statistics"));

		m_pkButtonStatistics.setOnClickListener(m_pkButtonStatisticsClickListener);
		
		// 運動介管功能按鍵 網路設定
		m_pkButtonNetwork = (Button) m_pkMainLayout.findViewById(UIUtility.GetResourceID("id",
																							"button_network"));

		m_pkButtonNetwork.setOnClickListener(m_pkButtonNetworkClickListener);
		
		// 運動介管功能按鍵 自行車
		m_pkButtonBike = (Button) m_pkMainLayout.findViewById(UIUtility.GetResourceID("id",
																							"button_bike"));

		m_pkButtonBike.setOnClickListener(m_pkButtonBikeClickListener);
		
		// 功能伸縮
		m_pkButtonExpand =
				(Button) m_pkMainLayout.findViewById(UIUtility.GetResourceID("id",
																				"button_expand"));
		
		
		// 動畫LinearLayout
		m_pkAnimLayout = (LinearLayout) m_pkMainLayout.findViewById(UIUtility.GetResourceID("id",
				"LinearLayoutAnim"));

	}

	/**
	 * addView throws if the layout already has a parent, so Display must not run twice without a
	 * Hide in between.
	 */
	public void Display()
	{
		if ((null != m_pkMainLayout) && (null != m_pkParentActivity))
		{
			// Activity Root Layout
			ViewGroup pkRootLayout =
					(ViewGroup) m_pkParentActivity.getWindow()
							.getDecorView()
							.findViewById(android.R.id.content);

			pkRootLayout.addView(m_pkMainLayout);
		}
		else
		{
			Log.e("TaltaRixMenuUI", "Display() Error, Layout,ParentActivity is null");
		}
	}

	public void Hide()
	{
		if ((null != m_pkMainLayout) && (null != m_pkParentActivity))
		{
			// Activity Root Layout
			ViewGroup pkRootLayout =
					(ViewGroup) m_pkParentActivity.getWindow()
							.getDecorView()
							.findViewById(android.R.id.content);

			// Mainlayout removed
			pkRootLayout.removeView(m_pkMainLayout);
		}
		else
		{
			Log.e("TaltaRixMenuUI", "Hide() Error, Layout,ParentActivity is null");
		}
	}

	/**
	 * //運動介事件監聽 Main
	 */
	private View.OnClickListener m_pkButtonMainClickListener = new View.OnClickListener()
	{
		// Both branches build the same animation; only the direction and the new m_bExpanded value
		// differ.
		@Override
		public void onClick(View v)
		{

			// 功能列未展開，則展開
			if (!m_bExpanded)
			{

				m_pkButtonMain.setBackgroundResource(UIUtility.GetResourceID("drawable", "set_cl"));

				// Set before the animation starts so that onAnimationEnd sees the new state and
				// picks the matching margin.
				m_bExpanded = true;

				// 設置一個動畫效果集
				AnimationSet pkAnimationSet = new AnimationSet(true);
				// 實例化平移動畫
				TranslateAnimation pkAnim =
						new TranslateAnimation(Animation.RELATIVE_TO_SELF,
												0.0F,
												Animation.RELATIVE_TO_SELF,
												1.0F,
												Animation.RELATIVE_TO_SELF,
												0.0F,
												Animation.RELATIVE_TO_SELF,
												0.0F);

				// 如果有多個平移效果的動畫 存在時 保證圖片不會回到起始位置
				// 如果沒多個平移效果則不需要
				pkAnimationSet.setFillAfter(true);
				// Fill-after keeps the final frame drawn until onAnimationEnd clears it and
				// applies a real margin.
				pkAnimationSet.setFillEnabled(true);
				// 將平移動畫 放進動畫效果集
				pkAnim.setDuration(500);
				pkAnim.setAnimationListener(m_pkAnimListener);
				// 清除前一個 此動畫繼續保留到原始位置
				m_pkAnimLayout.clearAnimation();
				pkAnimationSet.addAnimation(pkAnim);

				// 開啟動畫
				m_pkAnimLayout.startAnimation(pkAnimationSet);

			}
			else
			// more function already showing then hide
			{

				m_pkButtonMain.setBackgroundResource(UIUtility.GetResourceID("drawable", "set_cl"));

				m_bExpanded = false;

				// The toXDelta of -1.0 relative to self slides the layout left by one of its own
				// widths, undoing the rightward slide.
				AnimationSet pkAnimationSet = new AnimationSet(true);
				// 實例化平移動畫
				TranslateAnimation pkAnim =
						new TranslateAnimation(Animation.RELATIVE_TO_SELF,
												0.0F,
												Animation.RELATIVE_TO_SELF,
												-1.0F,
												Animation.RELATIVE_TO_SELF,
												0.0F,
												Animation.RELATIVE_TO_SELF,
												0.0F);

				// 如果有多個平移效果的動畫 存在時 保證圖片不會回到起始位置
				// 如果沒多個平移效果則不需要
				pkAnimationSet.setFillAfter(true);
				pkAnimationSet.setFillEnabled(true);
				// 將平移動畫 放進動畫效果集
				pkAnim.setDuration(500);
				pkAnim.setAnimationListener(m_pkAnimListener);
				// 清除前一個 此動畫繼續保留到原始位置
				m_pkAnimLayout.clearAnimation();
				pkAnimationSet.addAnimation(pkAnim);

				// 開啟動畫
				m_pkAnimLayout.startAnimation(pkAnimationSet);

			}

		}
	};

	/**
	 * //運動介事件監聽 Main 遊戲大廳事件監聽
	 */
	private View.OnClickListener m_pkButtonGameListClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Game-list clicks go straight to TaltaRixAPI; this class keeps no state for them.
			TaltaRixAPI.LaunchGameCenter();
		}
	};

	/**
	 * //運動介事件監聽 Main 會員資訊事件監聽
	 */
	private View.OnClickListener m_pkButtonAccountClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			TaltaRixAPI.LaunchMemberInfo();
		}
	};

	/**
	 * //運動介事件監聽 Main 統計資訊事件監聽
	 */
	private View.OnClickListener m_pkButtonStatisticsClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			TaltaRixAPI.LaunchStatistics();
		}
	};

	/**
	 * //運動介事件監聽 Main 網路設定事件監聽
	 */
	private View.OnClickListener m_pkButtonNetworkClickListener = new View.OnClickListener()
	{
		// The network and bike listeners are attached but do nothing when clicked.
		@Override
		public void onClick(View v)
		{
		}
	};
	
	/**
	 * //運動介事件監聽 Main 延展介面時自行車返回事件監聽
	 */
	private View.OnClickListener m_pkButtonBikeClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			
		}
	};	
	
	/**
	 * @param requestCode
	 * @param resultCode 成功回傳-1
	 * @param data
	 */
	public static void ActivityResultCallback(int requestCode, int resultCode, Intent data)
	{

		// Any request code other than REQUESTCODE_MOLOAPP, including REQUESTCODE_GAMECENTER, falls
		// through with no action.
		switch (requestCode)
		{
		
			case REQUESTCODE_MOLOAPP:
				// RESULT_OK is -1; every other result code is shown as a cancel.
				if (Activity.RESULT_OK == resultCode)
				{
					Bundle bundle = data.getExtras();

					// The SimID extra is read from the returned Intent and shown in the toast.
					String szSimID = bundle.getString("SimID");

					// Uses the static Activity, so a TaltaRixMenuUI must have been constructed
					// before this callback runs.
					Toast toast =
							Toast.makeText(m_pkParentActivity,
											"moLo APP Login Succeed: " + szSimID,
											Toast.LENGTH_LONG);
					toast.show();
				}
				else
				{
					// 使用者取消Toast控件
					Toast toast =
							Toast.makeText(m_pkParentActivity,
											"moLo App Login Cancelled",
											Toast.LENGTH_LONG);
					toast.show();
				}
				break;
		}
	}

	/**
	 * 注册动画监听
	 */
	Animation.AnimationListener	m_pkAnimListener	= new Animation.AnimationListener()
											{
												@Override
												public void onAnimationStart(Animation animation)
												{
													// The expand button is hidden while the layout
													// slides in either direction.
													m_pkButtonExpand.setVisibility(Button.INVISIBLE);
												}

												// One listener instance serves both directions, so
												// this field carries the pre-expansion margin from
												// the expand end to the collapse end; it stays 0
												// until the first expansion ends.
												int	m_iOriginalMargin	= 0;

												@Override
												public void onAnimationEnd(Animation animation)
												{
													// 取消动画
													m_pkAnimLayout.clearAnimation();
													// 通过params重新得到对应布局的定位信息
													FrameLayout.LayoutParams pkParams = (FrameLayout.LayoutParams)m_pkAnimLayout.getLayoutParams();
													// clearAnimation first drops the fill-after offset,
													// so only the margin places the layout. For example,
													// a left margin of -300 px is saved and set to 0 on
													// expand, then restored to -300 on collapse.
													if (m_bExpanded)
													{
														m_iOriginalMargin = pkParams.leftMargin;
														// 留0间隙大小的空间可显示往右拉动画的按钮
														pkParams.setMargins(ConvertDPToPX(0), 0, 0, 0);
														// 使用params为对应布局重新定位
														m_pkAnimLayout.setLayoutParams(pkParams);

														m_pkButtonExpand.setVisibility(Button.INVISIBLE);
													}
													else
													{
														// 还原到未拉伸状态
														pkParams.setMargins(m_iOriginalMargin, 0, 0, 0);
														// 使用params为对应布局重新定位
														m_pkAnimLayout.setLayoutParams(pkParams);
														// The expand button is visible only while the menu
														// is collapsed.
														m_pkButtonExpand.setVisibility(Button.VISIBLE);
													}
												}

												@Override
												public void onAnimationRepeat(Animation animation)
												{
												}
											};


	/**
	 * Scales by the physical horizontal dpi over DENSITY_DEFAULT (160): at an xdpi of 320, 10 dp
	 * gives round(10 × 2.0) = 20 px; 0 dp always gives 0.
	 */
	private int ConvertDPToPX(int iDP)
	{
		// 取得螢幕解析度
		DisplayMetrics pkDisplayMetrics = m_pkParentActivity.getResources().getDisplayMetrics();
		/* Convert Screen DPI to Screen PX */
		return Math.round(iDP * (pkDisplayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	private FrameLayout	m_pkMainMenu		= null;
	private Button		m_pkButtonMain		= null;
	private Button		m_pkButtonAccount	= null;
	private Button		m_pkButtonGameList	= null;
	private Button		m_pkButtonStatistics	= null;
	private Button		m_pkButtonBike	= null;
	private Button		m_pkButtonNetwork	= null;
	private Button		m_pkButtonExpand	= null;
	private LinearLayout m_pkAnimLayout	= null;
	private FrameLayout	m_pkMainLayout		= null;
	/**
	 * Shared by the click listener, which flips it, and by the animation listener, which reads it
	 * when the slide ends.
	 */
	private boolean		m_bExpanded			= false;
	private Button		m_pkMainBtnClick	= null;
	/**
	 * Static, so it is shared by all instances and readable from the static result callback.
	 */
	private static Activity m_pkParentActivity	= null;

}
