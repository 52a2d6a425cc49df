package com.melvatra.adapter.core;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * Connection manager for non-managed use that pools the managed connections
 * in a CoreConnectionPool: connections are taken from the pool and given back
 * to it when the application closes them.
 */
public class CoreConnectionPoolingManager implements ConnectionManager {

	private static final long notInUseSerialVersionUID = 2960232722166310734L;

	private ManagedConnectionFactory m_mcf = null;
	private CoreConnectionPool m_pool = null;
	private CoreLogger m_attuLogger = null;
	/**
	 * One listener instance is shared by every connection this manager hands out. It is added on
	 * allocation and removed before the connection goes back to the pool.
	 */
	private ConnectionEventListener m_listener = new ConnectionEventListener();

	/**
	 * @param poolProps pool properties
	 * @param mcf the managed connection factory the pool creates connections with
	 * @param cri default connection request info; null for the factory's own
	 */
	public CoreConnectionPoolingManager(CoreConnectionPool.PoolProperties poolProps, ManagedConnectionFactory mcf, ConnectionRequestInfo cri) {
		m_mcf = mcf;
		m_attuLogger = CoreManagedConFactory.getLogger();
		if (cri == null) {
			// The cast requires a CoreManagedConFactory whenever no request info is given; any
			// other factory type fails here with ClassCastException.
			cri = ((CoreManagedConFactory) mcf).getConnectionRequestInfo();
		}
		m_pool = new CoreConnectionPool(mcf, cri, poolProps, m_attuLogger);
	}

	public ManagedConnectionFactory getManagedConnection() {
		return m_mcf;
	}

	/**
	 * The factory argument is not used: connections always come from the pool built with the
	 * constructor's factory.
	 */
	public Object allocateConnection(ManagedConnectionFactory factory, ConnectionRequestInfo conRequestInfo) throws ResourceException {
		m_attuLogger.logDebug(this, "allocateConnection(): Enter.");

		ManagedConnection mc = m_pool.getConnection(conRequestInfo);
		// The listener is registered before a handle exists, so closing the handle or an error on
		// it returns the managed connection to the pool.
		mc.addConnectionEventListener(m_listener);
		Object conn;
		try {
			conn = mc.getConnection(null, conRequestInfo);
		} catch (ResourceException e) {
			// The listener is removed first and kill=true is passed, so the pool discards this
			// connection instead of handing it out again.
			mc.removeConnectionEventListener(m_listener);
			m_pool.returnConnection(mc, true);
			throw e;
		}

		m_attuLogger.logDebug(this, "allocateConnection(): Exit.");
		return conn;
	}

	/**
	 * Gives a connection back to the pool when it is closed, destroys it on an error.
	 */
	class ConnectionEventListener implements javax.resource.spi.ConnectionEventListener {

		private void returnConnection(ConnectionEvent conEvent, boolean kill) {
			CoreManagedCon mc = (CoreManagedCon) conEvent.getSource();
			mc.removeConnectionEventListener(this);
			mc.m_inUse = false;
			m_pool.returnConnection(mc, kill);
		}

		public void connectionClosed(ConnectionEvent conEvent) {
			m_attuLogger.logDebug(this, "connectionClosed(): Enter.");
			returnConnection(conEvent, false);
			m_attuLogger.logDebug(this, "connectionClosed(): Exit.");
		}

		public void connectionErrorOccurred(ConnectionEvent conEvent) {
			m_attuLogger.logDebug(this, "connectionErrorOccurred(): Enter.");
			returnConnection(conEvent, true);
			m_attuLogger.logDebug(this, "connectionErrorOccurred(): Exit.");
		}

		/**
		 * Local transaction events do not change pooling, so these do nothing.
		 */
		public void localTransactionCommitted(ConnectionEvent conEvent) {
		}

		public void localTransactionRolledback(ConnectionEvent conEvent) {
		}

		public void localTransactionStarted(ConnectionEvent conEvent) {
		}
	}
}
