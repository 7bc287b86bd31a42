/*
 * Recording and playback through SpeechTaskManager run against the local GameWebServer.
 * StartRecord and StopRecord record through the Microphone shadow, and Update is polled until it
 * reports a valid upload, which is then fetched back through dl.asp and compared. PlaySpeech
 * downloads the file again, and every MediaPlayer shadow is collected by a create listener so each
 * player's state can be checked. After each test, ClearAll and Stop leave no task or server
 * running for the next one.
 */
package taltarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import stubs.GameWebServer;
import taltarix.speech.SpeechTaskManager;
import taltarix.speech.SpeechUploadInfo;

/**
 * Jobs 15 and 16: a recording uploaded to the server, then downloaded and played. The
 * microphone and the media player are Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechTest.Microphone.class)
public class SpeechTest
{
	/**
	 * These are fixed bytes, so an upload and a later download can be compared exactly.
	 */
	static final byte[] VOICE = "voice recorded by the microphone".getBytes();

	/**
	 * Robolectric's recorder writes nothing; this microphone leaves a recording in the file.
	 */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder
	{
		/**
		 * stop takes no path, so the path from setOutputFile is kept for it. That means
		 * setOutputFile must come before stop.
		 */
		private String m_szPath = null;

		@Implementation
		@Override
		protected void setOutputFile(String szPath)
		{
			super.setOutputFile(szPath);
			m_szPath = szPath;
		}

		@Implementation
		@Override
		protected void stop()
		{
			super.stop();
			try
			{
				// The bytes are written only after the shadow's stop runs, so the file exists once
				// recording has ended. The IOException is rethrown unchecked because stop cannot
				// declare it.
				Files.write(new File(m_szPath).toPath(), VOICE);
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	private GameWebServer m_pkServer = null;
	private final List<ShadowMediaPlayer> m_listPlayer = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void Start() throws IOException
	{
		m_pkServer = Host.StartServer(Host.SAMPLE_DATA);
		// Every source reports a 500 ms duration and no preparation delay, so a playback completes
		// within the Host.Run(600) below.
		ShadowMediaPlayer.setMediaInfoProvider(pkSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// Shadows are appended in creation order, so a list index identifies a player.
		ShadowMediaPlayer.setCreateListener((pkPlayer, pkShadow) -> m_listPlayer.add(pkShadow));
	}

	@After
	public void Stop()
	{
		SpeechTaskManager.ClearAll();
		m_pkServer.Stop();
	}

	@Test
	public void recordingIsUploadedThenDownloadedAndPlayedUntilDone() throws Exception
	{
		File pkRecordDir = Files.createTempDirectory("record").toFile();
		SpeechTaskManager.StartRecord(m_pkServer.GetBaseURL(), pkRecordDir.getPath(), "lap 3");
		SpeechTaskManager.StopRecord();
		SpeechUploadInfo[] arpkInfo = new SpeechUploadInfo[1];
		// The array lets the lambda keep the last Update result. Update is called on every 50 ms
		// step until m_bValid turns true.
		assertTrue(Host.RunUntil(() -> (arpkInfo[0] = SpeechTaskManager.Update()).m_bValid, 3000));
		assertEquals(m_pkServer.GetBaseURL(), arpkInfo[0].m_szServerURL);
		assertEquals("lap 3", arpkInfo[0].m_szAttachInfo);
		// The uploaded name is 40 lower-case letters followed by .amr.
		assertTrue(arpkInfo[0].m_szFileName.matches("[a-z]{40}\\.amr"));
		try (InputStream pkIn = new URL(m_pkServer.GetBaseURL() + "/dl.asp?file=" + arpkInfo[0].m_szFileName).openStream())
		{
			assertArrayEquals(VOICE, pkIn.readAllBytes());
		}
		// No file by the uploaded name remains in the recording directory.
		assertFalse(new File(pkRecordDir, arpkInfo[0].m_szFileName).exists());

		// The "speech" directory does not exist yet; the played file appears inside it, so
		// PlaySpeech creates it.
		File pkPlayDir = new File(Files.createTempDirectory("play").toFile(), "speech");
		File pkPlayed = new File(pkPlayDir, arpkInfo[0].m_szFileName);
		// Players created earlier are skipped: the next one created is at index iPlayers.
		int iPlayers = m_listPlayer.size();
		SpeechTaskManager.PlaySpeech(m_pkServer.GetBaseURL(), arpkInfo[0].m_szFileName, pkPlayDir.getPath());
		// Update is called inside the condition, so the manager advances from download to playback
		// while the test waits.
		assertTrue(Host.RunUntil(() -> { SpeechTaskManager.Update(); return m_listPlayer.size() > iPlayers && ShadowMediaPlayer.State.STARTED == m_listPlayer.get(iPlayers).getState(); }, 3000));
		assertEquals(DataSource.toDataSource(pkPlayed.getPath()), m_listPlayer.get(iPlayers).getDataSource());
		assertArrayEquals(VOICE, Files.readAllBytes(pkPlayed.toPath()));

		// Once played, the file is removed and the player released.
		Host.Run(600);
		SpeechTaskManager.Update();
		assertFalse(pkPlayed.exists());
		assertEquals(ShadowMediaPlayer.State.END, m_listPlayer.get(iPlayers).getState());

		// ClearAll stops a playback under way.
		SpeechTaskManager.PlaySpeech(m_pkServer.GetBaseURL(), arpkInfo[0].m_szFileName, pkPlayDir.getPath());
		// This second playback is player iPlayers + 1. ClearAll releases it at once, without
		// waiting for completion.
		assertTrue(Host.RunUntil(() -> { SpeechTaskManager.Update(); return m_listPlayer.size() > iPlayers + 1; }, 3000));
		SpeechTaskManager.ClearAll();
		assertEquals(ShadowMediaPlayer.State.END, m_listPlayer.get(iPlayers + 1).getState());

		// A file the player can't read ends that playback and releases its player.
		ShadowMediaPlayer.addException(DataSource.toDataSource(pkPlayed.getPath()), new IOException("unreadable"));
		SpeechTaskManager.PlaySpeech(m_pkServer.GetBaseURL(), arpkInfo[0].m_szFileName, pkPlayDir.getPath());
		assertTrue(Host.RunUntil(() -> { SpeechTaskManager.Update(); return m_listPlayer.size() > iPlayers + 2; }, 3000));
		SpeechTaskManager.ClearAll();
		assertEquals(ShadowMediaPlayer.State.END, m_listPlayer.get(iPlayers + 2).getState());
	}

	@Test
	public void aFailedUploadIsNotReported() throws Exception
	{
		int iClosedPort;
		// Binding to port 0 and closing at once leaves a port that is free, and so most likely
		// refused, when the upload tries it.
		try (ServerSocket pkSocket = new ServerSocket(0))
		{
			iClosedPort = pkSocket.getLocalPort();
		}
		SpeechTaskManager.StartRecord("http://127.0.0.1:" + iClosedPort, Files.createTempDirectory("record").toString(), "lap 4");
		SpeechTaskManager.StopRecord();
		// RunUntil returns false only if Update never reports valid during the whole 2000 ms.
		assertFalse(Host.RunUntil(() -> SpeechTaskManager.Update().m_bValid, 2000));
	}

	@Test
	public void aMissingFileIsNeverPlayed() throws Exception
	{
		File pkPlayDir = Files.createTempDirectory("play").toFile();
		int iPlayers = m_listPlayer.size();
		// The server has no such file, so no player may be created and nothing may be left in the
		// directory.
		SpeechTaskManager.PlaySpeech(m_pkServer.GetBaseURL(), "nosuchfile.amr", pkPlayDir.getPath());
		Host.Run(500);
		SpeechTaskManager.Update();
		assertEquals(iPlayers, m_listPlayer.size());
		assertFalse(new File(pkPlayDir, "nosuchfile.amr").exists());
	}
}
