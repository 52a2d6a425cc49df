package com.melvatra.adapter.core;

import com.melvatra.adapter.core.acp.AcpServer;
import com.melvatra.adapter.core.acp.AcpVerbCommitTrans;
import com.melvatra.adapter.core.acp.AcpVerbEndTrans;
import com.melvatra.adapter.core.acp.AcpVerbForgetTrans;
import com.melvatra.adapter.core.acp.AcpVerbPrepareTrans;
import com.melvatra.adapter.core.acp.AcpVerbRecoverRespTrans;
import com.melvatra.adapter.core.acp.AcpVerbRecoverTrans;
import com.melvatra.adapter.core.acp.AcpVerbRollbackTrans;
import com.melvatra.adapter.core.acp.AcpVerbStartTrans;
import com.melvatra.adapter.core.acp.AcxReconnectException;
import com.melvatra.adapter.core.acp.ErrorMessage;

import javax.resource.ResourceException;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.w3c.dom.Element;

/**
 * 
 * Core Adapter implementation of the XAResource interface.
 * <p>
 * The EventXAResource implements the XAResource interface specified in JTA, JRE,
 * and this code represents the specific adapters spec implementation. It is basically
 * a passthrough implementation for the genAdapter server.
 * <p>
 * 
 */
public class CoreEventXAResource implements XAResource {

	// Trace
	protected CoreLogger m_attuLogger;

	// Connection object
	protected CoreEventConnection m_eventConnection;

	protected AcpServer m_server = null;
	protected boolean m_transactionFailed = false;

	// Current transaction xid
	protected CoreXid m_xid;
	/**
	 * Holds the branch state codes listed in commit. start_transaction registers it with the
	 * server, and rollback_transaction removes it.
	 */
	protected CoreTrHandle m_trHandle;

	// Thread that handles events
	protected CoreEndpointWork m_endpointWork;

	// Activation spec
	private CoreActivationSpec m_activationSpec;
	
	protected Element m_eventsElem = null;
	protected boolean m_onMessageFailed = false;
	
	public CoreEventXAResource(final CoreEventConnection connObj, final CoreLogger logger,
			final CoreActivationSpec activationSpec, final CoreEndpointWork endpointWork) {
		m_eventConnection = connObj;
		m_attuLogger = logger;
		m_activationSpec = activationSpec;
		m_endpointWork = endpointWork;
		try {

			// acx doesn't have a transaction id. use "0".
			// these guys are cloned so just create one here to hang on to the adapter names
			m_xid = new CoreXid(0, "0", "0");
		} catch (final Exception eIgnore) {
			// this should never happen
		}
		m_trHandle = new CoreTrHandle();
	}

	// Return the activation specification for this XAResource
	CoreActivationSpec getActivationSpec() {
		return m_activationSpec;
	}

	/**
	 * Takes the server from the connection. Every XA call except recover uses m_server without a
	 * null check, so this must run first.
	 */
	public void prolog() throws Exception {
		m_attuLogger.logDebug(this, "prolog(): Enter");
		m_server = m_eventConnection.getServer();
		m_attuLogger.logDebug(this, "prolog(): Exit");
	}

	public void epilog() {

	}

	// The transaction failed on the server and it will be
	// rolled back on the server.
	public void setTransactionFailed() {
		m_attuLogger.logDebug(this, "setTransactionFailed(): Enter&Exit");
		m_transactionFailed = true;
	}

	public boolean getTransactionFailed() {
		m_attuLogger.logDebug(this, "getTransactionFailed(): Enter&Exit");
		return m_transactionFailed;
	}

	// Create XA Exception
	private void createXaException(String msgKey, String op, Exception e,
			int errorCode) throws XAException {
		String msg = ErrorMessage.getErrorMessage(msgKey, op);
		// The error is logged only while connected. When a cause is given and the connection is
		// gone, the code becomes XA_RBCOMMFAIL whatever was asked. This method always marks the
		// transaction failed and always throws.
		if (m_server.isConnected()) {
			if (e != null)
				m_attuLogger.logError(msg, e);
			else
				m_attuLogger.logError(msg);
		}
		final XAException e1 = new XAException(msg);
		if (e != null && !m_server.isConnected()) {
			e1.errorCode = XAException.XA_RBCOMMFAIL;
		} else
			e1.errorCode = errorCode;
		m_transactionFailed = true;
		throw e1;

	}

