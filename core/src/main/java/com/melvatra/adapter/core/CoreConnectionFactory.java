package com.melvatra.adapter.core;

import java.io.PrintWriter;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * The generic connection factory implementation.
 * Specific connection factory adapters should derive from this class and implement "adapter-specific" functionality.
 *
 */
public class CoreConnectionFactory implements ConnectionFactory {

    private static final long notInUseSerialVersionUID = -4728468711969709880L;

    protected ManagedConnectionFactory m_managedConFactory = null;
    private ConnectionManager m_conManager;
    private Reference reference;
    protected ConnectionRequestInfo m_conReqInfo = null;
    private PrintWriter m_logWriter = null;
    /**
     * Copied into the request info on every getConnection call, so setTimeout affects only
     * connections requested afterwards.
     */
    private int m_timeOut = CoreConRequestInfo.CONNECT_DEFAULT_TIMEOUT;
    protected Connection m_connection = null;
    protected CoreLogger m_attuLogger;

    /**
     * Generic connection factory constructor
     *
     * @param managedConFactory Pointer to ManagedConnectionFactory
     * @param conManager Pointer to ConnectionManager
     * @param conRequestInfo Connection request info
     * @param logger Pointer to the logger
     */
    public CoreConnectionFactory(ManagedConnectionFactory managedConFactory, ConnectionManager conManager, ConnectionRequestInfo conRequestInfo, CoreLogger logger) {
        // The logger is assigned before the fallback below because getEmptyConnectionManager logs
        // through m_attuLogger, not through its parameter.
        this.reference = null;
        this.m_conManager = null;
        this.m_managedConFactory = managedConFactory;
        this.m_conReqInfo = conRequestInfo;
        this.m_attuLogger = logger;

        // No connection manager was supplied; fall back to the empty one.
        if (conManager == null) {
            // getConnection calls allocateConnection on the stored manager, so it needs a non-null
            // one from the caller or from an override of this method.
            this.m_conManager = getEmptyConnectionManager(m_attuLogger);
        } else {
            this.m_conManager = conManager;
        }
    }

    /**
     * Generic connection factory constructor
     *
     * @param conManager Pointer to ConnectionManager
     */
    public CoreConnectionFactory(ConnectionManager conManager) {
        // conManager must be a CoreConnectionPoolingManager, and its factory a
        // CoreManagedConFactory, or the casts throw ClassCastException. A null conManager throws
        // NullPointerException.
        this.reference = null;
        this.m_conManager = null;
        this.m_conManager = conManager;
        this.m_managedConFactory = ((CoreConnectionPoolingManager) conManager).getManagedConnection();
        this.m_conReqInfo = ((CoreManagedConFactory) this.m_managedConFactory).getConnectionRequestInfo();
        this.m_attuLogger = CoreManagedConFactory.getLogger();

    }

    /**
     * Leaves the logger, factory and request info null. Nearly every method logs through
     * m_attuLogger, so a derived class must set it before use.
     */
    public CoreConnectionFactory() {
        this.reference = null;
        this.m_conManager = null;
    }

    public ConnectionManager getConnectionManager() {
        return m_conManager;
    }

    /**
     * Used when no connection manager is supplied. Derived classes may override it to supply their own.
     *
     * @param logger Pointer to logger
     * @return null. No pooling is provided.
     */
    protected ConnectionManager getEmptyConnectionManager(CoreLogger logger) {
        m_attuLogger.logDebug(this,"getConnectionManager(): Enter.");

        ConnectionManager conManager = null;
        m_attuLogger.logDebug(this,"getConnectionManager(): Exit. ConManager = null");

        return conManager;
    }

    /**
     * Retrieves an ACPConnection. No Connection specification is passed, hence the connection specified in the deployment descriptor are used.
     *
     * @return Generic Adapter connection
     * @throws ResourceException
     */
    public Connection getConnection() throws ResourceException {

        m_attuLogger.logDebug(this,"getConnection(): Enter");

        // With no spec, the request info keeps whatever values it already holds.
        Connection connection = this.getConnection(null);

        m_attuLogger.logDebug(this,"getConnection(): Exit");
        return connection;
    }

