/*
 * Represents the redirect request, which carries only a timeout. Its reply is expected under a
 * navxml tag, and the whole parsed document's top element is taken as the response root.
 */
package com.melvatra.adapter.core.acp;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/* ACP redirect verb */
public class AcpVerbRedirect extends AcpBase
{
	private static final long notInUseSerialVersionUID = -1284915829904499577L;

	/**
	 * This timeout is fixed at construction and returned unchanged by GetTimeOut.
	 */
	private int m_timeOut;

	public AcpVerbRedirect(int timeOut)
		throws ResourceAdapterInternalException
	{
		m_timeOut = timeOut;
	}

	protected static String GetTagName()
	{
		return "redirect";
	}

	protected String getTagName()
	{
		return GetTagName();
	}

	
	/**
	 * This tag is not taken from any verb class, unlike most requests here.
	 */
	protected String GetResponseTag() {
		return "navxml";
	}
	
	
	protected void EncodeMyself(Element el)
	{
		// Nothing to do
	}
	
	protected int GetTimeOut()
	{
		return m_timeOut;
	}
	
	/**
	 * The response root is the document element itself, not a child of it.
	 */
	Element getResponseRoot(Document doc)
	{
		return doc.getDocumentElement();
	}
}
