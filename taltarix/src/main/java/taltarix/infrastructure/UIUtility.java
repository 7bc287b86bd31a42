/*
 * Holds two static activities and uses them to load layouts, resource ids, drawables and window
 * objects. SetResOwnerActivity must run first. Resource lookups use the owner activity and fall
 * back to the main activity when the owner is null, while the root view and the display always
 * come from the main activity.
 */
package taltarix.infrastructure;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class UIUtility 
{
	public static void SetResOwnerActivity(Activity pkResOwnerActivity, Activity pkMainActivity)
	{
		m_pkResOwnerActivity = pkResOwnerActivity;
		m_pkMainActivity = pkMainActivity;
	}
	
	public static Activity  GetResOwnerActivity()
	{
		if(m_pkResOwnerActivity == null)
		{
			return m_pkMainActivity;
		}
		return m_pkResOwnerActivity;
	}
	
	public static Activity GetMainActivity()
	{
		return m_pkMainActivity;
	}
	
	
	// Get the resource owner Activity's LayoutInflater
	public static LayoutInflater GetLayoutInflater()
	{
		Activity pkResOwnerActivity = GetResOwnerActivity();
		return pkResOwnerActivity.getLayoutInflater();
	}
	
	public static View GetLayoutByID(String szLayoutName)
	{	
		Activity pkResOwnerActivity = GetResOwnerActivity();
		// getIdentifier gives 0 for an unknown name; inflating with a null parent leaves the view
		// unattached.
		int iLayoutID = pkResOwnerActivity.getResources().getIdentifier(szLayoutName, "layout", pkResOwnerActivity.getPackageName());
		View pkView = LayoutInflater.from(pkResOwnerActivity).inflate(iLayoutID, null);
		
		return pkView;
	}

	public static ViewGroup GetRootView()
	{
	    // android.R.id.content is the container holding the main activity's content view.
	    return (ViewGroup)m_pkMainActivity.getWindow().getDecorView().findViewById(android.R.id.content);	   
	}
	
	public static int GetResourceID(String szResType, String szResName)
	{
	    // Any exception, such as no activity having been set, leaves the result at 0, the same
	    // value getIdentifier gives for an unknown name.
	    int iID = 0;
	    try
	    {
	        Activity pkResOwnerActivity = GetResOwnerActivity();
	        iID = pkResOwnerActivity.getResources().getIdentifier(szResName, szResType, pkResOwnerActivity.getPackageName());   
	    }
	    catch(Exception e)
	    {
	    }	    
	    
	    return iID;
	}
	
	public static Drawable GetDrawable(int iImageID)
	{
	    return GetResOwnerActivity().getResources().getDrawable(iImageID);
	}
	
	public static Display GetDefaultDisplay()
	{
	    return m_pkMainActivity.getWindowManager().getDefaultDisplay();
	}
	
	
	private static Activity m_pkResOwnerActivity = null;
	private static Activity m_pkMainActivity = null;
	
}
