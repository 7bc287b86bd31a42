/*
 * Declares the abstract operations of a bike device, plus shared enums and a static
 * button-remapping table. ESensorID values double as column indexes into two layout rows that the
 * first constructed device builds. SetButtonLayout picks row 0 or 1, and MappingButtonID
 * translates a sensor ID through that row. A device must exist before MappingButtonID is called,
 * or it logs an error and returns eSID_None.
 */
package taltarix.bike;

import android.util.Log;

public  abstract class IBikeDevice
{
	enum EBikeStatus 
	{
		eBS_Init,
		eBS_Refused,
		eBS_NotSupport,
		eBS_Ready,
	}
	
	/**
	 * Transport kinds with fixed numeric codes 1 to 3, read through GetValue.
	 */
	public static enum EDeviceTypeNo 
	{
		BT(1),
		USB_ACCESSORY(2),
		USB_HOST(3);
		
		private final int val;
		EDeviceTypeNo(int v) {
			val = v;
		}
		
		public int GetValue() {
			return val;
		}
	}
	
	public static enum ESensorEventID
	{
		eSE_None, 
		eSE_DeviceConnected, 
		eSE_DeviceConnectedFailed,		
		eSE_DeviceDisconnected, 
		eSE_Sampling,
		eSE_UniqueID,
		eSE_Lag
	};
	
	/**
	 * Every value except eSID_None and eSensorCount is also a column index in the layout rows, and
	 * eSensorCount (21) gives the row length.
	 */
	public static enum ESensorID
	{
		eSID_None(-1),
		eSID_RightTouch(0),
		eSID_LeftTouch(1), 
		eSID_Color(2),
		eSID_UltraSonic(3),
		eSID_Turn(4),
		eSID_Speed(5),
		eSID_BreakR(6),
		eSID_BreakL(7),
		eSID_Accl(8),
		eSID_Button1(9),
		eSID_Button2(10),
		eSID_Button3(11),
		eSID_Button4(12),
		eSID_Button5(13),
		eSID_Button6(14),
		eSID_Button7(15),
		eSID_Button8(16),
		eSID_Button9(17),
		eSID_Button10(18),
		eSID_Button11(19),
		eSID_Button12(20),
		eSensorCount(21);
		
		private final int val;
		ESensorID(int v) {
			val = v;
		}
		
		public int GetValue() {
			return val;
		}
	};
	
	public abstract EDeviceTypeNo GetDeviceTypeNo();
	public abstract void StopAll();
	public abstract boolean IsConnected();
	public abstract boolean IsAlive();
	
	public abstract int GetTurnValue();  
	public abstract int GetSpeedValue();
	public abstract int GetDeviceStatus();
	public abstract OutputSensorEvent GetEvent(int iIndex);
	public abstract void ClearAllEvent();
	public abstract void SendMsg( byte[] sByteData, int iStartInput, int iSendSize);

	public abstract void SetBikeID(String szTargetID);
	public abstract String GetBikeID();
	
	public static void SetButtonLayout(int iLayout)
	{
		// Any value other than 0 or 1 is ignored and the current layout stays, so
		// SetButtonLayout(2) changes nothing.
		if(iLayout <0 || iLayout >1){ return;} 
		m_iLayout = iLayout;
	}
	
	public static int GetButtonLayout()
	{
		return m_iLayout;
	}
	
	/**
	 * Returns the ID stored in the selected row at the column equal to the input's value; with
	 * layout 0, eSID_Button1 has value 9 and column 9 holds eSID_Button2, while with layout 1 the
	 * same call returns eSID_Button1.
	 */
	public static ESensorID MappingButtonID(ESensorID eSensorID)
	{
		if(m_arpButtonLayout == null)
		{
			Log.e("IBikeDevice","MappingButtonID() error, this function can only be called after creating device.");
			return ESensorID.eSID_None;
		}
	
		int iValue = eSensorID.GetValue();
		// eSID_None (-1) and eSensorCount (21) fall outside columns 0 to 20 and map to eSID_None.
		if(iValue<0 || iValue >= ESensorID.eSensorCount.GetValue())
		{
			return ESensorID.eSID_None;
		}
		
		return m_arpButtonLayout[m_iLayout][iValue];
	}
	
