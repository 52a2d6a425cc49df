/*
 * Represents the transactionPrepare request for one transaction. The Xid given at construction is
 * wrapped in an AcpVerbXid, and that wrapper writes the transaction id into this verb's element
 * when it is encoded.
 */
package com.melvatra.adapter.core.acp;

import javax.resource.spi.ResourceAdapterInternalException;
import javax.transaction.xa.Xid;

import org.w3c.dom.Element;

/* ACP transactionPrepare verb */
public class AcpVerbPrepareTrans extends AcpBase {
    private static final long notInUseSerialVersionUID = -8222224539761392789L;
    
	// Transaction id to prepare
	private AcpVerbXid m_xid = null;
	
	
	/**
	 * Wrapping happens at construction, so the element is built from the Xid as it stood at that
	 * point.
	 */
	public AcpVerbPrepareTrans(Xid xid) throws ResourceAdapterInternalException {
		m_xid = new AcpVerbXid(xid);
	}
	
	protected static String GetTagName() {
		return "transactionPrepare";
	}
	
	protected String getTagName() {
		return GetTagName();
	}
	
	protected void EncodeMyself(Element el) throws ResourceAdapterInternalException {
		if (m_xid != null) {
			m_xid.Encode(el);
		}
	}

	/**
	 * This returns true, as transactionRecover does, whereas transactionStart, setAutoCommit and
	 * setConnection return false.
	 */
	protected boolean sendImmediately() {
		return true;
	}
}
