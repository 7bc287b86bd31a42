/*
 * Wraps an Android Handler so that PostMessage calls from any thread reach the callback's
 * OnMessage on the Handler's thread.
 */
package taltarix.infrastructure;

import android.os.Handler;
import android.os.Message;

public class Messanger 
{
	public Messanger(IMessangerCallback pkCallback)
	{		
		// The no-argument Handler binds to the Looper of the constructing thread, so that thread
		// needs one.
		m_pkEventHandler = new Handler()
				{		        	
					@Override
					public void handleMessage(Message msg) 
					{
						super.handleMessage(msg);
						m_pkCallback.OnMessage(msg.what, msg.obj);
					}		    		
				};		
				
		m_pkCallback = pkCallback;
	}
	
	public void PostMessage(int iMessageNo, Object pkObj)                                //別人呼叫這個來發出訊息 
	{
		Message pkNewMsg = new Message();
    	pkNewMsg.what = iMessageNo;
		pkNewMsg.obj = pkObj;							            		
		m_pkEventHandler.sendMessage(pkNewMsg);
	}
	
	public void CancelAllEvent()
	{
		if(m_pkEventHandler != null)
		{
			// A null token removes every pending message and callback.
			m_pkEventHandler.removeCallbacksAndMessages(null);
		}
	}
	
	
	private Handler                 m_pkEventHandler = null;
	private IMessangerCallback      m_pkCallback = null;
}
