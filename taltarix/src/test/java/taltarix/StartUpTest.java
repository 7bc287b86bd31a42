/*
 * Each test starts through Start, which runs a GameWebServer on the given data, binds the services
 * and sets up TestActivity. It then waits with Host.RunUntil for views found by id name. Sample
 * data whose versions.properties names version 2 for taltarix.game.downloadservice makes start-up
 * show layout_confirm. The tests accept, cancel or lose the server, and expect the main menu to
 * appear either way. Other tests check AsyncHTTPDownloader in text mode against ServeOnce, the
 * sliding menu bar, and the profile and statistics pages.
 */
package taltarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.GameWebServer;
import taltarix.game.downloadservice.TestActivity;
import taltarix.infrastructure.AsyncHTTPDownloader;
import taltarix.infrastructure.MemberInfo;

/**
 * Jobs 1 to 3 and 6 to 8: start-up, the self-update check and the main menu with the screens it
 * opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest
{
	/**
	 * This is null when a test stopped the server itself, so StopServer does not stop it twice.
	 */
	private GameWebServer m_pkServer = null;

	@After
	public void StopServer()
	{
		if (null != m_pkServer)
			m_pkServer.Stop();
	}

	private ActivityController<TestActivity> Start(File pkData) throws Exception
	{
		m_pkServer = Host.StartServer(pkData);
		Host.BindServices();
		return Robolectric.buildActivity(TestActivity.class).setup();
	}

	private static boolean Shown(Activity pkActivity, String szIDName)
	{
		View pkView = Host.Find(pkActivity, szIDName);
		// Find alone is not enough, because a view can exist while it is hidden.
		return null != pkView && pkView.isShown();
	}

	@Test
	public void startUpChecksForUpdateThenShowsTheMainMenu() throws Exception
	{
		Activity pkActivity = Start(Host.SAMPLE_DATA).get();
		assertTrue(Host.RunUntil(() -> Shown(pkActivity, "button_main"), 10000));
		// The loading layout must be removed from the view tree, not just hidden.
		assertNull(Host.Find(pkActivity, "layout_loading"));
	}

	@Test
	public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception
	{
		// With this entry, start-up offers the update in layout_confirm.
		File pkData = Host.SampleDataWith("taltarix.game.downloadservice=2\n");
		ActivityController<TestActivity> pkController = Start(pkData);
		Activity pkActivity = pkController.get();
		// The bytes served for the package are what the installer intent's file must hold.
		byte[] aryServed = Files.readAllBytes(new File(pkData, "games/taltarix.game.downloadservice").toPath());

		// The user backs out of the installer after the first accept, so the same agent checks
		// and downloads a second time.
		for (int iAccept = 0; iAccept < 2; ++iAccept)
		{
			if (1 == iAccept)
				pkController.pause().stop().restart().resume();
			assertTrue(Host.RunUntil(() -> Shown(pkActivity, "layout_confirm"), 10000));
			Host.Find(pkActivity, "button_download").performClick();
			// The wait ends only once the download panel is gone and the menu button is shown.
			assertTrue(Host.RunUntil(() -> null == Host.Find(pkActivity, "layout_download") && Shown(pkActivity, "button_main"), 8000));

			// getNextStartedActivity consumes the intent, so each round sees only its own
			// installer intent.
			Intent pkInstall = shadowOf(pkActivity).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", pkInstall.getType());
			assertEquals(pkActivity.getPackageName(), pkInstall.getStringExtra("GameID"));
			assertArrayEquals(aryServed, Files.readAllBytes(new File(pkInstall.getData().getPath()).toPath()));
		}
	}

	@Test
	public void cancelledOrUnreachableUpdateStillReachesTheMenu() throws Exception
	{
		Activity pkActivity = Start(Host.SampleDataWith("taltarix.game.downloadservice=2\n")).get();
		assertTrue(Host.RunUntil(() -> Shown(pkActivity, "layout_confirm"), 10000));
		Host.Find(pkActivity, "button_cancel").performClick();
		assertTrue(Host.RunUntil(() -> Shown(pkActivity, "button_main"), 10000));
		// Null means no activity was started, so cancelling never reached the installer.
		assertNull(shadowOf(pkActivity).getNextStartedActivity());

		// The property still points at the stopped server, so the new activity's check fails. The
		// menu must come anyway, and the null keeps StopServer from stopping it again.
		m_pkServer.Stop();
		m_pkServer = null;
		Activity pkOffline = Robolectric.buildActivity(TestActivity.class).setup().get();
		assertTrue(Host.RunUntil(() -> Shown(pkOffline, "button_main"), 10000));
	}

	@Test
	public void checkedTextIsReadWholeAcrossReads() throws Exception
	{
		// 2000 euro signs take 6000 UTF-8 bytes at three per character, so a read can split a
		// character. The text must still decode whole.
		String szText = "\u20ac".repeat(2000);
		// HTTP/1.0 with no Content-Length means the body ends when ServeOnce closes the
		// connection.
		AsyncHTTPDownloader pkDownloader = new AsyncHTTPDownloader(Host.ServeOnce(("HTTP/1.0 200 OK\r\n\r\n" + szText).getBytes(StandardCharsets.UTF_8)),
				null, null, 0, AsyncHTTPDownloader.EMode.TEXT_MODE, 0);
		pkDownloader.start();
		assertTrue(Host.RunUntil(pkDownloader::IsStop, 3000));
		assertEquals(szText, pkDownloader.GetTextContent());
	}

	@Test
	public void mainSlidesTheBarOutAndBack() throws Exception
	{
		Activity pkActivity = Start(Host.SAMPLE_DATA).get();
		assertTrue(Host.RunUntil(() -> Shown(pkActivity, "button_main"), 10000));
		View pkBar = Host.Find(pkActivity, "LinearLayoutAnim");
		// The bar starts hidden, with a negative left margin that places it past the left edge.
		int iHidden = ((FrameLayout.LayoutParams)pkBar.getLayoutParams()).leftMargin;
		assertTrue(iHidden < 0);

		Host.Find(pkActivity, "button_main").performClick();
		// Each tap is given a second of looper and real time before the margin is read.
		Host.Run(1000);
		assertEquals(0, ((FrameLayout.LayoutParams)pkBar.getLayoutParams()).leftMargin);

		Host.Find(pkActivity, "button_main").performClick();
		Host.Run(1000);
		assertEquals(iHidden, ((FrameLayout.LayoutParams)pkBar.getLayoutParams()).leftMargin);
	}

	@Test
	public void accountAndStatisticsOpenTheDevicePagesAndReturnClosesThem() throws Exception
	{
		Activity pkActivity = Start(Host.SAMPLE_DATA).get();
		assertTrue(Host.RunUntil(() -> Shown(pkActivity, "button_main"), 10000));
		String szDeviceID = MemberInfo.GetUniqueID(pkActivity);

		Host.Find(pkActivity, "button_account").performClick();
		WebView pkProfile = (WebView)Host.Find(pkActivity, "webView_profile");
		// The URL is the profile property plus "?call=" and the device ID from MemberInfo.
		assertEquals(m_pkServer.GetBaseURL() + "/profile.aspx?call=" + szDeviceID, shadowOf(pkProfile).getLastLoadedUrl());
		Host.Find(pkActivity, "button_member_profile_return").performClick();
		// The page is removed only after the looper runs, so the check waits briefly.
		Host.Run(100);
		assertNull(Host.Find(pkActivity, "webView_profile"));

		Host.Find(pkActivity, "button_statistics").performClick();
		WebView pkRecord = (WebView)Host.Find(pkActivity, "webView_staticstics");
		assertEquals(m_pkServer.GetBaseURL() + "/record.aspx?call=" + szDeviceID, shadowOf(pkRecord).getLastLoadedUrl());
		Host.Find(pkActivity, "button_statistics_return").performClick();
		Host.Run(100);
		assertNull(Host.Find(pkActivity, "webView_staticstics"));
		// Closing both pages leaves the main menu in place.
		assertNotNull(Host.Find(pkActivity, "button_main"));
	}
}
