package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreActivationSpec;
import com.melvatra.adapter.core.CoreEventConnection;
import com.melvatra.adapter.core.CoreLogger;
import com.melvatra.adapter.core.acp.AcpVerbConnect;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;

/**
 * Sub class of the CoreEventConnection that applies the adapter's
 * default port and namespace settings.
 */
public class AttuEventConnection extends CoreEventConnection {

	private String m_defaultPort = null;

	public AttuEventConnection(CoreLogger logger, CoreActivationSpec as) {
		super(logger, as);
		// Both constructors apply the branded default port.
		m_defaultPort = Messages.getString("BRAND_ADAPTER_DEFAULT_PORT");
		setDefaultPort(m_defaultPort);
 		String useNamespace = Messages.getString("BRAND_ADAPTER_USE_NAMESPACE_AS_DEFAULT");
 		// A lookup containing '!' is treated as a missing entry, the same marker that
 		// getAdapterVersion checks, and leaves the namespace setting unchanged.
 		if (useNamespace.indexOf("!") < 0) setUseNamespace(useNamespace);
	}
	
	/**
	 * Constructor
	 * 
	 * @param eisName
	 *            the eis name
	 * @param workspaceName
	 *            the workspace name
	 * @param username
	 *            the eis user name
	 * @param password
	 *            the eis user password
	 * @param hostName
	 *            the host name
	 * @param portNumber
	 *            the port number
	 * @param connectTimeout
	 *            the connect timeout
	 * @param disconnectTimeout
	 *            the disconnect timeout
	 * @param logger
	 *            the logger
	 */
	public AttuEventConnection (String eisName, 
		      String workspaceName, 
		      String username, 
		      String password,
              String hostName,
              String portNumber, 
              int connectTimeout,
              int disconnectTimeout,
		      CoreLogger logger) {
        super(eisName, workspaceName, username, password, hostName, portNumber,
        	  connectTimeout, disconnectTimeout, logger);
        // The superclass still received the null logger; the replacement is installed only
        // afterwards.
        if (logger == null)
              setCoreLogger(new AttuLogger());
		m_defaultPort = Messages.getString("BRAND_ADAPTER_DEFAULT_PORT");
		setDefaultPort(m_defaultPort);
 		String useNamespace = Messages.getString("BRAND_ADAPTER_USE_NAMESPACE_AS_DEFAULT");
 		if (useNamespace.indexOf("!") < 0) setUseNamespace(useNamespace);
	}

	protected AcpVerbConnect getNewAcpVerbConnect() throws ResourceException {
		// Passes null for connect options; the non-default adapter connect in AttuInteraction
		// passes the factory's options instead.
		return new AcpVerbConnect(m_eisName, m_workspaceName, m_username,
				m_password, m_connectTimeout, m_bPersistConn, null);
	}

	protected ConnectionMetaData getEmptyConnectionMd(CoreEventConnection eventCon, CoreLogger logger) throws ResourceException {
		m_attuLogger.logDebug(this, "getEmptyConnectionMd(): Enter");
		// Uses the instance logger, not the logger parameter.
		AttuConnectionMd conMd = new AttuConnectionMd(eventCon, m_attuLogger);
		m_attuLogger.logDebug(this, "getEmptyConnectionMd(): Exit.");
		return conMd;
	}

}
