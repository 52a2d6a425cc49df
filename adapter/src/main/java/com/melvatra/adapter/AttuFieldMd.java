/*
 * Field metadata built by the core class from a metadata info element; it forwards the element and
 * logger and adds nothing else.
 */
package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreFieldMd;
import com.melvatra.adapter.core.CoreLogger;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;

public class AttuFieldMd extends CoreFieldMd {

	private static final transient long notInUseSerialVersionUID = -5486061136431379594L;

	public AttuFieldMd(Element infoElement, CoreLogger logger) throws ResourceAdapterInternalException {
		super(infoElement, logger);
	}
}
