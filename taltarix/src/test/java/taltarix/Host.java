/*
 * Host provides the test helpers for what Android's system normally does for the app. StartServer
 * runs a GameWebServer on the given data and points three system properties at it. BindServices
 * registers binders so that the app's bindService calls reach real service instances. RunUntil and
 * Run advance the main looper in step with real time so that background threads can finish. Tests
 * call StartServer, then BindServices, then build the activity, then wait with RunUntil; Find and
 * SampleDataWith are lookup and fixture helpers.
 */
package taltarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.GameWebServer;
import taltarix.bike.usb.moLoSportUSBService;
import taltarix.game.downloadservice.GameDownloadService;

/**
 * The part Android's system plays for the app, here under Robolectric: the server replacement
 * on this machine with the settings pointed at it, the service bindings, and the main looper run
 * while background threads work.
 */
public final class Host
{
	/**
	 * The path is relative, so it resolves against the working directory the tests run in.
	 */
	public static final File SAMPLE_DATA = new File("../stubs/data");

	public static GameWebServer StartServer(File pkDataDir) throws IOException
	{
		// Uploads go to a fresh temporary directory on each call, so one run never sees another
		// run's uploads.
		GameWebServer pkServer = new GameWebServer(pkDataDir, Files.createTempDirectory("uploads").toFile(), 0);
		// Every call overwrites all three properties, so the most recently started server is the
		// one the app is pointed at.
		System.setProperty("taltarix.server.url", pkServer.GetBaseURL());
		System.setProperty("taltarix.profile.url", pkServer.GetBaseURL() + "/profile.aspx");
		System.setProperty("taltarix.record.url", pkServer.GetBaseURL() + "/record.aspx");
		return pkServer;
	}

	/**
	 * A server on this machine that answers one request with the bytes given, then closes the
	 * connection; its base URL.
	 */
	public static String ServeOnce(byte[] arbtReply) throws IOException
	{
		// Port 0 lets the system pick a free port, and binding to loopback means only this machine
		// can connect. A backlog of 1 is enough because only one connection is ever accepted.
		ServerSocket pkListener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// The listener is declared in the try-with-resources, so it closes along with the
			// client and the port is freed after the single reply.
			try (ServerSocket pkServer = pkListener; Socket pkClient = pkServer.accept())
			{
				BufferedReader pkRequest = new BufferedReader(new InputStreamReader(pkClient.getInputStream()));
				// This reads and discards header lines up to the blank line that ends the request.
				// The reply bytes must therefore carry their own status line and headers.
				while (!pkRequest.readLine().isEmpty())
				{
				}
				pkClient.getOutputStream().write(arbtReply);
			}
			catch (IOException e)
			{
			}
		}).start();
		// The port is read before the thread accepts, so the URL is usable as soon as this
		// returns; a connection waits in the backlog until accept runs.
		return "http://127.0.0.1:" + pkListener.getLocalPort();
	}

	/**
	 * bindService, by the action the code names or by class, reaches the service's own binder;
	 * the service is created when the binding connects, and again after it stopped itself.
	 */
	public static void BindServices()
	{
		Bind("taltarix.game.downloadservice.GameDownloadService", GameDownloadService.class);
		Bind("focus.game.libbtandroid.moLoSportUSBService", moLoSportUSBService.class);
	}

	/**
	 * One proxy binder is registered for both the action intent and the explicit class intent, so
	 * either form of bindService reaches the same service instance.
	 */
	private static void Bind(String szAction, final Class<? extends Service> pkClass)
	{
		Application pkApp = RuntimeEnvironment.getApplication();
		// queryLocalInterface creates the service on first use and forwards to the service's own
		// binder, so a caller asking for the local interface gets the real object.
		IBinder pkBinder = new Binder()
		{
			@Override
			public IInterface queryLocalInterface(String szDescriptor)
			{
				// If the service stopped itself, a fresh one is created on the next query, so a
				// later binding sees a newly created service.
				if (null == m_pkService || shadowOf(m_pkService).isStoppedBySelf())
				{
					m_pkService = Robolectric.buildService(pkClass).create().get();
					// onBind always receives the action intent, even when the binding used the
					// class intent.
					m_pkServiceBinder = m_pkService.onBind(new Intent(szAction));
				}
				return m_pkServiceBinder.queryLocalInterface(szDescriptor);
			}

			private Service m_pkService = null;
			private IBinder m_pkServiceBinder = null;
		};
		ComponentName pkName = new ComponentName(pkApp, pkClass);
		shadowOf(pkApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(szAction), pkName, pkBinder);
		shadowOf(pkApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(pkApp, pkClass), pkName, pkBinder);
	}

	/**
	 * Runs the main looper in step with real time until the condition holds; false when it did
	 * not within the time given.
	 */
	public static boolean RunUntil(BooleanSupplier pkCondition, long lMillis) throws InterruptedException
	{
		// Each step idles the looper by 50 ms of its own clock, then sleeps 50 ms of real time, so
		// posted delays and real threads advance together. For example, lMillis 2000 gives 40
		// steps.
		for (long lSpent = 0; lSpent < lMillis; lSpent += 50)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (pkCondition.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		// A last check catches work that finished during the final sleep.
		return pkCondition.getAsBoolean();
	}

	public static void Run(long lMillis) throws InterruptedException
	{
		// The condition never holds, so this always runs the full time and ignores the result.
		RunUntil(() -> false, lMillis);
	}

	/**
	 * The view on the activity's screen with that id name, null when there is none.
	 */
	public static View Find(Activity pkActivity, String szIDName)
	{
		int iID = pkActivity.getResources().getIdentifier(szIDName, "id", pkActivity.getPackageName());
		// getIdentifier returns 0 for an unknown name. The search covers the whole decor view,
		// including panels added over the content.
		return (0 == iID) ? null : pkActivity.getWindow().getDecorView().findViewById(iID);
	}

	/**
	 * A copy of the sample data whose versions.properties holds the versions given.
	 */
	public static File SampleDataWith(String szVersions) throws IOException
	{
		File pkCopy = Files.createTempDirectory("data").toFile();
		// Only these four directories are copied, file by file. The rest of the sample data,
		// including any versions.properties, is not carried over.
		for (String szDir : new String[] {"gamecollection", "gamelist", "gameicon", "games"})
		{
			new File(pkCopy, szDir).mkdirs();
			for (File pkFile : new File(SAMPLE_DATA, szDir).listFiles())
				Files.copy(pkFile.toPath(), new File(new File(pkCopy, szDir), pkFile.getName()).toPath());
		}
		// The text given becomes the whole versions.properties file.
		Files.write(new File(pkCopy, "versions.properties").toPath(), szVersions.getBytes());
		return pkCopy;
	}
}