	// The layout tables are shared and built only once, by the first device created.
	public IBikeDevice()
	{
		if(m_arpButtonLayout == null)
		{
			int i =0;
			
			// Each row gets 21 entries, and the index i fills columns 0 to 20 in order.
			m_arpButtonLayout = new ESensorID[2][];
			//There are two layout styles
			m_arpButtonLayout[0] = new ESensorID[ESensorID.eSensorCount.GetValue()];  
			m_arpButtonLayout[1] = new ESensorID[ESensorID.eSensorCount.GetValue()];
			
			// Original style		
			i=0;
			m_arpButtonLayout[0][i]=ESensorID.eSID_RightTouch;	i++;
			m_arpButtonLayout[0][i]=ESensorID.eSID_LeftTouch;		i++;
			m_arpButtonLayout[0][i]=ESensorID.eSID_Color;		i++;
			m_arpButtonLayout[0][i]=ESensorID.eSID_UltraSonic;	i++;
			m_arpButtonLayout[0][i]=ESensorID.eSID_Turn;			i++;
			m_arpButtonLayout[0][i]=ESensorID.eSID_Speed;		i++;
			m_arpButtonLayout[0][i]=ESensorID.eSID_BreakR;		i++;
			m_arpButtonLayout[0][i]=ESensorID.eSID_BreakL;		i++;
			m_arpButtonLayout[0][i]=ESensorID.eSID_Accl;			i++;
			// Row 0 differs from the identity only in columns 9 to 16: 9 holds Button2, 10
			// Button3, 11 Button4, 12 Button1, 13 Button8, 14 Button5, 15 Button6 and 16 Button7.
			m_arpButtonLayout[0][i]=ESensorID.eSID_Button2;		i++;
			m_arpButtonLayout[0][i]=ESensorID.eSID_Button3;		i++;
			m_arpButtonLayout[0][i]=ESensorID.eSID_Button4;		i++;
			m_arpButtonLayout[0][i]=ESensorID.eSID_Button1;		i++;
			m_arpButtonLayout[0][i]=ESensorID.eSID_Button8;		i++;
			m_arpButtonLayout[0][i]=ESensorID.eSID_Button5;		i++;
			m_arpButtonLayout[0][i]=ESensorID.eSID_Button6;		i++;
			m_arpButtonLayout[0][i]=ESensorID.eSID_Button7;		i++;
			m_arpButtonLayout[0][i]=ESensorID.eSID_Button9;		i++;
			m_arpButtonLayout[0][i]=ESensorID.eSID_Button10;		i++;
			m_arpButtonLayout[0][i]=ESensorID.eSID_Button11;		i++;
			m_arpButtonLayout[0][i]=ESensorID.eSID_Button12;		i++;
			
			// No Swap
			i=0;
			// Row 1 is the identity mapping, where each column holds the ID whose value equals
			// that column.
			m_arpButtonLayout[1][i]=ESensorID.eSID_RightTouch;	i++;
			m_arpButtonLayout[1][i]=ESensorID.eSID_LeftTouch;		i++;
			m_arpButtonLayout[1][i]=ESensorID.eSID_Color;		i++;
			m_arpButtonLayout[1][i]=ESensorID.eSID_UltraSonic;	i++;
			m_arpButtonLayout[1][i]=ESensorID.eSID_Turn;			i++;
			m_arpButtonLayout[1][i]=ESensorID.eSID_Speed;		i++;
			m_arpButtonLayout[1][i]=ESensorID.eSID_BreakR;		i++;
			m_arpButtonLayout[1][i]=ESensorID.eSID_BreakL;		i++;
			m_arpButtonLayout[1][i]=ESensorID.eSID_Accl;			i++;
			m_arpButtonLayout[1][i]=ESensorID.eSID_Button1;		i++;
			m_arpButtonLayout[1][i]=ESensorID.eSID_Button2;		i++;
			m_arpButtonLayout[1][i]=ESensorID.eSID_Button3;		i++;
			m_arpButtonLayout[1][i]=ESensorID.eSID_Button4;		i++;
			m_arpButtonLayout[1][i]=ESensorID.eSID_Button5;		i++;
			m_arpButtonLayout[1][i]=ESensorID.eSID_Button6;		i++;
			m_arpButtonLayout[1][i]=ESensorID.eSID_Button7;		i++;
			m_arpButtonLayout[1][i]=ESensorID.eSID_Button8;		i++;
			m_arpButtonLayout[1][i]=ESensorID.eSID_Button9;		i++;
			m_arpButtonLayout[1][i]=ESensorID.eSID_Button10;		i++;
			m_arpButtonLayout[1][i]=ESensorID.eSID_Button11;		i++;
			m_arpButtonLayout[1][i]=ESensorID.eSID_Button12;		i++;
		}
	}
	
	/**
	 * Static, so one layout choice covers every device, and SetButtonLayout lets only 0 or 1
	 * through.
	 */
	private static int m_iLayout=0; //0 for default , 1 for no swap
	/**
	 * Stays null until a device is constructed, which MappingButtonID checks before indexing.
	 */
	private static ESensorID m_arpButtonLayout[][] = null;
}
