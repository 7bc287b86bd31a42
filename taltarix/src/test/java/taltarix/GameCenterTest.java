/*
 * Exercises the game center screens and GameDownloadService against a local web server from Host,
 * which either serves a sample data folder or, through ServeOnce, a single canned reply. UI tests
 * open the centre through TestActivity, tap items found by their game-ID tags and read each item's
 * state back through Button as a drawable name or "progress". Service tests call the binder
 * interface directly with callbacks that record what they hear, and some restart the service to
 * check what it reads back from files written earlier. Results arrive on other threads, so every
 * check waits with Host.RunUntil or Host.Run instead of asserting once.
 */
package taltarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.DeadObjectException;
import android.os.Environment;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import stubs.GameWebServer;
import taltarix.game.downloadservice.GameDownloadService;
import taltarix.game.downloadservice.IDownloadService;
import taltarix.game.downloadservice.IDownloadServiceCallback;
import taltarix.game.downloadservice.TestActivity;
import taltarix.gamecenter.GameItem;
import taltarix.gamecenter.IconManager;

/**
 * Jobs 4 and 5: the game center catalogue, and downloading, cancelling, installing and launching
 * a game through the download service.
 */
@RunWith(RobolectricTestRunner.class)
public class GameCenterTest
{
	/**
	 * Game ID of the sample game most tests download; its APK is saved as hillclimb.apk.
	 */
	private static final String HILL_CLIMB = "taltarix.sample.hillclimb";
	/**
	 * Set only by tests that start a full server, so StopServer can shut it down; tests that serve
	 * a single reply leave it null.
	 */
	private GameWebServer m_pkServer = null;

	@After
	public void StopServer()
	{
		if (null != m_pkServer)
			m_pkServer.Stop();
	}

	/**
	 * Starts a server on the given data folder, opens the game list and returns once Hill Climb
	 * shows its download button, so callers begin with the catalogue and the game states loaded.
	 */
	private Activity OpenGameCenter(File pkData) throws Exception
	{
		m_pkServer = Host.StartServer(pkData);
		Host.BindServices();
		Activity pkActivity = Robolectric.buildActivity(TestActivity.class).setup().get();
		assertTrue(Host.RunUntil(() -> null != Host.Find(pkActivity, "button_main"), 10000));
		Host.Find(pkActivity, "button_gamelist").performClick();
		// The download service reports the games' states ten seconds after it starts.
		assertTrue(Host.RunUntil(() -> "start_download".equals(Button(pkActivity, HILL_CLIMB)), 15000));
		return pkActivity;
	}

	/**
	 * What the game's item shows: the name of its button's drawable, or "progress"; null before
	 * the catalogue is in.
	 */
	private static String Button(Activity pkActivity, String szGameID)
	{
		// Items carry their game ID as their tag.
		View pkItem = pkActivity.getWindow().getDecorView().findViewWithTag(szGameID);
		if (null == pkItem)
			return null;
		ProgressBar pkProgress = (ProgressBar)pkItem.findViewById(Id(pkActivity, "loading_bar"));
		// A visible loading bar takes precedence over the button image, so a game that is
		// downloading reports progress whatever its drawable.
		if (View.VISIBLE == pkProgress.getVisibility())
			return "progress";
		ImageView pkButton = (ImageView)pkItem.findViewById(Id(pkActivity, "item_button"));
		// The shadow records the resource ID the drawable was created from; its entry name, such
		// as start_download or can_install, names the item's state.
		return pkActivity.getResources().getResourceEntryName(shadowOf(pkButton.getDrawable()).getCreatedFromResId());
	}

	private static int Id(Activity pkActivity, String szName)
	{
		// Resolves view IDs by name at runtime, the same way the tests look up layouts by name.
		return pkActivity.getResources().getIdentifier(szName, "id", pkActivity.getPackageName());
	}

	private static List<String> Titles(Activity pkActivity, String szListID)
	{
		List<String> listTitle = new ArrayList<String>();
		// Each list holds a scroll_view whose children are the rows, and each row's item_text is
		// read in display order.
		ViewGroup pkList = (ViewGroup)((ViewGroup)Host.Find(pkActivity, szListID)).findViewById(Id(pkActivity, "scroll_view"));
		for (int i = 0; i < pkList.getChildCount(); i++)
			listTitle.add(((TextView)pkList.getChildAt(i).findViewById(Id(pkActivity, "item_text"))).getText().toString());
		return listTitle;
	}

