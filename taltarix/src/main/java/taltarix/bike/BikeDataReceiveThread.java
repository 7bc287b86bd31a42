/*
 * Reads bytes from a bike device's input stream on its own thread, splits them into delimited
 * frames, and turns each frame into turn samples, a speed value, a bike ID reply or button press
 * and release events. run calls Update, which calls Receive; Receive collects frame bytes and
 * hands each closed frame to ResolvePackage. Results are left in fields and in a SensorEventQueue
 * that other threads read through GetTurnValue, GetSpeedValue and GetEvent. IsAlive reports
 * whether a frame closed within the last 30 seconds, and Stop asks the loop to end, after which
 * IsStop turns true.
 */
package taltarix.bike;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class BikeDataReceiveThread extends Thread {
	/**
	 * Receive moves between ePS_None, where it waits for a start byte, and ePS_Reading, where it
	 * stores payload bytes until the end byte.
	 */
	public enum EPackageState {
		ePS_None,
		ePS_ParseHead,
		ePS_Reading,	
	}
	
	/**
	 * A null stream makes Receive return at once on every pass, so the thread only sleeps. Taking
	 * the current tick here gives IsAlive a 30-second window from construction before any frame
	 * has to arrive.
	 */
	public BikeDataReceiveThread(String sName, InputStream pkReadStream, IBikeDevice pkDevice) {
		super(sName);
		m_pkReadStream = pkReadStream;
		for (int i = 0; i < 8; ++i) {
			m_arbButtonState[i] = 0;
		}
		for (int i = 0; i < TURN_VALUE_COUNT; ++i) {
			m_ariTurnValue[i] = 0;
		}
		m_pkDevice = pkDevice;
		m_lLastReceiveTick = SystemClock.uptimeMillis();
	}

	/**
	 * Pause in milliseconds between read passes; a new value applies from the next sleep.
	 */
	public void SetSleepTick(long lTick) {
		m_lSleepTick = lTick;
	}
	private long m_lSleepTick = 1;
	/**
	 * The stop flag is checked only between passes, so a pass blocked in read delays stopping
	 * until data, end of stream or an IOException arrives. An interrupt is only printed and does
	 * not end the loop.
	 */
	public void run() {
		while (false == m_bShouldStop) {
			Update();
			
			try
			{
				BikeDataReceiveThread.sleep(m_lSleepTick);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Set only after the loop has exited, so IsStop turning true means no further reads or
		// events will come from this thread.
		m_bIsStop = true;
	}
	
	public boolean HasError() {
		return m_bHasError;
	}
	
	/**
	 * Sets the flag, then blocks the calling thread for one second so the loop can see it. It
	 * returns after that second whether or not the loop has ended; IsStop tells which.
	 */
	public void Stop() {
		m_bShouldStop = true;
		
		SetSleepTick(1000);
		
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public boolean IsStop() {
		return m_bIsStop;
	}
	
	/**
	 * Integer mean of the last three turn samples, truncated: samples 10, 20 and 31 give 61 / 3 =
	 * 20. Until three turn frames have arrived, the zeroed slots pull the mean down.
	 */
	public int GetTurnValue() {
		int iSum = 0;
		for (int k = 0; k < TURN_VALUE_COUNT; ++k) {
			iSum += m_ariTurnValue[k];
		}
		return iSum / TURN_VALUE_COUNT;
	}
	
	public int GetSpeedValue() {
		return m_iSpeedValue;
	}
	
	public boolean IsAlive() {
		long lNow = SystemClock.uptimeMillis();
		// Pulls back a stored tick that lies ahead of now, so the difference below starts from the
		// present.
		if (lNow < m_lLastReceiveTick) {
			m_lLastReceiveTick = lNow;
		}
		if (lNow - m_lLastReceiveTick > 30000) {
			Log.e("BTReceiveThread", "IsAlive() false, no msg received over 30 second");
			return false;
		}
		return true;
	}
	/**
	 * Each call pops at most one event. A non-null event is copied into the single m_pkTempEvent,
	 * so the returned object is the same on every call and is overwritten by the next one. When
	 * the queue is empty, the shared m_pkNullEvent comes back instead.
	 */
	public OutputSensorEvent GetEvent(int iGroup) {
		SensorEvent pkSensorEvent = m_pkEventQueue.Pop();
		
		if (pkSensorEvent == null) {
			return m_pkNullEvent;
		}

		Log.d("", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! " + pkSensorEvent.m_szContent+ "!!!!!!!!!!!!!!!!!!!");

		m_pkTempEvent.CopyFrom(pkSensorEvent);
		m_pkTempEvent.m_bValid = true;
		return m_pkTempEvent;
	}
	
	private void Update() {
		Receive();
	}
	
	private void Receive() {
		if (m_pkReadStream == null) {
			return;
		}
		
		int iActualReadSize = 0;
		
		try {
			// A return of -1 at end of stream is treated like an empty read. No error flag is set,
			// so the loop keeps polling every sleep tick.
			iActualReadSize = m_pkReadStream.read(m_arbtTempBuffer, 0, MAX_SENSOR_PACKAGE_SIZE);

			if (iActualReadSize > 0) {
				m_bHasDataReceived = true;
			}
			
			if (iActualReadSize <= 0) {
				return;
			}
		} catch (IOException e) {
			Log.e("BTReceiveThread", "Receive BT msg Exception");
			// Any read failure ends the thread and leaves HasError true for the owner to see.
			m_bHasError = true;
			m_bShouldStop = true;
			return;
		}
		
		// packages are framed by 0x80 (start) and 0xfa (end)
		for (int iReadPos = 0; iReadPos < iActualReadSize; ++iReadPos) {
			// The frame state and write count persist across calls, so a frame may span several
			// reads. For example, bytes 80 50 01 02 fa leave 50 01 02 in the package buffer with a
			// count of 3 when the fa is reached.
			if (EPackageState.ePS_Reading == m_ePackageState) {
				// ResolvePackage must run before the count is reset, because it uses
				// m_iPackageWriteBytes as the payload length.
				if (0xfa == (m_arbtTempBuffer[iReadPos] & 0xff)) {	
					ResolvePackage();
					m_iPackageWriteBytes = 0;
					m_ePackageState = EPackageState.ePS_None;
				} else if (m_iPackageWriteBytes < m_arbtPackageBuffer.length) {
					m_arbtPackageBuffer[m_iPackageWriteBytes] = m_arbtTempBuffer[iReadPos];
					m_iPackageWriteBytes++;
				} else {
					// A payload longer than the buffer is dropped whole, and the next 0x80 starts
					// over.
					m_iPackageWriteBytes = 0;
					m_ePackageState = EPackageState.ePS_None;
				}
			} else if (EPackageState.ePS_None == m_ePackageState) {
				// Bytes outside a frame are discarded. The start byte itself is not stored, so
				// payload index 0 is the type byte.
				if (0x80 == (m_arbtTempBuffer[iReadPos] & 0xff)) {
					m_ePackageState = EPackageState.ePS_Reading;
				}
			} 
		}
	}
	
	public boolean HasDataReceived() {
		return m_bHasDataReceived;
	}
	/**
	 * Last reported state per button, 0 or 1; index 0 holds button 1. Used so events fire only on
	 * changes.
	 */
	private byte[] m_arbButtonState = new byte[8];
	private void ResolvePackage() {
		SensorEvent pkEvent = null;
		// The tick is refreshed before the empty check, so even an empty 80 fa frame keeps IsAlive
		// true.
		m_lLastReceiveTick = SystemClock.uptimeMillis();
		// An empty frame has no type byte; the buffer still holds the last frame's.
		if (0 == m_iPackageWriteBytes) {
			return;
		}
		
		// The type byte is compared as a signed byte; every type constant here is below 0x80, so
		// the sign does not matter.
		if (0x41 == m_arbtPackageBuffer[0]) {
			m_szTurnValue = "";
			// Bytes after the type go into the current ring slot, and the index wraps 0, 1, 2, 0.
			// For example, payload 41 01 05 stores 1 * 128 + 5 = 133.
			m_ariTurnValue[m_iTurnValueIndex] = ConvertToInteger(m_arbtPackageBuffer, 1, m_iPackageWriteBytes - 1);
			m_iTurnValueIndex = (m_iTurnValueIndex + 1) % TURN_VALUE_COUNT;			
		} else if (0x50 == m_arbtPackageBuffer[0]) {
			// A speed frame replaces the previous value; no average is kept.
			m_iSpeedValue = ConvertToInteger(m_arbtPackageBuffer, 1, m_iPackageWriteBytes - 1);
		} else if (0x53 == m_arbtPackageBuffer[0]) {
			// ignored
		} else if (0x4d == m_arbtPackageBuffer[0]) {
			// The ID bytes are pushed as an event for GetEvent callers, a fixed framed "MMM" reply
			// is sent three times through the device, and then the device records the ID.
			String szBikeUniqueID = ConvertToString(m_arbtPackageBuffer, 1, m_iPackageWriteBytes - 1);
			pkEvent = new SensorEvent();
			pkEvent.m_eEventID = IBikeDevice.ESensorEventID.eSE_UniqueID.ordinal();
			pkEvent.m_szContent = szBikeUniqueID;
			m_pkEventQueue.Push(pkEvent);
			byte[] arbtOK = new byte[5];
			arbtOK[0] = (byte)0x80;
			arbtOK[1] = (byte)'M';
			arbtOK[2] = (byte)'M';
			arbtOK[3] = (byte)'M';
			arbtOK[4] = (byte)0xFA;
			m_pkDevice.SendMsg(arbtOK, 0, arbtOK.length);
			m_pkDevice.SendMsg(arbtOK, 0, arbtOK.length);
			m_pkDevice.SendMsg(arbtOK, 0, arbtOK.length);
			m_pkDevice.SetBikeID(szBikeUniqueID);
		} 
		else if(0x58 == m_arbtPackageBuffer[0] || 0x3A == m_arbtPackageBuffer[0] || 0x78 == m_arbtPackageBuffer[0]){
			if (0x01 == (m_arbtPackageBuffer[1] & 0xff)) {
					if (m_arbButtonState[0] == 0) {
						m_arbButtonState[0] = 1;
						pkEvent = new SensorEvent();
						pkEvent.m_eEventID = IBikeDevice.ESensorEventID.eSE_Sampling.ordinal();
						pkEvent.m_eSensorID = IBikeDevice.MappingButtonID(IBikeDevice.ESensorID.eSID_Button1).GetValue();
						pkEvent.m_iValue = 1;
						pkEvent.m_fValue = 1.0f;
						m_pkEventQueue.Push(pkEvent);
					} 
				} else {
					if (0x01 == m_arbButtonState[0]) {
						m_arbButtonState[0] = 0;
						pkEvent = new SensorEvent();
						pkEvent.m_eEventID = IBikeDevice.ESensorEventID.eSE_Sampling.ordinal();
						pkEvent.m_eSensorID = IBikeDevice.MappingButtonID(IBikeDevice.ESensorID.eSID_Button1).GetValue();
						pkEvent.m_iValue = 0;
						pkEvent.m_fValue = 0.0f;
						m_pkEventQueue.Push(pkEvent);						
					}

				}
				
				if (0x01 == (m_arbtPackageBuffer[2] & 0xff)) {
					if (0 == (m_arbButtonState[1])) {
						m_arbButtonState[1] = 1;
						pkEvent = new SensorEvent();
						pkEvent.m_eEventID = IBikeDevice.ESensorEventID.eSE_Sampling.ordinal();
						pkEvent.m_eSensorID = IBikeDevice.MappingButtonID(IBikeDevice.ESensorID.eSID_Button2).GetValue();
						pkEvent.m_iValue = 1;
						pkEvent.m_fValue = 1.0f;
						m_pkEventQueue.Push(pkEvent);
					}
				} else {
					if (0x01 == (m_arbButtonState[1])) {
						m_arbButtonState[1] = 0;
						pkEvent = new SensorEvent();
						pkEvent.m_eEventID = IBikeDevice.ESensorEventID.eSE_Sampling.ordinal();
						pkEvent.m_eSensorID = IBikeDevice.MappingButtonID(IBikeDevice.ESensorID.eSID_Button2).GetValue();
						pkEvent.m_iValue = 0;
						pkEvent.m_fValue = 0.0f;
						m_pkEventQueue.Push(pkEvent);
					}
				}
				
				
				if (0x01 == (m_arbtPackageBuffer[3] & 0xff)) {
					if (m_arbButtonState[2] == 0) {
						m_arbButtonState[2] = 1;
						pkEvent = new SensorEvent();
						pkEvent.m_eEventID = IBikeDevice.ESensorEventID.eSE_Sampling.ordinal();
						pkEvent.m_eSensorID = IBikeDevice.MappingButtonID(IBikeDevice.ESensorID.eSID_Button3).GetValue();
						pkEvent.m_iValue = 1;
						pkEvent.m_fValue = 1.0f;
						m_pkEventQueue.Push(pkEvent);
					}
				} else {
					if (0x01 == m_arbButtonState[2]) {
						m_arbButtonState[2] = 0;
						pkEvent = new SensorEvent();
						pkEvent.m_eEventID = IBikeDevice.ESensorEventID.eSE_Sampling.ordinal();
						pkEvent.m_eSensorID = IBikeDevice.MappingButtonID(IBikeDevice.ESensorID.eSID_Button3).GetValue();
						pkEvent.m_iValue = 0;
						pkEvent.m_fValue = 0.0f;	
						m_pkEventQueue.Push(pkEvent);
					}
				}
				
				if (0x01 == (m_arbtPackageBuffer[4] & 0xff)) {
					if (m_arbButtonState[3] == 0) {
						m_arbButtonState[3] = 1;
						pkEvent = new SensorEvent();
						pkEvent.m_eEventID = IBikeDevice.ESensorEventID.eSE_Sampling.ordinal();
						pkEvent.m_eSensorID = IBikeDevice.MappingButtonID(IBikeDevice.ESensorID.eSID_Button4).GetValue();
						pkEvent.m_iValue = 1;
						pkEvent.m_fValue = 1.0f;
						m_pkEventQueue.Push(pkEvent);						
					}
				} else {
					if (0x01 == m_arbButtonState[3]) {
						m_arbButtonState[3] = 0;
						pkEvent = new SensorEvent();
						pkEvent.m_eEventID = IBikeDevice.ESensorEventID.eSE_Sampling.ordinal();
						pkEvent.m_eSensorID = IBikeDevice.MappingButtonID(IBikeDevice.ESensorID.eSID_Button4).GetValue();
						pkEvent.m_iValue = 0;
						pkEvent.m_fValue = 0.0f;		
						m_pkEventQueue.Push(pkEvent);
					}
				}
				
				
				if (0x01 == (m_arbtPackageBuffer[5] & 0xff)) {
					if (m_arbButtonState[4] == 0) {
						m_arbButtonState[4] = 1;
						pkEvent = new SensorEvent();
						pkEvent.m_eEventID = IBikeDevice.ESensorEventID.eSE_Sampling.ordinal();
						pkEvent.m_eSensorID = IBikeDevice.MappingButtonID(IBikeDevice.ESensorID.eSID_Button5).GetValue();
						pkEvent.m_iValue = 1;
						pkEvent.m_fValue = 1.0f;	
						m_pkEventQueue.Push(pkEvent);						
					}
				} else {
					if (0x01 == m_arbButtonState[4]) {
						m_arbButtonState[4] = 0;
						pkEvent = new SensorEvent();
						pkEvent.m_eEventID = IBikeDevice.ESensorEventID.eSE_Sampling.ordinal();
						pkEvent.m_eSensorID = IBikeDevice.MappingButtonID(IBikeDevice.ESensorID.eSID_Button5).GetValue();
						pkEvent.m_iValue = 0;
						pkEvent.m_fValue = 0.0f;		
						m_pkEventQueue.Push(pkEvent);
					}
				}
				
				
				if (0x01 == (m_arbtPackageBuffer[6] & 0xff)) {
					if (m_arbButtonState[5] == 0) {
						m_arbButtonState[5] = 1;
						pkEvent = new SensorEvent();
						pkEvent.m_eEventID = IBikeDevice.ESensorEventID.eSE_Sampling.ordinal();
						pkEvent.m_eSensorID = IBikeDevice.MappingButtonID(IBikeDevice.ESensorID.eSID_Button6).GetValue();
						pkEvent.m_iValue = 1;
						pkEvent.m_fValue = 1.0f;
						m_pkEventQueue.Push(pkEvent);				
					}
				} else {
					if (0x01 == m_arbButtonState[5]) {
						m_arbButtonState[5] = 0;
						pkEvent = new SensorEvent();
						pkEvent.m_eEventID = IBikeDevice.ESensorEventID.eSE_Sampling.ordinal();
						pkEvent.m_eSensorID = IBikeDevice.MappingButtonID(IBikeDevice.ESensorID.eSID_Button6).GetValue();
						pkEvent.m_iValue = 0;
						pkEvent.m_fValue = 0.0f;		
						m_pkEventQueue.Push(pkEvent);
					}
				}
				
				
				if (0x01 == (m_arbtPackageBuffer[7] & 0xff)) {
					if (m_arbButtonState[6] == 0) {
						m_arbButtonState[6] = 1;
						pkEvent = new SensorEvent();
						pkEvent.m_eEventID = IBikeDevice.ESensorEventID.eSE_Sampling.ordinal();
						pkEvent.m_eSensorID = IBikeDevice.MappingButtonID(IBikeDevice.ESensorID.eSID_Button7).GetValue();
						pkEvent.m_iValue = 1;
						pkEvent.m_fValue = 1.0f;
						m_pkEventQueue.Push(pkEvent);				
					}
				} else {
					if (0x01 == m_arbButtonState[6]) {
						m_arbButtonState[6] = 0;
						pkEvent = new SensorEvent();
						pkEvent.m_eEventID = IBikeDevice.ESensorEventID.eSE_Sampling.ordinal();
						pkEvent.m_eSensorID = IBikeDevice.MappingButtonID(IBikeDevice.ESensorID.eSID_Button7).GetValue();
						pkEvent.m_iValue = 0;
						pkEvent.m_fValue = 0.0f;		
						m_pkEventQueue.Push(pkEvent);
					}
				}
				
				
				
				if (0x01 == (m_arbtPackageBuffer[8] & 0xff)) {
					if (m_arbButtonState[7] == 0) {
						m_arbButtonState[7] = 1;
						pkEvent = new SensorEvent();
						pkEvent.m_eEventID = IBikeDevice.ESensorEventID.eSE_Sampling.ordinal();
						pkEvent.m_eSensorID = IBikeDevice.MappingButtonID(IBikeDevice.ESensorID.eSID_Button8).GetValue();
						pkEvent.m_iValue = 1;
						pkEvent.m_fValue = 1.0f;	
						m_pkEventQueue.Push(pkEvent);						
					}
				} else {
					if (0x01 == m_arbButtonState[7]) {
						m_arbButtonState[7] = 0;
						pkEvent = new SensorEvent();
						pkEvent.m_eEventID = IBikeDevice.ESensorEventID.eSE_Sampling.ordinal();
						pkEvent.m_eSensorID = IBikeDevice.MappingButtonID(IBikeDevice.ESensorID.eSID_Button8).GetValue();
						pkEvent.m_iValue = 0;
						pkEvent.m_fValue = 0.0f;		
						m_pkEventQueue.Push(pkEvent);
					}
				}
		}
		else{
			// The payload is shown as text in the platform default charset.
			Log.e("MyDBG", "Unknown Msg:" + (new String(m_arbtPackageBuffer,0,m_iPackageWriteBytes)));
		}
	}
	
	// 7 bits per byte, most significant byte first
	int[] m_ariBase = {128 * 128, 128, 1};
	/**
	 * At most the first three bytes are used, and a shorter run takes the lower weights. Three
	 * bytes 01 02 03 give 16384 + 256 + 3 = 16643; two bytes 01 05 give 128 + 5 = 133; zero bytes
	 * give 0. Bytes are masked to 0..255 and not limited to seven bits.
	 */
	private int ConvertToInteger(byte[] arbtData, int iOffset, int iByteCount)
	{
		int iValue = 0;
		if (iByteCount > 3) iByteCount = 3;
		for (int k = 0; k < iByteCount; k++) {
			int iByte = arbtData[iOffset + k] & 0xff;
			iValue += (iByte * m_ariBase[3 - iByteCount + k]);
		}
		return iValue;
	}
	/**
	 * Decodes with the platform default charset.
	 */
	private String ConvertToString(byte[] arbtData, int iOffset, int iByteCount) {
		return new String(arbtData, iOffset, iByteCount);
	}
	
	private InputStream m_pkReadStream = null;
	/**
	 * Raw bytes from one read call. Its size of 300 also caps how much a single read takes.
	 */
	private byte[] m_arbtTempBuffer = new byte[MAX_SENSOR_PACKAGE_SIZE];	
	/**
	 * Filled by ResolvePackage on this thread and emptied by GetEvent on the caller's thread.
	 */
	private SensorEventQueue m_pkEventQueue = new SensorEventQueue();
	private OutputSensorEvent m_pkNullEvent = new OutputSensorEvent();
	private OutputSensorEvent m_pkTempEvent = new OutputSensorEvent();
	
	
	EPackageState m_ePackageState = EPackageState.ePS_None;
	private int m_iPackageWriteBytes = 0;
	/**
	 * Payload of the frame being collected, with both delimiter bytes left out.
	 */
	private byte[] m_arbtPackageBuffer = new byte[MAX_SENSOR_PACKAGE_SIZE];	
	/**
	 * Ring of the last three turn samples; m_iTurnValueIndex points at the slot the next sample
	 * overwrites.
	 */
	private int[] m_ariTurnValue = new int[TURN_VALUE_COUNT];
	private int m_iTurnValueIndex = 0;
	private static final int TURN_VALUE_COUNT = 3;
	private static final int MAX_SENSOR_PACKAGE_SIZE = 300;
	private boolean m_bHasError = false;
	private volatile boolean m_bShouldStop = false;
	private volatile boolean m_bIsStop = false;
	public String m_szTurnValue = "";
	private int m_iSpeedValue = 0;
	/**
	 * Overwritten in the constructor, so IsAlive never sees this initial value.
	 */
	private long m_lLastReceiveTick = Long.MAX_VALUE;
	private IBikeDevice m_pkDevice = null;
	private boolean m_bHasDataReceived = false;
}
