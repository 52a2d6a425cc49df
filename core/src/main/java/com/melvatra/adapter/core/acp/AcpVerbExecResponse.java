/*
 * Decodes an executeResponse by keeping its first child element as the output record. It can also
 * move that record into a namespace chosen by the request (see AcpVerbExecute.setResponseObj).
 */
package com.melvatra.adapter.core.acp;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AcpVerbExecResponse extends AcpBase {


	private static final long notInUseSerialVersionUID = -443065814342313492L;
	Element m_recordElement = null;		
	
	public static String GetTagName() { return "executeResponse"; }

    public void DecodeMyself(Element tag) throws ResourceAdapterInternalException
    {
   		// Only the first child element is kept and later siblings are ignored. With no children
   		// the record stays null, yet getRootOutTagName and setNamespace need it non-null.
   		Element[] eles = AcpHelpers.getChildElements(tag);
		if (eles.length == 0) {
			return;
		}
		m_recordElement = eles[0];
    }

    public Element getRecordDom() { return m_recordElement; }
    public String getRootOutTagName() { return m_recordElement.getTagName(); }


	/**
	 * Rebuilds the root rather than renaming it: a new element with the same node name in
	 * namespaceUri gets copies of the attributes and the moved children. Only the field is
	 * repointed; the new element is not placed under the old element's parent.
	 */
	public void setNamespace(String namespaceUri, String prefix) {
		Document doc = m_recordElement.getOwnerDocument();
		Element newRootElem = doc.createElementNS(namespaceUri, m_recordElement.getNodeName());
		
		if (prefix != null) {
			newRootElem.setPrefix(prefix);
		}
		
		
		NamedNodeMap nnm = m_recordElement.getAttributes();
		
		for (int i=0;i<nnm.getLength();i++) {
			Attr attr = (Attr)doc.importNode(nnm.item(i), false);
			newRootElem.setAttributeNode(attr);
		}
		NodeList nl = m_recordElement.getChildNodes();
		
		// the child list is live, so always move the first remaining child
		while (nl.getLength() > 0) {
			Node node = nl.item(0);
			m_recordElement.removeChild(node);
			newRootElem.appendChild(node);
		}
		m_recordElement = newRootElem;
		
	}
	
}
