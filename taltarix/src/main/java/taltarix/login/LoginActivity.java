/*
 * Shows a layout loaded by name. On success it returns RESULT_OK; on failure it returns
 * RESULT_CANCELED with an Error extra. Its resources come from a static activity set through
 * SetUnityPlayerActivity before launch, or from the activity itself when none is set. onDestroy
 * clears that static reference.
 */
package taltarix.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.widget.FrameLayout;

public class LoginActivity extends Activity implements ILoginCallback
{    
    public static void SetUnityPlayerActivity(Activity pkUnityPlayerActivity)
    {
        m_pkUnityPlayerActivity = pkUnityPlayerActivity;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);        
        
        final Activity pkResOwnerActivity = GetResOwnerActivity();
        // The layout is looked up by name in the resource owner's package, and it must be a
        // FrameLayout or the cast fails.
        int iMainLayoutID = pkResOwnerActivity.getResources().getIdentifier("activity_bike_sensor_system", "layout", pkResOwnerActivity.getPackageName());
        FrameLayout pkMainLayout = (FrameLayout)LayoutInflater.from(pkResOwnerActivity).inflate(iMainLayoutID, null);        
        setContentView(pkMainLayout);
    }
    
    
    @Override
    public void onStart() 
    {
        super.onStart();
        Log.v("LoginAcitvity", "onStart----");
    }
    
    @Override
    public void onStop() 
    {
        Log.v("LoginAcitvity", "onStop----");
        super.onStop();
    }
    
    @Override
    public void onDestroy() 
    {
        // Clearing the static reference keeps it from outliving this activity. A later launch
        // needs SetUnityPlayerActivity again, or it falls back to its own resources.
        m_pkUnityPlayerActivity = null;
        
        super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        return true;
    }
    
    public void ShowAlertDialog(String szMsg)
    {
        
    }
    
    public void DisplayLoadingUI(boolean bVisible)
    {
        
    }
        
    public void OnLoginSucceed()
    {
    	Intent pkIntent = new Intent();         
        setResult(RESULT_OK, pkIntent);
        finish();
    }
    
    public void OnLoginFailed(int iErrorCode)
    {    	
    	Intent pkIntent = new Intent();
        Bundle pkBundle = new Bundle();
        // The caller reads the code from the result intent under the key Error.
        pkBundle.putInt("Error", iErrorCode);
        pkIntent.putExtras(pkBundle);                
        
        setResult(RESULT_CANCELED, pkIntent);
        finish();
    }
    
    @Override
    public void OnLoginComplete() 
    {
    }
    
    
    
    private Activity GetResOwnerActivity()
    {
        if(m_pkUnityPlayerActivity != null)
        {
            return m_pkUnityPlayerActivity;
        }
        return this;
    }
    
    
    private static Activity m_pkUnityPlayerActivity = null;
}
