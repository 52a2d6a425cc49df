/*
 * Holds the activation properties of a message endpoint deployment, turning the string values it
 * is given into typed fields with defaults, and turns them into the objects used to read events.
 * setManagedConnectionFactory fills any property still blank from a managed connection factory.
 * getConnection copies the non-null properties onto a connection that a subclass builds in
 * createConnection. getXAResource builds the getEvents request from the wait time and batch size,
 * and onMessage with receiveOnMessage hands each event record to the endpoint through reflection.
 * Almost every method writes to the static m_attuLogger, so setLogger (empty here) must have
 * assigned it before any setter or getter runs.
 */
package com.melvatra.adapter.core;

import com.melvatra.adapter.core.acp.AcpHelpers;
import com.melvatra.adapter.core.acp.ErrorMessage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Method;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.InvalidPropertyException;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.endpoint.MessageEndpointFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class provides all of the default properties and related implementation details for a connection instance. The CoreActivationSpec is used during
 * message listener endpoint deployment and contains any property and control information obtained from the deployment descriptor. CoreActivationSpec can
 * also contain information retrieved from the deployment descriptor about the message listener associated with the endpoint.
 * <p>
 * 
 * When deploying a message listener into an Application Server, a message listener endpoint will directly relate to this CoreActivationSpec instance.
 * <p>
 *
 * Property getSynchronization table:
 * <p>
 * <table border=1>
 * <tr><td>Attribute Name</td><td>Property Name</td><td>getMethod Name</td><td>Type</td><td>Optional</td></tr>
 * <tr><td>MessagesInBatch</td><td>m_iMessages</td><td>getMessagesInBatch</td><td>int</td><td>Optional</td></tr>
 * <tr><td>ResourceAdapter</td><td>m_ResourceAdapter</td><td>getResourceAdapter</td><td>ResourceAdapter</td><td>Required</td></tr>
 * <tr><td>RetryInterval</td><td>m_iRetryInterval</td><td>getRetryInterval</td><td>int</td><td>Optional</td></tr>
 * <tr><td>Support2PC</td><td>m_bSupport2PC</td><td>getSupport2PC</td><td>boolean</td><td>Optional</td></tr>
 * <tr><td>WaitTime</td><td>m_iWaitTime</td><td>getWaitTime</td><td>int</td><td>Optional</td></tr>
 * </table>
 * <p>
 * */
public class CoreActivationSpec implements ActivationSpec, java.io.Serializable {
	/**
	 * Typed as CoreResourceAdapter, so setResourceAdapter casts whatever adapter the container
	 * passes in.
	 */
	private CoreResourceAdapter m_ResourceAdapter = null;
	/**
	 * Static, so one logger is shared by every instance; it is assigned only through a setLogger
	 * override, and every logging method here dereferences it.
	 */
	protected static CoreLogger m_attuLogger = null;

	private String m_serverName = null;
	private Integer m_portNumber = null;
	private String m_userName = null;
	private String m_password = null;
	private String m_eisName = null;
	/**
	 * Parsed connect timeout; null until setConnectTimeout parses a value.
	 */
	private Integer m_connectTimeout = null;
	/**
	 * True only after a timeout string parses, so setManagedConnectionFactory can tell an unset
	 * timeout from one given by the deployment.
	 */
	protected boolean m_connectTimeoutSet = false;
	private String m_workspace = null;
	private String m_encProtocol = null;
	private String m_encKeyName = null;
	private String m_encKeyValue = null;
	private String m_connectOptions = null;
	/**
	 * Defaults to "false"; m_bCompressionSet records that setCompression was called at all, even
	 * with null, so the factory value is then skipped.
	 */
	private String m_compression = "false";
	protected boolean m_bCompressionSet = false;
	private String m_firewallProtocol = null;
	private String m_useNamespace = null;
	/**
	 * Fixed at "binary": setNetworkXMLProtocol ignores its argument, and getConnection passes this
	 * value to every connection.
	 */
	private String m_sNetworkXMLProtocol = "binary";
	private boolean m_bIsBinaryXMLProtocol = true;
	/**
	 * Starts true, so the factory branch in setManagedConnectionFactory that reads the network XML
	 * protocol is skipped unless a subclass clears this flag.
	 */
	protected boolean m_bIsBinaryXMLProtocolSet = true;
	private Integer m_idleTimeout = null;
	/**
	 * Raw wait string as given; the parsed value in m_iWaitTime (default 30) is what goes into the
	 * getEvents request.
	 */
	private String m_waitTime = null;
	private int m_iWaitTime = 30;
	/**
	 * Batch size, sent as maxEvents only when it is above zero.
	 */
	private int m_iMessages = 1;
	private boolean m_bSupport2PC = false;
	/**
	 * Raw retry string; m_iRetryInterval keeps the parsed value, defaulting to 15.
	 */
	private String m_retryInterval = null;
	private int m_iRetryInterval = 15;
	private boolean m_bExposeEventStreamMetadata = false;
	/**
	 * Built by getXAResource; getEventAttributes reads it, so getXAResource has to run first.
	 */
	protected CoreEventXAResource m_xaResource = null;
	/**
	 * Holds the connection most recently built by getConnection.
	 */
	protected CoreEventConnection m_eventConnection = null;
	/**
	 * Create a CoreActivationSpec instance.
	 */
	public CoreActivationSpec() {
		// Gives a subclass the chance to assign the shared logger before any logging setter is
		// called on the new instance.
		setLogger();
	}

