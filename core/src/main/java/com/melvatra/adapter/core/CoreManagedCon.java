/*
 * Wraps one primary AcpServer, built by the factory, as a container-facing managed connection. It
 * hands out connection handles and transaction objects through protected hooks, which return null
 * in this class. It sends protocol verbs such as auto-commit, clean, ping and disconnect to the
 * primary server. It then replays those verbs on each additional adapter connection by temporarily
 * swapping the server's first object. Listeners receive connection events, and destroy gives the
 * server handle back to the factory and clears state. Callers clear the reconnect flag before each
 * send so the replay can tell whether that send caused a reconnect.
 */
package com.melvatra.adapter.core;

import com.melvatra.adapter.core.acp.AcpBase;
import com.melvatra.adapter.core.acp.AcpServer;
import com.melvatra.adapter.core.acp.AcpVerbClean;
import com.melvatra.adapter.core.acp.AcpVerbConnect;
import com.melvatra.adapter.core.acp.AcpVerbConnectResp;
import com.melvatra.adapter.core.acp.AcpVerbDisconnect;
import com.melvatra.adapter.core.acp.AcpVerbPing;
import com.melvatra.adapter.core.acp.AcpVerbPingResponse;
import com.melvatra.adapter.core.acp.AcpVerbSetAutoCommit;
import com.melvatra.adapter.core.acp.AcpVerbSetConnection;
import com.melvatra.adapter.core.acp.AcxCommException;
import com.melvatra.adapter.core.acp.AcxException;
import com.melvatra.adapter.core.acp.AcxReconnectException;
import com.melvatra.adapter.core.acp.ErrorMessage;
import com.melvatra.adapter.core.acp.Utils;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * One instance holds one primary server handle at a time. findTrHandle may swap that handle for
 * the one owned by a transaction.
 */
