/*
 * Launcher is a manual run of the app rather than a check. It starts the server and bindings
 * through Host, builds TestActivity and waits four seconds. It then taps each name from the
 * taltarix.taps property, waiting fifteen seconds after each tap. At the end it prints every shown
 * non-empty text and draws the decor view into a PNG.
 */
package taltarix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import taltarix.game.downloadservice.TestActivity;

/**
 * The start: launches TestActivity with the server replacement on this machine, taps the views
 * named in -Dtaps (id names, or a game ID for a game item) in order, prints the texts on screen
 * and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
	@Test
	public void launch() throws Exception
	{
		Host.StartServer(Host.SAMPLE_DATA);
		Host.BindServices();
		Activity pkActivity = Robolectric.buildActivity(TestActivity.class).setup().get();
		Host.Run(4000);

		View pkDecor = pkActivity.getWindow().getDecorView();
		// Names are split on spaces and commas. An unset property yields a single empty string,
		// which is skipped below, so no taps happen.
		for (String szTap : System.getProperty("taltarix.taps", "").trim().split("[ ,]+"))
		{
			if (szTap.isEmpty())
				continue;
			View pkView = Host.Find(pkActivity, szTap);
			// A name that is not an id name is looked up as a view tag.
			pkView = (null != pkView) ? pkView : pkDecor.findViewWithTag(szTap);
			System.out.println("tap " + szTap + (null == pkView ? ": no such view" : ""));
			if (null != pkView)
			{
				pkView.performClick();
				// The download service answers ten seconds after it starts.
				Host.Run(15000);
			}
		}

		System.out.println("== texts on screen ==");
		PrintTexts(pkDecor);
		// The view is laid out at its current size so the drawing matches the current positions.
		pkDecor.layout(0, 0, pkDecor.getWidth(), pkDecor.getHeight());
		Bitmap pkBitmap = Bitmap.createBitmap(pkDecor.getWidth(), pkDecor.getHeight(), Bitmap.Config.ARGB_8888);
		pkDecor.draw(new Canvas(pkBitmap));
		// The path is relative to the working directory, and the target directory is not created
		// here.
		File pkFile = new File("target/screen.png");
		try (FileOutputStream pkOut = new FileOutputStream(pkFile))
		{
			pkBitmap.compress(Bitmap.CompressFormat.PNG, 100, pkOut);
		}
		System.out.println("== screen written to " + pkFile.getAbsolutePath() + " ==");
	}

	private static void PrintTexts(View pkView)
	{
		// A hidden view returns before its children are visited, so only text a user could see is
		// printed.
		if (!pkView.isShown())
			return;
		if (pkView instanceof TextView && ((TextView)pkView).getText().length() > 0)
			System.out.println(((TextView)pkView).getText());
		if (pkView instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)pkView).getChildCount(); i++)
				PrintTexts(((ViewGroup)pkView).getChildAt(i));
	}
}
