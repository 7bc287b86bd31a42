/*
 * Every test runs against a plain Activity on which TaltaRixAPI.OnCreate was called, and the
 * panels under test attach their views to that host's window. A Messanger records each posted
 * message in m_listMessage. Posted searches those records, and OnScreen searches the host's view
 * tree for text. Results are awaited with Host.RunUntil because they only appear after the looper
 * and other threads have run.
 */
package taltarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import taltarix.api.TaltaRixAPI;
import taltarix.infrastructure.MemberInfo;
import taltarix.infrastructure.Messanger;
import taltarix.login.FriendListAdapter;
import taltarix.login.LoginActivity;
import taltarix.login.RegisterAgent;
import taltarix.memberinfo.MemberInfoActivity;
import taltarix.sns.SNSAgent;

/**
 * Jobs 7, 9, 10, 11, 17 and 18: nickname, registration, SNS panel, friend list, login screen and
 * device ID, each started as a host starts it once TaltaRixAPI.OnCreate has run.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelsTest
{
	private Activity m_pkHost = null;
	/**
	 * Each entry is {message number, object}. Index 0 is unboxed as an int, and index 1 is the
	 * payload.
	 */
	private final List<Object[]> m_listMessage = new ArrayList<Object[]>();
	private Messanger m_pkMessanger = null;

	@Before
	public void CreateHost()
	{
		m_pkHost = Robolectric.buildActivity(Activity.class).setup().get();
		TaltaRixAPI.OnCreate(m_pkHost, m_pkHost, null);
		m_pkMessanger = new Messanger((iMessageNo, pkObj) -> m_listMessage.add(new Object[] {iMessageNo, pkObj}));
	}

	private boolean OnScreen(String szText)
	{
		ArrayList<View> listView = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches text case-insensitively by containment, so "Registering"
		// also finds longer texts that include it.
		m_pkHost.getWindow().getDecorView().findViewsWithText(listView, szText, View.FIND_VIEWS_WITH_TEXT);
		return !listView.isEmpty();
	}

	private boolean Posted(int iMessageNo)
	{
		for (Object[] arpkMessage : m_listMessage)
			if ((int)arpkMessage[0] == iMessageNo)
				return true;
		return false;
	}

	@Test
	public void changeButtonKeepsTheTrimmedNewNickname()
	{
		MemberInfo.SetNickName("Rider");
		Activity pkActivity = Robolectric.buildActivity(MemberInfoActivity.class).setup().get();
		EditText pkName = (EditText)Host.Find(pkActivity, "editText_nickname");
		assertEquals("Rider", pkName.getText().toString());
		// The surrounding spaces make the test fail unless the change button trims the name.
		pkName.setText("  Climber ");
		Host.Find(pkActivity, "button_change_nickname").performClick();
		assertEquals("Climber", MemberInfo.GetNickName());
	}

	@Test
	public void registrationPostsSixOrShowsTheFailedPanelWhoseRetryRegistersAgain() throws Exception
	{
		// With a non-empty second argument, registration posts message 6. The "Registering" panel
		// stays up until Stop is called.
		RegisterAgent pkRegistered = new RegisterAgent(m_pkMessanger);
		pkRegistered.Register("app", "sim");
		assertTrue(OnScreen("Registering"));
		assertTrue(Host.RunUntil(() -> Posted(6), 2000));
		pkRegistered.Stop();
		assertFalse(OnScreen("Registering"));

		// With an empty second argument, the failed panel appears instead. Its retry button shows
		// "Registering" again and removes itself, then it reappears after the next failure, and
		// message 6 is never posted.
		RegisterAgent pkAgent = new RegisterAgent(m_pkMessanger);
		// The list is cleared so that Posted(6) below can only see messages from the failing
		// agent.
		m_listMessage.clear();
		pkAgent.Register("app", "");
		assertTrue(Host.RunUntil(() -> null != Host.Find(m_pkHost, "button_relogin"), 2000));
		assertFalse(OnScreen("Registering"));
		Host.Find(m_pkHost, "button_relogin").performClick();
		assertTrue(OnScreen("Registering"));
		assertNull(Host.Find(m_pkHost, "button_relogin"));
		assertTrue(Host.RunUntil(() -> null != Host.Find(m_pkHost, "button_relogin"), 2000));
		assertFalse(Posted(6));
	}

	@Test
	public void snsPanelCloseAndRegisterPostTheirMessages() throws Exception
	{
		SNSAgent pkAgent = new SNSAgent(m_pkMessanger);
		pkAgent.DisplayUI(4);
		assertTrue(Host.Find(m_pkHost, "sns_tabhost").isShown());
		pkAgent.OnCloseBtnClicked();
		assertNull(Host.Find(m_pkHost, "sns_tabhost"));
		assertTrue(Host.RunUntil(() -> Posted(20), 1000));
		// The list is new for each test instance, so entry 0 is the close message. Its payload is
		// the 4 given to DisplayUI.
		assertEquals(4, m_listMessage.get(0)[1]);

		pkAgent.DisplayUI(0);
		// The register button also closes the panel, but it posts message 21 instead of 20.
		pkAgent.OnRegisterBtnClicked();
		assertNull(Host.Find(m_pkHost, "sns_tabhost"));
		assertTrue(Host.RunUntil(() -> Posted(21), 1000));
	}

	@Test
	public void friendRowsShowNamesAndUpdateOnlineChangesOnlyThatFriend()
	{
		FriendListAdapter pkAdapter = new FriendListAdapter();
		String[][] arszFriend = {{"f1", "Anna"}, {"f2", "Ben"}};
		for (String[] arszInfo : arszFriend)
		{
			// FriendInfo is an inner class, so it is created through the adapter instance.
			FriendListAdapter.FriendInfo pkInfo = pkAdapter.new FriendInfo();
			pkInfo.m_szID = arszInfo[0];
			pkInfo.m_szName = arszInfo[1];
			pkAdapter.addFriend(pkInfo);
		}
		ListView pkList = new ListView(m_pkHost);
		pkList.setAdapter(pkAdapter);
		m_pkHost.setContentView(pkList);
		// populateItems creates the rows without a layout pass, so child 1 is the row for the
		// second friend, "Ben".
		shadowOf(pkList).populateItems();
		assertEquals(2, pkList.getChildCount());
		int iNameID = m_pkHost.getResources().getIdentifier("friend_list_item_name", "id", m_pkHost.getPackageName());
		assertEquals("Ben", ((TextView)pkList.getChildAt(1).findViewById(iNameID)).getText().toString());

		// Only the matching ID changes: f2 is item 1, and item 0 stays offline.
		pkAdapter.UpdateOnline("f2", true);
		assertFalse(pkAdapter.getItem(0).m_bIsOnline);
		assertTrue(pkAdapter.getItem(1).m_bIsOnline);
	}

	@Test
	public void loginScreenReturnsOkOrCancelledWithTheError()
	{
		Activity pkLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(((ViewGroup)pkLogin.findViewById(android.R.id.content)).getChildAt(0) instanceof FrameLayout);
		((LoginActivity)pkLogin).OnLoginSucceed();
		assertEquals(Activity.RESULT_OK, shadowOf(pkLogin).getResultCode());
		assertTrue(pkLogin.isFinishing());

		LoginActivity pkFailed = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A failure finishes with RESULT_CANCELED and puts the code in the "Error" extra; 0 is
		// only the default for a missing extra.
		pkFailed.OnLoginFailed(5);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pkFailed).getResultCode());
		assertEquals(5, shadowOf(pkFailed).getResultIntent().getIntExtra("Error", 0));
	}

	@Test
	public void deviceIDIsThirtyTwoUpperCaseHexAndStable()
	{
		String szID = MemberInfo.GetUniqueID(m_pkHost);
		// szID is passed as the assertion message so a failure shows the value. The ID must be
		// exactly 32 upper-case hex digits.
		assertTrue(szID, szID.matches("[0-9A-F]{32}"));
		// A second call must return the same value for the same context.
		assertEquals(szID, MemberInfo.GetUniqueID(m_pkHost));
	}
}
