/*
 * Builds the transactionRecover request from a maximum result count and an XA recovery scan flag.
 * The constructor maps the flag to an index into scanOptions and rejects any other value.
 * EncodeMyself writes both values as attributes, and the reply is decoded by
 * AcpVerbRecoverRespTrans.
 */
package com.melvatra.adapter.core.acp;

import javax.resource.spi.ResourceAdapterInternalException;
import javax.transaction.xa.XAResource;

import org.w3c.dom.Element;

/* ACP transactionRecover verb */
public class AcpVerbRecoverTrans extends AcpBase {
    private static final long notInUseSerialVersionUID = 9156927697773836423L;
    
	// Request attributes
	private int m_maxResultItems;
	private int m_iScanOption;
	
	/**
	 * The index order must match the switch in the constructor: 0 is start, 1 is next and 2 is
	 * end.
	 */
	private static String[] scanOptions = { "start", "next", "end" };
	
	public AcpVerbRecoverTrans(int maxResultItems, int scanOption)
		throws ResourceAdapterInternalException {
		m_maxResultItems = maxResultItems;
		
		// TMSTARTRSCAN maps to start, TMNOFLAGS to next, and TMENDRSCAN to end. Any other value,
		// including TMSTARTRSCAN combined with TMENDRSCAN in one flag, throws JCA0024E.
		switch (scanOption) {
		case XAResource.TMSTARTRSCAN:
			m_iScanOption = 0;
		break;
		case XAResource.TMNOFLAGS:
			m_iScanOption = 1;
		break;
		case XAResource.TMENDRSCAN:
			m_iScanOption = 2;
		break;
		default:
			// Error
			throw new ResourceAdapterInternalException(
					ErrorMessage.getErrorMessage("JCA0024E", "RECOVER", new Integer(scanOption)));
		}
	}
	
	protected String GetResponseTag()
	{
	    return AcpVerbRecoverRespTrans.GetTagName();
	}
	
	protected static String GetTagName() {
		return "transactionRecover";
	}
	
	protected String getTagName() {
		return GetTagName();
	}
	
	protected void EncodeMyself(Element el) throws ResourceAdapterInternalException {
		// The count is always written, even when it is zero or negative, unlike getMetadataList,
		// which omits counts that are not positive.
		el.setAttribute("maxResultItems", new Integer(m_maxResultItems).toString());
		AcpHelpers.SetAttr(el, "scanOption", m_iScanOption, scanOptions);
	}
	
	protected boolean sendImmediately() {
		return true;
	}
}
