/*
 * Represents the ping request, an element with no attributes or children. Its reply is decoded by
 * AcpVerbPingResponse.
 */
package com.melvatra.adapter.core.acp;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;

/* ACP ping verb */
public class AcpVerbPing extends AcpBase {
	private static final long notInUseSerialVersionUID = 5424856470867769201L;
	
	public AcpVerbPing()
	throws ResourceAdapterInternalException {
	}

	protected static String GetTagName() {
	    return "ping";
	}
	
	protected String getTagName() {
	    return GetTagName();
	}
		
	/**
	 * The element carries nothing beyond its tag name.
	 */
	protected void EncodeMyself(Element el) throws ResourceAdapterInternalException {
	    return;
	}
	
	protected String GetResponseTag() {
	    return AcpVerbPingResponse.GetTagName();
	}
		
}
