/*
 * Decodes a getEventsResponse by keeping its child elements, one per event, and turns them into
 * EventInfo objects on first request. The event name set through setEventRequested and the
 * operation mode from the constructor feed every EventInfo. Both must therefore be in place before
 * getEventsVector is first called.
 */
package com.melvatra.adapter.core.acp;

import com.melvatra.adapter.core.event.EventInfo;

import java.util.Vector;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;

public class AcpVerbGetEventsResponse extends AcpBase 
{

	private static final long notInUseSerialVersionUID = 7382768754886394418L;
	 Element[] m_ArrayEvents= null;
	 Vector m_eventsV = null;
	 int m_eventsCount = 0;
	 private Element  m_eventsDom = null;
	 private String m_eventRequested = null;
	 private String m_operationMode = SINGLE_MODE;
	 private static final String SINGLE_MODE = "single";
	 
	public AcpVerbGetEventsResponse()
	{
		
	}
	
	public AcpVerbGetEventsResponse(String op)
	{
		m_operationMode = op;
	}
	
	/**
	 * Builds the vector once and caches it. Elements whose EventInfo cannot be built are skipped,
	 * so its size can be below getEventsCount.
	 */
	public Vector getEventsVector()
	{
		if (m_eventsV == null)
		{
			m_eventsV = new Vector(m_eventsCount);
		    for (int i = 0; i < m_eventsCount; i++) 
		    {
		    	try {
					EventInfo eInfo = new EventInfo(m_ArrayEvents[i],m_eventRequested,m_operationMode);
					m_eventsV.add(eInfo);
				} catch (Exception e) 
				{
					// skip events that can't be parsed
					continue;
				} 
		    }	
		}
		return m_eventsV;
	}
	
	public int getEventsCount() { return m_eventsCount; }
	
	static protected String GetTagName() { return "getEventsResponse"; }

    public void DecodeMyself(Element tag) throws ResourceAdapterInternalException
    {
    	m_ArrayEvents = AcpHelpers.getChildElements(tag);
		// With no child elements the array is reset to null, while the count and DOM stay at 0 and
		// null.
		if (m_ArrayEvents.length == 0) {
			m_ArrayEvents = null;
			return;
		}
		m_eventsDom = tag;
		m_eventsCount = m_ArrayEvents.length;
    }
    
    // Raw event access
    public Element getEventsDom() { return m_eventsDom;}
    
    public void setEventRequested(String eventName) {m_eventRequested = eventName;}
    public void setAdapterName(String adapterName) { }
    
}
