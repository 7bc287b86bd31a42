/*
 * Manages one Bluetooth RFCOMM link to a bike sensor. InitDevice must run first to fetch the
 * adapter and create the Handler that reconnect polling posts to. ConnectRemoteDevice then starts
 * a worker thread that connects and opens the streams. The worker hands the input stream to a
 * BikeDataReceiveThread, sends a fixed frame three times, waits for a bike ID and then sends
 * keep-alives. GetEvent notices a dead receiver and starts StartReconnectTask, which retries every
 * 3000 ms through m_pkRunnableReconnect until the status becomes eBS_Connected.
 */
package taltarix.bike.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.UUID;

import taltarix.bike.BikeDataReceiveThread;
import taltarix.bike.IBikeDevice;
import taltarix.bike.OutputSensorEvent;
import taltarix.bike.SensorEventQueue;

public class BikeDeviceBT extends IBikeDevice {
	

	/**
	 * Service record UUID that ConnectRemoteDevice passes to
	 * createInsecureRfcommSocketToServiceRecord.
	 */
	public static final UUID m_uuidService =
	        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static final int USER_ENABLE_BT = 1; 
	/**
	 * Milliseconds the worker sleeps between keep-alive bytes once the bike ID has arrived.
	 */
	private static final int KEEP_ALIVE_INTERVAL = 1000;
	
	private BluetoothAdapter 	m_pkBlueToothAdapter 	= null;
	private BluetoothDevice 	m_pkRemoteDevice 		= null;
	private BluetoothSocket 	m_pkSocket 				= null;
	private OutputStream  		m_pkWriteStream 		= null;
	private InputStream 		m_pkReadStream 			= null;
	private Looper				m_pkMyLooper			= null;
	
	/**
	 * Set to true by the worker thread only after connect and both streams succeed; IsConnected
	 * reports it.
	 */
	private boolean m_bConnected = false;
	
	private SensorEventQueue   m_pkEventQueue = new SensorEventQueue();
	private BikeDataReceiveThread	m_pkReceiveThread = null;
	private OutputSensorEvent	m_pkNullEvent = new OutputSensorEvent();	
	
	/**
	 * Address of the last successful socket creation; reconnect attempts reuse it.
	 */
	private String				m_szLastConnectDeviceAddr = "";
	private boolean				m_bIsReconnecting = false;
	/**
	 * Lets the anonymous worker Runnable pass this device to the receive thread, since inside the
	 * Runnable "this" is the Runnable.
	 */
	private BikeDeviceBT		m_pkThisDevice = this;
	private boolean				m_bKeepAlive = true;
	
	/**
	 * GetDeviceStatus exposes the ordinal, so None=0, Init=1, NotSupport=2, Ready=3, Connected=4
	 * and ConnectFailed=5; reordering these values changes what callers receive.
	 */
	public enum EBTStatus 
	{
		eBS_None,
		eBS_Init,
		eBS_NotSupport,
		eBS_Ready,
		eBS_Connected,
		eBS_ConnectFailed,
	};
	
