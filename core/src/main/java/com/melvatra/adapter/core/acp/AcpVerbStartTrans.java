/*
 * Builds the transactionStart request from an Xid and an XA start flag. The constructor maps the
 * flag to an index into startOptions and throws for any other flag. EncodeMyself writes the xid
 * and then the startOption attribute.
 */
package com.melvatra.adapter.core.acp;

import javax.resource.spi.ResourceAdapterInternalException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.w3c.dom.Element;

/* ACP transactionStart verb */
public class AcpVerbStartTrans extends AcpBase {
    private static final long notInUseSerialVersionUID = -8555679789749821956L;
    
	// Transaction id
	private AcpVerbXid m_xid = null;	
	// Start option index into startOptions
	private int m_iStartOption;
		
	
	/**
	 * The index order must match the switch in the constructor.
	 */
	private static String[] startOptions =
		{"new",      // 0 - TMNOFLAGS
  			 "join",     // 1 - TMJOIN
  			 "resume" }; // 2 - TMRESUME
	
	protected static String GetTagName() {
		return "transactionStart";    
	}
	
	protected String getTagName() {
		return GetTagName();
	}

	/**
	 * This constructor leaves m_xid null, so EncodeMyself writes neither the xid nor a
	 * startOption.
	 */
	public AcpVerbStartTrans() throws ResourceAdapterInternalException {
	}
	
	public AcpVerbStartTrans(Xid xid, int startFlags)
		throws ResourceAdapterInternalException {
		m_xid = new AcpVerbXid(xid);
	
		// Convert StartFlags
		switch (startFlags) {
			case XAResource.TMNOFLAGS:
				m_iStartOption = 0;
			break;
			case XAResource.TMJOIN:
				m_iStartOption = 1;
			break;
			case XAResource.TMRESUME:
				m_iStartOption = 2;
			break;
			default:
				// Error
				throw new ResourceAdapterInternalException
				(ErrorMessage.getErrorMessage("JCA0024E", "START TRANSACTION", new Integer(startFlags)));
		}		
	}
	

	protected void EncodeMyself(Element el)
		throws ResourceAdapterInternalException {
		// startOption is written only together with an xid.
		if (m_xid != null) {
			m_xid.Encode(el);
			AcpHelpers.SetAttr(el, "startOption", m_iStartOption, startOptions);
		}
	}	
	
	/**
	 * This returns false, whereas transactionPrepare returns true.
	 */
	protected boolean sendImmediately() {
		return false;
	}
}
