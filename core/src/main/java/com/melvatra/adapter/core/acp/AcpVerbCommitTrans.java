/*
 * Transaction commit request: a transactionCommit element holding the encoded Xid as a child, plus
 * a onePhase flag.
 */
package com.melvatra.adapter.core.acp;

import javax.resource.spi.ResourceAdapterInternalException;
import javax.transaction.xa.Xid;

import org.w3c.dom.Element;

public class AcpVerbCommitTrans extends AcpBase {
				
	private static final long notInUseSerialVersionUID = -113920583467868634L;
	
	private AcpVerbXid m_xid = null;
	private boolean m_onePhase;
	/**
	 * Leaves m_xid null, so encoding produces a bare element with neither Xid nor onePhase.
	 */
	public AcpVerbCommitTrans () throws ResourceAdapterInternalException {}
	
	public AcpVerbCommitTrans(Xid xid, boolean isOnePhase)
			throws ResourceAdapterInternalException {
		m_xid = new AcpVerbXid(xid);
		m_onePhase = isOnePhase;
	}

	protected void EncodeMyself(Element elem)
			throws ResourceAdapterInternalException {
		if (m_xid != null) {
			m_xid.Encode(elem);
			// onePhase is written as 1 for a one-phase commit and 0 otherwise, not as true or
			// false.
			int len=0;
			
			if ( m_onePhase )
				len = 1;
			AcpHelpers.SetAttr(elem, "onePhase", len);
		}
	}
	
	protected static String GetTagName() { return "transactionCommit"; }
	protected String getTagName() { return GetTagName(); }
	
}
