/*
 * Activity that takes the user from enabling Bluetooth to a connected bike device, acting as the
 * builder's callback. The builder, device and run flags are static and survive the activity being
 * recreated; Prepare resets them before a new session, and Clear tears the builder down. onCreate
 * builds the UI by resource name from the resource-owning activity, and onResume runs StartBuild
 * once per Prepare. Builder callbacks then move a ViewFlipper between the discovering, retry,
 * device list and connecting views. The enable-request result is stored in onActivityResult and
 * forwarded in onResume, and on success or failure the activity sets a result code and finishes.
 */
package taltarix.bike.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.util.ArrayList;

import taltarix.infrastructure.UIUtility;

public class BluetoothDialog extends Activity implements IDeviceBTBuilderCallback {
	    public static final int COMMAND_START_SEARCH = 1;
	    
	    static private final int CHILD_DISCOVERING = 1;
	    static private final int CHILD_DISCOVER_AGAIN = 2;
	    static private final int CHILD_DEVICE_LIST = 3;
	    static private final int CHILD_CONNECTING = 4;
	    
	    private ViewFlipper mViewSwitcher;
	    private Button mBtnOpen;
	    private Button mBtnSearchAgain;
	    private BluetoothDeviceListAdapter mBTDeviceListAdapter;
	    private ArrayList<BluetoothDevice> mRemoteDeviceList = new ArrayList<BluetoothDevice>();
	    
		/**
		 * onCreate creates the device and builder only when these are null, so a recreated
		 * activity keeps the same connection attempt.
		 */
		private static BikeDeviceBTBuilder m_pkDeviceBuilder = null;
		private static BikeDeviceBT m_pkDeviceBT = null;
		/**
		 * Set once StartBuild has run, so later resumes and recreations do not restart the
		 * sequence until Prepare clears it.
		 */
		private static boolean m_bExecuted = false; 
		private static boolean m_bConnected = false;
		private static boolean m_bSkipLastDevice = false;
		private static boolean m_bUseNameFilter = true;
		
		static public BikeDeviceBT GetDevice()
		{
			return m_pkDeviceBT;
		}
		/**
		 * The flag is read when onCreate constructs a builder, and Prepare nulls the old one so
		 * that a new builder is built.
		 */
		static public void Prepare(boolean bUseNameFilter)
		{
			m_bUseNameFilter = bUseNameFilter;
			Prepare();
		}
		/**
		 * Drops the references without calling OnDestroy, so Clear should come first if a builder
		 * may still hold a receiver or pending checks.
		 */
		static public void Prepare()
		{
			m_pkDeviceBT = null;
			{
				m_pkDeviceBuilder = null;
			}
			m_bExecuted = false;
			m_bConnected = false;
		}
		
		static public void Clear()
		{
			{
				if (null != m_pkDeviceBuilder)
				{
					m_pkDeviceBuilder.OnDestroy();
					m_pkDeviceBuilder = null;
				}
			}
		}
		
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        Log.e("BlueToothDialog", "********* onCreate() Called **********");
	        
	            if (m_pkDeviceBT==null)
	            {
	            	m_pkDeviceBT = new BikeDeviceBT();
	            }
	            if (m_pkDeviceBuilder==null)
	            {
	            	m_pkDeviceBuilder = new BikeDeviceBTBuilder(m_bUseNameFilter);
	            }            
	            // Rebinds the builder to this instance, so callbacks and shared preferences go
	            // through the live activity.
	            m_pkDeviceBuilder.SetActivity(this,this);	            
	        
	        // Resources are looked up by name in the resource owner's package, so every named
	        // layout, id and string used below must exist there.
	        Activity pkMainActivity = UIUtility.GetResOwnerActivity();
	        