	/**
	 * Commits the transaction specified by xid.
	 * <p>
	 * @param xid The transaction identifier
	 * @param onePhase True if the transaction manager informed the resource
	 *            manager to use a one phase commit
	 * @exception javax.transaction.xa.XAException on error to mark heuristic
	 *                decisions (can happen in ether phases).<br>
	 *                rollback - heuristic outcome was to at least rollback this
	 *                resource manager<br>
	 *                commit - heuristic outcome was to at least commit this
	 *                resource manager
	 */
	public void commit(Xid xid, boolean onePhase) throws XAException {
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, "commit(): Enter (onePhase " + onePhase
					+ ") with " + xid);


		// transaction states: 0 not started, 1 starting, 2 started, 3 preparing,
		// 4 prepared, 5 committing, 7 suspended
		if (onePhase) {
			// One-phase commit is accepted only from started (2). A branch already marked failed
			// is rolled back, with rollback errors ignored, and reported as XA_RBROLLBACK.
			checkXAProtocol(xid, "commit", new int[] { 2 });
			if (m_transactionFailed) {
				try {
					rollback(xid);
				} catch (Exception e) {	// Nothing to do
				}
				throw new XAException(XAException.XA_RBROLLBACK);
			}
		}
		else if (m_trHandle.getState() != 0) {
			checkXAProtocol(xid, "commit", new int[] { 4 });
		}
		

