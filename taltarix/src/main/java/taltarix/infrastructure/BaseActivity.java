/*
 * Base activity that resolves layouts and resource IDs by name through a static resource-owner
 * activity, falling back to itself when none is set. Setting the owner once makes every subclass
 * look names up in that activity's resources and package.
 */
package taltarix.infrastructure;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

public class BaseActivity extends Activity{
	public static void SetResOwnerActivity(Activity pkResOwnerActivity) { m_pkResOwnerActivity = pkResOwnerActivity; }
	/**
	 * Returns the shared owner, or this activity when SetResOwnerActivity was never called or was
	 * given null.
	 */
	public Activity GetResOwnerActivity() { return (m_pkResOwnerActivity == null ? this : m_pkResOwnerActivity); }

	public LayoutInflater GetLayoutInflater() {
		Activity pkResOwnerActivity = GetResOwnerActivity();
		return pkResOwnerActivity.getLayoutInflater();
	}
	
	public View GetLayoutByID(String szLayoutName) {
		Activity pkResOwnerActivity = GetResOwnerActivity();
		View pkView = null;
		// getIdentifier returns 0 for an unknown name, and inflate then rejects that ID with an
		// exception.
		int iLayoutID = pkResOwnerActivity.getResources().getIdentifier(szLayoutName, "layout", pkResOwnerActivity.getPackageName());
		pkView = LayoutInflater.from(pkResOwnerActivity).inflate(iLayoutID, null);
		return pkView;
	}
	
	/**
	 * Returns 0 when the name is unknown or the lookup throws.
	 */
	public int GetResourceID(String szResType, String szResName) {
		int iID = 0;
		try {
			Activity pkResOwnerActivity = GetResOwnerActivity();
			iID = pkResOwnerActivity.getResources().getIdentifier(szResName, szResType, pkResOwnerActivity.getPackageName());		
		} catch (Exception ex) {
			
		}
		return iID;
	}
	

	private static Activity m_pkResOwnerActivity = null;
}
