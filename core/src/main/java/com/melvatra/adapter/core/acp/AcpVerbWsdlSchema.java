/*
 * Names the wsdl:definitions element for the ACP verb mapping. DecodeMyself reads nothing from the
 * element, so a definitions element is accepted and everything under it is left undecoded.
 */
package com.melvatra.adapter.core.acp;

import com.melvatra.adapter.core.CoreDom;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;

public class AcpVerbWsdlSchema extends AcpBase implements CoreDom {
    private static final long notInUseSerialVersionUID = -6018993328798153725L;

    protected static String GetTagName()
    {
        return "wsdl:definitions";
    }

    protected String getTagName()
    {
        return GetTagName();
    }

    protected void DecodeMyself(Element xmlRequest) throws ResourceAdapterInternalException {
    }
}
