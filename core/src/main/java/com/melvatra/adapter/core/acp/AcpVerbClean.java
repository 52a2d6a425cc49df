/*
 * Request message whose element, cleanConnection, carries no attributes or children.
 */
package com.melvatra.adapter.core.acp;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;

public class AcpVerbClean extends AcpBase {

    private static final long notInUseSerialVersionUID = 8154961986391692339L;

    public AcpVerbClean()
	throws ResourceAdapterInternalException
	{
	}

    protected static String GetTagName() {
        return "cleanConnection";
    }
    
	protected String getTagName() { return GetTagName(); }

	/**
	 * This empty override is required, because the base EncodeMyself throws JCA0023E.
	 */
	protected void EncodeMyself(Element elem)
	throws ResourceAdapterInternalException
	{
	}
}
