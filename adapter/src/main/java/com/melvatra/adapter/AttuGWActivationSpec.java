/*
 * Gateway activation spec that takes the shared adapter logger, fills in a default port during
 * validation, and builds inbound records as AttuMappedRecord.
 */
package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreActivationSpec;
import com.melvatra.adapter.core.CoreGWActivationSpec;
import com.melvatra.adapter.core.CoreMappedRecord;

import javax.resource.spi.InvalidPropertyException;

import org.w3c.dom.Element;

public class AttuGWActivationSpec extends CoreGWActivationSpec {

	/**
	 * Assigns the logger only once; synchronized so concurrent callers cannot both assign it.
	 */
	protected synchronized void setLogger() {
		if (m_attuLogger == null) {
			m_attuLogger = AttuResourceAdapter.getLogger();
		}
	}

	public final void validate() throws InvalidPropertyException {
		m_attuLogger.logDebug(this, "validate(): Enter.");
		super.validate();
		// Runs after core validation. With no port set, it uses the BRAND_ADAPTER_DEFAULT_PORT
		// message, or "2551" when that lookup returns null.
		if (this.getPortNumber() == null) {
			String defaultPort = Messages.getString("BRAND_ADAPTER_DEFAULT_PORT");
			if(defaultPort==null) defaultPort = "2551";
			setPortNumber(defaultPort );
		}
	
		m_attuLogger.logDebug(this, "validate(): Exit.");

	}
	
	public CoreMappedRecord createMappedRecord(Element e) {
		return new AttuMappedRecord(e);
	}

}
