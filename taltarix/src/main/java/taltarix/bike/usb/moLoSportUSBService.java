/*
 * Bound service that exposes the bike to clients through the IMoLoSportUSB binder returned by
 * onBind. Subscribe opens the first attached accessory and starts a receive thread that reads
 * frames from it and feeds AccessoryDevice, then tells the caller's handler whether that worked.
 * The value getters read from that thread and give 0 once it is gone. CancelSubscribe and
 * onDestroy close the accessory; opening and closing are synchronized, and the thread field is
 * volatile so binder threads see the current one.
 */
package taltarix.bike.usb;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import focus.game.libbtandroid.IMoLoSportUSB;
import focus.game.libbtandroid.IUSBServiceEventHandler;

import taltarix.bike.BikeDataReceiveThread;
import taltarix.bike.IBikeDevice;
import taltarix.bike.OutputSensorEvent;

/**
 * Reads the bike through the attached USB accessory. The frames are those of the Bluetooth bike,
 * parsed by BikeDataReceiveThread; button events go out packed as USBInterface.GetEvent unpacks
 * them, the sensor ID above the low byte and the value in it.
 */
public class moLoSportUSBService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return m_pkServiceBinder;
	}

	@Override
	public void onDestroy()
	{
		CloseAccessory();
		super.onDestroy();
	}

	private final IMoLoSportUSB.Stub m_pkServiceBinder = new IMoLoSportUSB.Stub()
	{
		public void Subscribe(String szPackageName, IUSBServiceEventHandler pkHandler) throws RemoteException
		{
			// The handler is only told the outcome of this open; it is not kept.
			if (!OpenAccessory())
			{
				pkHandler.OnConnectFailed();
				return;
			}
			pkHandler.OnConnectSucceed();
		}

		public void CancelSubscribe(String szPackageName)
		{
			// The package name is ignored, so any caller's cancel closes the accessory for all.
			CloseAccessory();
		}

		public int GetTurnValue(String szPackageName)
		{
			return m_pkAccessoryDevice.GetTurnValue();
		}

		public int GetSpeedValue(String szPackageName)
		{
			return m_pkAccessoryDevice.GetSpeedValue();
		}

		public int GetButtonState(String szPackageName)
		{
			// Read once into a local because CloseAccessory may clear the field from another
			// thread meanwhile.
			BikeDataReceiveThread pkThread = m_pkReceiveThread;
			if (null == pkThread)
				return 0;
			// Events other than button samples (the bike ID) are passed over.
			OutputSensorEvent pkEvent = pkThread.GetEvent(0);
			while (pkEvent.m_bValid && IBikeDevice.ESensorEventID.eSE_Sampling.ordinal() != pkEvent.m_eEventID)
			{
				pkEvent = pkThread.GetEvent(0);
			}
			// No valid sampling event gives 0, the same as having no thread.
			if (!pkEvent.m_bValid)
				return 0;
			// Sensor 2 with value 300 gives (2 << 8) | (300 & 0xFF) = 512 | 44 = 556; value bits
			// above the low byte are lost.
			return (pkEvent.m_eSensorID << 8) | (pkEvent.m_iValue & 0xFF);
		}

		public String GetBikeID()
		{
			return m_pkAccessoryDevice.GetBikeID();
		}
	};

	private synchronized boolean OpenAccessory()
	{
		// Closing first means a repeated Subscribe never leaves two threads reading the same
		// accessory.
		CloseAccessory();
		UsbManager pkUsbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
		UsbAccessory[] arpkAccessory = pkUsbManager.getAccessoryList();
		if (null == arpkAccessory || 0 == arpkAccessory.length)
		{
			Log.e("moLoSportUSBService", "no USB accessory attached");
			return false;
		}
		// Only the first accessory in the list is used.
		m_pkAccessoryFD = pkUsbManager.openAccessory(arpkAccessory[0]);
		if (null == m_pkAccessoryFD)
		{
			Log.e("moLoSportUSBService", "USB accessory can't be opened");
			return false;
		}
		// Reader and writer share one descriptor, so closing m_pkAccessoryFD ends both.
		m_pkWriteStream = new FileOutputStream(m_pkAccessoryFD.getFileDescriptor());
		m_pkReceiveThread = new BikeDataReceiveThread("usb receiver", new FileInputStream(m_pkAccessoryFD.getFileDescriptor()), m_pkAccessoryDevice);
		m_pkReceiveThread.start();
		return true;
	}

	private synchronized void CloseAccessory()
	{
		// The thread is stopped before the descriptor it reads from is closed.
		if (null != m_pkReceiveThread)
		{
			m_pkReceiveThread.Stop();
			m_pkReceiveThread = null;
		}
		if (null != m_pkAccessoryFD)
		{
			try
			{
				m_pkAccessoryFD.close();
			}
			catch (IOException e)
			{
				Log.e("moLoSportUSBService", "close USB accessory failed", e);
			}
			m_pkAccessoryFD = null;
			// Nulling the stream makes SendMsg a no-op from here on.
			m_pkWriteStream = null;
		}
	}

	/**
	 * What BikeDataReceiveThread needs of a device: acknowledgements written to the accessory and
	 * the bike ID kept.
	 */
	private class AccessoryDevice extends IBikeDevice
	{
		public EDeviceTypeNo GetDeviceTypeNo() { return EDeviceTypeNo.USB_ACCESSORY; }
		public void StopAll() { CloseAccessory(); }
		/**
		 * True while a thread object exists, even if it has ended; IsAlive also asks the thread.
		 */
		public boolean IsConnected() { return null != m_pkReceiveThread; }
		public boolean IsAlive() { return null != m_pkReceiveThread && m_pkReceiveThread.IsAlive(); }
		public int GetTurnValue() { BikeDataReceiveThread pkThread = m_pkReceiveThread; return (null == pkThread) ? 0 : pkThread.GetTurnValue(); }
		public int GetSpeedValue() { BikeDataReceiveThread pkThread = m_pkReceiveThread; return (null == pkThread) ? 0 : pkThread.GetSpeedValue(); }
		public int GetDeviceStatus() { return IsConnected() ? 4 : 0; }
		public OutputSensorEvent GetEvent(int iIndex) { return m_pkReceiveThread.GetEvent(iIndex); }
		public void ClearAllEvent() { }
		public void SetBikeID(String szBikeID) { m_szBikeID = szBikeID; }
		public String GetBikeID() { return m_szBikeID; }

		/**
		 * Write failures are logged and dropped, so the sender never sees an error.
		 */
		public void SendMsg(byte[] arbtBuffer, int iStartInput, int iSendSize)
		{
			FileOutputStream pkWriteStream = m_pkWriteStream;
			if (null == pkWriteStream)
				return;
			try
			{
				pkWriteStream.write(arbtBuffer, iStartInput, iSendSize);
			}
			catch (IOException e)
			{
				Log.e("moLoSportUSBService", "write to USB accessory failed", e);
			}
		}

		private String m_szBikeID = "";
	}

	private final AccessoryDevice m_pkAccessoryDevice = new AccessoryDevice();
	private ParcelFileDescriptor m_pkAccessoryFD = null;
	private FileOutputStream m_pkWriteStream = null;
	/**
	 * Set under the object's lock by OpenAccessory and CloseAccessory but read without it by
	 * binder threads and AccessoryDevice, hence volatile.
	 */
	private volatile BikeDataReceiveThread m_pkReceiveThread = null;
}