	private EBTStatus			m_eBTStatus = EBTStatus.eBS_None;
	
	
	public BikeDeviceBT()
	{
		// The Handler built in CreateHandler uses the no-argument constructor, which binds to the
		// current thread's Looper. When the object is built off the main thread, a Looper is
		// prepared here so that the Handler has one.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			
			if (null == m_pkMyLooper) {
				Looper.prepare();
				m_pkMyLooper = Looper.myLooper();
			}
			
		}
	}
	
	@Override
	public IBikeDevice.EDeviceTypeNo GetDeviceTypeNo() {
		return IBikeDevice.EDeviceTypeNo.BT;
	}
	
	private	void CreateHandler()
	{
		m_pkActionHandler = new Handler() {

		    @Override
		    public void handleMessage(Message msg) {
		    	super.handleMessage(msg);
		    }
		 
		};
	}
	
	public static int GetBluetoothRequestEnableCode() 
	{
		return USER_ENABLE_BT;
	}
	
	public BluetoothAdapter GetBluetoothAdapter()
	{	
			return m_pkBlueToothAdapter;
	}	

	/**
	 * Returns 0 when the adapter is enabled (status Ready), -1 with status NotSupport when the
	 * device has no adapter, and -2 when Bluetooth is off, leaving status at Init.
	 */
	public int InitDevice() 
	{
		int iResult = 0;
		m_eBTStatus=EBTStatus.eBS_Init;
		
		CreateHandler();
		
		m_pkBlueToothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		if (null == m_pkBlueToothAdapter) {
			m_eBTStatus = EBTStatus.eBS_NotSupport;
			iResult = -1;
		}
		else if (m_pkBlueToothAdapter.isEnabled()) {
			m_eBTStatus = EBTStatus.eBS_Ready;
		}
		else {
			iResult = -2;
		}
		

		return iResult;
	}


	Thread m_pkWorkerThread = null;

	
	@Override
	public void StopAll()
	{
		// The link is torn down first so that no worker or receiver is left running; queued events
		// and any pending reconnect callbacks are then cleared before the status is reset.
		DisconnectRemoteDevice();
		
		
		
		StopReconnectTask();
		ClearAllEvent();
		m_eBTStatus = EBTStatus.eBS_None;
		m_bConnected = false;
		
	}
	
	@Override
	public int GetTurnValue() {  
		// Returns 0 until a connection has created the receive thread.
		if (null== m_pkReceiveThread) {
			return 0;
		}
		
		return m_pkReceiveThread.GetTurnValue();
	}

	@Override
	public int GetSpeedValue() {  
		if (null== m_pkReceiveThread) {
			return 0;
		}

		return m_pkReceiveThread.GetSpeedValue();
	}
	
	@Override
	public int GetDeviceStatus() 
	{
		return m_eBTStatus.ordinal();
	}
	
	public EBTStatus GetDeviceEnumStatus()
	{
		return m_eBTStatus;
	}

	public String GetDeviceAddress() 
	{
		return m_szLastConnectDeviceAddr;
	}
	
	public void DisconnectRemoteDevice() 
	{
		// The worker is stopped first. Clearing m_bKeepAlive and interrupting ends its sleep
		// loops, closing the socket ends a connect still under way, and join() blocks the caller
		// until it has exited.
		if (null != m_pkWorkerThread) {
			try {
				m_bKeepAlive = false;
				m_pkWorkerThread.interrupt();
				BluetoothSocket pkSocket = m_pkSocket;
				// Only while the status is still Init can the worker be blocked in connect(), so
				// closing the socket here lets join() return instead of waiting for the connect
				// timeout.
				if (EBTStatus.eBS_Init == m_eBTStatus && null != pkSocket) {
					try {
						pkSocket.close();
					} catch (IOException e) {
						Log.v("MyDBG", "close bt socket failed.", e);
					}
				}
				m_pkWorkerThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_pkWorkerThread = null;
		}
		
		
		if (null != m_pkReceiveThread) {
			m_pkReceiveThread.Stop();
			
			// Polls every millisecond until the receiver reports it has stopped, so the streams
			// below are not closed underneath a running read.
			while (true != m_pkReceiveThread.IsStop()) {
				SystemClock.sleep(1);
			}
			
			m_pkReceiveThread = null;
		}
		
		if (null != m_pkWriteStream) {
				// Holds the same lock as SendMsg, so a write in progress finishes before the
				// stream is closed.
				synchronized (m_pkLock) {
					try {
						m_pkWriteStream.close();
					} catch (IOException e) {
						Log.e("MyDBG", "Close Bluetooth socket write stream failed.", e);
					}
					m_pkWriteStream = null;
				}
		}
		
		if (null != m_pkReadStream) {
			try {
				m_pkReadStream.close();
			} catch (IOException e) {
				Log.e("MyDBG", "Close Bluetooth socket read stream failed.", e);
			}
			m_pkReadStream = null;
		}
		
		try {
			if (null != m_pkSocket){
				m_pkSocket.close();
			}
		} catch (IOException e) {
			Log.v("MyDBG", "close bt socket failed.", e);
		}
		m_pkSocket = null;
	}
	

	byte[] m_arbtWriteUsbData = new byte[8];
	
	public void  SetConfig(int  iBaud , byte btDataBits, byte btStopBits, byte btParity, byte btFlowControl)
	{

		// The baud rate is packed little-endian into bytes 0 to 3. For example, 9600 (0x2580)
		// gives 0x80, 0x25, 0x00, 0x00, followed by the four line settings.
		m_arbtWriteUsbData[0]= (byte)iBaud;
		m_arbtWriteUsbData[1]= (byte)(iBaud>>8);
		m_arbtWriteUsbData[2]= (byte)(iBaud>>16);
		m_arbtWriteUsbData[3]= (byte)(iBaud>>24);
		m_arbtWriteUsbData[4]= btDataBits;
		m_arbtWriteUsbData[5]= btStopBits;
		m_arbtWriteUsbData[6]= btParity;
		m_arbtWriteUsbData[7]= btFlowControl;
		
		SendMsg(m_arbtWriteUsbData, 0,8);
	}
	
	/**
	 * Returns false only for an empty address, a null remote device or a failed socket creation.
	 * Otherwise it returns true as soon as the worker starts, and the real outcome appears later
	 * in m_eBTStatus and m_bConnected.
	 */
	public boolean ConnectRemoteDevice(String szDeviceAddr)
	{
		
		Log.v("BikeDeviceBT", "ConnectRemoteDevice() called.");
		
		// Any earlier worker, receiver and socket are shut down first, which can block this call
		// until the old worker exits.
		DisconnectRemoteDevice();
		
		// Clearing the ID makes the worker's wait loop below block until a new ID is set through
		// SetBikeID.
		m_szBikeID = "";
		m_bKeepAlive = true;
		
		m_eBTStatus = EBTStatus.eBS_Init;
		
		if ("".equals(szDeviceAddr)) {			
			m_eBTStatus = EBTStatus.eBS_ConnectFailed;
			Log.v("MyDBG", "Empty BT Device Name.");			
			return false;					
		}			
		m_pkRemoteDevice = m_pkBlueToothAdapter.getRemoteDevice(szDeviceAddr);
			
		if (null == m_pkRemoteDevice) {
			m_eBTStatus = EBTStatus.eBS_ConnectFailed;
			Log.v("MyDBG", "retrieve null device .");			
			return false;
		}


		boolean bSucceed = true;
		Log.e("@@@@@@@@@@@@@@@@@", "Start Connect BT Device");
		
		try {
				m_pkSocket = m_pkRemoteDevice.createInsecureRfcommSocketToServiceRecord(m_uuidService);
			}catch (IOException e) {
				e.printStackTrace();
				Log.e("BikeDeviceBT", "Insecure CreateRfcommSocketToServiceRecord() Failed");
				m_eBTStatus = EBTStatus.eBS_ConnectFailed;
				return false;
			}
		
		
		m_szLastConnectDeviceAddr = szDeviceAddr;
		
		
		// All blocking socket I/O runs on this thread, so the caller, which may be the Handler's
		// thread during reconnects, is not held up by connect().
		m_pkWorkerThread = new Thread(new Runnable() {
			@Override
			public void run() {
	
		boolean  bSucceed= true;
				
		try
		{
			Log.v("MyDBG", "===== Start Connect");;
			Log.v("MyDBG", "11111111111  Begin Socket Connection.");
			m_pkSocket.connect();
		}
		catch (IOException e) {
			Log.e("MyDBG", "Connect bluetooth socket failed.", e);
			bSucceed = false;
		}
		
		Log.v("MyDBG", "===== After Connect");;
		
		if (true== bSucceed) {
			try {
				m_pkWriteStream = m_pkSocket.getOutputStream();	
				m_pkReadStream = m_pkSocket.getInputStream();
			} catch (IOException e) {
				Log.e("MyDBG", "Create socket stream failed.", e);
				bSucceed = false;
			}
		}
		
		// On any failure both streams and the socket are closed and nulled, so SendMsg and
		// DisconnectRemoteDevice see a clean state.
		if (!bSucceed) {
			if (m_pkWriteStream != null) {
				try {
					m_pkWriteStream.close();
				} catch (IOException e) {
					Log.e("MyDBG", "Close Bluetooth socket stream failed.", e);
				} 
				m_pkWriteStream = null;
			} 
			if (m_pkReadStream != null) {
				try {
					m_pkReadStream.close();
				} catch (IOException e) {
					Log.e("MyDBG", "Close Bluetooth socket stream failed.", e);
				} 
				m_pkReadStream = null;
			} 
			
			try {
				if (null != m_pkSocket){
					m_pkSocket.close();
				}
			} catch (IOException e) {
				Log.e("MyDBG", "Close Bluetooth socket failed.", e);
			}
			m_pkSocket = null;
		}
		
		
		if (bSucceed) {
			Log.v("MyDBG","Connect bluetooth device succeed!!!!!!!!!!!!!!.");
		}
		else {
			Log.v("MyDBG","Connect bluetooth device failed!!!!!!!!!!!!!!.");			
		}
		
		// The receive thread is started before status turns Connected, so GetEvent never sees
		// Connected with a null receiver from this path.
		if (bSucceed) {
			m_bConnected = true;
			m_pkReceiveThread = new BikeDataReceiveThread("receiver", m_pkReadStream, m_pkThisDevice );
			m_pkReceiveThread.start();
			m_eBTStatus = EBTStatus.eBS_Connected;
			
			
			// Fixed five-byte frame, written three times in a row once the streams are open.
			byte[] arbtBuffer = new byte[5];
			arbtBuffer[0] = (byte)0x80;
			arbtBuffer[1] = 0x51;
			arbtBuffer[2] = 0x51;
			arbtBuffer[3] = 0x51;
			arbtBuffer[4] = (byte)0xFA;
			
			SendMsg(arbtBuffer, 0,5);
			SendMsg(arbtBuffer, 0,5);
			SendMsg(arbtBuffer, 0,5);
			
			
			// wait until the receive thread reports the bike ID
			try {
				// If interrupted here (by DisconnectRemoteDevice), keep-alive is turned off so the
				// loop below is skipped.
				while (m_szBikeID.length() == 0) {
					
					Thread.sleep(100);					
				}
			} catch (InterruptedException e) {
				m_bKeepAlive = false;
				Log.v("MyDBG", "InterruptedException");;
			}
			

			if (m_bKeepAlive) {
			
				byte[] arbtMessage = new byte[1];
				
				arbtMessage[0] = 'A';
				
				try {
					// Sends one 'A' byte per interval until DisconnectRemoteDevice clears
					// m_bKeepAlive or interrupts the sleep.
					while (m_bKeepAlive) {
						Thread.sleep(KEEP_ALIVE_INTERVAL);
						SendMsg(arbtMessage, 0, 1);
					}
				} catch (InterruptedException e) {
					Log.v("MyDBG", "InterruptedException");;
				}
			}
			
		}
		else {
			m_bConnected = false;
			m_eBTStatus = EBTStatus.eBS_ConnectFailed;
		}
			}
		});
		
		m_pkWorkerThread.start();
				      
		return bSucceed;
	}

	@Override
	public void SendMsg(byte[] arbtBuffer, int iBufferOffset, int iLength) 
	{
		// Calls made before the worker opens the stream, or after disconnect, are logged and
		// dropped.
		if (m_pkWriteStream == null) {
			Log.e("BikeDeviceBT", "SendMsg() error, WriteStream = null!!!!");
			return;
		}
			// Serializes writes between the worker's keep-alive, callers' SendMsg and the stream
			// close in DisconnectRemoteDevice.
			synchronized (m_pkLock) {
				
				try {
					
					byte[] pSend =new byte[iLength];
					
					for (int i = 0; i < iLength; i++) {
						pSend[i] = arbtBuffer[iBufferOffset + i];
					}
					
					m_pkWriteStream.write(arbtBuffer, iBufferOffset, iLength);
					
				} catch (IOException e) {
					Log.v("MyDBG", "Send BT Msg Error.");;					
				}
			}
	}
	

	/**
	 * Builds an 11-byte frame: three header bytes, then four pairs. Each pair is a random table
	 * index from 0 to 30 and that table byte XORed with one of four random question bytes in the
	 * range 1 to 126.
	 */
	public static void SendIDRequest() 
	{
		
		// XOR key table (placeholder values)
		byte[] arbtXORTable = new byte[32];
		
		int iRandomNo = 0;

		byte[] arbtQuestion = new byte[4];
		
		arbtQuestion[0] = (byte)(Math.random() * (127-1) + 1);
		arbtQuestion[1] = (byte)(Math.random() * (127-1) + 1);
		arbtQuestion[2] = (byte)(Math.random() * (127-1) + 1);
		arbtQuestion[3] = (byte)(Math.random() * (127-1) + 1);
		
		byte[] arbtBuffer = new byte[11];
		
		arbtBuffer[0] = 0x43;
		arbtBuffer[1] = 0x04;
		arbtBuffer[2] = 0x00;

		
		for (int i = 0; i < 4; i++) {
			
			iRandomNo = (int)(Math.random() * 31);
			arbtBuffer[3 + i * 2]= (byte)(iRandomNo);
			arbtBuffer[4 + i * 2] = (byte)(arbtXORTable[iRandomNo] ^ arbtQuestion[i]);
		}
		
	}
	
	@Override
	public void SetBikeID(String szBikeID) 
	{
		m_szBikeID = szBikeID;
	}
	
	@Override
	public String GetBikeID() 
	{
		return m_szBikeID;
	}

	@Override
	public boolean IsAlive() 
	{
		// A device counts as alive only when a receiver exists, reports no error and reports
		// itself running.
		if (m_pkReceiveThread == null) {
			Log.v("BikeDeviceBT", "IsAlive() no receive thread found");
			return false;
		}
		else if (m_pkReceiveThread.HasError()) {
			Log.v("BikeDeviceBT", "IsAlive() receive thread has error");
			return false;
		}
		else if (m_pkReceiveThread.IsAlive() != true) {
			Log.v("BikeDeviceBT", "IsAlive() receive thread is dead");
			return false;
		}
		return true;
	}
	

	private void SendMQ1()
	{
		byte[] arbtOKQuestion = new byte[5];

		Log.v("BikeDeviceBT", "Sending Q1 Msg");

		arbtOKQuestion[0] = (byte)0x80;
		arbtOKQuestion[1] = 0x4D;
		arbtOKQuestion[2] = 0x4D;
		arbtOKQuestion[3] = 0x4D;
		arbtOKQuestion[4] = (byte)0xFA;

		SendMsg(arbtOKQuestion, 0, arbtOKQuestion.length);
	}
	
	@Override
	public OutputSensorEvent GetEvent(int iGroup)
	{
		// When status is Connected but the receiver is dead and no reconnect is under way, status
		// is set to ConnectFailed and a reconnect starts. The null event is returned for that
		// call.
		if (null == m_pkReceiveThread) {
			return m_pkNullEvent;
		}
		else if ((EBTStatus.eBS_Connected == m_eBTStatus) &&
				(!IsAlive()) &&
				(false == IsReconnecting())) {
			m_eBTStatus = EBTStatus.eBS_ConnectFailed;
			StartReconnectTask();
			return m_pkNullEvent;
		}

		return m_pkReceiveThread.GetEvent(iGroup);
	}

	@Override
	public void ClearAllEvent()
	{
		m_pkEventQueue.SetEmpty();
	}
	
	@Override
	public boolean IsConnected() 
	{
		return m_bConnected;
	}

	public int GetEventCount()
	{
		return m_pkEventQueue.GetEventCount();
	}
	
	private static Timer	m_pkTimer = null;
	
	private boolean  IsReconnecting() 
	{
		return m_bIsReconnecting;
	}
	
	
	public void StartReconnectTask() 
	{
		
		// Without a previously used address there is nothing to reconnect to.
		if ("" == m_szLastConnectDeviceAddr) {
			return;
		}
		
		if (m_pkTimer != null) 
		{
			m_pkTimer.cancel();
			m_pkTimer = null;
		}
		
		Log.v("BikeDeviceBT", "StartReconnectTask() called");
		
		m_bIsReconnecting = true;
		
		// The first attempt runs synchronously here, and the Runnable then checks its result after
		// 3000 ms.
		if (ConnectRemoteDevice(m_szLastConnectDeviceAddr)) {
		
				m_pkActionHandler.postDelayed(m_pkRunnableReconnect, 3000);
		
		}

		
	}	

	/**
	 * Re-posts itself every 3000 ms: it stops on Connected, starts a new attempt on ConnectFailed,
	 * and otherwise keeps waiting while status is still Init.
	 */
	private Runnable m_pkRunnableReconnect = new Runnable() 
	{
	    @Override
	    public void run() 
	    {
	       

	    	if (EBTStatus.eBS_Connected == m_eBTStatus) 
	    	{
	    		Log.v("BikeDeviceBT", "Reconnect succeed, stop reconnection task");
	    		StopReconnectTask();
	    	}
	    	else if (EBTStatus.eBS_ConnectFailed == m_eBTStatus) 
	    	{
	    		if (ConnectRemoteDevice(m_szLastConnectDeviceAddr)) {
	    			
	    			Log.v("BikeDeviceBT", "Reconnect Failed, try again");
					m_pkActionHandler.postDelayed(m_pkRunnableReconnect, 3000);
	    		}
	    		else {
	    			Log.e("BikeDeviceBT", "Reconnection Process Error");
	    		}
	    		     	
	    		
	    	} else {
	    		Log.v("BikeDeviceBT", "Still waiting reconnection result");
	    		m_pkActionHandler.postDelayed(m_pkRunnableReconnect, 3000);

	    	}
	    }
	    
	};

	/**
	 * Removing every callback on the Handler cancels any pending m_pkRunnableReconnect, and the
	 * flag reset lets GetEvent start a new task later.
	 */
	private void StopReconnectTask () {
		
		if (m_pkTimer != null) 
		{
			m_pkTimer.cancel();
			m_pkTimer = null;
		}
		
  		if (m_pkActionHandler != null) {
			m_pkActionHandler.removeCallbacksAndMessages(null);
		}
  		
		m_bIsReconnecting = false;
		
	}
	
	/**
	 * Created in InitDevice; StartReconnectTask and the reconnect Runnable post to it, so
	 * InitDevice must run before a reconnect can be scheduled.
	 */
	private Handler					m_pkActionHandler = null;
	private Object    				m_pkLock = new Object();
	private String					m_szBikeID = "";

}
