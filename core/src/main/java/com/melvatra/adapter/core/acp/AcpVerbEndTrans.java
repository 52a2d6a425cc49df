/*
 * Encodes the transactionEnd request that closes a transaction branch. The constructor converts
 * the XA end flag into a state, and EncodeMyself writes the branch's Xid plus that state.
 */
package com.melvatra.adapter.core.acp;

import javax.resource.spi.ResourceAdapterInternalException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.w3c.dom.Element;

public class AcpVerbEndTrans extends AcpBase {

	private static final long notInUseSerialVersionUID = 2348358064158433283L;
	
	/**
	 * Order matters: the constructor stores 0, 1 or 2 as a position in this array, pairing
	 * TMSUCCESS with "success", TMSUSPEND with "suspend" and TMFAIL with "fail".
	 */
	private static String[] states = {"success", "suspend", "fail"};
	private AcpVerbXid m_xid = null;
	private int m_iState;
		
	public AcpVerbEndTrans(Xid xid, int iState) throws ResourceAdapterInternalException {
		m_xid = new AcpVerbXid(xid);
		switch (iState)
		{
			case XAResource.TMSUCCESS : m_iState = 0; break;
			case XAResource.TMSUSPEND : m_iState = 1; break;
			case XAResource.TMFAIL    : m_iState = 2; break;
			// Any other flag is rejected here, so an instance never holds an unmapped state.
			default : throw new ResourceAdapterInternalException( ErrorMessage.getErrorMessage("JCA0024E","END TRANSACTION", new Integer(iState)));
		}
	}

	static protected String GetTagName() { return "transactionEnd"; }
	protected String getTagName() { return GetTagName(); }

	protected void EncodeMyself(Element tag) throws ResourceAdapterInternalException
	{
		if (m_xid != null) {
			m_xid.Encode(tag);
			AcpHelpers.SetAttr(tag, "state", m_iState, states);
		}
   	}


	/**
	 * Answers true, whereas AcpVerbForgetTrans answers false.
	 */
	protected boolean sendImmediately() {
		return true;
	}

}
