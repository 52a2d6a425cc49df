/*
 * Encodes a getEvents request asking for events of one name, with a wait time and an optional cap
 * on how many come back in one block. AcpVerbGetEventsResponse decodes the reply.
 */
package com.melvatra.adapter.core.acp;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;

public class AcpVerbGetEvents extends AcpBase 
{

	private static final long notInUseSerialVersionUID = 5768628301363610788L;
	String m_name;
	int m_timeout;
	int m_iMaxEventsInBlock;
	
	public AcpVerbGetEvents(String eventName, int timeout, int maxEventsInBlock)
	{
		m_name = eventName;
		m_timeout = timeout;
		m_iMaxEventsInBlock = maxEventsInBlock;
	}
			
	protected String GetResponseTag() { return AcpVerbGetEventsResponse.GetTagName(); }
	static protected String GetTagName(){ return "getEvents"; }
	protected String getTagName() { return GetTagName(); }
	public void EncodeMyself(Element tag) throws ResourceAdapterInternalException
	{
		tag.setAttribute("eventName", m_name);
		tag.setAttribute("wait", new Integer(m_timeout).toString());
		// Zero or a negative count leaves maxEvents out, e.g. 0 sends only eventName and wait.
		if (m_iMaxEventsInBlock > 0) tag.setAttribute("maxEvents", new Integer(m_iMaxEventsInBlock).toString());
	}
}
