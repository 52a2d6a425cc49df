/*
 * Decodes a getMetadataListResponse element into an array of item names, which getNames returns.
 * Before DecodeMyself runs, getNames returns null.
 */
package com.melvatra.adapter.core.acp;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/* ACP getMetadataListResponse verb */
public class AcpVerbMdListResponse extends AcpBase
{
	private static final long notInUseSerialVersionUID = 6174906970539552857L;
	
	String[] m_names;
	public String[] getNames() {
		return m_names;
	}
	
	protected static String GetTagName() {
		return "getMetadataListResponse";
	}
	
	protected void DecodeMyself(Element el)
		throws ResourceAdapterInternalException
	{
		// getElementsByTagName matches name elements at any depth under el, in document order, not
		// only direct children.
		NodeList nl = el.getElementsByTagName("name");
		
		// If no name elements are found, the array is empty rather than null.
		m_names = new String[nl.getLength()];
		
		for (int i = 0; i < nl.getLength(); i++) {
			Element nEl = (Element)nl.item(i);
			// Children nodes of type: NodeType: 3 = Text Node
			Text txt = (Text)nEl.getFirstChild();
			m_names[i] = txt.getData();
		}			
	}
}
