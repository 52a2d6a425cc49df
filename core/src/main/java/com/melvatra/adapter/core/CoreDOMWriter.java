package com.melvatra.adapter.core;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Writes a DOM node as XML text, without an XML declaration, so that the text
 * can be parsed alone or pasted inside other XML.
 */
public class CoreDOMWriter {

	/**
	 * Kept only when the single-argument constructor is used.
	 */
	private String m_encoding = "UTF-8";
	private boolean m_shouldNormalize = false;

	public CoreDOMWriter(String encoding, boolean shouldNormalize) {
		m_encoding = encoding;
		m_shouldNormalize = shouldNormalize;
	}

	public CoreDOMWriter(boolean shouldNormalize) {
		m_shouldNormalize = shouldNormalize;
	}

	/**
	 * Serializes an element, a document or any other node.
	 *
	 * @param node the node to write
	 * @return the XML text, or an empty string if the node cannot be written
	 */
	public String toXMLString(Node node) {
		// A null node gives the same empty string as a failed transform, so callers cannot tell
		// the two apart.
		if (node == null) {
			return "";
		}
		if (m_shouldNormalize) {
			// normalize() changes the caller's tree in place, merging adjacent text nodes.
			node.normalize();
		}
		StringWriter writer = new StringWriter();
		try {
			// A new Transformer per call; Transformer instances are not thread-safe, so none is
			// shared between calls.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, m_encoding);
			transformer.transform(new DOMSource(node), new StreamResult(writer));
		} catch (Exception e) {
			return "";
		}
		return writer.toString();
	}
}