    /**
     * Retrieves an ACPConnection for the given Connection specification.
     *
     * @param connectionSpec specification of the connection's parameters
     * @return Generic Adapter connection
     * @throws ResourceException
     */
    public Connection getConnection(ConnectionSpec connectionSpec) throws ResourceException {

        m_attuLogger.logDebug(this,"getConnection(): Enter");

        if (connectionSpec != null) {

            // The user name is taken from the connection specification for logging.
            String username = ((CoreConnectionSpec) connectionSpec).getUser();

            if (m_attuLogger.canLogDebug()) {
                m_attuLogger.logDebug(this,"getConnection(): creating connection for user: " + username + ", timeout: " + m_timeOut);
            }

            // Any further manipulation done by a derived class
            this.setConRequestInfo((CoreConRequestInfo) m_conReqInfo,connectionSpec);

        } else {
            if (m_attuLogger.canLogDebug()) {
                m_attuLogger.logDebug(this,"getConnection(): creating connection. No connectionSpec supplied, timeout: " + m_timeOut);
            }
        }

        // We update the timeout.
        ((CoreConRequestInfo) m_conReqInfo).setTimeOut(m_timeOut);

        // The connection manager decides, where (and if) to pool created connections.
        Connection conn = null;
        // Every call passes the same m_conReqInfo instance to the manager.
        conn = (Connection) m_conManager.allocateConnection(m_managedConFactory, m_conReqInfo);

        // Only the most recently allocated connection is kept; earlier ones are not tracked here.
        m_connection = conn;

        m_attuLogger.logDebug(this,"getConnection(): Exit");
        return conn;
    }

    /**
     * Any further manipulating of the connection request info might be done by overriding this method in
     * a derived class
     *
     * @param conReqInfo Pointer to the connection auxiliary user paramaters holder class
     * @param conSpec Pointer to the connection parameters
     */
    protected void setConRequestInfo(CoreConRequestInfo conReqInfo, ConnectionSpec conSpec) {
        m_attuLogger.logDebug(this,"setConRequestInfo(): Enter");
        // Nothing to be done here
        m_attuLogger.logDebug(this,"setConRequestInfo(): Exit");
    }

    public ResourceAdapterMetaData getMetaData() throws ResourceException {
        m_attuLogger.logDebug(this,"getMetaData(): Enter");

        ResourceAdapterMetaData metaData = null;
        m_attuLogger.logDebug(this,"getMetaData(): Exit: ResourceAdapterMetaData = null.");

        return metaData;
    }

    public void setLogWriter(PrintWriter printWriter) throws ResourceException {
        m_attuLogger.logDebug(this,"setLogWriter(): Enter");
        // The writer is only stored and returned; nothing in this class writes to it.
        this.m_logWriter = printWriter;
        m_attuLogger.logDebug(this,"setLogWriter(): Exit");
    }

    public PrintWriter getLogWriter() throws ResourceException {
        m_attuLogger.logDebug(this,"getLogWriter(): Enter");
        m_attuLogger.logDebug(this,"getLogWriter(): Exit");
        return m_logWriter;
    }

    public void setTimeout(int timeout) throws ResourceException {
        if (m_attuLogger.canLogDebug()) {
            m_attuLogger.logDebug(this,"setTimeout(): Enter. Timeout = " + timeout);
        }
        // No range check; the value is applied on the next getConnection.
        this.m_timeOut = timeout;
        m_attuLogger.logDebug(this,"setTimeout(): Exit");
    }

    public int getTimeout() throws ResourceException {
        m_attuLogger.logDebug(this,"getTimeout(): Enter.");
        if (m_attuLogger.canLogDebug()) {
            m_attuLogger.logDebug(this,"getTimeout(): Exit. Timeout = " + m_timeOut);
        }
        return this.m_timeOut;
    }

    public void setReference(Reference reference) {
        m_attuLogger.logDebug(this,"setReference(): Enter.");
        this.reference = reference;
        m_attuLogger.logDebug(this,"setReference(): Exit.");
    }

    public Reference getReference() throws NamingException {
        m_attuLogger.logDebug(this,"getReference(): Enter.");
        m_attuLogger.logDebug(this,"getReference(): Exit.");
        return reference;
    }

    /**
     * Retrieves the Managed Connection Factory.
     *
     * @return Pointer to the Managed Connection Factory
     */
    public CoreManagedConFactory getManagedConFactory() {
        m_attuLogger.logDebug(this,"getManagedConFactory(): Enter.");
        m_attuLogger.logDebug(this,"getManagedConFactory(): Exit.");
        // Throws ClassCastException if the factory is not a CoreManagedConFactory.
        return (CoreManagedConFactory) m_managedConFactory;
    }

    /**
     * The Record Factory is not supported. It should be implemented for CCI compliant adapters.
     *
     * @return Pointer to the RecordFactory (Currently returns null)
     */
    public RecordFactory getRecordFactory() throws ResourceException {
        m_attuLogger.logDebug(this,"getRecordFactory(): Enter.");

        RecordFactory recordFactory = null;

        m_attuLogger.logDebug(this,"getRecordFactory(): Exit. RecordFactory = null");

        return recordFactory;
    }

}
