/*
 * Base type for protocol messages that write themselves into, and read themselves from, XML DOM
 * elements. Encode adds a child element named by getTagName to a parent and passes it to
 * EncodeMyself. Decode keeps the received element and passes it to DecodeMyself. binaryEncode
 * builds a detached element and hands it to an output converter. Subclasses must override
 * getTagName and EncodeMyself or DecodeMyself, because the base versions throw. The DOM element is
 * not serialized directly: it is written as an XML string and parsed back on deserialization.
 */
package com.melvatra.adapter.core.acp;

import com.melvatra.adapter.core.CoreDOMWriter;
import com.melvatra.adapter.core.CoreDom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class AcpBase implements CoreDom, Serializable {
	

	private static final long notInUseSerialVersionUID = 1262050963966849558L;

	/**
	 * Linked response message, set and read only through the accessors below; unlike the element,
	 * it is serialized with the object.
	 */
	private AcpBase 	m_responseObj;
	transient private Element m_dom;



	/**
	 * Writes the default fields first, then the DOM as an XML string, or null when no element is
	 * held. readObject must read them back in this same order.
	 */
	private void writeObject(java.io.ObjectOutputStream out)
																throws IOException {
		out.defaultWriteObject();
		
		String xml = null;
		
		if (m_dom != null)
		{
			CoreDOMWriter domWriter = new CoreDOMWriter(false);
			xml = domWriter.toXMLString(m_dom);
		}
		
		out.writeObject(xml);
	}

	private void readObject(java.io.ObjectInputStream in)
																throws IOException,
																ClassNotFoundException,
																ResourceAdapterInternalException {
		in.defaultReadObject();
		String xml = (String) in.readObject();
		if (xml !=null)
		{
			// The restored element belongs to a freshly parsed document, not to the document it
			// was first decoded from.
			Document db = AcpHelpers.parse(new InputSource(new StringReader(xml)));
			m_dom = db.getDocumentElement();
		}

	}

	public Object getResponseObj() { 
		return m_responseObj; 
	}
	
	public Element getDom()
	{
		return m_dom;
	}
	
	public void setResponseObj(AcpBase iResponseObj) { 
		m_responseObj = iResponseObj; 
	}

	protected void EncodeMyself(Element dom)
	throws ResourceAdapterInternalException {
		throw new ResourceAdapterInternalException(ErrorMessage.getErrorMessage("JCA0023E", "EncodeMyself"));
	}


	protected void DecodeMyself(Element domValue)
	throws ResourceAdapterInternalException {
		throw new ResourceAdapterInternalException(ErrorMessage.getErrorMessage("JCA0023E", "DecodeMyself"));
	}

	/* Returns the tag name of the response expected for this request; null by default. */
	protected String GetResponseTag()
			throws ResourceAdapterInternalException
	{
		return null;
	}


	protected int GetTimeOut() { return 0; }

	public final static String ACP_XMLNS = "http://www.melvatra.com/schemas/acx";
	public final static String ACP_ROOT_TAG = "acx";
	public final static String ACP_TYPE_ATR = "type";
	public final static String ACP_TYPE_RESPONSE = "response";
	public final static String ACP_TYPE_REQUEST  = "request";

	protected String getTagName()
		throws ResourceAdapterInternalException
	{
		throw new ResourceAdapterInternalException(ErrorMessage.getErrorMessage("JCA0023E", "getTagName"));
	}

	protected boolean sendImmediately() { return true; }
	protected boolean isException() { return false; }

	protected void Encode(Element dom)
	throws ResourceAdapterInternalException {
		Document doc = dom.getOwnerDocument();
		String tagName = getTagName();
		// The element is created in the parent's owner document and attached before EncodeMyself
		// runs, so the subclass fills an element that is already in the tree.
		Element elem = doc.createElement(tagName);
		dom.appendChild(elem);
		EncodeMyself(elem);
	}



	public void Decode(Element dom)
	throws ResourceAdapterInternalException {
		m_dom = dom;
		DecodeMyself(dom);
	}
	
	protected void binaryEncode(Document doc, AcpXmlsOutputConverter xmlsOutputConverter) throws Exception {
		String tagName = getTagName();
		Element elem = doc.createElement(tagName);

		// An override may return null to write nothing, or may return a replacement element.
		elem = BinaryEncodeMyself(elem, xmlsOutputConverter);
		
		if (elem != null) {
		   //add the DOM element to the converter output
		   xmlsOutputConverter.writeElement(elem);
		}
	}
	
	protected Element BinaryEncodeMyself(Element dom, AcpXmlsOutputConverter xmlsOutputConverter) throws Exception {
		EncodeMyself(dom);
		return dom;
	}

	/**
	 * Shared element of its own standalone document, carrying type=request. It is created once,
	 * when the class loads.
	 */
	public static Element ACP_Request_Header = AcpHelpers.newDomDocument().createElement(ACP_ROOT_TAG);

	static
	{
		ACP_Request_Header.setAttribute(ACP_TYPE_ATR, ACP_TYPE_REQUEST);
	}


}