		m_trHandle.setState(5);
		try {
			commit_transaction(onePhase, xid);
		} catch (XAException e) {
			// A failed commit resets the state and marks the branch failed. One-phase reports a
			// rollback. Two-phase reports XA_RETRY while the endpoint work is running, and
			// XAER_RMFAIL once it is missing or stopped.
			m_trHandle.setState(0);
			m_transactionFailed = true;
			if (onePhase)
				e.errorCode = XAException.XA_RBROLLBACK;
			else {
				if (m_endpointWork == null || m_endpointWork.isStopped())
					e.errorCode = XAException.XAER_RMFAIL;
				else
					e.errorCode = XAException.XA_RETRY;
			}
			throw e;
		}
		m_transactionFailed = false;
		m_trHandle.setState(0);
		m_attuLogger.logDebug(this, "commit(): Exit");
	}

	protected void commit_transaction(final boolean onePhase, final Xid xid) throws XAException {
		m_attuLogger.logDebug(this, "commit_transaction(): Enter");
		// Use the underlying protocol functions (ACX)
		try {
			AcpVerbCommitTrans trans = new AcpVerbCommitTrans(xid, onePhase);
			m_server.sendObject(trans);
		} catch (ResourceException e) {
			// A failed commit is rolled back before it is reported. If the rollback itself throws,
			// that exception propagates instead of JCA0166E.
			rollback_transaction(xid, false);

			// if we can't commit then we roll back, and report it as a rollback.
			createXaException("JCA0166E", "commit", null, XAException.XA_RBROLLBACK);
		}
		m_attuLogger.logDebug(this, "commit_transaction(): Exit");
	}

	/**
	 * Ends the work performed on behalf of a transaction branch. The resource
	 * manager disassociates the XA resource from the transaction branch
	 * specified and let the transaction complete.
	 * 
	 * @param xid - Transaction identifier
	 * @param flags - <br>
	 *            TMSUSPEND: The transaction context is in a suspended state and
	 *            must be resumed<br>
	 *            TMSUCCESS: Normal transaction end<br>
	 *            TMFAIL: Failed transaction end
	 * @exception javax.transaction.xa.XAException
	 */
	public void end(final Xid xid, final int flags) throws XAException {
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, "end(): Enter with " + xid
					+ ", flags " + flags);

		checkXAProtocol(xid, "end", new int[] { 2 });
		
		// The end verb is built from m_xid, the copy made in start, not from the xid argument.
		end_transaction(flags);

		// transaction was suspended
		if (flags == XAResource.TMSUSPEND) {
			m_trHandle.setState(7);
		}
		m_attuLogger.logDebug(this, "end(): Exit");
	}

	protected void end_transaction(final int flags) throws XAException {
		m_attuLogger.logDebug(this, "end_transaction(): Enter");

		AcpVerbEndTrans trans = null;

		if (m_server.isConnected()) {
			try {
				trans = new AcpVerbEndTrans(m_xid, flags);
			} catch (ResourceAdapterInternalException e2) {
				// createXaException always throws, so a null verb never reaches sendObject.
				createXaException("JCA0166E", "end", e2, XAException.XAER_PROTO);
			}
			// use the underlying protocol functions (ACX)
			try {
				m_server.sendObject(trans);
			} catch (ResourceException e1) {
				createXaException("JCA0166E", "end", e1, XAException.XAER_RMERR);
			}
			m_attuLogger.logDebug(this, "end_transaction(): Exit");
		} else {
			// When disconnected, this reports XA_RBCOMMFAIL without contacting the server.
			throw new XAException(XAException.XA_RBCOMMFAIL);
		}

	}

	// Tells the server to forget a heuristically completed transaction branch.
	public void forget(final Xid xid) throws XAException {
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, "forget(): Enter with " + xid);
		forget_transaction(xid);
		m_attuLogger.logDebug(this, "forget(): Exit");
	}

	protected void forget_transaction(Xid xid) throws XAException {
		m_attuLogger.logDebug(this, "forget_transaction(): Enter");

		try {
			AcpVerbForgetTrans forget = new AcpVerbForgetTrans(xid);
			m_server.sendObject(forget);
		} catch (ResourceException e) {
			createXaException("JCA0166E", "forget", e, XAException.XAER_RMERR);
		}
		m_attuLogger.logDebug(this, "forget_transaction(): Exit");
	}

	/**
	 * Asks the resource manager to prepare for a transaction specified by xid.
	 * 
	 * @param xid - The transaction identifier
	 * @exception javax.transaction.xa.XAException
	 * @return A value indicating the resource manager's vote on the outcome of
	 *         the transaction. Always XA_OK.
	 */
	public int prepare(final Xid xid) throws XAException {
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, "prepare(): Enter with " + xid);

		checkXAProtocol(xid, "prepare", new int[] { 2 });

		// If the transaction was already marked for roll back
		// We need to roll it back, and notify the transaction manager
		// that the transaction failed

		if (m_transactionFailed) {
			try {
    				rollback(xid);
			} catch (Exception e) {
				// Nothing to do
			}
			throw new XAException(XAException.XA_RBROLLBACK);
		}

		m_trHandle.setState(3);

		try {
			prepare_transaction();
		} catch (XAException e) {
			// Any prepare failure is turned into a rollback with XA_RBROLLBACK. On success the
			// vote is always XA_OK, never XA_RDONLY.
			try {
				rollback(xid);
			} catch (Exception ex) {}
			e.errorCode = XAException.XA_RBROLLBACK;
			throw e;
		}
		m_trHandle.setState(4);
		m_attuLogger.logDebug(this, "prepare(): Exit. Returning XA_OK");
		return XAResource.XA_OK;
	}

	protected void prepare_transaction() throws XAException {
		m_attuLogger.logDebug(this, "prepare_transaction(): Enter");
		try {
			// use the underlying protocol functions (ACX)
			AcpVerbPrepareTrans prepare =  new AcpVerbPrepareTrans(m_xid);
			m_server.sendObject(prepare);
		} catch (ResourceException e) {
			// Thrown without an error code; prepare sets XA_RBROLLBACK before passing it on.
			throw new XAException();

		}

		m_attuLogger.logDebug(this, "prepare_transaction(): Exit");
	}

	/**
	 * Obtains a list of prepared transaction branches from a resource manager.
	 * The transaction manager calls this method during recovery to obtain the
	 * list of transaction branches that are currently in prepared or heuristic
	 * completed state.
	 * 
	 * @param flags - One of the following flags: TMSTARTRSCAN,
	 *            TMENDRSCAN, TMNOFLAGS
	 * @return zero or more XIDs
	 * @exception javax.transaction.xa.XAException
	 */
	public Xid[] recover(final int flags) throws XAException {
		m_attuLogger.logDebug(this, "recover(): Enter");

		Xid[] xid = null;
		// recover can run before prolog, so the physical connection is created here if needed. Any
		// failure is reported as XAER_RMFAIL.
		if (m_server == null) {
			try {
				// Use the underlying protocol functions (ACX)
				m_eventConnection.createPhysicalConnection();
				m_server = m_eventConnection.getServer();
			} catch (Exception e1) {
				XAException e = new XAException(e1.getMessage());
				e.errorCode = XAException.XAER_RMFAIL;
				throw e;
			}

		}
		try {
			AcpVerbRecoverTrans recover = new AcpVerbRecoverTrans(10, flags);
			m_server.sendObject(recover);
			xid = ((AcpVerbRecoverRespTrans)recover.getResponseObj()).getXids();
		} catch (ResourceException e2) {
			XAException e = new XAException(e2.getMessage());
			e.errorCode = XAException.XAER_RMFAIL;
			throw e;
		}


		m_attuLogger.logDebug(this, "recover(): Exit");
		return (xid);
	}

	/**
	 * Informs the resource manager to roll back work done on behalf of a
	 * transaction branch.
	 * <p>
	 * @param xid - The transaction identifier
	 * @exception javax.transaction.xa.XAException<br>
	 *            XAER_RMERR - An error occurred in rolling back the
	 *            transaction branch.<br>
	 *            XA_RBCOMMFAIL - The resource adapter's connection to the
	 *            resource manager is closed, and cannot be used to roll back
	 *            work done on behalf of the transaction branch.<br>
	 *            XAER_PROTO - The XID or the transaction state is not valid.
	 */
	public void rollback(final Xid xid) throws XAException {
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, "rollback(): Enter with " + xid);
		boolean previouslyPrepared = false;
		// Rollback is allowed from every state except suspended (7). In state 0 neither state nor
		// xid is checked.
		if (m_trHandle.getState() != 0)
			checkXAProtocol(xid, "rollback", new int[] { 2, 1, 3, 5, 4, 0 });

		try {
			// Read before rollback_transaction runs, while the state still shows whether the
			// branch was prepared (4).
			previouslyPrepared = m_trHandle.getState() == 4;
			rollback_transaction(xid, previouslyPrepared);
		} catch (XAException e) {
			throw e;
		} finally {
			// Runs on success and failure alike. The state is reset to 0 only when the rollback
			// succeeds.
			m_transactionFailed = true;
			m_onMessageFailed = false;
		}
		m_trHandle.setState(0);
		m_attuLogger.logDebug(this, "rollback(): Exit");
	}

	protected void rollback_transaction(Xid xid, boolean previousyPrepared) throws XAException {
		m_attuLogger.logDebug(this, "rollback_transaction(): Entry");
		XAException ex = null;

		if (m_server.isConnected()) {
			// use the underlying protocol functions (ACX)
			try {
				AcpVerbRollbackTrans rollback = new AcpVerbRollbackTrans(xid);
				m_server.sendObject(rollback);
			} catch (ResourceException e) {
				m_attuLogger.logDebug(this, "rollback_transaction(): Transaction failed");
                // The exception is held so the cleanup below still runs before it is rethrown.
                try {
					createXaException("JCA0166E", "rollback", e, XAException.XAER_RMERR);
				} catch (XAException xaException) {
					ex = xaException;
				}
				// The connection was lost during the send, so the server is marked as
				// reconnecting.
				if (!m_server.isConnected()) {
					m_server.setIsUnderReconnect(true);	// Now it is reconnecting
					m_server.setIsDisconnectedUnderTransaction(false);
				}
			}
		} else {
			m_attuLogger.logDebug(this, "rollback_transaction(): disconnected");
			m_server.setIsUnderReconnect(true);	// Now it is reconnecting
			m_server.setIsDisconnectedUnderTransaction(false);
			ex = new XAException(XAException.XA_RBCOMMFAIL);
		}
		// Always runs: this clears the event-transaction flag and unregisters the handle added in
		// start_transaction.
		m_server.setIsUnderEventTransaction(false);
		m_server.removeServerTransactions(this.m_trHandle);
		
		if (ex != null) {
			throw (ex);
		}

		m_attuLogger.logDebug(this, "rollback_transaction(): Exit");
	}

	public boolean setTransactionTimeout(final int seconds) throws XAException {
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, "setTransactionTimeout(): Exit. seconds = "
					+ seconds);

		// This method is not supported by the server
		m_attuLogger.logDebug(this,
				"setTransactionTimeout(): Exit. Returning false");
		// False tells the transaction manager the timeout was not applied.
		return false;
	}

	// Obtains a transaction timeout
	public int getTransactionTimeout() throws XAException {
		m_attuLogger.logDebug(this, "getTransactionTimeout(): Enter");

		int timeout = -1;

		m_attuLogger.logDebug(this, "getTransactionTimeout(): Exit. timeout = "
				+ timeout);

		return (timeout);
	}

	/**
	 * Checks to see if this resource is the same as the parameter resource
	 * manger instance.
	 * 
	 * @param xa_resource - the reference to an XAResource which will check to
	 *            see if it's using the same server, port and EIS as this
	 *            XAResource
	 * @return true if the resource managers are actually the same.
	 */
	public boolean isSameRM(final XAResource xa_resource) throws XAException {
		m_attuLogger.logDebug(this, "isSameRM(): Enter");

		// equal means the same server name, port number and EIS name

		boolean answer = false;
		if (xa_resource instanceof CoreEventXAResource) {
			CoreActivationSpec resourceActivationSpec = ((CoreEventXAResource)xa_resource).getActivationSpec();
			if (resourceActivationSpec.getServerName().equals(m_activationSpec.getServerName()) && 
					resourceActivationSpec.getPortNumberInteger() == m_activationSpec.getPortNumberInteger() && 
					resourceActivationSpec.getEisName().equals(m_activationSpec.getEisName())) {
				answer = true;
			}
		}
		m_attuLogger.logDebug(this, "isSameRM(): Exit " + answer);
		return (answer);
	}

	private void checkXAProtocol(final Xid xid, String op, final int[] states)
			throws XAException {
		// Verify the state of this resource
		if (states != null) {
			// If the loop ends with i equal to the array length, the current state is not allowed
			// for this operation.
			int currState = m_trHandle.getState();
			int i = 0;
			for (i = 0; i < states.length; i++)
				if (currState == states[i])
					break;
			if (i == states.length)
				createXaException("JCA0076E", op, null, XAException.XAER_PROTO);
		}

		// verify the xid of this resource

		if (m_xid.compareTo(xid) != 0) {
			createXaException("JCA0075E", op, null, XAException.XAER_PROTO);
		}
	}

	/**
	 * Starts work on behalf of a transaction branch.
	 * 
	 * @param xid - The transaction identifier
	 * @param flags - One of the following flags: TMNOFLAGS, TMRESUME
	 * @exception javax.transaction.xa.XAException<br>
	 *            XAER_PROTO - Invalid flags, transaction state or xid.<br>
	 *            XAER_RMERR - The start request could not be sent to the
	 *            server.<br>
	 *            XA_RBCOMMFAIL - The connection to the server was lost.
	 */
	public void start(final Xid xid, final int flags) throws XAException {
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, "start(): Enter with " + xid
					+ ", flags " + flags);

		// TMNOFLAGS needs state 0 and TMRESUME needs suspended (7) with the same xid, unless the
		// last transaction failed. Any other flag, such as TMJOIN, is rejected.
		if (flags == XAResource.TMNOFLAGS) {
			// Verify if the transaction was started twice.
			if (!m_transactionFailed
					&& m_trHandle.getState() != 0)
				createXaException("JCA0076E", "start", null,
						XAException.XAER_PROTO);
		} else if (flags == XAResource.TMRESUME) {
			// Verify if the transaction was not suspended
			if (!m_transactionFailed
					&& m_trHandle.getState() != 7)
				createXaException("JCA0076E", "start", null,
						XAException.XAER_PROTO);
			if (m_xid.compareTo(xid) != 0) {
				createXaException("JCA0075E", "start", null,
						XAException.XAER_PROTO);
			}
		} else {
			createXaException("JCA0076E", "start", null,
					XAException.XAER_PROTO);
		}

		// This runs before any server traffic; start_transaction and later verbs build from m_xid.
		m_xid.clone(xid);

		// If start_transaction throws, the state stays at starting (1), which rollback accepts.
		m_trHandle.setState(1);
		// Only a fresh start clears the failure mark. A resumed branch keeps it, so prepare or
		// commit still roll it back.
		if (flags == XAResource.TMNOFLAGS)
			m_transactionFailed = false;

		start_transaction(flags);
		m_trHandle.setState(2);

		m_attuLogger.logDebug(this, "start(): Exit");
	}

	protected void start_transaction(int flags) throws XAException {

		m_attuLogger.logDebug(this, "start_transaction()");

		try {
			// use the underlying protocol functions (ACX)
			AcpVerbStartTrans start = new AcpVerbStartTrans(m_xid, flags);
			m_server.sendObject(start);
			// Registered only after the start verb is sent successfully. rollback_transaction
			// removes it.
			m_server.addServerTransactions(m_trHandle);
			m_server.setIsUnderEventTransaction(true);
		} catch (ResourceException e) {
			createXaException("JCA0166E", "start", e, XAException.XAER_RMERR);
		}
		m_attuLogger.logDebug(this, "start_transaction(): Exit");
	}

	/**
	 * Start a transaction
	 * 
	 * @throws ResourceException
	 */
	public void startTransaction() throws ResourceException {
		// The local-transaction calls do not use an xid and do not touch m_trHandle.
		m_attuLogger.logDebug(this,  "startTransaction(): Enter");
		m_transactionFailed = false;
		AcpVerbStartTrans start = new AcpVerbStartTrans();
		m_server.sendObject(start);
		m_server.setIsUnderEventTransaction(true);
		m_attuLogger.logDebug(this, "startTransaction(): Exit");
	}
	/**
	 * Commit a local transaction
	 * 
	 * @throws ResourceException
	 */
	public void commit() throws ResourceException {
		m_attuLogger.logDebug(this, "commit(): Enter");
		// The link dropped during the transaction: nothing is sent, the server is set to
		// reconnect, and the caller gets AcxReconnectException.
		if (m_server.isDisconnectedUnderTransaction()) {
			m_server.setIsDisconnectedUnderTransaction(false);
			m_server.setIsUnderReconnect(true);	// Now it is reconnecting
			m_server.setIsUnderEventTransaction(false);
			m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0073E"));
			throw new AcxReconnectException(ErrorMessage.getErrorMessage("JCA0073E"));
		}
		AcpVerbCommitTrans commit = new AcpVerbCommitTrans();
		m_server.sendObject(commit);
		m_server.setIsUnderEventTransaction(false);
		m_transactionFailed = false;
		
	
		m_attuLogger.logDebug(this,"commit(): Exit");
	}
	/**
	 * Rollback a local transaction
	 * 
	 * @throws ResourceException
	 */
	public void rollback() throws ResourceException {
		m_attuLogger.logDebug(this,  "rollback(): Enter");
		m_onMessageFailed = false;
		// When disconnected, local rollback returns without sending and without marking the
		// transaction failed.
		if (!m_server.isConnected()) {
			m_attuLogger.logDebug(this, "rollback(): Disconnected");
			m_server.setIsDisconnectedUnderTransaction(false);
			m_server.setIsUnderReconnect(true);	// Now it is reconnecting
			m_server.setIsUnderEventTransaction(false);
			m_attuLogger.logDebug(this, "rollback(): Exit");
			return;
		}

		
		m_transactionFailed = true;
		AcpVerbRollbackTrans rollback = new AcpVerbRollbackTrans();
		m_server.sendObject(rollback);
		m_server.setIsUnderEventTransaction(false);
		m_attuLogger.logDebug(this, "rollback(): Exit");
	}    

	/**
	 * Add to the element event attribute
	 * 
	 * @param elem The event element
	 */
	public void getEventAttributes(Element elem) {
	}
	
	/**
	 * Is this Event RM is remote
	 * 
	 * @return true 
	 */
	public boolean isRemoteRM() { 
		return true;
	}
	
	/**
	 * Start a transaction in the external resource
	 * 
	 * @throws Exception
	 */
	public void beforeGetEvent() throws Exception {
		m_endpointWork.startTransaction();
	}
	
	/**
	 * Called after get event failed, rollback event and transaction
	 * 
	 */
	public void afterGetEventFailed() {
		m_endpointWork.rollbackTransaction();
	}
	
	/**
	 * Hook before onMessage to prepare resources and transactions
	 * 
	 * @throws Exception
	 */
	public void beforeOnMessage() throws Exception {
	}
	
	/**
	 * is XAResource connected to server?
	 * 
	 * @return true if connected
	 */
	public boolean isConnected() {
		return m_server.isConnected();
	}
	/**
	 * Set the Rollback event element
	 * 
	 * @param elem The rollback element
	 */
	public void setRollbackElement(Element elem) {
	}
	
	/**
	 * Save the event request in order to see if this request needs to rollback
	 * 
	 * @param elem
	 */
	public void setGetEventsRequest(Element elem) {
		m_eventsElem = elem;
	}
	/**
	 * Send the saved <getEvents> request
	 * @return the server response element
	 * @throws ResourceException
	 */
	public Element getEvents() throws ResourceException  {
		// Sends the element saved by setGetEventsRequest; it is null if that was never called.
		return m_eventConnection.getResponse(m_eventsElem);

		
	}
	
	public void onMessageFailed() {
		m_onMessageFailed = true;
	}
}
