/*
 * Adapts the USB accessory link to the IBikeDevice contract. Turn, speed, button events and bike
 * ID are read through the USBInterface passed in. Connection checks, status and configuration
 * return fixed results, and clearing, stopping, ID setting and sending do nothing.
 */
package taltarix.bike.usb;

import taltarix.bike.IBikeDevice;
import taltarix.bike.OutputSensorEvent;

//	Inherits IBikeDevice for USB Accessory Implementation

public class BikeDeviceUSB extends IBikeDevice
{

	/**
	 * The interface must be non-null, because every delegating getter calls it without a check.
	 */
	public BikeDeviceUSB(USBInterface pkUSBInterface)
	{
		m_pkUSBInterface = pkUSBInterface;
		
	}
	
	public EDeviceTypeNo GetDeviceTypeNo()
	{
		return EDeviceTypeNo.USB_ACCESSORY;
	}
	
	public void StopAll()
	{
	}
	
	public boolean IsConnected()
	{
		// Always true here; when the service is unbound, the USBInterface getters return fallback
		// values instead.
		return true;
	}
	
	public boolean IsAlive()
	{
		return true;
	}

    @Override
    public int GetTurnValue()
    {
        return m_pkUSBInterface.GetTurnValue();
    }

    @Override
    public int GetSpeedValue()
    {
        return m_pkUSBInterface.GetSpeedValue();
    }
	
	public int GetDeviceStatus()
	{
        return 4;
	}
	
	/**
	 * Returns the interface's shared event object on a button press, so the next call overwrites
	 * its fields.
	 */
	public OutputSensorEvent GetEvent(int iGroup)
	{
        return m_pkUSBInterface.GetEvent(iGroup);
	}
	
	public void ClearAllEvent()
	{
	}

    public boolean SetConfig(int iBaud, byte btDataBits, byte btStopBits, byte btParity, byte btFlowControl)
    {
        return true;
    }

    public void SetBikeID(String szBikeID)
    {
    }

    @Override
    public String GetBikeID()
    {
        return m_pkUSBInterface.GetBikeID();
    }

	public void SendMsg(byte[] arbtBuffer, int iBufferOffset, int iLength)
	{
	}

    /**
     * Sets the length of m_arbtWriteUsbData.
     */
    public static final int   MAX_SEND_PACKET_SIZE = 256;
	
	private USBInterface	m_pkUSBInterface = null;
    private static OutputSensorEvent m_pkNullEvent = new OutputSensorEvent();
	private Object	m_pkLock = new Object();
	private byte[] m_arbtWriteUsbData = new byte[MAX_SEND_PACKET_SIZE];


}