	protected void setLogger() {
	}

	/**
	 * Return the resource adapter
	 * 
	 * @return a resource adapter instance
	 */
	public ResourceAdapter getResourceAdapter() {
		return m_ResourceAdapter;
	}

	/**
	 * Set the resource adapter.
	 * 
	 * @param adapter
	 *            Adapter to associate with this connection spec
	 * 
	 * @throws javax.resource.ResourceException
	 */
	public void setResourceAdapter(ResourceAdapter adapter) throws ResourceException {
		// A ResourceAdapter of any other class fails here with ClassCastException before anything
		// is logged.
		m_ResourceAdapter = (CoreResourceAdapter) adapter;
		m_attuLogger.logDebug(this, "setResourceAdapter(): Enter.");
		m_attuLogger.logDebug(this, "setResourceAdapter(): Exit.");
		return;
	}

	/**
	 * Methods that gets a string property from the activation property.
	 */
	public String getWaitTime() {
		m_attuLogger.logDebug(this, "getWaitTime(): Enter&Exit");
		return m_waitTime;
	}

	// Get the wait time in integer form
	public int getWaitTimeInt() {
		m_attuLogger.logDebug(this, "getWaitTimeInt(): Enter.");
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("getWaitTimeInt(): Exit. WaitTime = ").append(m_iWaitTime).toString());
		return m_iWaitTime;
	}

	/**
	 * Trims and parses the value; for " 45 " the wait time becomes 45 and " 45 " is kept as the
	 * raw string. For "abc" the parse fails, a warning is logged and both fields keep their old
	 * values, so the default 30 survives.
	 */
	public void setWaitTime(String wait) {
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("setWaitTime(): Enter. wait = ").append(wait).toString());
		try {
			if (wait != null)
				m_iWaitTime = Integer.parseInt(wait.trim());
			// Stays after the parse so that a bad number leaves the raw string unchanged as well;
			// a null argument skips the parse but still stores null here.
			m_waitTime = wait;
		} catch (Exception e) {
			// The warning reports the value that remains in effect, not the rejected input.
			m_attuLogger.logWarning(this, ErrorMessage.getErrorMessage("JCA0058W", "setWaitTime", wait, new Integer(m_iWaitTime)));

		}
		m_attuLogger.logDebug(this, "setWaitTime(): Exit.");
	}

	/**
	 * Methods for the messages-in-batch activation property.
	 */
	public int getMessagesInBatchInt() {
		m_attuLogger.logDebug(this, "getMessagesInBatchInt(): Enter.");
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("getMessagesInBatchInt(): Exit. iMessages = ").append(m_iMessages).toString());
		return m_iMessages;
	}

	/**
	 * Built from the int, so this never returns null, unlike getWaitTime and getRetryInterval.
	 */
	public String getMessagesInBatch() {
		m_attuLogger.logDebug(this, "getMessagesInBatch(): Enter.");
		String s;
		s = Integer.toString(m_iMessages);
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("getMessagesInBatch(): Exit. iMessages = ").append(s).toString());
		return s;
	}

	/**
	 * Keeps no raw string; null leaves the current count, and zero or a negative number is
	 * accepted and later drops maxEvents from the request.
	 */
	public void setMessagesInBatch(String messages) {
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("setMessagesInBatch(): Enter. messages = ").append(messages).toString());
		try {
			if (messages != null)
				m_iMessages = Integer.parseInt(messages.trim());
		} catch (Exception e) {
			m_attuLogger.logWarning(this, ErrorMessage.getErrorMessage("JCA0058W", "setMessagesInBatch", messages, new Integer(m_iMessages)));
		}
		m_attuLogger.logDebug(this, "setMessagesInBatch(): Exit.");
	}

	/**
	 * Methods for the Support2PC activation property.
	 */
	public void setSupport2PC(String bSupport2PC) {
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("setSupport2PC(): Enter. Support2PC = ").append(bSupport2PC).toString());
		boolean bSetVal = false;
		if (bSupport2PC != null) {
			if (bSupport2PC.equalsIgnoreCase("true")) {
				bSetVal = true;
			}
		}
		m_bSupport2PC = bSetVal;
		m_attuLogger.logDebug(this, "setSupport2PC(): Exit");
	}

	/**
	 * Gives back the flag as the strings "true" or "false" for string-typed property access;
	 * getSupport2PCBoolean gives the raw flag.
	 */
	public String getSupport2PC() {
		m_attuLogger.logDebug(this, "getSupport2PC(): Enter");
		if (m_bSupport2PC) {
			m_attuLogger.logDebug(this, "getSupport2PC(): Exit, Support2PC = true");
			return "true";
		} else {
			m_attuLogger.logDebug(this, "getSupport2PC(): Exit, Support2PC = false");
			return "false";
		}
	}

	public boolean getSupport2PCBoolean() {
		m_attuLogger.logDebug(this, "getSupport2PCBoolean(): Enter");
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("getSupport2PCBoolean(): Exit. Support2PC = ").append(m_bSupport2PC).toString());
		return m_bSupport2PC;
	}

	public int getRetryIntervalInt() {
		m_attuLogger.logDebug(this, "getRetryIntervalInt(): Enter.");
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("getRetryIntervalInt(): Exit. iRetryInterval = ").append(m_iRetryInterval).toString());
		return m_iRetryInterval;
	}

	/**
	 * Methods that gets a string property from the activation property.
	 */
	public String getRetryInterval() {
		m_attuLogger.logDebug(this, "getRetryInterval(): Enter&Exit.");
		return m_retryInterval;
	}

	/**
	 * Same parse rules as setWaitTime: trimmed, null leaves the int unchanged but stores null, and
	 * a bad number keeps both old values and logs a warning.
	 */
	public void setRetryInterval(String retry) {
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("setRetryInterval(): Enter. retry = ").append(retry).toString());
		try {
			if (retry != null)
				m_iRetryInterval = Integer.parseInt(retry.trim());
			m_retryInterval = retry;
		} catch (Exception e) {
			m_attuLogger.logWarning(ErrorMessage.getErrorMessage("JCA0058W", "setRetryInterval", retry, new Integer(m_iRetryInterval)));
		}
		m_attuLogger.logDebug(this, "setRetryInterval(): Exit.");
	}

	/**
	 * Validates the properties here.
	 * 
	 * @throws InvalidPropertyException
	 */
	public void validate() throws InvalidPropertyException {
		m_attuLogger.logDebug(this, "validate(): Enter.");
		if (m_serverName == null) {
			m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0059E", "serverName"));
			throw new InvalidPropertyException(ErrorMessage.getErrorMessage("JCA0059E", "serverName"));
		}
		if (m_eisName == null) {
			m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0059E", "eisName"));
			throw new InvalidPropertyException(ErrorMessage.getErrorMessage("JCA0059E", "eisName"));
		}
		m_attuLogger.logDebug(this, "validate(): Exit.");
	}

	/**
	 * Methods that sets a string property from the activation property.
	 */

	public void setServerName(String serverName) {
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("setServerName(): Enter. serverName = ").append(serverName).toString());
		m_serverName = serverName;
		m_attuLogger.logDebug(this, "setServerName(): Exit");
	}

	/**
	 * Null or an empty string leaves the port unchanged. A value that does not parse as an integer
	 * logs a warning and also keeps the previous port.
	 */
	public void setPortNumber(String portNumber) {
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("setPortNumber(): Enter. portNumber = ").append(portNumber).toString());
		try {
			if (portNumber != null && portNumber.length() > 0)
				m_portNumber = new Integer(portNumber.trim());
		} catch (Exception e) {
			m_attuLogger.logWarning(this, ErrorMessage.getErrorMessage("JCA0058W", "setPortNumber", portNumber, "'no value'"));
		}
		m_attuLogger.logDebug(this, "setPortNumber(): Exit");
	}

	public void setUserName(String userName) {
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("setUserName(): Enter. userName = ").append(userName).toString());
		m_userName = userName;
		m_attuLogger.logDebug(this, "setUserName(): Exit");
	}

	public void setEncryptionProtocol(String encProtocol) {
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("setEncryptionProtocol(): Enter. encProtocol = ").append(encProtocol).toString());
		m_encProtocol = encProtocol;
		m_attuLogger.logDebug(this, "setEncryptionProtocol(): Exit");
	}

	/**
	 * Unlike most setters, neither this one nor setEncryptionKeyValue or setPassword writes the
	 * value to the debug log.
	 */
	public void setEncryptionKeyName(String keyName) {
		m_attuLogger.logDebug(this, "setEncryptionKeyName(): Enter.");
		m_encKeyName = keyName;
		m_attuLogger.logDebug(this, "setEncryptionKeyName(): Exit.");
	}

	public void setEncryptionKeyValue(String keyValue) {
		m_attuLogger.logDebug(this, "setEncryptionKeyName(): Enter.");
		m_encKeyValue = keyValue;
		m_attuLogger.logDebug(this, "setEncryptionKeyName(): Exit.");
	}

	public String getEncryptionKeyName() {
		m_attuLogger.logDebug(this, "getEncryptionKeyName(): Enter.");
		m_attuLogger.logDebug(this, "getEncryptionKeyName(): Exit.");
		return m_encKeyName;
	}

	public String getEncryptionKeyValue() {
		m_attuLogger.logDebug(this, "getEncryptionKeyValue(): Enter.");
		m_attuLogger.logDebug(this, "getEncryptionKeyValue(): Exit.");
		return m_encKeyValue;
	}

	public String getEncryptionProtocol() {
		m_attuLogger.logDebug(this, "getEncryptionProtocol(): Enter.");
		m_attuLogger.logDebug(this, "getEncryptionProtocol(): Exit.");
		return m_encProtocol;
	}

	public void setPassword(String password) {
		m_attuLogger.logDebug(this, "setPassword(): Enter.");
		m_password = password;
		m_attuLogger.logDebug(this, "setPassword(): Exit.");
	}

	public void setEisName(String eisName) {
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("setEisName(): Enter. eisName = ").append(eisName).toString());
		m_eisName = eisName;
		m_attuLogger.logDebug(this, "setEisName(): Exit");
	}

	/**
	 * Sets the flag even for null; getConnection then skips a null compression, so the connection
	 * keeps its own default.
	 */
	public void setCompression(String compression) {
		m_attuLogger.logDebug(this, "setCompression(): Enter.");
		m_compression = compression;
		m_bCompressionSet = true;
		m_attuLogger.logDebug(this, "setCompression(): Exit.");
	}

	public String getCompression() {
		m_attuLogger.logDebug(this, "getCompression(): Enter.");
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("getCompression(): Exit. Compression = ").append(m_compression).toString());
		return m_compression;
	}

	/*
	 * Methods that sets the connect time out
	 */
	public void setConnectTimeout(String timeOut) {
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("setConnectTimeout(): Enter. timeOut = ").append(timeOut).toString());
		if (timeOut != null && timeOut.length() != 0)
			try {
				m_connectTimeout = new Integer(timeOut.trim());
				m_connectTimeoutSet = true;
			} catch (Exception e) {
				m_attuLogger.logWarning(this, ErrorMessage.getErrorMessage("JCA0058W", "setConnectTimeout", timeOut, m_connectTimeout));
			}
		m_attuLogger.logDebug(this, "setConnectTimeout(): Exit");
	}

	/*
	 * Methods that gets the connect time out
	 */
	public String getConnectTimeout() {
		if (m_attuLogger.canLogDebug()) {
			m_attuLogger.logDebug(this, "getConnectTimeout(): Enter.");
		}
		String timeOut;
		if (m_connectTimeout == null)
			timeOut = null;
		else
			timeOut = m_connectTimeout.toString();
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("getConnectTimeout(): Exit. timeOut = ").append(timeOut).toString());
		return timeOut;
	}

	public Integer getConnectTimeoutInteger() {
		m_attuLogger.logDebug(this, "getConnectTimeoutInt(): Enter");
		m_attuLogger.logDebug(this, "getConnectTimeoutInt(): Exit");
		return m_connectTimeout;

	}
	/*
	 * Methods that sets the idle timeout
	 */
	public void setIdleTimeout(String timeOut) {
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("setIdleTimeout(): Enter. timeOut = ").append(timeOut).toString());
		if (timeOut != null && timeOut.length() != 0)
			try {
				m_idleTimeout = new Integer(timeOut.trim());
			} catch (Exception e) {
				m_attuLogger.logWarning(this, ErrorMessage.getErrorMessage("JCA0058W", "setIdleTimeout", timeOut, m_idleTimeout));
			}
		m_attuLogger.logDebug(this, "setIdleTimeout(): Exit");
	}

	/*
	 * Methods that gets the idle timeout
	 */
	public String getIdleTimeout() {
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, "getIdleTimeout(): Enter.");

		String timeOut;
		if (m_idleTimeout == null)
			timeOut = null;
		else
			timeOut = m_idleTimeout.toString();
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("getIdleTimeout(): Exit. timeOut = ").append(timeOut).toString());
		return timeOut;
	}

	public Integer getIdleTimeoutInteger() {
		m_attuLogger.logDebug(this, "getIdleTimeoutInt(): Enter");
		m_attuLogger.logDebug(this, "getIdleTimeoutInt(): Exit");
		return m_idleTimeout;
	}

	public void setFirewallProtocol(String firewallProtocol) {
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("setFirewallProtocol(): Enter. protocol = ").append(firewallProtocol).toString());
		m_firewallProtocol = firewallProtocol;
		m_attuLogger.logDebug(this, "setFirewallProtocol(): Exit");
	}

	public String getFirewallProtocol() {
		m_attuLogger.logDebug(this, "getFirewallProtocol(): Enter");
		m_attuLogger.logDebug(this, "getFirewallProtocol(): Exit");
		return m_firewallProtocol;
	}

	/**
	 * Null or empty input stores "Navigator", so once this has run getWorkspace is never blank and
	 * the factory workspace is no longer taken.
	 */
	public void setWorkspace(String workspace) {
		if (m_attuLogger.canLogDebug()) {
			m_attuLogger.logDebug(this, new StringBuffer().append("setWorkspace(): Enter. workspace = ").append(workspace).toString());

		}
		if (workspace != null && workspace.length() != 0)
			m_workspace = workspace;
		else
			m_workspace = "Navigator";
		m_attuLogger.logDebug(this, "setWorkspace(): Exit");
	}

	public String getConnectOptions() {
		m_attuLogger.logDebug(this, "getConnectOptions(): Enter");
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("getConnectOptions(): Exit. ConnectOptions = ").append(m_connectOptions).toString());
		return m_connectOptions;
	}

	public void setConnectOptions(String connectOptions) {
		if (m_attuLogger.canLogDebug()) {
			m_attuLogger.logDebug(this, new StringBuffer().append("setConnectOptions(): Enter. options = ").append(connectOptions).toString());
		}
		m_connectOptions = connectOptions;
		m_attuLogger.logDebug(this, "setConnectOptions(): Exit");

	}

	public String getServerName() {
		m_attuLogger.logDebug(this, "getServerName(): Enter");
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("getServerName(): Exit. serverName = ").append(m_serverName).toString());
		return m_serverName;
	}

	public String getPortNumber() {
		m_attuLogger.logDebug(this, "getPortNumber(): Enter");
		String portNumber;
		if (m_portNumber == null)
			portNumber = null;
		else
			portNumber = m_portNumber.toString();

		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("getPortNumber(): Exit. portNumber = ").append(portNumber).toString());
		return portNumber;
	}

	public Integer getPortNumberInteger() {
		m_attuLogger.logDebug(this, "getPortNumberInteger(): Enter");
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("getPortNumberInteger(): Exit. portNumber = ").append(m_portNumber).toString());
		return m_portNumber;

	}

	public String getUserName() {
		m_attuLogger.logDebug(this, "getUserName(): Enter");
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("getUserName(): Exit. userName = ").append(m_userName).toString());
		return m_userName;
	}

	public String getPassword() {
		m_attuLogger.logDebug(this, "getPassword(): Enter");
		m_attuLogger.logDebug(this, "getPassword(): Exit.");
		return m_password;
	}

	public String getEisName() {
		m_attuLogger.logDebug(this, "getEisName(): Enter");
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("getEisName(): Exit. eisName = ").append(m_eisName).toString());
		return m_eisName;
	}

	public String getWorkspace() {
		m_attuLogger.logDebug(this, "getWorkspace(): Enter");
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("getWorkspace(): Exit. workspace = ").append(m_workspace).toString());
		return m_workspace;
	}

	/**
	 * Normalizes any input to "true" or "false", so m_useNamespace is null only until the first
	 * call, which is the test setManagedConnectionFactory uses.
	 */
	public void setUseNamespace(String bUseNamespace) {
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("setUseNamespace(): Enter. UseNamespace = ").append(bUseNamespace).toString());

		if (bUseNamespace != null && bUseNamespace.equalsIgnoreCase("true")) {
			m_useNamespace = "true";
		} else
			m_useNamespace = "false";
		m_attuLogger.logDebug(this, "setUseNamespace(): Exit.");
	}

	public String getExposeEventStreamMetadata() {
		m_attuLogger.logDebug(this, "getExposeEventStreamMetadata(): Enter.");
		String str;
		if (m_bExposeEventStreamMetadata)
			str = "true";
		else
			str = "false";
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("getExposeEventStreamMetadata(): Exit. m_bExposeEventStreamMetadata = ").append(str)
					.toString());
		return str;
	}

	public boolean getExposeEventStreamMetadataBoolean() {
		m_attuLogger.logDebug(this, "getExposeEventStreamMetadataBoolean(): Enter");
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,
					new StringBuffer().append("getExposeEventStreamMetadataBoolean(): Exit. ExposeEventStreamMetadata = ")
							.append(m_bExposeEventStreamMetadata).toString());
		return m_bExposeEventStreamMetadata;
	}

	/**
	 * Null leaves the current flag unchanged; any other text sets it to whether it equals "true",
	 * ignoring case.
	 */
	public void setExposeEventStreamMetadata(String retVal) {
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("setExposeEventStreamMetadata(): Enter. EventStream = ").append(retVal).toString());
		if (retVal != null) {
			if (retVal.equalsIgnoreCase("true"))
				m_bExposeEventStreamMetadata = true;
			else
				m_bExposeEventStreamMetadata = false;
		}
		m_attuLogger.logDebug(this, "setExposeEventStreamMetadata(): Exit.");
	}

	public String getUseNamespace() {
		m_attuLogger.logDebug(this, "getUseNamespace(): Enter");
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("getUseNamespace(): Exit. UseNamespace = ").append(m_useNamespace).toString());
		return m_useNamespace;
	}

	/** Don't want to do anything. Default to binary. */
	public void setNetworkXMLProtocol(String bProtocol) {
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, new StringBuffer().append("setNetworkXMLProtocol(): Enter. NetworkXMLProtocol = ").append(bProtocol).toString());

		m_attuLogger.logDebug(this, "setNetworkXMLProtocol(): Exit.");
	}

	public String getNetworkXMLProtocol() {
		m_attuLogger.logDebug(this, "getNetworkXMLProtocol(): Enter.");
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,
					new StringBuffer().append("getNetworkXMLProtocol(): Exit. NetworkXMLProtocol = ").append(m_sNetworkXMLProtocol).toString());
		return m_sNetworkXMLProtocol;
	}

	/**
	 * Returns the private flag, which nothing in this class ever changes from its initial true.
	 */
	public boolean shouldUseBinaryXMLProtocol() {
		return m_bIsBinaryXMLProtocol;
	}

	/**
	 * Hook for subclasses; getConnection dereferences the result, so a subclass that uses
	 * getConnection must return a real connection here.
	 */
	protected CoreEventConnection createConnection() throws ResourceException {
		return null;
	}

	/**
	 * Builds a fresh connection through createConnection, stores it, and copies each property that
	 * is not null, turning the port and the timeouts into text. Properties left null keep whatever
	 * default the connection has.
	 */
	protected CoreEventConnection getConnection() throws ResourceException {
		m_eventConnection = createConnection();

		if (m_compression != null)
			m_eventConnection.setCompression(m_compression);
		if (m_connectTimeout != null)
			m_eventConnection.setConnectTimeout(m_connectTimeout.toString());
		if (m_eisName != null)
			m_eventConnection.setEisName(m_eisName);
		if (m_encKeyName != null)
			m_eventConnection.setEncryptionKeyName(m_encKeyName);
		if (m_encKeyValue != null)
			m_eventConnection.setEncryptionKeyValue(m_encKeyValue);
		if (m_encProtocol != null)
			m_eventConnection.setEncryptionProtocol(m_encProtocol);
		if (m_firewallProtocol != null)
			m_eventConnection.setFirewallProtocol(m_firewallProtocol);
		if (m_sNetworkXMLProtocol != null)
			m_eventConnection.setNetworkXMLProtocol(m_sNetworkXMLProtocol);
		if (m_password != null)
			m_eventConnection.setPassword(m_password);
		if (m_portNumber != null)
			m_eventConnection.setPortNumber(m_portNumber.toString());
		if (m_serverName != null)
			m_eventConnection.setServerName(m_serverName);
		if (m_useNamespace != null)
			m_eventConnection.setUseNamespace(m_useNamespace);
		if (m_userName != null)
			m_eventConnection.setUserName(m_userName);
		if (m_workspace != null)
			m_eventConnection.setWorkspace(m_workspace);
		if (m_idleTimeout != null)
			m_eventConnection.setIdleTimeout(m_idleTimeout.toString());
		return m_eventConnection;
	}

	/**
	 * Fills in each property that is null or empty here with the factory's value, but only when
	 * that value is non-empty. Compression and connect timeout are instead chosen by their set
	 * flags and namespace by null, because those fields can hold a value without being set by the
	 * deployment. For example, a spec with no server name takes the factory's "srv1".
	 */
	protected void setManagedConnectionFactory(CoreManagedConFactory f) {
		m_attuLogger.logDebug(this, "setManagedConnectionFactory(): Enter");

		String s = getServerName();
		if (s == null || s.length() == 0) {
			s = f.getServerName();
			if (s != null && !s.equals(""))
				setServerName(s);
		}
		// The port is compared as text; the factory gives back an Object whose toString form is
		// parsed again by setPortNumber.
		Object o = getPortNumber();
		if (o == null || o.toString().length() == 0) {
			o = f.getPortNumber();
			if (o != null)
				setPortNumber(o.toString());
		}
		s = getUserName();
		if (s == null || s.length() == 0) {
			s = f.getUserName();
			if (s != null && !s.equals(""))
				setUserName(s);
		}
		s = getPassword();
		if (s == null || s.length() == 0) {
			s = f.getPassword();
			if (s != null && !s.equals(""))
				setPassword(s);
		}
		s = getEisName();
		if (s == null || s.length() == 0) {
			s = f.getEisName();
			if (s != null && !s.equals(""))
				setEisName(s);
		}
		s = getEncryptionProtocol();
		if (s == null || s.length() == 0) {
			s = f.getEncryptionProtocol();
			if (s != null && !s.equals(""))
				setEncryptionProtocol(s);
		}
		s = getEncryptionKeyName();
		if (s == null || s.length() == 0) {
			s = f.getEncryptionKeyName();
			if (s != null && !s.equals(""))
				setEncryptionKeyName(s);
		}
		s = getEncryptionKeyValue();
		if (s == null || s.length() == 0) {
			s = f.getEncryptionKeyValue();
			if (s != null && !s.equals(""))
				setEncryptionKeyValue(s);
		}
		if (!m_bCompressionSet) {
			s = f.getCompression();
			if (s != null && !s.equals(""))
				setCompression(s);
		}
		s = getFirewallProtocol();
		if (s == null || s.length() == 0) {
			s = f.getFirewallProtocol();
			if (s != null && !s.equals(""))
				setFirewallProtocol(s);
		}
		s = getWorkspace();
		if (s == null || s.length() == 0) {
			s = f.getWorkspace();
			if (s != null && !s.equals(""))
				setWorkspace(s);
		}
		// The factory timeout is passed on even when it is empty; setConnectTimeout ignores an
		// empty string and leaves the flag false.
		if (!m_connectTimeoutSet) {
			s = f.getConnectTimeout();
			if (s != null)
				setConnectTimeout(s);
		}
		if (!m_bIsBinaryXMLProtocolSet) {
			s = f.getNetworkXMLProtocol();
			if (s != null)
				setNetworkXMLProtocol(s);
		}
		if (m_useNamespace == null) {
			s = f.getUseNamespace();
			if (s != null)
				setUseNamespace(s);
		}
		m_attuLogger.logDebug(this, "setManagedConnectionFactory(): Exit");
	}

	/**
	 * Creates a new XA resource on each call, replacing the stored one, and gives it a getEvents
	 * request. With the defaults the element is getEvents with eventName "*", wait "30" and
	 * maxEvents "1".
	 */
	public CoreEventXAResource getXAResource(CoreEventConnection conn, CoreEndpointWork cpw) {
		m_attuLogger.logDebug(this, "getXAResource(): Enter");
		m_xaResource = new CoreEventXAResource(conn, m_attuLogger, this, cpw);
		Document document = AcpHelpers.newDomDocument();
		Element element = document.createElement("getEvents");
		document.appendChild(element);
		element.setAttribute("eventName", "*");
		element.setAttribute("wait", new Integer(m_iWaitTime).toString());
		// A batch size of zero or less leaves out the maxEvents attribute entirely.
		if (m_iMessages > 0)
			element.setAttribute("maxEvents", new Integer(m_iMessages).toString());
		m_xaResource.setGetEventsRequest(element);
		m_attuLogger.logDebug(this, "getXAResource(): Exit");
		return m_xaResource;
	}

	public CoreLogger getLogger() {
		return m_attuLogger;
	}

	/**
	 * Wraps the event element in a mapped record; onMessage calls this, so a subclass can change
	 * the record type it delivers.
	 */
	public CoreMappedRecord createMappedRecord(Element element) {
		return new CoreMappedRecord(element);
	}

	public CoreEndpointWork createEndpointWork(MessageEndpointFactory factory) throws ResourceException {
		return new CoreEndpointWork(m_ResourceAdapter, factory, this);
	}

	/**
	 * Delivers one event: a null element is passed as a null record, and otherwise the element is
	 * wrapped. The endpoint's onMessage is invoked through reflection, and its result is cast to
	 * CoreMappedRecord, so the endpoint must return that type or null. A null result becomes null,
	 * and anything else becomes its DOM element.
	 */
	public Element onMessage(Method onMessage, MessageEndpoint endpoint, Element element) throws Exception {
		Object object[] = new Object[1];
		if (element == null)
			object[0] = null;
		else
			object[0] = createMappedRecord(element);
		CoreMappedRecord cr = (CoreMappedRecord) onMessage.invoke(endpoint, object);
		if (cr == null)
			return null;
		else
			return cr.getDom();
	}

	/**
	 * Cached Class for javax.resource.cci.Record, resolved on first use by receiveOnMessage.
	 */
	static Class recordClass;

	/**
	 * Looks up the public onMessage(Record) method on the endpoint's runtime class and throws
	 * NoSuchMethodException if it is absent. The cache is filled without locking, so concurrent
	 * first calls each resolve and store the same class.
	 */
	public Method receiveOnMessage(Object endpointObject) throws NoSuchMethodException {
		Method m = endpointObject.getClass().getMethod("onMessage", recordClass == null ? (recordClass = classForName("javax.resource.cci.Record"))
				: recordClass);
		return m;
	}

	/**
	 * These fixed names are public and not final, so a subclass can return other stream,
	 * interaction, record and type names.
	 */
	public String getStreamName() {
		return "eventStream";
	}

	public void getEventAttributes(Element element) {
		m_xaResource.getEventAttributes(element);
	}

	public String getInteractionName() {
		return "getEvents";
	}

	public boolean isWaitInServer() {
		return true;
	}

	public String getEventRecord() {
		return "event";
	}

	public String getActivationSpecType() {
		return "Queue";
	}

	/* 
	 * Default implementation of this method.
	 * 
	 * @return empty string 
	 */
	public String getLogInteractionText() {
		return "";
	}

	/**
	 * Static fields are not serialized, so after the instance fields are read back setLogger is
	 * called again to let a subclass restore the shared logger.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException, ResourceAdapterInternalException {
		stream.defaultReadObject();
		setLogger();
	}

	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError, so a missing class
	 * surfaces as an Error that receiveOnMessage does not declare.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}

	}

}
