/*
 * Names the xsd:schema element for the ACP verb mapping. DecodeMyself reads nothing from the
 * element, so an element with this tag is accepted and its content is left undecoded.
 */
package com.melvatra.adapter.core.acp;

import com.melvatra.adapter.core.CoreDom;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;

public class AcpVerbW3cSchema extends AcpBase implements CoreDom {
    private static final long notInUseSerialVersionUID = 7652361000952404989L;

    protected static String GetTagName()
    {
        return "xsd:schema";
    }

    protected String getTagName()
    {
        return GetTagName();
    }

    protected void DecodeMyself(Element xmlRequest) throws ResourceAdapterInternalException {
    }
}
