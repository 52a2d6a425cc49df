/*
 * Turns an XML enum definition into a map from each item's name attribute to its integer value
 * attribute, and answers lookups in both directions. The source element is kept for getDom but is
 * transient, so custom serialization writes it as an XML string and parses it back on read.
 * Accessors write debug traces through the logger passed to the constructor.
 */
package com.melvatra.adapter.core;

import com.melvatra.adapter.core.acp.AcpHelpers;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CoreEnumMd implements CoreMdItem{
	/**
	 * serialVersionUID - Not in use
	 */
	private static final long notInUseSerialVersionUID = -8694446893725957312L;
	private String m_name;
	/**
	 * Set to the moment of construction, not read from the XML.
	 */
	private GregorianCalendar m_ts;
	private transient Element m_dom;
	protected CoreLogger m_attuLogger = null;

	private HashMap m_enum;

    public CoreEnumMd(Element dom, CoreLogger attuLogger) throws ResourceAdapterInternalException {
		m_name = AcpHelpers.ExtractAttr(dom, "name", true);
		m_dom = dom; 
		m_ts = new GregorianCalendar();
		m_attuLogger = attuLogger;
		NodeList childList = m_dom.getElementsByTagName("item");
        int length = childList.getLength();
		// getElementsByTagName matches item elements at any depth below the definition, not only
		// direct children; if two items share a name, the later one overwrites the earlier.
		m_enum = new HashMap(length);

		for(int i = 0 ; i < length ; ++i) {
			Element elem = (Element)childList.item(i);
			String name = AcpHelpers.ExtractAttr(elem, "name", true);
			Integer val = AcpHelpers.ExtractAttrInt(elem, "value", true);
			m_enum.put(name,val);
		}
	}

	/**
	 * writeObject - The DOM is transient, so it is written as a string
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		m_attuLogger.logDebug(this,"writeObject(): Enter");
		// Default fields go first and the XML string second; readObject must read them in this
		// same order.
		out.defaultWriteObject();

		String xmlStr = null;
		if (m_dom != null){
			xmlStr = new CoreDOMWriter(false).toXMLString(m_dom);
		}
		// A null is written when there is no DOM, and readObject then leaves m_dom null.
		out.writeObject(xmlStr);
		m_attuLogger.logDebug(this,"writeObject(): Exit");
	}

	/**
	 * readObject - Parses the DOM back from the string written by writeObject
	 */
	private void readObject(ObjectInputStream ins) throws IOException,
	ClassNotFoundException, ResourceAdapterInternalException {
		//the logger is restored by the default read
		ins.defaultReadObject();
		m_attuLogger.logDebug(this,"readObject(): Enter");
		String xmlStr = (String)ins.readObject();
		if (xmlStr != null){
			StringReader sReader = new StringReader(xmlStr);
			InputSource inputSource = new InputSource(sReader);
			// The rebuilt element is the root of a freshly parsed document, not the node held
			// before serialization.
			m_dom = AcpHelpers.parse(inputSource).getDocumentElement();
		}
		m_attuLogger.logDebug(this,"readObject(): Exit");
	}

    public GregorianCalendar getTimestamp() {
		m_attuLogger.logDebug(this,"getTimestamp(): Enter");
		if (m_attuLogger.canLogDebug()){
			m_attuLogger.logDebug(this,new StringBuffer().append("getTimestamp(): Exit. Timestamp = ").append(m_ts).toString());
		}
		return m_ts;
	}

    /**
	 * Returns the md item name for this md item
	 */
	public String getName() {
		m_attuLogger.logDebug(this,"getName(): Enter");
		if (m_attuLogger.canLogDebug()){
			m_attuLogger.logDebug(this,new StringBuffer().append("getName(): Exit. Name = ").append(m_name).toString());
		}
		return m_name;
	}

    public int getType() {
		m_attuLogger.logDebug(this,"getType(): Enter");
		if (m_attuLogger.canLogDebug()){
			m_attuLogger.logDebug(this,"getType(): Exit. Type = 1");
		}
		return 4;
	}

    /**
	 * Returns the XML element of this enum definition
	 */
	public Element getDom() {
		m_attuLogger.logDebug(this,"getDom(): Enter");
		if (m_attuLogger.canLogDebug()){
			m_attuLogger.logDebug(this,new StringBuffer().append("getDom(): Exit. Dom = ").append(m_dom).toString());
		}
		return m_dom;
	}

	public Integer getEnumValue(String name){
		if (m_attuLogger.canLogDebug()){
			m_attuLogger.logDebug(this,new StringBuffer().append("getEnumValue(): Enter. Name = ").append(name).toString());
		}
		// Returns null when no item has this name.
		Integer o = (Integer)m_enum.get(name);
		if (m_attuLogger.canLogDebug()){
			m_attuLogger.logDebug(this,new StringBuffer().append("getEnumValue(): Exit. Value = ").append(o).toString());
		}
		return o;
	}

	public String getEnumName(int val){
	    return getEnumName(new Integer(val));
	}

	public String getEnumName(Integer val){
        String name = null;
		if (m_attuLogger.canLogDebug()){
			m_attuLogger.logDebug(this,new StringBuffer().append("getEnumName(): Enter. Value = ").append(val).toString());
		}
		// Reverse lookup is a linear scan over all entries; if several names share a value, which
		// one is returned depends on HashMap iteration order, e.g. items A=1 and B=1 may give
		// either A or B.
		for(Iterator pairs = m_enum.entrySet().iterator(); pairs.hasNext();) {
			Map.Entry pair = (Map.Entry)pairs.next();
			// A null argument matches only an entry whose value is null.
			if (val == null ? pair.getValue() == null : val.equals(pair.getValue())) {
				name = (String)pair.getKey();
				break;
			}
		}
		if (m_attuLogger.canLogDebug()){
			m_attuLogger.logDebug(this,new StringBuffer().append("getEnumName(): Exit. Name = ").append(name).toString());
		}

		return name;
	}

	public HashMap getEnumMap(){
		m_attuLogger.logDebug(this,"getEnumMap(): Enter");
		if (m_attuLogger.canLogDebug()){
			m_attuLogger.logDebug(this,new StringBuffer().append("getEnumMap(): Exit. Map = ").append(m_enum).toString());
		}

		// The internal map itself is returned, so a caller's changes also change later
		// getEnumValue and getEnumName results.
		return m_enum;
	}
}
