/*
 * Encodes the transactionForget request, which carries only the Xid of the branch to discard.
 */
package com.melvatra.adapter.core.acp;

import javax.resource.spi.ResourceAdapterInternalException;
import javax.transaction.xa.Xid;

import org.w3c.dom.Element;

public class AcpVerbForgetTrans extends AcpBase 
{

	private static final long notInUseSerialVersionUID = 8198454670076208330L;
	private AcpVerbXid m_xid = null;

	public AcpVerbForgetTrans(Xid xid) throws ResourceAdapterInternalException 
	{
		m_xid = new AcpVerbXid(xid);
	}

	static protected String GetTagName() { return "transactionForget"; }
	protected String getTagName() { return GetTagName(); }

	protected void EncodeMyself(Element tag) throws ResourceAdapterInternalException
	{
		if (m_xid != null) {
			m_xid.Encode(tag);
		}
   	}

	/**
	 * Answers false, whereas AcpVerbEndTrans answers true.
	 */
	protected boolean sendImmediately() {
		return false;
	}

}
