/*
 * Reads and writes a CCI MappedRecord straight through to the wrapped DOM element, holding no
 * entries of its own. A key names an attribute first and the first child element of that name
 * second. get wraps a found child in a new record around the same node, which is how remove
 * detaches it. The Map views are rebuilt by toMap on each call, so they are snapshots whose
 * changes never reach the element.
 */
package com.melvatra.adapter.core;

import com.melvatra.adapter.core.acp.AcpHelpers;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.cci.MappedRecord;
import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A CCI mapped record that is a live view of a DOM element: attribute names map to
 * their string values, child elements to records of their own. put and remove change
 * the element, so what is put in is what getDom() sends.
 */
public class CoreMappedRecord extends CoreDomRecord implements MappedRecord {

	private static final long notInUseSerialVersionUID = -5307467207512360221L;

	/**
	 * Creates an empty record, an element of the given name.
	 *
	 * @param recordName name of the record's element
	 */
	public CoreMappedRecord(String recordName) throws ResourceException {
		try {
			m_dom = AcpHelpers.newDomDocument().createElement(recordName);
		} catch (Exception e) {
			throw new ResourceAdapterInternalException(e.getMessage());
		}
	}

	/**
	 * Wraps an element.
	 *
	 * @param element the record's element
	 */
	public CoreMappedRecord(Element element) {
		super(element);
	}

	private Element getChildElement(Object key) {
		for (Node node = m_dom.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(key)) {
				return (Element) node;
			}
		}
		return null;
	}

	/**
	 * Attributes come first, and a child whose name is already a key is skipped; attribute a plus
	 * two children named b gives two entries, a and the first b.
	 */
	private Map toMap() {
		Map map = new LinkedHashMap();
		NamedNodeMap attributes = m_dom.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			map.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		for (Node node = m_dom.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && !map.containsKey(node.getNodeName())) {
				map.put(node.getNodeName(), new CoreMappedRecord((Element) node));
			}
		}
		return map;
	}

	public Object get(Object key) {
		// A null key matches nothing; key.toString() would throw otherwise.
		if (key == null) {
			return null;
		}
		if (m_dom.hasAttribute(key.toString())) {
			return m_dom.getAttribute(key.toString());
		}
		Element child = getChildElement(key);
		return (child == null) ? null : new CoreMappedRecord(child);
	}

	public Object put(Object key, Object value) {
		// Removing first keeps one value per key and yields the previous value, so a null value
		// only deletes.
		Object old = remove(key);
		if (value instanceof CoreDomRecord) {
			Element element;
			try {
				element = ((CoreDomRecord) value).getDom();
			} catch (ResourceException e) {
				throw new IllegalArgumentException(e.getMessage());
			}
			// importNode deep-copies into this document, and the copy takes the key as its name,
			// as when a record named whatever is put under item.
			Node child = m_dom.getOwnerDocument().importNode(element, true);
			if (!child.getNodeName().equals(key)) {
				child = m_dom.getOwnerDocument().renameNode(child, null, key.toString());
			}
			m_dom.appendChild(child);
		} else if (value != null) {
			m_dom.setAttribute(key.toString(), value.toString());
		}
		return old;
	}

	public Object remove(Object key) {
		Object old = get(key);
		// When a name is both an attribute and a child element, only the attribute goes.
		if (old instanceof String) {
			m_dom.removeAttribute(key.toString());
		} else if (old != null) {
			m_dom.removeChild(((CoreMappedRecord) old).m_dom);
		}
		return old;
	}

	public void putAll(Map map) {
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			put(entry.getKey(), entry.getValue());
		}
	}

	public void clear() {
		// keySet is a snapshot, so removing during the loop does not disturb the iteration.
		for (Iterator it = keySet().iterator(); it.hasNext();) {
			remove(it.next());
		}
	}

	public int size() {
		// Repeated child elements of one name count once.
		return toMap().size();
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	public boolean containsKey(Object key) {
		return get(key) != null;
	}

	public boolean containsValue(Object value) {
		return toMap().containsValue(value);
	}

	public Set keySet() {
		return toMap().keySet();
	}

	public Collection values() {
		return toMap().values();
	}

	public Set entrySet() {
		return toMap().entrySet();
	}
}
