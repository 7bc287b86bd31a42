/*
 * ContextImpl is shadowed so that Robolectric's check that rejects a service intent with no
 * component or package runs only when the app's target is Lollipop or later. This lets the action
 * intents Host registers bind for older targets.
 */
package taltarix;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android refuses a service intent without component or package only for apps that target
 * Lollipop or later; Robolectric refuses it always. This keeps Android's rule for the app's
 * target.
 */
@Implements(className = "android.app.ContextImpl")
public class LegacyServiceIntents extends ShadowContextImpl
{
	@Override
	protected void validateServiceIntent(Intent pkIntent)
	{
		// The target is read from the application info on every call, so a configured
		// targetSdkVersion takes effect without restarting.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
		{
			super.validateServiceIntent(pkIntent);
		}
	}
}
