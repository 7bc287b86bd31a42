/*
 * Holds a copied snapshot of one sensor event for callers; CopyFrom takes the ID, sensor, numeric
 * and text fields but leaves m_bValid unchanged.
 */
package taltarix.bike;

public class OutputSensorEvent
{
	public int m_eEventID  	= 0;
	public int m_eSensorID 	= 0;		
	public int m_iValue 		= 0;
	public float m_fValue 		= 0.0f;
	public String m_szContent 	= "novalue";
	public boolean m_bValid 	= false;
	
	
	public void CopyFrom(SensorEvent pkEvent )
	{
		m_eEventID		= pkEvent.m_eEventID; 
		m_eSensorID  	= pkEvent.m_eSensorID;
		m_iValue     	= pkEvent.m_iValue;
		m_fValue     	= pkEvent.m_fValue;
		m_szContent 	= pkEvent.m_szContent;	
					
	}
}
