/*
 * Static XML helpers for the protocol layer: per-thread DOM builders, parsing that turns any
 * failure into a ResourceAdapterInternalException, lookup of message objects by tag, checks on the
 * response root, typed attribute reading and writing, and child-node filtering. All parsing and
 * document creation go through one thread-local DocumentBuilder per thread. These builders come
 * from a single namespace-aware factory shared by every thread. The attribute readers share one
 * rule from ExtractAttr: an absent or empty attribute is null, and a required one then raises
 * JCA0021E.
 */
package com.melvatra.adapter.core.acp;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;

import javax.resource.spi.ResourceAdapterInternalException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AcpHelpers {
	private static DocumentBuilderFactory	m_docBuilderFactory = null;

	/**
	 * Gives each thread its own DocumentBuilder, since one builder must not parse on two threads
	 * at once. initialValue is synchronized on this single ThreadLocal, so the shared factory is
	 * created and configured only once.
	 */
	private static ThreadLocal m_localDocumentBuilderFactory = 
		new ThreadLocal() {
			protected synchronized Object initialValue() {
				Object ins = null;
				
				if ( AcpHelpers.m_docBuilderFactory == null ) {
					AcpHelpers.m_docBuilderFactory = DocumentBuilderFactory.newInstance();
					AcpHelpers.m_docBuilderFactory.setNamespaceAware(true);
					// do not resolve external entities or DTDs
					try {
						AcpHelpers.m_docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						AcpHelpers.m_docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						AcpHelpers.m_docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					}
					catch (Exception ex) {
					}
				}
				
				try {
					ins = AcpHelpers.m_docBuilderFactory.newDocumentBuilder();
				}
				catch (Exception ex) {
				}
				return ins;
			}
		};

	public static Document newDomDocument()
	{
		return ((DocumentBuilder) m_localDocumentBuilderFactory.get()).newDocument();
	}
	
	public static Document parse(InputSource is)
		throws ResourceAdapterInternalException
	{
		DocumentBuilder builder = (DocumentBuilder) m_localDocumentBuilderFactory.get();
		Document root;
		
		try {
			root = builder.parse(is);
		}
		catch (Exception ex)
		{
			throw new ResourceAdapterInternalException(ex.getMessage());
		}
		return root;
	}
	
	public static Document parse(InputStream is)
		throws ResourceAdapterInternalException
	{
		DocumentBuilder builder = (DocumentBuilder) m_localDocumentBuilderFactory.get();
		Document root;
		
		try {
			root = builder.parse(is);
		}
		catch (Exception ex)
		{
			throw new ResourceAdapterInternalException(ex.getMessage());
		}
		return root;
	}
	
	public static Document parse(String uri)
		throws ResourceAdapterInternalException
	{
		DocumentBuilder builder = (DocumentBuilder) m_localDocumentBuilderFactory.get();
		Document root;
		
		try {
			root = builder.parse(uri);
		}
		catch (Exception ex)
		{
			throw new ResourceAdapterInternalException(ex.getMessage());
		}
		return root;
	}
	
	/**
	 * Maps the tag to a class name through AcpRegistry and creates an instance with its public
	 * no-argument constructor. An unregistered tag gives JCA0019E, and any reflection failure is
	 * rethrown with only its message.
	 */
	static AcpBase CreateRespObj(Element elem)
			throws ResourceAdapterInternalException {
		String tagName = elem.getTagName();
		String sClassName = AcpRegistry.FindObjClass(tagName);
		if (sClassName == null) {
			throw new ResourceAdapterInternalException(ErrorMessage.getErrorMessage("JCA0019E", tagName));
		}
		try
		{
			return (AcpBase)Class.forName(sClassName).newInstance();
		}
		catch (Exception ex)
		{
			throw new ResourceAdapterInternalException(ex.getMessage());
		}
	}

	/**
	 * Builds the same acx type=request root as AcpBase.ACP_Request_Header, but inside the given
	 * document, and makes it that document's root. The document therefore must not already have a
	 * root element.
	 */
	static Element createRequestHeader(Document ownerDocument)
	{
		Element acpElement = ownerDocument.createElement(AcpBase.ACP_ROOT_TAG);
		acpElement.setAttribute(AcpBase.ACP_TYPE_ATR, AcpBase.ACP_TYPE_REQUEST);
		ownerDocument.appendChild(acpElement);
		
		return acpElement;
	}

	static Element getResponseRoot(Document ownerDocument)
	throws ResourceAdapterInternalException {
		Node nodeRoot = ownerDocument.getDocumentElement();
		if (nodeRoot == null) {
			throw new ResourceAdapterInternalException(ErrorMessage.getErrorMessage("JCA0020E"));
		}

		// Only the root's name is checked, not its type attribute. Any other root name raises
		// JCA0019E with that name.
		if (nodeRoot.getNodeType() != Node.ELEMENT_NODE
				|| !nodeRoot.getNodeName().equals(AcpBase.ACP_ROOT_TAG)) {
			throw new ResourceAdapterInternalException(ErrorMessage.getErrorMessage("JCA0019E", nodeRoot.getNodeName()));
		}

		return (Element) nodeRoot;
	}

	public static String ExtractAttr(Element elem, String sAttr,
			boolean bRequired)
			throws ResourceAdapterInternalException {
		String sValue = elem.getAttribute(sAttr);
		// DOM getAttribute returns an empty string for a missing attribute, so missing and empty
		// are both treated as null here.
		if (sValue.length() == 0) {
			sValue = null;
		}
		if (sValue == null && bRequired) {
			throw new ResourceAdapterInternalException(ErrorMessage.getErrorMessage("JCA0021E", sAttr, elem.getLocalName()));
		}
		return sValue;
	}

	public static Integer ExtractAttrInt(Element elem, String sAttr,
			boolean bRequired)
			throws ResourceAdapterInternalException {
		String sValue = ExtractAttr(elem, sAttr, bRequired);
		if (sValue == null) {
			return null;
		}
		try {
			// Decimal parse: "42" gives 42, while "4.2" or "0x2A" raise JCA0022E.
			return new Integer(sValue);
		} catch (NumberFormatException e) {
			throw new ResourceAdapterInternalException(ErrorMessage.getErrorMessage("JCA0022E", sValue, sAttr));
		}
	}

	public static Boolean ExtractAttrBool(Element elem, String sAttr,
			boolean bRequired)
			throws ResourceAdapterInternalException {
		String sValue = ExtractAttr(elem, sAttr, bRequired);
		if (sValue == null) {
			return null;
		}
		// The match ignores case: "TRUE" gives true, but "1" or "yes" raise JCA0022E.
		if (sValue.compareToIgnoreCase("false") == 0) {
			return new Boolean(false);
		}
		if (sValue.compareToIgnoreCase("true") == 0) {
			return new Boolean(true);
		}
		throw new ResourceAdapterInternalException(ErrorMessage.getErrorMessage("JCA0022E", sValue, sAttr));
	}

	public static Integer ExtractAttrMap(Element elem, String sAttr,
			boolean bRequired, HashMap map)
			throws ResourceAdapterInternalException {
		String sValue = ExtractAttr(elem, sAttr, bRequired);
		if (sValue == null) {
			return null;
		}
		// The map goes from attribute text to a code. With a map {"read"->1}, "read" gives 1 and
		// any other text raises JCA0022E.
		Integer i = (Integer) map.get(sValue);
		if (i == null) {
			throw new ResourceAdapterInternalException(ErrorMessage.getErrorMessage("JCA0022E", sValue, sAttr));
		}
		return i;
	}

	public static void SetAttr(Element elem, String sAttr, int iValue)
			throws ResourceAdapterInternalException {
		String sValue = new Integer(iValue).toString();
		elem.setAttribute(sAttr, sValue);
	}

	public static void SetAttr(Element elem, String sAttr, boolean bValue)
			throws ResourceAdapterInternalException {
		String sValue = new Boolean(bValue).toString();
		elem.setAttribute(sAttr, sValue);
	}

	public static void SetAttr(Element elem, String sAttr, int iIndex,
			String[] rgValue)
			throws ResourceAdapterInternalException {
		String sValue = null;
		// Writes the string at the index: index 1 with {"a","b"} sets "b". An index outside the
		// array raises JCA0022E and leaves the element unchanged.
		if (iIndex >= 0 && iIndex < rgValue.length) {
			sValue = rgValue[iIndex];
			elem.setAttribute(sAttr, sValue);
		} else {
			throw new ResourceAdapterInternalException(ErrorMessage.getErrorMessage("JCA0022E", new Integer(iIndex), sAttr));
		}
	}

	public static Node copyNode(Document doc, Node node)
			throws ResourceAdapterInternalException {
		// Either branch returns a deep, unattached copy owned by doc. importNode is needed when
		// the node comes from another document.
		if (node.getOwnerDocument() == doc) {
			return node.cloneNode(true);
		}
		return doc.importNode(node, true);
	}
	
	
	public static Class ClassForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException ex)
		{
			// assertTo(false) always throws a NullPointerException, so a missing class ends there
			// and the null return below is not reached.
			assertTo(false);
		}
		
		return null;
	}


	public static void assertTo(boolean expression)
	{
		/* A failed assertion deliberately raises a NullPointerException. */
		if (!expression)
		{
			Integer integerWrapper = null;
			int intEquivalent = integerWrapper.intValue();
		}
			
	}
	
	public static Element[] getChildElements(Element elem)
	{
        NodeList children = elem.getChildNodes();
		int iNumChildren = children.getLength();
		
		int iNumElements = 0;
		
		// The first pass only counts element children, so the array is sized exactly; the second
		// pass fills it in document order. Text, comments and other non-element children are left
		// out.
		for (int i=0; i<iNumChildren; i++)
		{
			Node node = children.item(i);

			if (node.getNodeType() == Node.ELEMENT_NODE)
				iNumElements++;
		}

		Element [] rgElements = new Element[iNumElements];
		
		int iElement = 0;
		
		for (int i=0; i<iNumChildren; i++)
		{
			Node node = children.item(i);

			if (node.getNodeType() == Node.ELEMENT_NODE)
				rgElements[iElement++] = (Element) node;
		}
		
		return rgElements;
	}
	
	public static Vector getChildNodes(Element elem)
	{
        NodeList children = elem.getChildNodes();

        Vector vecChildren = new Vector(children.getLength());

    	for (int i=0; i<children.getLength(); i++)
    	{
    		Node node = children.item(i);
    		
    		// Drops only text nodes whose whole value is a single newline. Whitespace such as a
    		// newline plus indentation is kept, as are comments and CDATA sections.
    		if (node.getNodeType() == Node.TEXT_NODE &&
    				node.getNodeValue().equals("\n"))
    	    		continue;

    		vecChildren.add(node);
    	}
    	
    	return vecChildren;
	}
	
	public static Vector getChildTextNodes(Element elem)
	{
        NodeList children = elem.getChildNodes();

        Vector vecChildren = new Vector();

    	for (int i=0; i<children.getLength(); i++)
    	{
    		Node node = children.item(i);
    		
    		// Keeps text nodes other than a lone newline. CDATA sections have a different node
    		// type and are not returned.
    		if (node.getNodeType() == Node.TEXT_NODE &&
    				!node.getNodeValue().equals("\n"))
    		vecChildren.add(node);
    	}
    	
    	return vecChildren;
	}

}
