/*
 * Static entry points the host activity calls from its own lifecycle; OnCreate must run first,
 * since every other method uses the parts it builds and would otherwise hit null fields. OnCreate
 * gives all parts one Messanger wired to a shared callback; when a part posts that it finished or
 * closed, the callback stops that part, and the update's finish also queues an event. The host
 * polls GetEvent to take those events one at a time. All state is static, so only one main
 * activity is served at a time.
 */
package taltarix.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayDeque;

import taltarix.gamecenter.GameCenter;
import taltarix.infrastructure.BaseActivity;
import taltarix.infrastructure.IMessangerCallback;
import taltarix.infrastructure.MemberInfo;
import taltarix.infrastructure.Messanger;
import taltarix.infrastructure.UIUtility;
import taltarix.mainmenu.TaltaRixMenuUI;
import taltarix.memberinfo.MemberInfoAgent;
import taltarix.statistics.Statistics;
import taltarix.update.GameUpdateAgent;

/**
 * The SDK's facade for the host activity: it creates the parts, lays their screens over the main
 * activity and answers the messages they post. Events for the host wait in a queue for GetEvent.
 */
public class TaltaRixAPI
{
	public static void OnCreate(Activity pkMainActivity, Activity pkResOwnerActivity, Bundle pkSavedInstanceState)
	{
		UIUtility.SetResOwnerActivity(pkResOwnerActivity, pkMainActivity);
		BaseActivity.SetResOwnerActivity(pkResOwnerActivity);

		m_pkMainActivity = pkMainActivity;
		// Drops any menu built for an earlier activity so DisplayMainMenu makes one on the new
		// one; the event queue is cleared for the same reason.
		m_pkMenuUI = null;
		m_listEvent.clear();
		m_pkMessanger = new Messanger(m_pkMessangerCallback);
		m_pkUpdateAgent = new GameUpdateAgent(pkMainActivity, m_pkMessanger);
		m_pkGameCenter = new GameCenter(pkMainActivity, m_pkMessanger);
		m_pkMemberInfoAgent = new MemberInfoAgent(m_pkMessanger);
		m_pkStatistics = new Statistics(pkMainActivity, m_pkMessanger);
	}

	public static void OnStart()
	{
		// Runs on every start, so a restart repeats the update check.
		m_pkUpdateAgent.CheckUpdate(MemberInfo.GetUniqueID(m_pkMainActivity), MemberInfo.GetAppID());
	}

	public static void OnResume()
	{
		// No part needs the resume.
	}

	public static void OnRestart()
	{
		// No part needs the restart; OnStart runs the update check again.
	}

	/**
	 * The menu is hidden but kept, to be shown again by DisplayMainMenu.
	 */
	public static void OnStop()
	{
		m_pkUpdateAgent.Stop();
		m_pkGameCenter.Stop();
		m_pkMemberInfoAgent.Stop();
		m_pkStatistics.Stop();
		if (null != m_pkMenuUI)
		{
			m_pkMenuUI.Hide();
		}
	}

	public static void OnActivityResult(int iRequestCode, int iResultCode, Intent pkData)
	{
		// The menu sees every result; the game center only its own request code, and not when the
		// data intent is null.
		TaltaRixMenuUI.ActivityResultCallback(iRequestCode, iResultCode, pkData);
		if (REQUESTCODE_GAMECENTER == iRequestCode && null != pkData)
		{
			m_pkGameCenter.ProcessActivityResult(iRequestCode, iResultCode, pkData);
		}
	}

	/**
	 * The oldest queued event, 0 when there is none.
	 */
	public static int GetEvent()
	{
		// For example, after one MSG_UPDATE_DONE the first call returns 1 and the next returns 0.
		Integer iEvent = m_listEvent.poll();
		return (null == iEvent) ? 0 : iEvent;
	}

	public static void DisplayMainMenu()
	{
		if (null == m_pkMenuUI)
		{
			// Built lazily on first use and reused afterwards.
			m_pkMenuUI = new TaltaRixMenuUI(m_pkMainActivity);
		}
		m_pkMenuUI.Hide();
		m_pkMenuUI.Display();
	}

	public static void LaunchGameCenter()
	{
		m_pkGameCenter.Start();
	}

	public static void LaunchMemberInfo()
	{
		m_pkMemberInfoAgent.Start();
	}

	public static void LaunchStatistics()
	{
		m_pkStatistics.Start();
	}

	public static void ChangeNickName(String szNickName)
	{
		MemberInfo.SetNickName(szNickName);
	}

	private static final IMessangerCallback m_pkMessangerCallback = new IMessangerCallback()
	{
		public void OnMessage(int iMessageNo, Object pkObj)
		{
			// Message numbers not listed here are ignored.
			switch (iMessageNo)
			{
				case MSG_UPDATE_DONE:
					m_pkUpdateAgent.Stop();
					m_listEvent.add(EVENT_UPDATE_DONE);
					break;
				case MSG_GAMECENTER_CLOSED:
					m_pkGameCenter.Stop();
					break;
				case MSG_MEMBERINFO_CLOSED:
					m_pkMemberInfoAgent.Stop();
					break;
				case MSG_STATISTICS_CLOSED:
					m_pkStatistics.Stop();
					break;
			}
		}
	};

	public static final int MSG_UPDATE_DONE = 1;
	public static final int MSG_GAMECENTER_CLOSED = 7;
	public static final int MSG_MEMBERINFO_CLOSED = 8;
	public static final int MSG_STATISTICS_CLOSED = 10;
	/**
	 * Never 0, which GetEvent uses for an empty queue.
	 */
	private static final int EVENT_UPDATE_DONE = 1;
	private static final int REQUESTCODE_GAMECENTER = 100;

	private static Activity m_pkMainActivity = null;
	private static Messanger m_pkMessanger = null;
	private static GameUpdateAgent m_pkUpdateAgent = null;
	private static GameCenter m_pkGameCenter = null;
	private static MemberInfoAgent m_pkMemberInfoAgent = null;
	private static Statistics m_pkStatistics = null;
	private static TaltaRixMenuUI m_pkMenuUI = null;
	private static final ArrayDeque<Integer> m_listEvent = new ArrayDeque<Integer>();
}
