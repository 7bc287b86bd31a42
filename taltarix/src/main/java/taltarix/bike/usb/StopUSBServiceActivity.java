/*
 * An Activity whose creation only runs the base onCreate and sets no content.
 */
package taltarix.bike.usb;

import android.app.Activity;
import android.os.Bundle;

public class StopUSBServiceActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
}
