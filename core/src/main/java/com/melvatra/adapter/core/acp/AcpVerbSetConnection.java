/*
 * Represents the setConnection request, which names a connection id. It also holds a timeout, 60
 * by default and changeable with setTimeOut, and an optional adapter name. Callers read these
 * through getters, but EncodeMyself does not write them into the element.
 */
package com.melvatra.adapter.core.acp;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;

/* ACP setConnection verb */
public class AcpVerbSetConnection extends AcpBase
{
	private static final long notInUseSerialVersionUID = -1930662345056698334L;

	private String m_conId;
	/**
	 * This value is in seconds, going by the setTimeOut parameter.
	 */
	private int m_timeOut = 60;
	/**
	 * The adapter name is set only by the two-argument constructor and stays null otherwise.
	 */
	private String m_adapter = null; // adapter name
	
	public AcpVerbSetConnection(String conId)
	{
		m_conId = conId;
	}
	
	public AcpVerbSetConnection(String conId, String adapter) {
	    m_conId = conId;
	    m_adapter = adapter;
	}

	
	protected void EncodeMyself(Element el)
		throws ResourceAdapterInternalException
	{
		// connectionId is the only attribute written.
		el.setAttribute("connectionId", m_conId);
	}
	
	protected static String GetTagName()
	{
		return "setConnection";
	}

	protected String getTagName()
	{
		return GetTagName();
	}
	
	public void setTimeOut(int seconds)
	{
		m_timeOut = seconds;
	}
	
	public int GetTimeOut()
	{
		return m_timeOut;
	}
	
	public String getConnectionId()
	{
		return m_conId;
	}
	
	protected boolean sendImmediately()
	{
		return false;
	}
	
	protected String getAdapter()
	{
		return m_adapter;
	}

}
