/*
 * Decodes the connectResponse element that answers AcpVerbConnect, keeping only its connectionId
 * attribute for GetConnectionId.
 */
package com.melvatra.adapter.core.acp;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;

public class AcpVerbConnectResp extends AcpBase {

	private static final long notInUseSerialVersionUID = -521143677910939714L;
	private String connectionId;

	public AcpVerbConnectResp() throws ResourceAdapterInternalException {
		super();
	}
	
	/**
	 * Returns null until DecodeMyself has run on a response element.
	 */
	public String GetConnectionId()
	{
		return connectionId;
	}
	
	static protected String GetTagName() { return "connectResponse"; };

    protected void DecodeMyself(Element tag) throws ResourceAdapterInternalException
    {
    	connectionId = AcpHelpers.ExtractAttr(tag, "connectionId", false);
    }

}
