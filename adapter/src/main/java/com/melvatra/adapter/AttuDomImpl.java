package com.melvatra.adapter;

import javax.resource.ResourceException;

import org.w3c.dom.Element;

/**
 * Holds the element returned from getMetadataItem.
 */
public class AttuDomImpl implements AttuDom {

    //Note that we don't have the original Document, 
    //since we get the Element object
    private Element m_dom = null;

	/**
	 * Stores the element reference as given, without copying; a null is kept and returned by
	 * getDom.
	 */
	AttuDomImpl(Element dom) {
		m_dom = dom;
	}


	public Element getDom() throws ResourceException {
		return m_dom;
	}

}
