/*
 * Serves connection metadata for the adapter and turns a request for the "w3cSchema" item into a
 * standalone XML Schema built from the metadata definitions. getMetadataItem fetches the metadata
 * element from the core class. For schema requests, getRecordXSD walks the type definitions
 * depth-first from the requested records and appends each definition once; fixTotalDigits rewrites
 * the decimal facets of each definition before it is written. The schema text is parsed back into
 * a DOM and wrapped, and getMetadataItemRecord wraps that again in a mapped record.
 */
package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreConnectionMd;
import com.melvatra.adapter.core.CoreDOMWriter;
import com.melvatra.adapter.core.CoreEnumMd;
import com.melvatra.adapter.core.CoreEventConnection;
import com.melvatra.adapter.core.CoreLogger;
import com.melvatra.adapter.core.CoreManagedCon;
import com.melvatra.adapter.core.CoreRecordMd;
import com.melvatra.adapter.core.acp.AcpHelpers;
import com.melvatra.adapter.core.acp.Utils;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Vector;

import javax.resource.ResourceException;
import javax.resource.cci.Record;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AttuConnectionMd extends CoreConnectionMd {
	public AttuConnectionMd(CoreEventConnection eventCon, CoreLogger logger) {
		super(eventCon, logger);
	}
	public AttuConnectionMd(CoreManagedCon mc, CoreLogger logger) {
	    super(mc,logger);
	}
	
	/**
	 * Supplies Attu record and enum metadata objects, each built from a metadata element.
	 */
	protected CoreRecordMd getEmptyRecordMd(Element e, CoreLogger logger) throws ResourceException {
		return new AttuRecordMd(e, logger);
	}
	protected CoreEnumMd getEmptyEnumMd(Element e, CoreLogger logger) throws ResourceException {
		return new AttuEnumMd(e, logger);
	}
	/**
	 * Generates w3c Schema for given records
	 * @param recordNames names of the requested top-level elements
	 * @param secondLevel metadata element holding the type definitions
	 * @return the schema as an XML string
	 */
	private String getRecordXSD(String[] recordNames, Element secondLevel)
			throws ResourceException {
		
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, "getRecordXSD(): Enter.");

		// Definitions are read from the children of the first child element of secondLevel, so
		// secondLevel must have at least one child element.
		Element info2 = AcpHelpers.getChildElements(secondLevel)[0];
		Element[] elementArray = AcpHelpers.getChildElements(info2);
		// Work queue of "tag name" strings such as "xsd:element Order". Items are taken from the
		// front and new dependencies are pushed to the front, so the walk is depth-first.
		Vector typesToHanle = new Vector(10, 10);
		// Keys are both full queue strings and bare complex-type names, so one map answers
		// "already written" for either form.
		HashMap handeledTypes = new HashMap(10, 10);
		Element foundElement = null;
		boolean found = false;
		CoreDOMWriter w = new CoreDOMWriter(false);
		String result = "";
		String targetNamespace = createRecordNamespace(secondLevel);
		String targetStr = "xmlns=\"" + targetNamespace + "\" ";
		String targetStr2 = "targetNamespace=\"" + targetNamespace + "\" ";

		String rootEleString = w.toXMLString(secondLevel);

		// Only with namespaces enabled does the schema get a default xmlns and a targetNamespace,
		// both set to createRecordNamespace's value.
		if (m_mc.getManagedConnectionFactory().shouldUseNamespace())
			result = "<xsd:schema  xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
			 		 targetStr + targetStr2 + "elementFormDefault=\"qualified\">\n";
		else
			result = "<xsd:schema  xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
			         "elementFormDefault=\"qualified\">\n";

		// fill the vector with the requested top-level elements
		for (int i = 0; i < recordNames.length; i++)
			typesToHanle.add("xsd:element " + recordNames[i]);

		while (!typesToHanle.isEmpty()) {
			String nextType = (String) typesToHanle.firstElement();
			// Splits at the first space into the tag and the name attribute to match; both are
			// compared case-insensitively below.
			int startPostion = nextType.indexOf(' ');
			String typeTagName = nextType.substring(0, startPostion);
			String attrName = nextType.substring(startPostion + 1);

			if (m_attuLogger.canLogDebug()) {
				m_attuLogger.logDebug(this, "getRecordXSD(): Searching: elementTag = " + typeTagName +
							   ", attrName = " + attrName);
			}
				
			
			// look up the requested type among the data service definitions
			for (int j = 0; j < elementArray.length; j++) {
				foundElement = elementArray[j];

                 
				if (foundElement.getTagName().equalsIgnoreCase(typeTagName) &&
				    foundElement.getAttribute("name").equalsIgnoreCase(attrName)) {
					found = true;
					break;
				}
			}
				
			// Example: recordNames ["Order"] with no xsd:element named Order among the definitions
			// throws JCA1001E for "xsd:element Order".
			if (!found) {
				
				String msg = AdapterErrorMessage.getErrorMessage("JCA1001E", nextType);
				ResourceException ex = new ResourceException(msg);
				m_attuLogger.logError(msg);
				throw ex;
			}

			// Reset because the flag lives outside the loop and would otherwise let the next
			// missing type pass the check.
			found = false;
			// a definition queued again is written only once
			if (handeledTypes.put(nextType, "") != null) {
				typesToHanle.remove(0);
				continue;
			}
			fixTotalDigits(foundElement);

			rootEleString = w.toXMLString(foundElement);
			result += rootEleString;

			if (m_attuLogger.canLogDebug()) {
				m_attuLogger.logDebug(this, "getRecordXSD(): Found. Handling and Removing:");
				m_attuLogger.logDebug(this, "getRecordXSD(): " + w.toXMLString(foundElement));
			}
				

			// element is handeled, remove it from vector.
			typesToHanle.remove(0);

			// if this element is a complexType, find derived basicType and
			// insert it to vector
			if (typeTagName.equalsIgnoreCase("xsd:simpleType"))
				continue;

			// Here the definition is a plain element. Its type, with any "tns:" prefix dropped, is
			// queued as a complex type unless it is a basic datatype or already written; for
			// example, element Order with type="tns:OrderType" puts "xsd:complexType OrderType" at
			// the head of the queue.
			if (!typeTagName.equalsIgnoreCase("xsd:complexType")) {
				String nextTypeToHandle = foundElement.getAttribute("type");
				if (nextTypeToHandle.startsWith("tns:"))
					nextTypeToHandle = nextTypeToHandle.substring(4);
				if (!Utils.IsBasicDt(nextTypeToHandle) && handeledTypes.get(nextTypeToHandle) == null)
					typesToHanle.add(0, "xsd:complexType " + nextTypeToHandle);
			} else {
				// Recording the bare name stops elements that refer to this type from queuing it
				// again.
				if (handeledTypes.get(attrName) != null)
					continue;
				handeledTypes.put(attrName, "");
				Element[] childArray = AcpHelpers.getChildElements(foundElement);
				nextType = "";
				for (int i = 0; i < childArray.length; i++) {
					foundElement = childArray[i];
					// Children of a sequence or choice are queued as top-level elements named by
					// their type; xsd:any has no type to follow.
					if (foundElement.getTagName().equalsIgnoreCase("xsd:sequence")
							|| foundElement.getTagName().equalsIgnoreCase("xsd:choice")) {
						Element[] elementArray2 = AcpHelpers
								.getChildElements(foundElement);
						for (int j = 0; j < elementArray2.length; j++) {
							Element e = elementArray2[j];
							if (e.getTagName().equalsIgnoreCase("xsd:any"))
								continue;

							nextType = e.getAttribute("type");
							if (nextType.startsWith("tns:"))
								nextType = nextType.substring(4);
							if (Utils.IsBasicDt(nextType)
									|| handeledTypes.get(nextType) != null)
								continue;
							if (nextType == null || nextType.length() <= 0)
								continue;
							typesToHanle.add(0, "xsd:element " + nextType);
						}
					} else {
						String tagName = foundElement.getTagName();

						nextType = foundElement.getAttribute("type");
						if (nextType.startsWith("tns:"))
							nextType = nextType.substring(4);
						if (Utils.IsBasicDt(nextType)
								|| handeledTypes.get(nextType) != null)
							continue;
						// An attribute with a non-basic type pulls in a simpleType definition. Any
						// other direct child tag with such a type ends generation with an
						// exception.
						if (tagName.equalsIgnoreCase("xsd:attribute")) {
							if (nextType != null && nextType.length() > 0)
								typesToHanle.add(0, "xsd:simpleType " + nextType);
						} else {
							String message = "Failed to handle tag " + tagName
									+ " from type " + nextType;
							ResourceException ex = new ResourceException(message);

							if (m_attuLogger.canLogError())

								m_attuLogger.logError(this, "getRecordXSD(): " +
											 message, ex);

							throw ex;
						}
					}
				}
			}
		}

		// close the schema
		result += "\n</xsd:schema>";

		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, "getRecordXSD(): Exit.");
		return result;
	}
    
    private String createRecordNamespace(Element tableRefs) {
    	String targetNamespace = tableRefs.getAttribute("targetNamespace");
    	if (targetNamespace == null || targetNamespace.length() <= 0) {
            String eisName = ((AttuManagedConFactory)m_mc.getManagedConFactory()).getEisName(); 
		    return new StringBuffer().append("noNamespace://").append(eisName).toString();
    	}
    	return targetNamespace;
    }
    

	
	/**
	 * Schema generation runs only for a non-null recordsName and the item name "w3cSchema" in any
	 * case; otherwise the core element is returned as is.
	 */
	public AttuDom getMetadataItem(String itemName, String[] recordsName) throws ResourceException	{
		m_attuLogger.logDebug(this, "getMetadataItem(): Enter.");
		Element retElement = super.getMetadataItemElement(itemName, recordsName);	
		if (recordsName != null && itemName.equalsIgnoreCase("w3cSchema")) {
		    // The schema is built as text, so it is parsed into a new Document whose root element
		    // replaces the core element.
		    String result = getRecordXSD(recordsName, retElement); //need to parse the result 
	        StringReader reader = new StringReader(result);
    	    InputSource inputSource = new InputSource(reader);
		    Document doc = AcpHelpers.parse(inputSource);
		    retElement = doc.getDocumentElement();
		}
		m_attuLogger.logDebug(this, "getMetadataItem(): Exit.");
	    return new AttuDomImpl(retElement);
	}	
	
	public Record getMetadataItemRecord(String itemName, String[] recordsName) throws ResourceException {
		// get the output record
	    AttuDom retItem = getMetadataItem(itemName, recordsName);
	    // wrap it in a mapped record
	    return new AttuMappedRecord(retItem.getDom());
		
	}


	/**
	 * Walks eleRec's child elements recursively and edits in place each xsd:restriction whose base
	 * is xsd:decimal, before the definition is serialized.
	 */
	private void fixTotalDigits(Element eleRec) {
		Element[] eleArr = AcpHelpers.getChildElements(eleRec);
		for (int i = 0; i < eleArr.length; i++) {
			Element ele = eleArr[i];
			if (!ele.getTagName().equalsIgnoreCase("xsd:restriction")) {
				fixTotalDigits(ele);
				continue;
			}

			String typeAttr = null;
			// A failed attribute lookup is treated like a missing attribute.
			try {
				typeAttr = AcpHelpers.ExtractAttr(ele, "base", false);
			} catch (Exception e) {
			}

			if (typeAttr == null || !typeAttr.equalsIgnoreCase("xsd:decimal")) {
				fixTotalDigits(ele);
				continue;
			}

			boolean bNoNS = false;
			Element elementTotal = null;
			// getElementsByTagName matches the literal tag name across all descendants. Unprefixed
			// and "xsd:"-prefixed facets are therefore searched separately, and only a single
			// match counts.
			NodeList nodes = ele.getElementsByTagName("totalDigits");
			if (nodes.getLength() == 1) {
				bNoNS = true;
				elementTotal = (Element) nodes.item(0);
			} else {
				nodes = ele.getElementsByTagName("xsd:totalDigits");
				if (nodes.getLength() == 1)
					elementTotal = (Element) nodes.item(0);
			}

			if (elementTotal == null) {
				fixTotalDigits(ele);
				continue;
			}

			boolean removeFraction = false;
			try {
				typeAttr = AcpHelpers.ExtractAttr(elementTotal, "value", false);
			} catch (Exception e) {
			}

			// A missing or "0" totalDigits is removed together with any fractionDigits; an
			// unprefixed one is replaced by xsd:totalDigits with the same value. Example:
			// totalDigits "0" with fractionDigits "2" removes both, while totalDigits "10" becomes
			// xsd:totalDigits "10" and fractionDigits becomes xsd:fractionDigits "2".
			if (typeAttr == null || typeAttr.equals("0")) {
				removeFraction = true;
				ele.removeChild(elementTotal);
			} else if (bNoNS) {
				Document ownerDoc = ele.getOwnerDocument();
				Element elementTotalNew = ownerDoc
						.createElement("xsd:totalDigits");
				elementTotalNew.setAttribute("value", typeAttr);
				ele.replaceChild(elementTotalNew, elementTotal);
			}

			elementTotal = null;
			bNoNS = false;
			nodes = ele.getElementsByTagName("fractionDigits");
			if (nodes.getLength() == 1) {
				bNoNS = true;
				elementTotal = (Element) nodes.item(0);
			} else {
				nodes = ele.getElementsByTagName("xsd:fractionDigits");
				if (nodes.getLength() == 1)
					elementTotal = (Element) nodes.item(0);
			}

			if (elementTotal != null) {
				if (removeFraction) {
					ele.removeChild(elementTotal);
				} else if (bNoNS) {
					Document ownerDoc = ele.getOwnerDocument();
					Element elementTotalNew = ownerDoc
							.createElement("xsd:fractionDigits");
					try {
						typeAttr = AcpHelpers.ExtractAttr(elementTotal,
								"value", false);
					} catch (Exception e) {
					}
					if (typeAttr != null)
						elementTotalNew.setAttribute("value", typeAttr);
					ele.replaceChild(elementTotalNew, elementTotal);
				}
				fixTotalDigits(ele);
				continue;
			}

			fixTotalDigits(ele);
		}
	}
}
