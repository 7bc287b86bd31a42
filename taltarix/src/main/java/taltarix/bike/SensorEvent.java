/*
 * Sensor event node linked by m_pkNext, whose m_bInPool flag GetNewEvent clears.
 */
package taltarix.bike;

public class SensorEvent
{
	public int m_eEventID  	= 0;
	public int m_eSensorID 	= 0;
	public int m_iValue		= 0;
	public float m_fValue 		= 0.0f;		
	public String m_szContent;
	public SensorEvent m_pkNext = null;  
	public boolean m_bInPool = true;  	   	
}
