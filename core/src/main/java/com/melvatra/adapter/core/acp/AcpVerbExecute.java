/*
 * Encodes the execute request for a named interaction, carrying its mode and an optional input
 * record, either into the DOM or through a binary converter. The input element's namespace and
 * prefix are captured when the object is built. They are later pushed onto the matching
 * AcpVerbExecResponse, so the output record lands in the same namespace as the input.
 */
package com.melvatra.adapter.core.acp;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;

public class AcpVerbExecute extends AcpBase 
{

	private static final long notInUseSerialVersionUID = -8840652760159940795L;
	/**
	 * Entry order follows the InteractionSpec values SYNC_SEND 0, SYNC_SEND_RECEIVE 1 and
	 * SYNC_RECEIVE 2, so a mode constant used as a position names its own mode.
	 */
	private static String[] syncModes = {"sync-send", "sync-send-receive", "sync-receive", "async-send"};
	private String m_iName;
    private int m_iMode;
    private Element m_input;
    private int m_timeOut;
    
    private String m_namespace;
    private String m_prefix;

	public AcpVerbExecute(String t_name, int t_mode, int timeOut, Element t_input)
	{
		m_iName = t_name;
		m_iMode = t_mode;
		m_input = t_input;
		m_timeOut = timeOut;
		if (t_input != null) {
			m_namespace = t_input.getNamespaceURI();
			m_prefix = t_input.getPrefix();
		}
		
	}
	
	/**
	 * A null element keeps the earlier namespace and prefix.
	 */
	protected void setNamespace(Element elem) {
		if (elem != null) {
			m_namespace = elem.getNamespaceURI();
			m_prefix = elem.getPrefix();
		}
	}
	protected void EncodeMyself(Element tag) throws ResourceAdapterInternalException
	{
		tag.setAttribute("interactionName", m_iName);
		AcpHelpers.SetAttr(tag, "interactionMode", m_iMode, syncModes);			
		// The input is deep-copied into the request's document, since a node owned by another
		// document cannot be appended directly. Import errors are rewrapped, keeping only the
		// message.
		if (m_input != null) {
			Element in;
			try {
				in = (Element) tag.getOwnerDocument().importNode(m_input, true);
			} catch (Exception e) {
	            throw new ResourceAdapterInternalException(e.getMessage());
			}

			tag.appendChild(in);
		}
    }

	/**
	 * Writes the same attributes as EncodeMyself but hands the input element to the converter
	 * instead of importing it; always returns null.
	 */
	protected Element BinaryEncodeMyself(Element tag, AcpXmlsOutputConverter conv) throws Exception 
	{
		tag.setAttribute("interactionName", m_iName);
		AcpHelpers.SetAttr(tag, "interactionMode", m_iMode, syncModes);			
		conv.writeElement(tag, m_input);
		return null;
	}

    static protected String GetTagName() { return "execute"; }
    protected String getTagName() { return GetTagName(); }
	protected String GetResponseTag() { return "executeResponse"; }
	protected int GetTimeOut() {return m_timeOut;}

	/**
	 * resp must be an AcpVerbExecResponse whenever a namespace was captured, because it is cast.
	 * With no namespace it passes straight to the superclass.
	 */
	public void setResponseObj(AcpBase resp) {
		if ( m_namespace != null && resp != null) {
			((AcpVerbExecResponse)resp).setNamespace(m_namespace, m_prefix);
		}
		super.setResponseObj(resp);
	}
}
