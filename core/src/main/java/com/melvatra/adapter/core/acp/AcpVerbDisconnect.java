/*
 * Represents the disconnect request, which encodes as a bare disconnect element with no attributes
 * or children.
 */
package com.melvatra.adapter.core.acp;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;

public class AcpVerbDisconnect extends AcpBase {

	private static final long notInUseSerialVersionUID = -101165213378409475L;
	public AcpVerbDisconnect() throws ResourceAdapterInternalException {
	}

	static protected String GetTagName() { return "disconnect"; }
	protected String getTagName() { return GetTagName(); }
	protected void EncodeMyself(Element tag) throws ResourceAdapterInternalException { }

}
