/*
 * Decodes a getMetadataItemResponse element into one CoreDom object per direct child element. Each
 * child is handed to AcpHelpers.CreateRespObj, and the object returned is decoded from that same
 * child.
 */
package com.melvatra.adapter.core.acp;

import com.melvatra.adapter.core.CoreDom;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;

/* ACP getMetadataItemResponse verb */
public class AcpVerbMdResponse extends AcpBase
{
	private static final long notInUseSerialVersionUID = -5151655139580367241L;
	
	// One decoded object per child element of the response
	CoreDom[] m_mdItems;

	public CoreDom[] getMdItems() {
		return m_mdItems;
	}
	
	protected static String GetTagName() {
		return "getMetadataItemResponse";
	}

	protected void DecodeMyself(Element el)
		throws ResourceAdapterInternalException {
		// Only direct child elements count here, unlike the descendant search used by the list
		// response.
		Element[] mdItems = AcpHelpers.getChildElements(el);		
		m_mdItems = new CoreDom[mdItems.length];
		for (int i = 0; i < mdItems.length; i++) {
            Element mdItem = mdItems[i];
            AcpBase obj = AcpHelpers.CreateRespObj(mdItem);
			obj.Decode(mdItem);
			// The object must implement CoreDom, or this cast throws ClassCastException.
			m_mdItems[i] = (CoreDom)obj;
		}
	}

}
