/*
 * Drives a Bluetooth connection session for an Activity and reports each outcome to an
 * IDeviceBTBuilderCallback. It checks adapter support and enabled state, tries the address saved
 * from the last successful connection, and runs discovery through a broadcast receiver.
 * SetActivity must come before StartBuild, and StartBuild before connecting or searching, because
 * those steps use the activity, callback and device it stores. Connection attempts are not
 * awaited: a Messanger message is posted, and OnMessage reads the device status, re-posting until
 * the device is connected or failed and retrying while m_iReconnectCount allows. A successful
 * user-chosen connection is saved to shared preferences for the next ConnectLastDevice.
 */
package taltarix.bike.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import taltarix.infrastructure.IMessangerCallback;
import taltarix.infrastructure.Messanger;

public class BikeDeviceBTBuilder implements IMessangerCallback{
    public static final String PREF_FILE_NAME ="BikePref";    
	public BikeDeviceBTBuilder()
	{
		super();
		m_pkMessanger = new Messanger(this);
	}
	
	/**
	 * The filter flag is static, so the value given to the most recently constructed builder
	 * applies to every instance.
	 */
	public BikeDeviceBTBuilder(boolean bUseNameFilter) {
		super();
		m_bUseNameFilter = bUseNameFilter;
		m_pkMessanger = new Messanger(this);
	}

	public void SetActivity(Activity pkActivity,IDeviceBTBuilderCallback pkCallback)
	{
		m_pkActivity = pkActivity;	
		m_pkCallback = pkCallback;
	}
	
	/**
	 * Calls StopAll on the device before OnDestroy, so the link is dropped as well as the pending
	 * checks, receiver and discovery.
	 */
	public void Abandon()
	{
		Log.v("BikeDevicBTBuilder", "Abandon() disconnect bluetooth device");
		if (m_pkDevice != null)
		{
			m_pkDevice.StopAll();
		}
		
		OnDestroy();
	}
	
	/**
	 * Cancels pending connection checks first so OnMessage stops firing after teardown; repeated
	 * calls are harmless because the receiver flag and the isDiscovering check guard the other two
	 * steps.
	 */
	public void OnDestroy() 
	{
		m_pkMessanger.CancelAllEvent();
		UnregisterReceiver();
		CancelDiscovery();
	}
	
	/**
	 * Assumes StartBuild has already set the device, since there is no null check here.
	 */
	public void Restart()
	{
		m_pkDevice.InitDevice();
	}
	
	/**
	 * Exactly one of three callbacks follows: OnError with ERR_NO_SUPPORT when the device yields
	 * no adapter, OnNeedEnableBT when Bluetooth is off, otherwise OnEnableBTGranted. The callback
	 * from SetActivity must already be set.
	 */
	public void StartBuild(BikeDeviceBT pkDevice)
	{
		m_pkDevice = pkDevice;
		m_pkDevice.InitDevice();
		
		BluetoothAdapter pkBTAdapter = m_pkDevice.GetBluetoothAdapter();			

		if (pkBTAdapter==null)
		{
			m_pkCallback.OnError(IDeviceBTBuilderCallback.ERR_NO_SUPPORT);
		}
		else
		{	
			if (!pkBTAdapter.isEnabled())
			{				
				m_pkCallback.OnNeedEnableBT();
			}
			else
			{
				m_pkCallback.OnEnableBTGranted();
			}
		}	
	}	
	
	/**
	 * The result arrives in the activity's onActivityResult and must be passed to OnActivityResult
	 * with the same request code for the grant or denial to be reported.
	 */
	public void LaunchEnableBTActivity()
	{
		Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		m_pkActivity.startActivityForResult(intent,BikeDeviceBT.GetBluetoothRequestEnableCode());	
	}
	
	public void ConnectLastDevice()
	{
		String szLastDeviceAddr = GetLastDeviceAddr();
		Log.v("BikeDeviceBTBuilder","ConnectLastDevice(), Addr = "+szLastDeviceAddr);

		// Allows one retry: the first failed status decrements 1 to 0 and reconnects, and a second
		// failure reports OnConnectLastDeviceFailed.
		m_iReconnectCount  = 1;			
		if (m_pkDevice!=null)
		{
			// Kept so that a retry in OnMessage reconnects to the same address.
			m_szConnectingDeviceAddr = szLastDeviceAddr;
			m_pkDevice.ConnectRemoteDevice(szLastDeviceAddr);	
			Log.v("BikeDeviceBTBuilder","ConnectLastDevice(), after BikeDeviceBT.ConnectRemoteDevice "+szLastDeviceAddr);
			
			// Nothing is posted or reported when the device is null.
			m_pkMessanger.PostMessage(CHECK_LAST_DEVICE_CONNECTION, null);
		}		
	}
	
