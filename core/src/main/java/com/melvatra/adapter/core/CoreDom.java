package com.melvatra.adapter.core;

import javax.resource.ResourceException;

import org.w3c.dom.Element;

/**
 * An object that carries a DOM element.
 */
public interface CoreDom {

	/**
	 * CoreDomRecord returns its stored element as is, which may be null.
	 */
	public Element getDom() throws ResourceException;
}
