package com.melvatra.adapter.core;

import com.melvatra.adapter.core.acp.AcpVerbPingResponse;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionMetaData;

/**
 * Metadata of a managed connection: the EIS product name and version come from the
 * server's ping answer for the factory's EIS, the user from the factory's settings.
 */
public class CoreManagedConMd implements ManagedConnectionMetaData {

	/**
	 * Nothing is cached: every metadata call below pings the server again.
	 */
	protected CoreManagedConFactory m_mcf = null;
	protected CoreLogger m_attuLogger = null;

	public CoreManagedConMd(CoreManagedConFactory mcf, CoreLogger log) {
		m_mcf = mcf;
		m_attuLogger = log;
	}

	/**
	 * Pings the factory's EIS on a connection of its own.
	 */
	private AcpVerbPingResponse ping() throws ResourceException {
		m_attuLogger.logDebug(this, "ping(): Enter");
		// A new connection for each call. The finally block destroys it even when the ping throws,
		// so each getter opens and drops exactly one connection.
		CoreManagedCon mc = (CoreManagedCon) m_mcf.createManagedConnection(null, null);
		try {
			AcpVerbPingResponse response = mc.ping();
			m_attuLogger.logDebug(this, "ping(): Exit");
			return response;
		} finally {
			mc.destroy();
		}
	}

	public String getEISProductName() throws ResourceException {
		m_attuLogger.logDebug(this, "getEISProductName(): Enter");
		AcpVerbPingResponse response = ping();
		// When the ping gives no answer, the name is an empty string, never null.
		String name = (response == null) ? "" : response.getAdapterType();
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, "getEISProductName(): Exit. EISProductName = " + name);
		return name;
	}

	public String getEISProductVersion() throws ResourceException {
		m_attuLogger.logDebug(this, "getEISProductVersion(): Enter");
		AcpVerbPingResponse response = ping();
		// Same rule as for the name: no answer gives an empty version.
		String version = (response == null) ? "" : response.getAdapterVersion();
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, "getEISProductVersion(): Exit. EISProductVersion = " + version);
		return version;
	}

	/**
	 * @return 0: the factory sets no limit
	 */
	public int getMaxConnections() throws ResourceException {
		return 0;
	}

	public String getUserName() throws ResourceException {
		return m_mcf.getUserName();
	}
}