public class CoreManagedCon implements
		ManagedConnection, CoreManagedConUtils {
	
	/**
	 * Holds the handle last returned by getConnection or bound by associateConnection. cleanup and
	 * destroy clear it.
	 */
	CoreConnection m_curConnection = null;
	/**
	 * Set to null only by destroyServerParams. After that, add and remove do nothing, and
	 * NotifyListeners treats a close event as a destroy request.
	 */
	Vector m_listeners = null;
	CoreManagedConFactory m_mcf = null;
	CoreConRequestInfo m_conRequestInfo = null;
	PrintWriter m_logWriter = null;
	boolean m_bDestroyed = false;
	protected AcpServer m_server = null;
	/**
	 * Non-null while a transaction handle is bound, and destroy refuses to run in that state.
	 */
	private CoreTrHandle m_currentTr = null;
	/**
	 * Created lazily by apendAdditionalSetConnectionObj. sendVerbToAdditionlAdapters casts every
	 * value to AcpVerbSetConnection, so only such objects may be stored.
	 */
	protected Hashtable m_additionalConnects = null;
	private boolean m_isPooled = true;
	protected CoreLogger m_attuLogger = null;
	private boolean m_underLocalTransaction = false;
	protected boolean m_fakeXA = false;
	/**
	 * Cleared before each send. If it is found set after a send, replay to the additional adapters
	 * stops early.
	 */
	private boolean m_reconnectDone = false;	
	/**
	 * Stays null until setCompression runs or getCompression copies the request info's value.
	 */
	private String m_compression = null;
	/**
	 * Static, so all instances share one counter, which is guarded by the class lock in
	 * getConnectionIndex.
	 */
	private static int m_connectionIndex = 0;
	private boolean m_useNamespace = false;
	/**
	 * Set by getConnection and cleared by onConnectionClose.
	 */
	protected boolean m_inUse = false;

	public CoreManagedCon(CoreManagedConFactory mgdConFactory,
			CoreConRequestInfo conReqInfo,
			CoreLogger log)
			throws ResourceException {
		
		// m_mcf must be assigned first because the remaining steps read settings from it. The
		// server is created last, and this instance is passed to createNewServer.
		m_mcf = mgdConFactory;
		m_conRequestInfo = conReqInfo;
		m_listeners = new Vector(5, 2);
		m_attuLogger = log;
		m_logWriter = m_mcf.getLogWriter();
		m_fakeXA = m_mcf.isFakeXA();
		m_server = m_mcf.createNewServer(conReqInfo, this);
		

	}

	public Object getConnection(Subject subject,
			ConnectionRequestInfo cxRequestInfo)
			throws ResourceException {
		
		m_attuLogger.logDebug(this, "getConnection(): Enter " + this);
		
		PasswordCredential newPasswordCredential = null;
		PasswordCredential passwordCredential =
			Utils.createPasswordCredential
			(subject, cxRequestInfo, m_mcf);
		if ((m_conRequestInfo != null) 
				&& (m_conRequestInfo.getUser() != null) &&
				(m_conRequestInfo.getPassword() != null))
			newPasswordCredential = new PasswordCredential(m_conRequestInfo.getUser(), m_conRequestInfo.getPassword().toCharArray());
	
		// A null credential from the subject or request skips the check. Otherwise it must match
		// one built from the stored user and password. If either stored value is null, the
		// comparison is made against null, and a mismatch raises a ResourceException.
		if ((passwordCredential != null) && (!Utils.checkIfEqual(passwordCredential, newPasswordCredential))) {
			ResourceException newException = new ResourceException(ErrorMessage.getErrorMessage("JCA0063E"));			
			throw newException;
		}

		// create Connection Obj
		if (!m_server.isConnected()) {
			// A disconnected server is accepted only in non-keep-alive mode. In keep-alive mode
			// the caller gets an AcxReconnectException instead of a handle.
			if (!m_server.getNonKeepAlive()) {
				//Keepalive = none
				AcxReconnectException ace = new AcxReconnectException(ErrorMessage.getErrorMessage("JCA0064E"));				
				throw ace;
			}			
		}
		
		// The handle comes from the overridable hook, which returns null in this class. m_inUse is
		// set even in that case.
		m_curConnection = getEmptyConnection(this, m_attuLogger);
		m_inUse = true;
		
		m_attuLogger.logDebug(this, "getConnection(): Exit");
		return m_curConnection;
	}
	
	public int getCurrentConnectionIndex() {
		
		m_attuLogger.logDebug(this, "getCurrentConnectionIndex(): Enter");
		
		m_attuLogger.logDebug(this, "getCurrentConnectionIndex(): Exit");
		
		// Yields 0 when no handle is bound, otherwise the index the handle reports.
		return (m_curConnection != null) ? m_curConnection.getConnectionIndex(): 0;	
	}
		
	/**
	 * Hook for creating the handle returned by getConnection. This implementation always returns
	 * null.
	 */
	protected CoreConnection getEmptyConnection(CoreManagedCon mgrCon,
			CoreLogger log) {
		m_attuLogger.logDebug(this, "getEmptyConnection(): Enter");
		m_attuLogger.logDebug(this, "getEmptyConnection(): Exit. Connection = null");
		return null;
	}

	void setAutoCommit(boolean autoCommit) throws ResourceException {

		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, "setAutoCommit(): Enter. autoCommit = " + autoCommit);
		
		AcpVerbSetAutoCommit acpVerb = new AcpVerbSetAutoCommit(autoCommit);
		// Clearing the flag first means any reconnect seen during the replay belongs to this send.
		setReconnectDone(false);
		m_server.sendObject(acpVerb);		
		if (m_additionalConnects != null)
			sendVerbToAdditionlAdapters(acpVerb, true);
		m_attuLogger.logDebug(this, "setAutoCommit(): Exit");
	}

	public AcpServer getServer() {
		m_attuLogger.logDebug(this, "getServer(): Enter");		
		m_attuLogger.logDebug(this, "getServer(): Exit");
		return m_server;
	}

	/**
	 * Opens a second AcpServer to the same host and port as the primary. It copies the binary XML,
	 * encryption, firewall, namespace, keep-alive and persistence settings, then connects with the
	 * factory's user, password, timeout and options. The returned connection id and adapter become
	 * a set-connection verb that is installed as the new server's first object. This is the same
	 * first-object mechanism sendVerbToAdditionlAdapters swaps to aim a verb at one connection.
	 */
	public AcpServer cloneConnection(String eis, String adapter)
			throws ResourceException {
		m_attuLogger.logDebug(this, "cloneConnection(): Enter");
		AcpServer newServer = null;
		AcpVerbSetConnection setConnObj = null;
		newServer = new AcpServer(null, m_attuLogger, ""); 
		newServer.setBinaryXMLProtocol(m_mcf.getIsBinaryXMLProtocol());
		
		newServer.setEncryptInfo(m_conRequestInfo.getEncryptionProtocol(), m_conRequestInfo.getEncryptionKeyName(), m_conRequestInfo.getEncryptionKey());
		
		newServer.setFirewallProtocol(m_conRequestInfo.getFirewallProtocol());
		newServer.setUseNamespace(m_useNamespace);
		newServer.setEisName(adapter) ;
		if (m_conRequestInfo.getNonKeepAlive())
			newServer.setNonKeepAlive();
		
		newServer.setNonPersistConn(m_conRequestInfo.getNonPersistConn());
		AcpVerbConnect connectObj = new AcpVerbConnect("acadmin", "acadmin",
													m_mcf.getUserName(),
													m_mcf.getPassword(), 
													m_mcf.getConnectTimeoutInt(), 
													m_mcf.getPersistentConnectionBoolean(),
													m_mcf.getConnectOptions());
		newServer.connect(m_server.getServerName(), m_server.getServerPort(), connectObj);
		// The cast assumes connect has filled in the verb's response with a connect response.
		String connID = ((AcpVerbConnectResp) connectObj.getResponseObj()).GetConnectionId();	
		String adapterName = connectObj.getAdapter();
		setConnObj = new AcpVerbSetConnection(connID, adapterName);
		
		setConnObj.setTimeOut(m_mcf.getConnectTimeoutInt());
		
		newServer.setFirstObject(setConnObj);	
		m_attuLogger.logDebug(this, "cloneConnection(): Exit");
		return newServer;
	}

	/**
	 * Returns at once if already destroyed, and throws IllegalStateException while a transaction
	 * handle is bound. A server disconnected under a transaction is handed to cleanServerHandle
	 * and is not released. Otherwise the additional adapters are sent a disconnect, and then the
	 * handle is released to the factory.
	 */
	public void destroy() throws ResourceException {
		m_attuLogger.logDebug(this, "destroy(): Enter");
	
		if (m_bDestroyed) 
			return;

		if (m_currentTr != null) {
			IllegalStateException newEx = new IllegalStateException(
				ErrorMessage.getErrorMessage("JCA0065E"));			
			throw newEx;
		}
		if (m_server != null) {

			if ((m_server != null) && (m_server.isDisconnectedUnderTransaction())) {
				//disconnect under transaction. dont disconnect now
				setUnderLocalTransaction(false);				
				// The local-transaction flag is reset before the handle is cleaned and the state
				// cleared, and no disconnect verb is sent.
				m_mcf.cleanServerHandle(m_server); 
				destroyServerParams();
				return;
			}
			try {
				if (m_additionalConnects != null) {
					AcpVerbDisconnect acpVerb = new AcpVerbDisconnect();
					setReconnectDone(false);
					sendVerbToAdditionlAdapters(acpVerb, false);					
				}
				// This runs after the additional disconnects, so a failure there sends control to
				// the catch block before the release.
				m_mcf.releaseServerHandle(m_server);
				
				destroyServerParams();
			} catch (ResourceException e) {
				m_attuLogger
					.logError(
							this, 						
						ErrorMessage.getErrorMessage("JCA0066E"), e);				
				// m_bDestroyed is still false here whenever the failure came before
				// destroyServerParams ran.
				if (!m_bDestroyed) {
					// the additional adapters failed: the server handle is released all the same
					m_mcf.releaseServerHandle(m_server);
					destroyServerParams();
				}

				// Acx exceptions are rethrown as they are, and any other ResourceException is
				// wrapped in a new one.
				if (((Object) e) instanceof AcxCommException) {				
					throw e; 
				}
				else if (e instanceof AcxException) {				
				    throw e;
				} else {
					throw new ResourceException(e);
				}
			}
		}
		m_attuLogger.logDebug(this, "destroy(): Exit");
	}

	/**
	 * Drops the handle, listener list, log writer and factory, and marks this instance destroyed
	 * for destroy, finalize and verifyOpenState. m_server, the request info and
	 * m_additionalConnects are left as they are.
	 */
	private void destroyServerParams() {		
		m_curConnection = null;		
		m_listeners = null;		
		m_logWriter = null;		
		m_mcf = null;
		m_bDestroyed = true;		
	}

	/**
	 * While the server is disconnected under a transaction, only the handle is dropped and no
	 * clean verb goes out. Otherwise a clean verb goes to the primary and is then replayed to each
	 * additional adapter without forcing a flush.
	 */
	public void cleanup() throws ResourceException {
		m_attuLogger.logDebug(this, "cleanup(): Enter");
		if ((m_server != null) && (m_server.isDisconnectedUnderTransaction())) {
			// disconnect under transaction. dont disconnect now
			setUnderLocalTransaction(false);			
			m_curConnection = null;
			return;
		}			
		
		AcpVerbClean acpverb = new AcpVerbClean();
		setReconnectDone(false);
		(m_server).sendObject(acpverb);
		if (m_additionalConnects != null)
			sendVerbToAdditionlAdapters(acpverb, false);
		m_curConnection = null;
		m_attuLogger.logDebug(this, "cleanup(): Exit");
	}

	/**
	 * Destroys an instance that was never destroyed explicitly. The JVM ignores any exception
	 * thrown out of a finalizer.
	 */
	protected void finalize() throws Throwable {
		m_attuLogger.logDebug(this, "finalize(): Enter");
		if (!m_bDestroyed) {
			destroy();
		}
		m_attuLogger.logDebug(this, "finalize(): Exit");
	}

	public void associateConnection(Object connection)
		throws ResourceException {
		
		m_attuLogger.logDebug(this, "associateConnection(): Enter " + connection);
		
		// Rebinding happens only for a different handle, and a null argument simply unbinds the
		// current one.
		if (m_curConnection != (CoreConnection)connection) {
			m_curConnection = (CoreConnection)connection;
			if (m_curConnection != null) {
				m_curConnection.setManagedCon(this);	
			}
		}
		
		m_attuLogger.logDebug(this, "associateConnection(): Exit");
	}

	public void addConnectionEventListener(ConnectionEventListener mgdListener) {
		
		m_attuLogger.logDebug(this, "addConnectionEventListener(): Enter");
		
		if (m_listeners == null)
			return;
		// Duplicate registrations are ignored, so each listener is notified once per event.
		if (!m_listeners.contains(mgdListener)) {
			m_listeners.add(mgdListener);
		}
		
		m_attuLogger.logDebug(this, "addConnectionEventListener(): Exit");
	}

	public void removeConnectionEventListener(
			ConnectionEventListener mgdListener) {
		
		m_attuLogger.logDebug(this, "removeConnectionEventListener(): Enter");
		
		if (m_listeners == null)
			return;
		m_listeners.remove(mgdListener);
		
		m_attuLogger.logDebug(this, "removeConnectionEventListener(): Exit");
	}

	public void onConnectionClose(CoreConnection coreConnection) {
		
		m_attuLogger.logDebug(this, "onConnectionClose(): Enter");
		
		// The event carries the closing handle so listeners can tell which handle ended. m_inUse
		// is cleared only after every listener has run.
		ConnectionEvent connEvent = new ConnectionEvent(this,
				ConnectionEvent.CONNECTION_CLOSED);
		connEvent
		        .setConnectionHandle(coreConnection);
		NotifyListeners(connEvent);
		m_inUse = false;
		m_attuLogger.logDebug(this, "onConnectionClose(): Exit");
	}

	public void onError(Exception ex) {
		
		m_attuLogger.logDebug(this, "onError(): Enter");
		
		ConnectionEvent connEvent = new ConnectionEvent(this,
				ConnectionEvent.CONNECTION_ERROR_OCCURRED, ex);
		NotifyListeners(connEvent);
		
		m_attuLogger.logDebug(this, "onError(): Exit");
	}

	/**
	 * Nothing is delivered while the primary server is reconnecting. After destroy the listener
	 * list is null, so a close event calls destroy instead, and that call returns at once because
	 * the instance is already marked destroyed.
	 */
	protected void NotifyListeners(ConnectionEvent connEvent) {
		
		m_attuLogger.logDebug(this, "NotifyListeners(): Enter");
		
		if ((m_server != null) && (m_server.isUnderReconnect())) {
			m_attuLogger.logDebug(this, "NotifyListeners(): Exit. Under reconnect - doing nothing");
			return;
		}
		
		if (m_listeners == null) {
			try {
				if (connEvent.getId() == ConnectionEvent.CONNECTION_CLOSED) {
					destroy();
				}
			} catch (ResourceException ex) {
				m_attuLogger.logWarning(this, ErrorMessage.getErrorMessage("JCA0067W"), ex);												
			}
			return;
		}
		try {
			// Iterating over a snapshot array lets a listener remove itself without disturbing the
			// loop.
			ConnectionEventListener[] list = (ConnectionEventListener[]) m_listeners
					.toArray(new ConnectionEventListener[0]);
			for (int i = 0; i < list.length; i++) {

				// Each event id maps to the matching listener callback, and ids not listed here
				// are ignored.
				switch (connEvent.getId()) {
				case ConnectionEvent.CONNECTION_CLOSED:
					list[i].connectionClosed(connEvent);
					break;

				case ConnectionEvent.LOCAL_TRANSACTION_COMMITTED:
					list[i].localTransactionCommitted(connEvent);
					break;

				case ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK:
					list[i].localTransactionRolledback(connEvent);
					break;

				case ConnectionEvent.LOCAL_TRANSACTION_STARTED:
					list[i].localTransactionStarted(connEvent);
					break;

				case ConnectionEvent.CONNECTION_ERROR_OCCURRED:
					list[i].connectionErrorOccurred(connEvent);
					break;

				}// switch
			}// for
		} catch (Exception ex) {
			// An exception from one listener ends the loop, so the listeners after it are not
			// notified of this event.
			m_attuLogger.logWarning(ErrorMessage.getErrorMessage("JCA0068W"), ex);												

		}
	}

	public XAResource getXAResource() throws ResourceException {
		m_attuLogger.logDebug(this, "getXAResource(): Enter");
		// The hook runs before the resource is created so it can throw and refuse XA. It does
		// nothing in this class.
		setMultipleAdaptersException();		
		CoreXAResource xaResource = 
			getEmptyXAResource(this, m_attuLogger);
		m_attuLogger.logDebug(this, "getXAResource(): Exit");
		return xaResource;
	}

	protected void setMultipleAdaptersException() throws ResourceException {
	}
	
	/**
	 * Hook for the XA resource, which returns null in this class. getEmptylocalTransaction and
	 * getEmptyMetaData below work the same way.
	 */
	protected CoreXAResource getEmptyXAResource(CoreManagedCon mgrCon,
			CoreLogger log) {
		m_attuLogger.logDebug(this, "getEmptyXAResource(): Enter");
		m_attuLogger.logDebug(this, "getEmptyXAResource(): Exit. XAResource = null");
		return null;
	}
	
	public LocalTransaction getLocalTransaction() throws ResourceException {		
		m_attuLogger.logDebug(this, "getLocalTransaction(): Enter");
		LocalTransaction result = 
			getEmptylocalTransaction(this, m_attuLogger);
		m_attuLogger.logDebug(this, "getLocalTransaction(): Exit.");
		return result;
	}
	
	protected LocalTransaction getEmptylocalTransaction(CoreManagedCon mgrCon,
			CoreLogger log) {
		m_attuLogger.logDebug(this, "getEmptylocalTransaction(): Enter");
		m_attuLogger.logDebug(this, "getEmptylocalTransaction(): Exit. localTransaction = null");
		return null;
	}

	public ManagedConnectionMetaData getMetaData() throws ResourceException {
		m_attuLogger.logDebug(this, "getMetaData(): Enter");
		ManagedConnectionMetaData result = 
			getEmptyMetaData(m_mcf, m_attuLogger);
		m_attuLogger.logDebug(this, "getMetaData(): Exit");
		return result;
	}
	
	protected ManagedConnectionMetaData getEmptyMetaData(CoreManagedConFactory mcf,
			CoreLogger log) {
		m_attuLogger.logDebug(this, "getEmptyMetaData(): Enter");
		m_attuLogger.logDebug(this, "getEmptyMetaData(): Exit. MetaData = null");
		
		return null;
	}

	public void setLogWriter(PrintWriter out) throws ResourceException {
		m_attuLogger.logDebug(this, "setLogWriter(): Enter");
		m_logWriter = out;
		m_attuLogger.logDebug(this, "setLogWriter(): Exit");
	}

	public PrintWriter getLogWriter() {
		return m_logWriter;
	}

	public CoreManagedConFactory getManagedConnectionFactory() {
		m_attuLogger.logDebug(this, 
				"getManagedConnectionFactory(): Enter");
		m_attuLogger.logDebug(this, "getManagedConnectionFactory(): Exit");
		return m_mcf;
	}

	/**
	 * Asks the factory for the transaction handle for this xid. If that handle uses another
	 * server, the current server is returned first and the transaction's server is then taken with
	 * a use count of 1. Reversing these steps would return the wrong handle.
	 */
	void findTrHandle(Xid xid, int flags, CoreXAResource res)
		throws XAException, ResourceException {
		m_attuLogger.logDebug(this, "findTrHandle(): Enter");
		m_currentTr = m_mcf.getCurrentTrHandle(xid, this, flags, res);
		if (m_currentTr.getServerHandle() != m_server) {
			m_mcf.returnServerHandle(m_server);
			m_server = m_currentTr.getServerHandle();
			m_mcf.useServerHandle(m_server, 1);
		}		
		m_attuLogger.logDebug(this, "findTrHandle(): Exit");
	}	

	public CoreTrHandle getCurrentTr() {
		m_attuLogger.logDebug(this, "getCurrentTr(): Enter");		
		m_attuLogger.logDebug(this, "getCurrentTr(): Exit");
		return m_currentTr;
	}

	void setCurrentTr(CoreTrHandle tr) {
		m_attuLogger.logDebug(this, "setCurrentTr(): Enter");
	
		// Both branches store tr, so a null argument unbinds the transaction.
		if (tr == null) {
			m_currentTr = null;
		} else {			
			m_currentTr = tr;
		}
		m_attuLogger.logDebug(this, "setCurrentTr(): Exit");
	}

	public ManagedConnectionFactory getManagedConFactory() {		
		m_attuLogger.logDebug(this, "getManagedConFactory(): Enter");
		m_attuLogger.logDebug(this, "getManagedConFactory(): Exit");
		return m_mcf;
	}

	public ConnectionRequestInfo getConnectionRequestInfo() {
		m_attuLogger.logDebug(this, "getConnectionRequestInfo(): Enter");
		m_attuLogger.logDebug(this, "getConnectionRequestInfo(): Exit");
		return m_conRequestInfo;
	}

	public AcpVerbPingResponse ping() throws ResourceException {

		m_attuLogger.logDebug(this, "ping(): Enter");
		// create ping verb
		AcpVerbPing verbPing = new AcpVerbPing();
		   
		// verify connected
		if (!m_server.isConnected()) return null;
		
		// send object
		m_server.sendObject(verbPing);
		
		// handle response object
		AcpVerbPingResponse response = (AcpVerbPingResponse) verbPing.getResponseObj();
		
		m_attuLogger.logDebug(this, "ping(): Exit");

		// return response
		return response;
	}

	public void  apendAdditionalSetConnectionObj(String key, Object val) {
		m_attuLogger.logDebug(this, 
				"apendAdditionalSetConnectionObj(): Enter");

		// The table is created on first use. A repeated key replaces the earlier verb, and
		// Hashtable rejects null keys and values.
		if (m_additionalConnects == null) {
			m_additionalConnects = new Hashtable();
		}
		m_additionalConnects.put(key, val);
		m_attuLogger.logDebug(this, 
				"apendAdditionalSetConnectionObj(): Exit");
	}

	public Object getAdditionalSetConnectionObj(String key) {
		m_attuLogger.logDebug(this, 
				"getAdditionalSetConnectionObj(): Enter");
		if (m_additionalConnects == null) {
			m_attuLogger.logDebug(this, 
					"getAdditionalSetConnectionObj(): Exit");
			return null;
		}
		Object obj = m_additionalConnects.get(key);
		m_attuLogger.logDebug(this, 
				"getAdditionalSetConnectionObj(): Exit");
		return obj; 
	}
	
	public Hashtable getAdditionalConnects() {
		m_attuLogger.logDebug(this, "getAdditionalConnects(): Enter");
		m_attuLogger.logDebug(this, "getAdditionalConnects(): Exit");
		return m_additionalConnects;				
	}
	
	public void resetAdditionalConnects() {
		// After this reset, verbs go only to the primary server.
		m_additionalConnects = null;	
	}
	
	//LOCAL TRANSACTION
	
	public void setUnderLocalTransaction(boolean value) {
		m_attuLogger.logDebug(this, "setUnderLocalTransaction(): Enter");
		m_underLocalTransaction = value;
		m_attuLogger.logDebug(this, "setUnderLocalTransaction(): Exit");					
	}
	
	public boolean getUnderLocalTransaction() {
		m_attuLogger.logDebug(this, "getUnderLocalTransaction(): Enter");
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, "getUnderLocalTransaction(): Exit. UnderLocalTransaction = " + m_underLocalTransaction);
		return m_underLocalTransaction;
	}
	
	//FAKE XA
	
	public boolean isFakeXA() {
		m_attuLogger.logDebug(this, "isFakeXA(): Enter.");
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, "isFakeXA(): Exit. FakeXA = " + m_fakeXA);
		return m_fakeXA;						
	}
	
	public void setIsPooled(boolean value) {
		m_isPooled = value;						
	}
	
	public boolean getIsPooled() {
		m_attuLogger.logDebug(this, "getIsPooled(): Enter.");
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, "getIsPooled(): Exit. IsPooled = " + m_isPooled);
		return m_isPooled;						
	}
	
	public void setCompression(String compression) {		
		m_attuLogger.logDebug(this, "setCompression(): Enter.");
		m_compression = compression;
		m_attuLogger.logDebug(this, "setCompression(): Exit.");
	}
	
	public String getCompression() {		
		m_attuLogger.logDebug(this, "getCompression(): Enter.");
		// the request info's value unless one was set on this connection
		if (m_compression == null)
			m_compression = m_conRequestInfo.getCompression();
		// The first call copies the request info's value into m_compression. After that, only
		// setCompression changes the value.
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, "getCompression(): Exit. Compression = " + m_compression);		
		
		return m_compression;
	}

	/**
	 * Cleared only within this class, before sends. sendVerbToAdditionlAdapters reads it to cut
	 * the replay short.
	 */
	public void setReconnectDone(boolean m_reconnectDone) {
		this.m_reconnectDone = m_reconnectDone;
	}

	public boolean isReconnectDone() {
		return m_reconnectDone;
	}
	
	public CoreConnection getCurrentConnection() {
		return m_curConnection;
	}
	
	/**
	 * With primary first object P and additional verbs A and B, the first object becomes A and the
	 * verb is sent, then B and sent again, and finally P is restored. A failed send restores P and
	 * rethrows the exception. Hashtable values come in no defined order, so the adapters are not
	 * reached in any fixed sequence.
	 */
	protected void sendVerbToAdditionlAdapters(AcpBase verb, boolean immidiate) throws ResourceException {
		
		if (m_additionalConnects == null)
			return;
		
		// Flushing first sends the primary's copy of the verb. If that flush triggered a
		// reconnect, the additional adapters are skipped entirely.
		if (immidiate)
			m_server.sendObjectsNow();
		
		if (isReconnectDone()) {
			setReconnectDone(false);
			return;
		}
		
		AcpVerbSetConnection primaryObj = (AcpVerbSetConnection)	m_server.getFirstObject();
		Iterator i = m_additionalConnects.values().iterator();	
		while (i.hasNext()) {
			AcpVerbSetConnection setConObj = (AcpVerbSetConnection) i.next();
			m_server.setFirstObject(setConObj);	
			try {
				m_server.sendObject(verb);
				if (immidiate)
					m_server.sendObjectsNow();
			} catch (ResourceException e) {
				m_server.setFirstObject(primaryObj);
				throw e;
			}
			
			// after a reconnect the primary first object is not restored
			if (isReconnectDone()) {
				setReconnectDone(false);
				return;
			}
		}
		
		m_server.setFirstObject(primaryObj);
		
	}
	
	public int getConnectionIndex() {
		// The pre-increment makes the first index 1, leaving 0 to mean no handle in
		// getCurrentConnectionIndex. The counter is static, so it is locked on the class.
		synchronized (CoreManagedCon.class) { return ++m_connectionIndex; }
	}
	
	public void verifyOpenState() throws ResourceException {
		
		// The logged error includes the current handle's index, while the thrown exception names
		// only the managed connection.
		if (m_bDestroyed) {
			m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0060E", "managed connection", new Integer(getCurrentConnectionIndex())));
			throw new ResourceException(ErrorMessage.getErrorMessage("JCA0060E", "managed connection"));			
		}	
		
		
	}
	
	public void setUseNamespace(String useNamespace) {
	
		// The match is case-insensitive against "true", any other string gives false, and a null
		// argument throws NullPointerException. The value is pushed to the primary server now, and
		// cloneConnection copies it to servers created later.
		if (useNamespace.equalsIgnoreCase("true"))
			m_useNamespace = true;
		else
			m_useNamespace = false;
		m_server.setUseNamespace(m_useNamespace);
	}
	
	public boolean useNamespace() {
		return m_useNamespace;
	}

}
