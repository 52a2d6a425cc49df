/*
 * Runs local transactions on a managed connection by sending start, commit or rollback verbs. Each
 * verb goes first to the connection's main server, then to any additional adapters. begin passes
 * true to the additional adapters and commit and rollback pass false. The managed connection's
 * under-local-transaction flag is set in begin and cleared in commit and rollback. If the server
 * reports a disconnect during the transaction, commit fails with JCA0073E and rollback ends
 * quietly. In both cases no verb is sent, and the server is put into reconnect state.
 */
package com.melvatra.adapter.core;

import com.melvatra.adapter.core.acp.AcpServer;
import com.melvatra.adapter.core.acp.AcpVerbCommitTrans;
import com.melvatra.adapter.core.acp.AcpVerbRollbackTrans;
import com.melvatra.adapter.core.acp.AcpVerbStartTrans;
import com.melvatra.adapter.core.acp.AcxConnectException;
import com.melvatra.adapter.core.acp.ErrorMessage;

import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;

public class CoreLocalTransaction implements LocalTransaction, javax.resource.cci.LocalTransaction {
	
	protected CoreManagedCon m_mc;
	protected CoreLogger m_attuLogger = null;
	 
	protected CoreLocalTransaction(CoreManagedCon mc, CoreLogger logger) {
		m_mc  = mc;
		m_attuLogger = logger;
		 
	}

	// Transactions
	public void begin() throws ResourceException {
		m_attuLogger.logDebug(this, "begin(): Enter");
		
		AcpVerbStartTrans vb = new AcpVerbStartTrans();
  	    m_mc.setReconnectDone(false);  // Enable reconnect
	    m_mc.getServer().sendObject(vb);
	    // Set only after the send returns, so if the start verb throws, the connection is not
	    // marked as under a transaction.
	    m_mc.setUnderLocalTransaction(true);
	    
	    if (m_mc.getAdditionalConnects() != null) {
	    	m_mc.sendVerbToAdditionlAdapters(vb, true);
	    }
	    
		m_attuLogger.logDebug(this, "begin(): Exit");
	}

	
	public void commit() throws ResourceException {
		m_attuLogger.logDebug(this, "commit(): Enter");

		AcpServer server = m_mc.getServer();
		if (server.isDisconnectedUnderTransaction()) { // Handle case that disconnect happened under transaction 
			// The disconnect flag is cleared and the transaction is dropped before throwing, so a
			// later rollback will send its verb normally and not take this branch again.
			server.setIsDisconnectedUnderTransaction(false);
			server.setIsUnderReconnect(true);
			m_mc.setUnderLocalTransaction(false);
			
			m_attuLogger.logError(this, ErrorMessage.getErrorMessage("JCA0073E"));
			throw new AcxConnectException(ErrorMessage.getErrorMessage("JCA0073E"));
		}
		
		AcpVerbCommitTrans vb = new AcpVerbCommitTrans();
	    m_mc.setReconnectDone(false);  // Enable reconnect
	    server.sendObject(vb);	    
	    m_mc.setUnderLocalTransaction(false);

	    if (m_mc.getAdditionalConnects() != null) {
	    	m_mc.sendVerbToAdditionlAdapters(vb, false);
	    }
		m_attuLogger.logDebug(this, "commit(): Exit");
	}

	
	public void rollback() throws ResourceException {
		m_attuLogger.logDebug(this, "rollback(): Enter");

		AcpServer server = m_mc.getServer();
		// Unlike commit, this path does not throw. The transaction is already gone with the
		// connection, so it is treated as rolled back, and the additional adapters get nothing.
		if (server.isDisconnectedUnderTransaction()) { // Disconnect happened under transaction - no rollback is sent
			server.setIsDisconnectedUnderTransaction(false);
			server.setIsUnderReconnect(true);
			m_mc.setUnderLocalTransaction(false);
			
			m_attuLogger.logDebug(this, "rollback(): Exit");
			return;
		}
		
		
		AcpVerbRollbackTrans vb = new AcpVerbRollbackTrans();
  	    m_mc.setReconnectDone(false);  // Enable reconnect
		server.sendObject(vb);
	    m_mc.setUnderLocalTransaction(false);
	    
	    if (m_mc.getAdditionalConnects() != null) {
	    	m_mc.sendVerbToAdditionlAdapters(vb, false);
	    }

	    m_attuLogger.logDebug(this, "rollback(): Exit");
	}
}
