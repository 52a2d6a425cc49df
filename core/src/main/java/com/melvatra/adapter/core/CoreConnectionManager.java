package com.melvatra.adapter.core;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

/**
 *  The generic connection manager implementation.
 *  Provides a means to perform connection management. This default implementation does no pooling:
 *  it only provides the "allocate connection" callback, passing requests through to the managed
 *  connection factory. Derived classes may override this behavior and implement their own connection
 *  pooling strategy.
 *
 */
public class CoreConnectionManager implements ConnectionManager {

    private static final long notInUseSerialVersionUID = -4056455697795437282L;

    private CoreLogger m_attuLogger = null;

    /**
     * ConnectionManager constructor
     *
     * @param logger Pointer to the logger
     */
    public CoreConnectionManager(CoreLogger logger) {
        m_attuLogger = logger;
    }

    /**
     * IN the default scenario, there is no pooling of connections by the provider. This is created as a pass-through
     * to the managed connection factory.
     *
     * @param factory Pointer to the managed connection factory
     * @param conRequestInfo Pointer to the connection's auxiliary user provided parameters.
     * @return Generic adapter connection
     * @throws ResourceException
     */
    public Object allocateConnection(ManagedConnectionFactory factory, ConnectionRequestInfo conRequestInfo) throws ResourceException {

        // Obtain a physical connection
        m_attuLogger.logDebug(this,"allocateConnection(): Enter.");

        Connection conn = null;

        //FOR NOW WE USE NULL AS A SUBJECT
        Subject sub = null;
        CoreManagedCon mCon;
        // With a null subject, the factory sees only the request info.
        mCon = (CoreManagedCon) factory.createManagedConnection(sub, conRequestInfo);

        // Set connection call backs
        mCon.addConnectionEventListener(new ConnectionEventListener(m_attuLogger));
        try {
            conn = (Connection) mCon.getConnection(sub, conRequestInfo);
        } catch (ResourceException e) {
            // The physical connection is destroyed before rethrowing, so a failed handle request
            // leaves nothing open.
            mCon.destroy();
            throw e;
        }

        m_attuLogger.logDebug(this,"allocateConnection(): Exit.");

        return conn;
    }

    class ConnectionEventListener implements javax.resource.spi.ConnectionEventListener {

        private CoreLogger m_attuLogger;

        public ConnectionEventListener(CoreLogger logger) {
            m_attuLogger = logger;
        }

        /**
         * No pooling: closing a handle destroys its managed connection. Exceptions from destroy
         * are swallowed so the close event always completes.
         */
        public void connectionClosed(ConnectionEvent conEvent) {
            m_attuLogger.logDebug(this,"connectionClosed(): Enter.");

            CoreManagedCon mCon;
            mCon = (CoreManagedCon) conEvent.getSource();
            try {
                mCon.destroy();
            } catch (Exception e) {
                // ignored: the connection is being discarded anyway
            }

            m_attuLogger.logDebug(this,"connectionClosed(): Exit.");
            return;
        }

        public void connectionErrorOccurred(ConnectionEvent conEvent) {

            // Errors are only logged; the managed connection is not destroyed here.
            m_attuLogger.logDebug(this,"connectionErrorOccurred(): Enter.");
            m_attuLogger.logDebug(this,"connectionErrorOccurred(): Exit.");
            return;
        }

        public void localTransactionCommitted(ConnectionEvent conEvent) {
            m_attuLogger.logDebug(this,"localTransactionCommitted(): Enter.");
            m_attuLogger.logDebug(this,"localTransactionCommitted(): Exit.");
            return;
        }

        public void localTransactionRolledback(ConnectionEvent conEvent) {
            m_attuLogger.logDebug(this,"localTransactionRolledback(): Enter.");
            m_attuLogger.logDebug(this,"localTransactionRolledback(): Exit.");
            return;
        }

        public void localTransactionStarted(ConnectionEvent conEvent) {
            m_attuLogger.logDebug(this,"localTransactionStarted(): Enter.");
            m_attuLogger.logDebug(this,"localTransactionStarted(): Exit.");
            return;
        }

    }

}
