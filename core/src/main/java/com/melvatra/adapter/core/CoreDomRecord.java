/*
 * Wraps a DOM element as a CCI record. The record name falls back to the element's node name until
 * one is set explicitly, and a clone gets its own deep copy of the element.
 */
package com.melvatra.adapter.core;

import javax.resource.ResourceException;
import javax.resource.cci.Record;

import org.w3c.dom.Element;

/**
 * A CCI record that wraps a DOM element; the element is what an interaction sends.
 */
public class CoreDomRecord implements Record, CoreDom {

	private static final long notInUseSerialVersionUID = 2403918207742612339L;

	protected Element m_dom = null;
	private String m_recordName = null;
	private String m_recordShortDescription = null;

	public CoreDomRecord() {
	}

	public CoreDomRecord(Element dom) {
		m_dom = dom;
	}

	public Element getDom() throws ResourceException {
		return m_dom;
	}

	public String getRecordName() {
		// With no explicit name the element's node name is used, so an element named "record"
		// gives "record". When both are null the result is null.
		if (m_recordName == null && m_dom != null) {
			return m_dom.getNodeName();
		}
		return m_recordName;
	}

	public void setRecordName(String name) {
		m_recordName = name;
	}

	public String getRecordShortDescription() {
		return m_recordShortDescription;
	}

	public void setRecordShortDescription(String description) {
		m_recordShortDescription = description;
	}

	public Object clone() throws CloneNotSupportedException {
		CoreDomRecord copy = (CoreDomRecord) super.clone();
		if (m_dom != null) {
			// The deep copy means that editing a clone's DOM leaves the original's element
			// unchanged. The name and description strings are shared, which is harmless because
			// strings are immutable.
			copy.m_dom = (Element) m_dom.cloneNode(true);
		}
		return copy;
	}
}