	private static File DownloadedAPK(String szAPKName)
	{
		// A downloaded game lands in the app's external Downloads folder, named after its APK name
		// with .apk added.
		return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), szAPKName + ".apk");
	}

	@Test
	public void catalogueShowsBothListsWithIconsAndBackClosesIt() throws Exception
	{
		Activity pkActivity = OpenGameCenter(Host.SAMPLE_DATA);
		assertEquals(List.of("Hill Climb"), Titles(pkActivity, "view_new_game_list"));
		assertEquals(List.of("Hill Climb", "City Tour", "Sprint"), Titles(pkActivity, "view_total_game_list"));
		ImageView pkIcon = (ImageView)pkActivity.getWindow().getDecorView().findViewWithTag(HILL_CLIMB).findViewById(Id(pkActivity, "item_image"));
		// A downloaded icon replaces the default "bike" drawable of the resources.
		int iDefaultIcon = pkActivity.getResources().getIdentifier("bike", "drawable", pkActivity.getPackageName());
		// Comparing the resource ID the drawable came from against the default bike drawable shows
		// that a downloaded icon was set.
		assertNotEquals(iDefaultIcon, shadowOf(pkIcon.getDrawable()).getCreatedFromResId());

		Host.Find(pkActivity, "buttonPrev").performClick();
		// Back removes the centre, after which buttonPrev is no longer found.
		assertTrue(Host.RunUntil(() -> null == Host.Find(pkActivity, "buttonPrev"), 2000));

		// Opened again, it turns to the download service once, when both lists are in.
		int iToasts = ShadowToast.shownToastCount();
		Host.Find(pkActivity, "button_gamelist").performClick();
		Host.Run(3000);
		assertEquals(iToasts + 1, ShadowToast.shownToastCount());
	}

	@Test
	public void leavingWhileTheCatalogueLoadsIsQuiet() throws Exception
	{
		m_pkServer = Host.StartServer(Host.SAMPLE_DATA);
		Host.BindServices();
		ActivityController<TestActivity> pkController = Robolectric.buildActivity(TestActivity.class).setup();
		Activity pkActivity = pkController.get();
		assertTrue(Host.RunUntil(() -> null != Host.Find(pkActivity, "button_main"), 10000));
		Host.Find(pkActivity, "button_gamelist").performClick();
		// The catalogue arrives while the main thread is busy, and the host stops before it is read.
		Thread.sleep(1000);
		pkController.pause().stop();
		Host.Run(500);
		// Nothing is added once the host has stopped, so the total list is never found.
		assertNull(Host.Find(pkActivity, "view_total_game_list"));
	}

	@Test
	public void aCutOffIconIsDownloadedAgainNextTime() throws Exception
	{
		// A bare activity is enough, as IconManager is used here without the game centre.
		Activity pkActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// The server closes ten bytes into a chunk of a thousand.
		System.setProperty("taltarix.server.url", Host.ServeOnce("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3e8\r\n0123456789".getBytes()));
		ArrayList<GameItem> listItem = new ArrayList<GameItem>(List.of(new GameItem(HILL_CLIMB, "MainActivity", "hillclimb", "Hill Climb", "icon_hillclimb.png")));
		boolean[] arbFinished = {false};
		// The callback only notes that the attempt has ended, whether or not it succeeded.
		IconManager pkIcons = new IconManager(pkActivity, (bSucceed, szGameID, szIconID, iTag) -> arbFinished[0] = true, 0);
		pkIcons.Prepare(listItem);
		assertTrue(pkIcons.DownloadOneIcon());
		assertTrue(Host.RunUntil(() -> arbFinished[0], 3000));

		IconManager pkNext = new IconManager(pkActivity, null, 0);
		pkNext.Prepare(listItem);
		// A fresh IconManager over the same item starts a download again, so the ten bytes left by
		// the cut-off reply were not kept as a finished icon; Stop ends it without waiting.
		assertTrue(pkNext.DownloadOneIcon());
		pkNext.Stop();
	}

	@Test
	public void downloadedGameGoesToTheInstallerWithTheServersBytes() throws Exception
	{
		Activity pkActivity = OpenGameCenter(Host.SAMPLE_DATA);
		pkActivity.getWindow().getDecorView().findViewWithTag(HILL_CLIMB).performClick();
		// The first tap downloads, and the button turns to can_install when the file is complete.
		assertTrue(Host.RunUntil(() -> "can_install".equals(Button(pkActivity, HILL_CLIMB)), 5000));

		pkActivity.getWindow().getDecorView().findViewWithTag(HILL_CLIMB).performClick();
		// The second tap starts the installer: the intent carries the game ID and the APK MIME
		// type, and its data points at the saved file, which must match the server's bytes
		// exactly.
		Intent pkInstall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(HILL_CLIMB, pkInstall.getStringExtra("GameID"));
		assertEquals("application/vnd.android.package-archive", pkInstall.getType());
		byte[] arbtServer = Files.readAllBytes(new File(Host.SAMPLE_DATA, "games/" + HILL_CLIMB).toPath());
		assertArrayEquals(arbtServer, Files.readAllBytes(new File(pkInstall.getData().getPath()).toPath()));
	}

	@Test
	public void installedGameLaunchesItsActivityAndAMissingFileFailsBack() throws Exception
	{
		PackageInfo pkInstalled = new PackageInfo();
		pkInstalled.packageName = "taltarix.sample.citytour";
		// Registering a PackageInfo for City Tour makes the package manager report it as
		// installed, so its item shows start_play.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkInstalled);
		Activity pkActivity = OpenGameCenter(Host.SAMPLE_DATA);

		assertEquals("start_play", Button(pkActivity, "taltarix.sample.citytour"));
		pkActivity.getWindow().getDecorView().findViewWithTag("taltarix.sample.citytour").performClick();
		// Tapping an installed game starts the activity named by its package plus .MainActivity.
		assertEquals("taltarix.sample.citytour.MainActivity", shadowOf(pkActivity).getNextStartedActivity().getComponent().getClassName());

		// The server has no file for the sprint game.
		pkActivity.getWindow().getDecorView().findViewWithTag("taltarix.sample.sprint").performClick();
		// The tap shows progress at once; when the download fails, the button returns to
		// start_download and no sprint.apk is left behind.
		assertEquals("progress", Button(pkActivity, "taltarix.sample.sprint"));
		assertTrue(Host.RunUntil(() -> "start_download".equals(Button(pkActivity, "taltarix.sample.sprint")), 5000));
		assertFalse(DownloadedAPK("sprint").exists());
	}

	@Test
	public void tapWhileDownloadingCancels() throws Exception
	{
		File pkData = Host.SampleDataWith("taltarix.sample.hillclimb=3\n");
		// 8 << 20 is 8,388,608 bytes of seeded random data, large enough that the download is
		// still running when the second tap lands; the fixed seed makes the file the same on every
		// run.
		byte[] arbtBig = new byte[8 << 20];
		new Random(1).nextBytes(arbtBig);
		Files.write(new File(pkData, "games/" + HILL_CLIMB).toPath(), arbtBig);
		Activity pkActivity = OpenGameCenter(pkData);

		View pkItem = pkActivity.getWindow().getDecorView().findViewWithTag(HILL_CLIMB);
		pkItem.performClick();
		ProgressBar pkProgress = (ProgressBar)pkItem.findViewById(Id(pkActivity, "loading_bar"));
		// Waiting for progress above zero ensures the next tap hits a download in flight.
		assertTrue(Host.RunUntil(() -> pkProgress.getProgress() > 0, 5000));
		pkItem.performClick();
		Host.Run(3000);
		assertEquals("progress", Button(pkActivity, HILL_CLIMB));
		// The file on disk stays shorter than the served file, so the transfer stopped before the
		// end.
		assertTrue(DownloadedAPK("hillclimb").length() < arbtBig.length);
	}

	/**
	 * Records the first full state string and the last failed game ID; the fields are volatile
	 * because the service's thread writes them while the test thread polls them.
	 */
	private static class StateCallback extends IDownloadServiceCallback.Stub
	{
		public void OnFirstDataReceived(String szAllGamesState) { m_szState = szAllGamesState; }
		public void OnProgressChange(String szGameID, int iProgress) { }
		public void OnDownloadFailed(String szGameID) { m_szFailed = szGameID; }
		public void OnDownloadSucceed(String szGameID) { }
		volatile String m_szState = null;
		volatile String m_szFailed = null;
	}

	/**
	 * A client whose process has died.
	 */
	private static class DeadCallback extends IDownloadServiceCallback.Stub
	{
		/**
		 * Every callback throws DeadObjectException, the exception a binder call raises when the
		 * other process has gone.
		 */
		public void OnFirstDataReceived(String szAllGamesState) throws RemoteException { throw new DeadObjectException(); }
		public void OnProgressChange(String szGameID, int iProgress) throws RemoteException { throw new DeadObjectException(); }
		public void OnDownloadFailed(String szGameID) throws RemoteException { throw new DeadObjectException(); }
		public void OnDownloadSucceed(String szGameID) throws RemoteException { throw new DeadObjectException(); }
	}

	@Test
	public void aCutOffDownloadFailsAndTheLiveClientHearsItPastADeadOne() throws Exception
	{
		// The server closes after the header and 10 of the 1000 bytes it announced.
		byte[] arbtHeader = ByteBuffer.allocate(28).putInt(3).putLong(1000).putLong(0).putLong(0).array();
		// The reply is the 19-byte status line and blank line, the 28-byte header, then 10 zero
		// bytes of padding: 57 bytes in all.
		byte[] arbtReply = Arrays.copyOf("HTTP/1.0 200 OK\r\n\r\n".getBytes(), 19 + 28 + 10);
		System.arraycopy(arbtHeader, 0, arbtReply, 19, 28);
		System.setProperty("taltarix.server.url", Host.ServeOnce(arbtReply));
		// The binder comes straight from onBind of a created service, so calls reach it in process
		// without a bound connection.
		IDownloadService pkService = IDownloadService.Stub.asInterface(Robolectric.buildService(GameDownloadService.class).create().get().onBind(new Intent()));
		// A client with no games registers first and its process dies.
		pkService.StartReceivingData("", new DeadCallback());
		StateCallback pkLive = new StateCallback();
		// The games are given as game ID, comma, APK name, semicolon.
		pkService.StartReceivingData(HILL_CLIMB + ",hillclimb;", pkLive);
		pkService.AddDownloadJob(HILL_CLIMB, "hillclimb");
		// The live client must receive OnDownloadFailed even though the dead client, registered
		// before it, throws on every callback.
		assertTrue(Host.RunUntil(() -> HILL_CLIMB.equals(pkLive.m_szFailed), 15000));
	}

	/**
	 * Starts a fresh service, registers one client for Hill Climb, keeps the first state string it
	 * sends, then unregisters and waits until the service stops itself, which it does once its
	 * only client has left; the state therefore reflects what the service reads back from disk at
	 * start.
	 */
	private static String StateAfterRestart() throws Exception
	{
		ServiceController<GameDownloadService> pkController = Robolectric.buildService(GameDownloadService.class).create();
		IDownloadService pkService = IDownloadService.Stub.asInterface(pkController.get().onBind(new Intent()));
		StateCallback pkCallback = new StateCallback();
		int iCallbackID = pkService.StartReceivingData(HILL_CLIMB + ",hillclimb;", pkCallback);
		assertTrue(Host.RunUntil(() -> null != pkCallback.m_szState, 15000));
		pkService.StopReceivingData(iCallbackID);
		assertTrue(Host.RunUntil(() -> shadowOf(pkController.get()).isStoppedBySelf(), 2000));
		return pkCallback.m_szState;
	}

	@Test
	public void unfinishedJobResumesFromItsOffsetAndChecksumsSurviveRestarts() throws Exception
	{
		m_pkServer = Host.StartServer(Host.SAMPLE_DATA);
		Application pkApp = RuntimeEnvironment.getApplication();
		byte[] arbtServer = Files.readAllBytes(new File(Host.SAMPLE_DATA, "games/" + HILL_CLIMB).toPath());
		CRC32 pkCRC = new CRC32();
		pkCRC.update(arbtServer);
		// A previous run stopped after 1000 bytes of version 3.
		Files.write(DownloadedAPK("hillclimb").toPath(), Arrays.copyOf(arbtServer, 1000));
		// The job line lists game ID, APK name, version 3, the 1000 bytes already on disk, the
		// full length and the CRC32 of the full file, and the partial APK holds exactly those
		// first 1000 bytes.
		Files.write(new File(pkApp.getFilesDir(), "UnfinishedJob.txt").toPath(),
				(HILL_CLIMB + ",hillclimb,3,1000," + arbtServer.length + "," + pkCRC.getValue()).getBytes());

		GameDownloadService pkService = Robolectric.buildService(GameDownloadService.class).create().get();
		// Created with the job file present, the service resumes the download by itself and stops
		// itself when done, with no client bound.
		assertTrue(Host.RunUntil(() -> shadowOf(pkService).isStoppedBySelf(), 15000));
		assertArrayEquals(arbtServer, Files.readAllBytes(DownloadedAPK("hillclimb").toPath()));
		// File.length is 0 for a missing file too, so this accepts the job file being emptied or
		// deleted.
		assertFalse(new File(pkApp.getFilesDir(), "UnfinishedJob.txt").length() > 0);

		// After the restart, the completed file is reported with this state string.
		assertEquals(HILL_CLIMB + ",-3;", StateAfterRestart());

		// A file whose checksum no longer matches can't be installed.
		byte[] arbtCorrupt = arbtServer.clone();
		// Flipping one bit of the first byte changes the CRC32, so the stored checksum no longer
		// matches the file.
		arbtCorrupt[0] ^= 1;
		Files.write(DownloadedAPK("hillclimb").toPath(), arbtCorrupt);
		assertNotEquals(HILL_CLIMB + ",-3;", StateAfterRestart());
	}
}
