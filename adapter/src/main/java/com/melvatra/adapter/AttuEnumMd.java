/*
 * Enumeration metadata built by the core class from a metadata info element; AttuConnectionMd
 * creates these through getEmptyEnumMd.
 */
package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreEnumMd;
import com.melvatra.adapter.core.CoreLogger;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;

public class AttuEnumMd extends CoreEnumMd {
	private static final transient long notInUseSerialVersionUID = 8561243961230177361L;

	public AttuEnumMd(Element infoElement, CoreLogger logger) throws ResourceAdapterInternalException {
		super(infoElement, logger);
	}
}
