/*
 * Represents the transactionRollback request. When built from an Xid, the wrapped id is encoded
 * into the element.
 */
package com.melvatra.adapter.core.acp;

import javax.resource.spi.ResourceAdapterInternalException;
import javax.transaction.xa.Xid;

import org.w3c.dom.Element;

/* ACP transactionRollback verb */
public class AcpVerbRollbackTrans extends AcpBase {
    private static final long notInUseSerialVersionUID = 5956040585743391665L;
    
	private AcpVerbXid m_xid = null;  // Transaction id to roll back
	
	/**
	 * This constructor leaves m_xid null, so EncodeMyself adds nothing and the element has its tag
	 * only.
	 */
	public AcpVerbRollbackTrans() throws ResourceAdapterInternalException {
	}
	
	public AcpVerbRollbackTrans(Xid xid) throws ResourceAdapterInternalException {
		m_xid = new AcpVerbXid(xid);
	}
	
	protected static String GetTagName() {
		return "transactionRollback";
	}
	
	protected String getTagName() {
		return GetTagName();
	}
	
	protected void EncodeMyself(Element el) throws ResourceAdapterInternalException {
		if (m_xid != null) {
			m_xid.Encode(el);
		}
	}
	
}
