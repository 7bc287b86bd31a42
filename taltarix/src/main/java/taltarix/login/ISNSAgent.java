/*
 * Contract for a social-network login agent that is set up with activities and a Messanger
 * channel, logs in, and exposes app and SIM ids.
 */
package taltarix.login;

import android.app.Activity;

import taltarix.infrastructure.Messanger;

public interface ISNSAgent 
{
	public void Init(Activity pkPrevActivity, Messanger pkMsgChannel, Activity pkUnityPlayerActivity);    
	public void SetFlag(short sFlag);
	public short GetFlag();
	
	public void Login();  
	public void LoginWithAppID(String szAppID, String szSimID);
	public void Stop();
	
	public String GetAppID();
	public String GetSimID();    
}