	public void StartSearchingRemoteDevice()
	{
	    // Any running discovery is cancelled before a fresh one starts; the receiver stays
	    // registered until ACTION_DISCOVERY_FINISHED or OnDestroy.
	    CancelDiscovery();
	    RegisterReceiver();
	            
		BluetoothAdapter pkBluetoothAdapter = m_pkDevice.GetBluetoothAdapter(); 
		pkBluetoothAdapter.startDiscovery();
	}	
	
	// user selected a remote device
	public void ConnectDevice(String szAddress)
	{
		Log.v("BikeDeviceBTBuilder","ConnectDevice() called");
		if (m_pkDevice!=null)
		{
			m_szConnectingDeviceAddr = szAddress;
			m_pkDevice.ConnectRemoteDevice(szAddress);	
			
			// Polled by the CHECK_DEVICE_CONNECTION branch, which is the only place the address
			// gets saved.
			m_pkMessanger.PostMessage(CHECK_DEVICE_CONNECTION, null);
		}
	}
	
	public String GetLastDeviceAddr()
	{
		SharedPreferences sharedPref = m_pkActivity.getSharedPreferences(PREF_FILE_NAME,Context.MODE_PRIVATE);		
		return sharedPref.getString("DeviceAddr", "");
	}
	
	public static final int CHECK_LAST_DEVICE_CONNECTION = 10;
	public static final int CHECK_DEVICE_CONNECTION = 11;
	/**
	 * Any status other than connected or failed re-posts the same message, so checking repeats
	 * until one of those two final states is read.
	 */
	@Override
	public void OnMessage(int iMessageNo, Object objData) {							
		switch (iMessageNo)
		{
			case CHECK_LAST_DEVICE_CONNECTION:
			{
				BikeDeviceBT.EBTStatus eStatus = m_pkDevice.GetDeviceEnumStatus();
				if (BikeDeviceBT.EBTStatus.eBS_Connected == eStatus)
				{
					m_pkCallback.OnConnectLastDeviceSucceed();
				}
				else
				if (BikeDeviceBT.EBTStatus.eBS_ConnectFailed == eStatus)
				{
					if (m_iReconnectCount>0)
					{
						m_iReconnectCount --;
						m_pkDevice.ConnectRemoteDevice(m_szConnectingDeviceAddr);
						m_pkMessanger.PostMessage(CHECK_LAST_DEVICE_CONNECTION, null);						
					}
					else
					{
						m_pkCallback.OnConnectLastDeviceFailed();
					}						
				}
				else
				{
					m_pkMessanger.PostMessage(CHECK_LAST_DEVICE_CONNECTION, null);
				}			
			}
			break;
			
			case CHECK_DEVICE_CONNECTION:
			{
				BikeDeviceBT.EBTStatus eStatus = m_pkDevice.GetDeviceEnumStatus();
				if (BikeDeviceBT.EBTStatus.eBS_Connected == eStatus)
				{
					// Saves the address the device reports, and only on this path; a successful
					// ConnectLastDevice does not rewrite it.
					SaveLastDeviceAddr(m_pkDevice.GetDeviceAddress());
					m_pkCallback.OnConnectDeviceSucceed();
				}
				else
				if (BikeDeviceBT.EBTStatus.eBS_ConnectFailed == eStatus)
				{
					if (m_iReconnectCount>0)
					{
						m_iReconnectCount --;
						m_pkDevice.ConnectRemoteDevice(m_szConnectingDeviceAddr);
						m_pkMessanger.PostMessage(CHECK_DEVICE_CONNECTION, null);
					}
					else
					{
						m_pkCallback.OnConnectDeviceFailed();
					}						
				}
				else
				{
					m_pkMessanger.PostMessage(CHECK_DEVICE_CONNECTION, null);
				}
				
			}
			break;
		}
	}	

