/*
 * Marks a schema element found in a metadata item response as a CoreDom item, reading nothing from
 * it.
 */
package com.melvatra.adapter.core.acp;

import com.melvatra.adapter.core.CoreDom;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;

/* ACP schema verb */
public class AcpVerbSchema extends AcpBase implements CoreDom  {
    
    private static final long notInUseSerialVersionUID = -8603929205987168331L;

    protected static String GetTagName() {
        return "schema";
    }
    
    protected String getTagName() {
        return GetTagName();
    }
    
    /**
     * Decoding intentionally keeps no data from the element.
     */
    protected void DecodeMyself(Element el)
    throws ResourceAdapterInternalException {	
    }

}
