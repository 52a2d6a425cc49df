/*
 * Builds the resetContext request for a named interaction, optionally with either a context or a
 * timestamp. Call setTimestamp before encoding for it to be sent.
 */
package com.melvatra.adapter.core.acp;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;

/* ACP resetContext verb */
public class AcpVerbResetContext extends AcpBase {	
	private static final long notInUseSerialVersionUID = -3218187708500757957L;

	private String m_interactionName = null;
	private String m_context = null;
	private String m_timestamp = null;

	/**
	 * With this constructor the context stays null, so only a timestamp or nothing follows the
	 * interaction name.
	 */
	public AcpVerbResetContext(String interactionName)
			throws ResourceAdapterInternalException {
		m_interactionName = interactionName;
	}

	public AcpVerbResetContext(String interactionName, String context)
			throws ResourceAdapterInternalException {
		m_interactionName = interactionName;
		m_context = context;
	}

	public void setTimestamp(String timestamp) {
		m_timestamp = timestamp;
	}

	protected static String GetTagName() {
		return "resetContext";
	}

	protected String getTagName() {
		return GetTagName();
	}

	public void EncodeMyself(Element el)
			throws ResourceAdapterInternalException {
		// interactionName is always written.
		el.setAttribute("interactionName", m_interactionName);
		// A timestamp takes precedence over the context
		if (m_timestamp != null) {
			el.setAttribute("timestamp", m_timestamp);
		} else if (m_context != null) {
			el.setAttribute("context", m_context);
		}
	}
}
