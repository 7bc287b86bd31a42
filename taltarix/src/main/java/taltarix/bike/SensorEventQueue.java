/*
 * Keeps a synchronized FIFO of SensorEvent nodes linked through m_pkNext, plus a separate free
 * chain that GetNewEvent hands nodes out from. Push appends at the tail, Pop removes from the head
 * and keeps m_iEventCount in step, and SetEmpty pops until null.
 */
package taltarix.bike;

public class SensorEventQueue
{
	//record current event list
	SensorEvent m_pkHeadEvent = null;
	SensorEvent m_pkTailEvent = null;
		
	SensorEvent m_pkAvailableHeadEvent = null;	
	
	private int m_iEventCount = 0;
		
	public SensorEvent GetNewEvent()
	{
		SensorEvent pkEvent = null;				
		synchronized(this)
		{			
			if(m_pkAvailableHeadEvent == null)
			{
				// An empty free chain yields null rather than allocating a new event.
				return null;
			}
			pkEvent = m_pkAvailableHeadEvent;
			m_pkAvailableHeadEvent = m_pkAvailableHeadEvent.m_pkNext;
			pkEvent.m_pkNext = null;
			pkEvent.m_bInPool = false;
		}			
		
		return pkEvent;
	}
	
	public int GetEventCount()
	{
		return m_iEventCount;		
	}
	
	public void Push( SensorEvent pkEvent )
	{
		if(pkEvent == null) { return; }
		synchronized(this)
		{
			if( m_pkHeadEvent == null  )
			{
				m_pkHeadEvent = pkEvent ; 
				pkEvent.m_pkNext = null;
				m_pkTailEvent = pkEvent;
			}
			else
			{
				m_pkTailEvent.m_pkNext = pkEvent;
				pkEvent.m_pkNext = null;				
				m_pkTailEvent = pkEvent;
			}			
			m_iEventCount++;
		}					
	}
	
	public SensorEvent Pop()
	{
		SensorEvent pkEvent  = null;
		synchronized(this)
		{
			if(m_pkHeadEvent == null)
			{
				return null;			
			}
			pkEvent = m_pkHeadEvent;
			m_pkHeadEvent  = m_pkHeadEvent.m_pkNext;
			pkEvent.m_pkNext = null;
			
			// Keeps the tail from pointing at a removed node once the list is empty.
			if( m_pkHeadEvent == null) { m_pkTailEvent = null; }			
			m_iEventCount--;
		}			
		
		return pkEvent;
	}
	
	public void SetEmpty()
	{
		for(SensorEvent pkEvent = Pop();  
			pkEvent != null;
			pkEvent = Pop() )
		{
		}		
	}
}
