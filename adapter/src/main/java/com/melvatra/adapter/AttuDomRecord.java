/*
 * DOM-backed record type that forwards to the core DOM record, either empty or wrapping a given
 * element.
 */
package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreDomRecord;

import javax.resource.ResourceException;

import org.w3c.dom.Element;

public class AttuDomRecord extends CoreDomRecord {

	private static final transient long notInUseSerialVersionUID = 8043712062465615863L;

	public AttuDomRecord() {
		super();
	}

	public AttuDomRecord(Element dom) throws ResourceException {
		super(dom);
	}

}