		{
	        	Resources pkResource = pkMainActivity.getResources();
	        	String szPackageName = pkMainActivity.getPackageName();
	        	
	        	// Inflate this data into the layout
	        	int resID = pkResource.getIdentifier("libbtandroid_dialog", "layout", szPackageName);
	        	View pkView = pkMainActivity.getLayoutInflater().inflate(resID, null);
	        	
	        	setContentView(pkView);
	        	
	        	resID = pkResource.getIdentifier("libbtandroid_view_switcher", "id", szPackageName);
	        	mViewSwitcher = (ViewFlipper)findViewById(resID); 
	        	
	        	resID = pkResource.getIdentifier("libbtandroid_btn_open", "id", szPackageName);
	        	mBtnOpen =  (Button) findViewById(resID);
	            mBtnOpen.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	m_pkDeviceBuilder.LaunchEnableBTActivity();
	                }
	            });
	            
	            resID = pkResource.getIdentifier("libbtandroid_btn_search_again", "id", szPackageName);
	        	mBtnSearchAgain =  (Button) findViewById(resID);
	            mBtnSearchAgain.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                    doDiscovery();
	                }
	            });
	            
	            resID = pkResource.getIdentifier("libbtandroid_devicelist_item", "layout", szPackageName);
	            mBTDeviceListAdapter = new BluetoothDeviceListAdapter(this, resID);
	            // Read before any connection is made, so the label marks the address saved by an
	            // earlier session.
	            mBTDeviceListAdapter.SetLastConnectedDeviceAddress(m_pkDeviceBuilder.GetLastDeviceAddr());
	            resID = pkResource.getIdentifier("libbtandroid_last_use", "string", szPackageName);
	            mBTDeviceListAdapter.SetLastConnectedString(getString(resID));
	            resID = pkResource.getIdentifier("devicelist_item_icon", "id", szPackageName);
	            mBTDeviceListAdapter.SetItemIconResourceID(resID);
	            resID = pkResource.getIdentifier("devicelist_item_name", "id", szPackageName);
	            mBTDeviceListAdapter.SetItemTextResourceID(resID);
	            
	            resID = pkResource.getIdentifier("libbtandroid_device_list", "id", szPackageName);
	            ListView deviceListView = (ListView) findViewById(resID);
	            deviceListView.setAdapter(mBTDeviceListAdapter);
	            deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	                @Override
	                public void onItemClick(AdapterView<?> parent, View view,
	                        int position, long id) {
	                	// Discovery is cancelled before connecting. The position indexes
	                	// mRemoteDeviceList, which stays aligned with the adapter because
	                	// OnDeviceFound and doDiscovery add to and clear both together.
	                	m_pkDeviceBuilder.CancelDiscovery();
	                        mViewSwitcher.setDisplayedChild(CHILD_CONNECTING); // Connecting
	            		BluetoothDevice pkRawDevice = mRemoteDeviceList.get(position);
	                	m_pkDeviceBuilder.ConnectDevice(pkRawDevice.getAddress());

	                }

	            });
	            
	            // for change device command
	            int iSkipLastDevice = 0;
				Intent pkIntent = getIntent();        
		        // A non-zero skip_last_device extra makes OnEnableBTGranted go straight to
		        // discovery instead of ConnectLastDevice.
		        iSkipLastDevice = pkIntent.getIntExtra("skip_last_device", 0);
	            if (iSkipLastDevice!= 0)
	            {
	            	m_bSkipLastDevice = true;
	            }
	            else
	            {
	            	m_bSkipLastDevice = false;
	            }
		}
	    }
	    
	    Thread m_pkWorkerThread = null;
	    
	    @Override
	    protected void onStart()
		{
	    	super.onStart();
	    	Log.e("BlueToothDialog", "********* onStart() Called **********");
	    	
	    	m_bStart = true;
		}
	    
	   @Override
	   protected void onResume()
		{
		    	super.onResume();
				
		    	Log.e("BlueToothDialog", "********* onResume() Called **********");
		    	
		    	// The enable result is forwarded here rather than in onActivityResult, so the
		    	// callback, which changes views and may finish, runs once the activity is resumed.
		    	if (m_bHasActivityResult)
		    	{
		    		m_bHasActivityResult = false;
		    		m_pkDeviceBuilder.OnActivityResult(this.m_iRequestCode, this.m_iResultCode, (Intent)this.m_objData);
		    	}		   
		    	else
		    	{		    		
		    		 if (!m_bExecuted)
		    	        {
		    	            m_bExecuted = true;
		    	            
		    	        	Log.e("BlueToothDialog", "Do StartBuild ");
		    	            {
		    	                m_pkDeviceBuilder.StartBuild(m_pkDeviceBT);
		    	            }
		    	    }
		    	}
		    
	    }
	    
	    @Override
	    protected void onDestroy()
    	    {
    	        super.onDestroy();
    	        Log.e("BlueToothDialog", "********* onDestroy() Called **********");
    	    }	    	    
	    
	    @Override
	    public void onStop()
	    {
	    	super.onStop();
	    	m_bStart = false;
	    	Log.e("BlueToothDialog", "********* onStop() Called **********");
	    }	    
	    
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
   	    {
	    	super.onActivityResult(requestCode, resultCode, data);
   	    	 
   	    	// handled in onResume
   	    	m_bHasActivityResult = true;
   	    	// Stored for onResume, which passes these values to the builder's OnActivityResult and
   	    	// clears the flag.
   	    	m_iResultCode = resultCode;
   	    	m_iRequestCode = requestCode;
   	    	m_objData = data;
   	    }
	    
	    /**
	     * Start device discover with the BluetoothAdapter
	     */
	    private void doDiscovery() {
	        // Both lists are cleared together so list positions keep matching device entries.
	        mRemoteDeviceList.clear();
	        mBTDeviceListAdapter.clear();
	        mViewSwitcher.setDisplayedChild(CHILD_DISCOVERING); // Switch to 'Discovering' button

	        m_pkDeviceBuilder.StartSearchingRemoteDevice();

	    }	    
	    
	    private void SetupSwitchToUSBButton(String szButtonID,Resources pkResource,String szPackageName)
	    {
        	int resID;
        	
        	resID = pkResource.getIdentifier(szButtonID, "id", szPackageName);
        	Button mBtnSwitch =  (Button) findViewById(resID);
	    	mBtnSwitch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) 
                {	                	
                	Log.v("BluetoothDialog", "Switch to USB Mode");
                	SetResult(11, null);
					
					if (null != m_pkDeviceBuilder)
					{
						m_pkDeviceBuilder.Abandon();
					}										
					
					finish();
                }
            });			
	    }
		@Override
		public void OnError(int iErrorCode) {
			Log.v("BluetoothDialog", "OnError()");
			// Result code 13 is also used when enabling is denied. The builder is torn down before
			// finishing so its receiver and discovery do not outlive the activity.
			SetResult(13, null);
			m_pkDeviceBuilder.OnDestroy();
			finish();		
		}

		@Override
		public void OnNeedEnableBT() {
			Log.v("BluetoothDialog", "OnNeedEnableBT()");
		}	
		
		@Override
		public void OnEnableBTDenied() {
			Log.v("BluetoothDialog", "OnEnableBTDenied()");
			SetResult(13, null);
			m_pkDeviceBuilder.OnDestroy();
			finish();
		}

		@Override
		public void OnEnableBTGranted() {
			Log.v("BluetoothDialog", "OnEnableBTGranted()");
			mViewSwitcher.setDisplayedChild(CHILD_DISCOVERING);
  			// Both paths show the discovering view first, and a failed last-device connection also
  			// falls back to doDiscovery.
  			if (m_bSkipLastDevice)		
  			{
  				doDiscovery();
  			}
  			else
			{
  				m_pkDeviceBuilder.ConnectLastDevice();
			}			
		}

		@Override
		public void OnConnectLastDeviceSucceed() {
			m_bConnected = true;
			Log.v("BluetoothDialog", "OnConnectLastDeviceSucceed()");
			// Marks the saved address, which is the one just tried, as paired before finishing.
			mBTDeviceListAdapter.SetPairedDeviceAddress(m_pkDeviceBuilder.GetLastDeviceAddr());
			mBTDeviceListAdapter.notifyDataSetChanged();
			// Result code 3 marks success on both connection paths; the device stays reachable
			// through the static GetDevice.
			SetResult(3, m_pkDeviceBT);
			m_pkDeviceBuilder.OnDestroy();
			finish();			
		}

		@Override
		public void OnConnectLastDeviceFailed() {
			Log.v("BluetoothDialog", "OnConnectLastDeviceFailed()");
			doDiscovery();
		}

		@Override
		public void OnDeviceFound(BluetoothDevice pkDevice) {
			Log.v("BluetoothDialog", "OnDeviceFound()");
			mBTDeviceListAdapter.add(pkDevice.getAddress());
			mRemoteDeviceList.add(pkDevice);
			// Each found device switches to the list, so the list appears as soon as the first
			// match arrives.
			mViewSwitcher.setDisplayedChild(CHILD_DEVICE_LIST); // Device List View
		}

		@Override
		public void OnSearchFinished() {
			Log.v("BluetoothDialog", "OnSearchFinished()");
			 // Only a search that found nothing shows the retry view; otherwise the list stays up.
			 if (mBTDeviceListAdapter.getCount() == 0) {
	            	mViewSwitcher.setDisplayedChild(CHILD_DISCOVER_AGAIN); // Discover Again Button
	            }
		}

		@Override
		public void OnConnectDeviceSucceed() {
			m_bConnected = true;
			Log.v("BluetoothDialog", "OnConnectDeviceSucceed()");
			mBTDeviceListAdapter.SetPairedDeviceAddress(m_pkDeviceBuilder.GetLastDeviceAddr());
			mBTDeviceListAdapter.notifyDataSetChanged();
			SetResult(3, m_pkDeviceBT);
			m_pkDeviceBuilder.OnDestroy();
			finish();
		}

		@Override
		public void OnConnectDeviceFailed() {
			Log.v("BluetoothDialog", "OnConnectDeviceFailed()");
			// Returns to the list, which still holds the earlier results, so the user can pick
			// again.
			mViewSwitcher.setDisplayedChild(CHILD_DEVICE_LIST); // Device List View
		}		
   	    /**
   	     * Sends back the intent that started this activity as the result data, with the given
   	     * code.
   	     */
   	    private void SetResult(int iResultCode,BikeDeviceBT pkDevice)
   	    {
	    	Intent pkIntent = getIntent();        	    	
	    	setResult(iResultCode,pkIntent);
   	    }
   	    
   	    private boolean m_bStart = false;
   	    private boolean m_bHasActivityResult = false;
   	    private int m_iResultCode = 0;
   	    private int m_iRequestCode = 0;
   	    private Object m_objData = null;
}
