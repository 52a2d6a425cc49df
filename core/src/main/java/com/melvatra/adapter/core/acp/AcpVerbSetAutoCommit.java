/*
 * Represents the setAutoCommit request, which carries a single boolean attribute.
 */
package com.melvatra.adapter.core.acp;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;

/* ACP setAutoCommit verb */
public class AcpVerbSetAutoCommit extends AcpBase {

	private static final long notInUseSerialVersionUID = 3086248335607472752L;

	boolean m_autoCommit;
	
	public AcpVerbSetAutoCommit(boolean autoCommit) {
		m_autoCommit = autoCommit;
	}
	
	protected static String GetTagName() {
		return "setAutoCommit";
	}
	
	protected String getTagName() {
		return GetTagName();
	}
	
	protected void EncodeMyself(Element el) throws ResourceAdapterInternalException {
		// The value is written as the text true or false.
		el.setAttribute("autoCommit", new Boolean(m_autoCommit).toString());
	}
	
	/**
	 * This returns false, unlike transactionPrepare and transactionRecover.
	 */
	protected boolean sendImmediately() {
		return false;
	}
}