	/**
	 * Other request codes are ignored; any result except RESULT_CANCELED counts as granted.
	 */
	public void OnActivityResult(int requestCode, int resultCode, Intent data) 
	{		
		if (BikeDeviceBT.GetBluetoothRequestEnableCode() == requestCode)    		
		{
			if (resultCode == Activity.RESULT_CANCELED) 
			{
				m_pkCallback.OnEnableBTDenied();				
			}
			else
			{
					m_pkCallback.OnEnableBTGranted();
			}
		}		
	}
	
	/**
	 * Returns quietly before StartBuild has set a device.
	 */
	public void CancelDiscovery()
	{
		if(m_pkDevice==null)
			return;
		
		BluetoothAdapter pkBluetoothAdapter = m_pkDevice.GetBluetoothAdapter();
		
		// adapter is null when Bluetooth is not supported
		if (pkBluetoothAdapter!=null)
		{
			if (pkBluetoothAdapter.isDiscovering())
			{
				pkBluetoothAdapter.cancelDiscovery();
			}
		}
	}
		
	private void SaveLastDeviceAddr(String szDeviceAddr)
	{
		SharedPreferences sharedPref = m_pkActivity.getSharedPreferences(PREF_FILE_NAME,Context.MODE_PRIVATE);		
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("DeviceAddr", szDeviceAddr);
		// commit writes synchronously, so the address is stored before OnConnectDeviceSucceed
		// runs.
		editor.commit();
	}
    /**
     * Receives both found-device and discovery-finished broadcasts, because RegisterReceiver
     * registers it once for each action.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice pkDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (null == pkDevice)
                {
                	 Log.e("BluetoothDialog","BT Broadcastreceiver receive null device ");
                	 return;
                }
              	// Devices without a name are dropped, so they are never reported, even with the
              	// filter off.
              	String szName = pkDevice.getName();
                if (null == szName)
                {
                	Log.e("BluetoothDialog","BT Broadcastreceiver receive null device name");
                	return;
                }
                
                // FIXME: filter name has magic string, and it maybe some other BT device 
                // like printer!
                if (true == m_bUseNameFilter)
                {
                	// The two tests differ in case handling: "MyBIKE" lowercases to "mybike" and
                	// matches, while "hc-05" fails the case-sensitive HC-05 test.
                	if (pkDevice.getName().toLowerCase().contains("bike") || pkDevice.getName().contains("HC-05"))
                		m_pkCallback.OnDeviceFound(pkDevice);
                }
                else
                {
                	m_pkCallback.OnDeviceFound(pkDevice);
               	Log.e("BluetoothDialog","No-Filter Device Found");
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            	
            	// After this, a new search must go through StartSearchingRemoteDevice to register
            	// the receiver again.
            	UnregisterReceiver();
                m_pkCallback.OnSearchFinished();
            }   
        }
    };
    
    private void RegisterReceiver()
    {
    	// The flag stops a second call from registering the receiver twice.
    	if (!m_bReceiverRegistered)
    	{
    		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        	m_pkActivity.registerReceiver(mReceiver, filter); // Don't forget to unregister during onDestroy
        	
        	filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        	m_pkActivity.registerReceiver(mReceiver, filter); // Don't forget to unregister during onDestroy
        	
        	m_bReceiverRegistered = true;
    	}
    }
    
    private void UnregisterReceiver()
    {
    	if (m_bReceiverRegistered)
    	{
    		 
    		try
    		{
    			// may throw IllegalArgumentException if the receiver is not registered
    			m_pkActivity.unregisterReceiver(mReceiver);
    		}
    		catch (Exception e)
    		{
    			Log.e("BikeDeviceBTBuilder","UnregisterReceiver Failed");	
    		}
    		// Cleared even when unregistering throws, so the next RegisterReceiver registers
    		// afresh.
    		m_bReceiverRegistered = false;
    	}
    }
    
	private Activity m_pkActivity = null;
	private BikeDeviceBT m_pkDevice = null;
    private Messanger m_pkMessanger = null;
    private IDeviceBTBuilderCallback m_pkCallback = null;
    /**
     * Retries left after a failed status; only ConnectLastDevice sets it, to 1.
     */
    private int m_iReconnectCount = 0;
    private String m_szConnectingDeviceAddr = ""; // address used for reconnect attempts
    private boolean m_bReceiverRegistered = false;
    
    private static boolean m_bUseNameFilter = true;
}
