/*
 * Connects the app to a USB accessory service over Binder and exposes its readings. Construction
 * registers a detach receiver, builds the bike device wrapper and a Handler, then starts and binds
 * the service. StartResumeAccessory subscribes this package's event handler, or defers that until
 * the binding arrives. Getters query the service under m_pkUSBServiceLock and return fixed
 * fallback values whenever it is unbound or a call throws. Connection callbacks arrive on binder
 * threads and are forwarded through the Handler, so Messanger posts happen on the constructing
 * thread.
 */
package taltarix.bike.usb;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import focus.game.libbtandroid.IMoLoSportUSB;
import focus.game.libbtandroid.IUSBServiceEventHandler;

import taltarix.bike.IBikeDevice;
import taltarix.bike.OutputSensorEvent;
import taltarix.infrastructure.Messanger;

public class USBInterface
{
	public USBInterface(Activity pkContext, Messanger pkMessanger)
	{
		m_pkContext = pkContext;

		// Register Receiver for USB Detach Broadcast
		IntentFilter intentFilter = new IntentFilter("taltarix.usbdetach");
		// Field initializers run before this body, so m_pkUSBReceiver and serviceConnection are
		// already non-null here.
		pkContext.registerReceiver(m_pkUSBReceiver, intentFilter);

		m_szPackageName = pkContext.getPackageName();

		// The wrapper keeps this instance and delegates its readings back to it.
		m_pkBikeDeviceUSB = new BikeDeviceUSB(this);
		m_pkMessanger = pkMessanger;

		// Create message handler
		m_pkMsgHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					super.handleMessage(msg);

					ProcessMessage(msg);
				}
			};

		// Called last, so the package name and handler exist before any service callback can use
		// them.
		StartService();
	}

	// Kills the process when the USB detach broadcast arrives
	private final BroadcastReceiver m_pkUSBReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			// Ends the whole process as soon as the detach action is broadcast, with no further
			// cleanup.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	};

	/**
	 * Tries the service by its action string first, and falls back to the local service class only
	 * if that bind fails.
	 */
	private void StartService()
	{
		boolean bRet = false;
		if(!bRet)
		{
			// try access remote service
			Intent pkStartIntent = new Intent("focus.game.libbtandroid.moLoSportUSBService");
			Log.v("Bind", "Start Remote Service");
			m_pkContext.startService(pkStartIntent);
	
			Intent pkBindIntent = new Intent("focus.game.libbtandroid.moLoSportUSBService");
			// Flags 0 omit BIND_AUTO_CREATE, so binding only connects to a running service;
			// startService above is what creates it.
			bRet = m_pkContext.bindService(pkBindIntent, serviceConnection, 0);
	
			if (!bRet)
			{
				Log.v("USBInterface3","Can't bind remote Service");
			}
		}
		
		if (!bRet)
		{
			// try access local service
			Intent pkStartIntent = new Intent(m_pkContext,
					moLoSportUSBService.class);
			Log.e("Bind", "Start Local Service");
			m_pkContext.startService(pkStartIntent);

			Intent pkBindIntent = new Intent(m_pkContext,
					moLoSportUSBService.class);
			boolean bBoundLocally = m_pkContext.bindService(pkBindIntent, serviceConnection, 0);
	
			if (!bBoundLocally)
			{
				Log.e("USBInteface3", "Can't bind local Service");
			}
		}
	}

	public void ClearAllEvent()
	{
	}

	/**
	 * Does nothing once connected. Before the binding arrives it sets m_bShouldResume, so
	 * onServiceConnected subscribes later; after it arrives it subscribes at once. Always returns
	 * 0.
	 */
	public int StartResumeAccessory()
	{
		if (!m_bConnectSucceed)
		{
			synchronized(m_pkUSBServiceLock)
			{
				if(m_pkUSBService == null)
				{
					// wait for service connection
					m_bShouldResume = true;
				}
				else
				{
					try
					{
						// Connect success, failure and detach results come back through
						// m_pkUSBEventHandler's callbacks, not through a return value.
						m_pkUSBService.Subscribe(m_szPackageName, m_pkUSBEventHandler);
					} catch (RemoteException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		return 0;
	}

	public IBikeDevice GetBikeDeviceUSB()
	{
		return m_pkBikeDeviceUSB;
	}

	/**
	 * Cancels this package's subscription; does nothing while unbound.
	 */
	public void DestroyAccessory()
	{
		synchronized(m_pkUSBServiceLock)
		{
			if(m_pkUSBService != null)
			{
				try {m_pkUSBService.CancelSubscribe(m_szPackageName);}
				catch (RemoteException e) {e.printStackTrace();}
			}
		}
	}
	
	/**
	 * Holds the lock so onServiceDisconnected cannot null the service in the middle of the call.
	 */
	public int GetTurnValue()
	{
		synchronized(m_pkUSBServiceLock)
		{
			if(m_pkUSBService != null)
			{
				try
				{
					return m_pkUSBService.GetTurnValue(m_szPackageName);
				} catch (RemoteException e)
				{
					e.printStackTrace();
			
					return 0x0000004D; // 'M'
				}
			}
			else
			{
				return 0x0000004D; // 'M'
			}
		}
	}

    /**
     * Follows the same locking and fallback pattern as GetTurnValue, with its own fallback value.
     */
    public int GetSpeedValue()
    {
        synchronized(m_pkUSBServiceLock)
        {
            if(m_pkUSBService != null)
            {
                try
                {
                    return m_pkUSBService.GetSpeedValue(m_szPackageName);
                } catch (RemoteException e)
                {
                    e.printStackTrace();

                    return 0x00000058; // 'X'
                }
            }
            else
            {
                return 0x00000058; // 'X'
            }
        }
    }

	/**
	 * Turns the packed button state into a sampling event; a zero state, a failed call or an
	 * unbound service all yield m_pkNullEvent.
	 */
	public OutputSensorEvent GetEvent(int iGroup)
	{
		synchronized(m_pkUSBServiceLock)
		{
			if(m_pkUSBService != null)
			{
				int iBtnState = 0;

				try {iBtnState = m_pkUSBService.GetButtonState(m_szPackageName);}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}

				if(iBtnState != 0x00000000)
				{
					// High bits hold the button number, low byte the value
					int iBtnNo = iBtnState >> 8;
					// Example: a state of 0x0305 gives button 3 with value 5.
					int iBtnValue = iBtnState & 0x000000FF;

					// m_pkTempEvent is reused, so callers must copy the fields before the next
					// GetEvent call.
					m_pkTempEvent.m_eEventID = IBikeDevice.ESensorEventID.eSE_Sampling.ordinal();
					m_pkTempEvent.m_eSensorID = iBtnNo;
					m_pkTempEvent.m_iValue = iBtnValue;
					m_pkTempEvent.m_fValue = iBtnValue;

					return m_pkTempEvent;
				}
				else
				{
					return m_pkNullEvent;
				}
			}
			else
			{
				return m_pkNullEvent;
			}
		}
	}

	/**
	 * Returns an empty string when unbound or when the remote call throws.
	 */
	public String GetBikeID()
	{
		synchronized(m_pkUSBServiceLock)
		{
			if(m_pkUSBService != null)
			{
				try
				{
					return m_pkUSBService.GetBikeID();
				} catch (RemoteException e)
				{
					e.printStackTrace();

					return "";
				}
			}
			else
			{
				return "";
			}
		}
	}

	public boolean bConfiged = false;
	public String act_string;
	
	private final int BUTTON_CLICK_DELTATIME = 0;
	byte status;
	int[] actualNumBytes;

	private BikeDeviceUSB m_pkUSBDevice3 = null;
	
	private static final int EVENT_USB_CONNECT_SUCCEED = 1;
	private static final int EVENT_USB_CONNECT_FAILED = 2;
	private static final int EVENT_USB_DETACHED = 3;

	private Messanger m_pkMessanger = null;
	public Context m_pkContext;

	/**
	 * Runs on binder threads; each callback updates the connect flag, then posts a message so the
	 * handler does the rest on its own thread.
	 */
	private IUSBServiceEventHandler m_pkUSBEventHandler = new IUSBServiceEventHandler.Stub()
		{
			public void OnConnectSucceed() throws RemoteException
			{
				// Once this is true, StartResumeAccessory stops subscribing again.
				m_bConnectSucceed = true;

				Message msg = new Message();
				msg.what = USBInterface.EVENT_USB_CONNECT_SUCCEED;
				m_pkMsgHandler.sendMessage(msg);
			}
	
			public void OnConnectFailed() throws RemoteException
			{
				m_bConnectSucceed = false;

				Message msg = new Message();
				msg.what = USBInterface.EVENT_USB_CONNECT_FAILED;
				m_pkMsgHandler.sendMessage(msg);
			}
	
			public void OnDetached() throws RemoteException
			{
				m_bConnectSucceed = false;

				Message msg = new Message();
				msg.what = USBInterface.EVENT_USB_DETACHED;
				m_pkMsgHandler.sendMessage(msg);
			}
		};

	// used to create/destroy service
	private ServiceConnection serviceConnection = new ServiceConnection()
		{

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				synchronized(m_pkUSBServiceLock)
				{

				// Assigned under the lock, so the getters see either null or a usable proxy.
				m_pkUSBService = IMoLoSportUSB.Stub.asInterface(service);

				// Completes a StartResumeAccessory call that came in before the binding existed.
				if(m_bShouldResume)
				{
					try {m_pkUSBService.Subscribe(m_pkContext.getPackageName(), m_pkUSBEventHandler);}
					catch (RemoteException e) {e.printStackTrace();}

					m_bShouldResume = false;
				}

				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{

				synchronized(m_pkUSBServiceLock)
				{

				// Clearing the proxy makes every getter fall back, and clearing the flag lets the
				// next StartResumeAccessory subscribe again.
				m_pkUSBService = null;

				m_bConnectSucceed = false;

				}
			}

		};

	private Handler m_pkMsgHandler = null;

	private BikeDeviceUSB m_pkBikeDeviceUSB = null;

	private OutputSensorEvent	m_pkNullEvent = new OutputSensorEvent();
	private OutputSensorEvent	m_pkTempEvent = new OutputSensorEvent();

	private Object m_pkUSBServiceLock = new Object();
	private IMoLoSportUSB m_pkUSBService = null;
	private boolean m_bConnectSucceed = false;
	private boolean m_bShouldResume = false;

	private String m_szPackageName = "";

	/**
	 * Forwards connect success as code 16 and failure as code 17, both with a null payload; detach
	 * messages reach the default branch and are dropped.
	 */
	private void ProcessMessage(Message msg)
	{
		switch (msg.what)
		{
			case (USBInterface.EVENT_USB_CONNECT_SUCCEED):
			{
				m_pkMessanger.PostMessage(16,
						null);

				break;
			}
	
			case (USBInterface.EVENT_USB_CONNECT_FAILED):
			{
				m_pkMessanger.PostMessage(17,
						null);

				break;
			}
	
			default:
				break;
		}
	}
}
