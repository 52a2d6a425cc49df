package com.melvatra.stubs;

/*
 * Replacement for the Melvatra data server, for running the adapter here:
 * the adapter's binary XML writer, keeping prefixed names and namespace
 * declarations (xsd:schema, wsdl:definitions) that the client-side writer drops.
 */

import com.melvatra.adapter.core.CoreLogger;
import com.melvatra.adapter.core.acp.AcpXmlsOutputConverter;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

class XmlsWriter extends AcpXmlsOutputConverter {

	XmlsWriter() {
		super(2048, new CoreLogger());
	}

	public void writeElement(Element elem, NodeList children) throws IOException {
		NamedNodeMap attributes = elem.getAttributes();
		// every name is written as a new dictionary entry (quick value 1)
		writeByte(0x80 | (attributes.getLength() > 0 ? 0x40 : 0) | (children.getLength() > 0 ? 0x20 : 0) | 1);
		writeString(elem.getNodeName());
		if (attributes.getLength() > 0) {
			for (int i = 0; i < attributes.getLength(); i++) {
				writeByte(0x40 | 1);
				writeString(attributes.item(i).getNodeName());
				writeString(attributes.item(i).getNodeValue());
			}
			writeByte(0);
		}
		if (children.getLength() > 0) {
			writeChildren(children);
		}
	}
}
