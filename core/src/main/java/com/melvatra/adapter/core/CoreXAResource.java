/*
 * Implements XAResource for one managed connection by turning each XA call into an ACP verb sent
 * on an AcpServer. When the connection reports fake XA, start, commit and rollback go to the
 * connection's local transaction and end, forget, prepare and recover do nothing. Branches are
 * CoreTrHandle objects looked up by Xid in the managed connection factory; each carries the server
 * it started on and a numeric state (0 free, 1 starting, 2 started, 3 preparing, 4 prepared, 5
 * committing, 6 rolling back). commit, prepare, rollback and start_transaction change state and
 * send while holding that server's monitor, and the first three end the branch first if it is
 * still the connection's current transaction.
 */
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
import com.melvatra.adapter.core.acp.AcxConnectException;
import com.melvatra.adapter.core.acp.ErrorMessage;

import javax.resource.ResourceException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class CoreXAResource implements XAResource {

    private CoreManagedCon      m_mc;
    private CoreLocalTransaction m_localTrans = null;
    /**
     * Read once from the connection at construction; switching modes later has no effect on this
     * instance.
     */
    private boolean             m_fakeXA = false;
    private CoreLogger          m_attuLogger;

    public CoreXAResource(CoreManagedCon mc, CoreLogger attuLogger) {
        m_mc = mc;
        m_fakeXA = m_mc.isFakeXA();
        m_attuLogger = attuLogger;
        if (m_fakeXA) {
            try {
                // A ResourceException here is swallowed, so m_localTrans stays null.
                m_localTrans = (CoreLocalTransaction)m_mc.getLocalTransaction();
            }
            catch(ResourceException e) {
            }
        }
    }

    public void commit(Xid xid, boolean onePhase)
        throws XAException {

        m_attuLogger.logDebug(this, "commit(): Enter");

        // In fake XA mode the xid and onePhase flag are ignored and the local transaction is
        // committed.
        if (m_fakeXA) {
            try {
                m_localTrans.commit();
            }
            catch (ResourceException e) {
                throw new XAException(e.getMessage());
            }
            m_attuLogger.logDebug(this, "commit(): Exit");
            return;
        }
        // A null handle means the factory does not know this xid; the verb then goes to the
        // connection's own server and no state is tracked.
        CoreTrHandle trHandle = m_mc.getManagedConnectionFactory().lookupXid(xid);

        // A branch that is committed while still current is first ended with TMSUCCESS, which also
        // clears the connection's current transaction.
        if (trHandle != null && trHandle == m_mc.getCurrentTr())
            end(xid, XAResource.TMSUCCESS);

        AcpServer acpServer;

        if (trHandle == null)
            acpServer = m_mc.getServer();
        else
            acpServer = trHandle.trAcpServer;

        synchronized(acpServer) {
            // state 5: committing
            if (trHandle != null)
                trHandle.setState(5);
            try {
                // Fails before sending if the server lost its connection while under a
                // transaction.
                checkConnectionLost(acpServer);
                acpServer.sendObject(new AcpVerbCommitTrans(xid, onePhase));
            }
            catch (ResourceException e) {
                throw new XAException(e.getMessage());
            }
            finally {
                // The xid mapping is dropped whether or not the send succeeded.
                if (trHandle != null)
                    m_mc.getManagedConnectionFactory().forgetXid(xid);
            }
            // Reached only after a successful send; on failure the handle keeps state 5 and its
            // server link.
            if (trHandle != null) {
                // state 0: free
                trHandle.setState(0);
                trHandle.trAcpServer = null;
                acpServer.removeServerTransactions(trHandle);
            }
        }
        m_attuLogger.logDebug(this, "commit(): Exit");
    }

    /**
     * One-shot check: it clears the disconnected flag and marks the server as reconnecting, so
     * only the first commit or rollback after a disconnect fails with JCA0073E and later ones
     * proceed to send.
     */
    private void checkConnectionLost(AcpServer acpServer) throws AcxConnectException {
        if (acpServer.isDisconnectedUnderTransaction()) {
            acpServer.setIsDisconnectedUnderTransaction(false);
            acpServer.setIsUnderReconnect(true);
            m_attuLogger.logError(this, ErrorMessage.getErrorMessage("JCA0073E"));
            throw new AcxConnectException(ErrorMessage.getErrorMessage("JCA0073E"));
        }
    }

    /**
     * Requires the connection to have a current transaction (JCA0074E otherwise) and the xid's
     * handle to be that transaction (JCA0075E otherwise). Flags are sent unchanged, and no server
     * monitor is held.
     */
    public void end(Xid xid, int flags)
        throws XAException {

        m_attuLogger.logDebug(this, "end(): Enter");

        if (m_fakeXA) {
            m_attuLogger.logDebug(this, "end(): Exit");
            return;
        }
        CoreTrHandle trHandle = m_mc.getManagedConnectionFactory().lookupXid(xid);

        if (m_mc.getCurrentTr() == null) {
            throw new XAException(ErrorMessage.getErrorMessage("JCA0074E", "end"));
        }
        if (trHandle != m_mc.getCurrentTr()) {
            throw new XAException(ErrorMessage.getErrorMessage("JCA0075E", "end"));
        }
        AcpServer acpServer = trHandle.trAcpServer;

        try {
            acpServer.sendObject(new AcpVerbEndTrans(xid, flags));
        }
        catch (ResourceException e) {
            throw new XAException(e.getMessage());
        }
        // Cleared only after a successful send, so a failed end leaves the branch current.
        m_mc.setCurrentTr(null);
        m_attuLogger.logDebug(this, "end(): Exit");
    }

    /**
     * Sends forget to the handle's server, or to the connection's server for an unknown xid, and
     * drops the mapping only after the send succeeds.
     */
    public void forget(Xid xid)
        throws XAException {
        m_attuLogger.logDebug(this, "forget(): Enter");
        if (m_fakeXA) {
            m_attuLogger.logDebug(this, "forget(): Exit");
            return;
        }
        CoreTrHandle trHandle = m_mc.getManagedConnectionFactory().lookupXid(xid);
        AcpServer acpServer;
        if (trHandle == null)
            acpServer = m_mc.getServer();
        else
            acpServer = trHandle.trAcpServer;

        try {
            acpServer.sendObject(new AcpVerbForgetTrans(xid));
        }
        catch (ResourceException e) {
            throw new XAException(e.getMessage());
        }

        if (trHandle != null)
            m_mc.getManagedConnectionFactory().forgetXid(xid);
        m_attuLogger.logDebug(this, "forget(): Exit");
    }

    public int getTransactionTimeout()
        throws XAException {
        m_attuLogger.logDebug(this, "getTransactionTimeout(): Enter");
        m_attuLogger.logDebug(this, "getTransactionTimeout(): Exit. timeout = -1");
        // A fixed -1 is reported; no timeout is stored.
        return -1;
    }

    public boolean isSameRM(XAResource res)
        throws XAException {
        m_attuLogger.logDebug(this, "isSameRM(): Enter");
        m_attuLogger.logDebug(this, "isSameRM(): Exit. sameRM = false");
        // Always false, so every instance is reported as a separate resource manager and branches
        // are never joined across instances.
        return false;
    }

    /**
     * Needs a known handle in state 2. It moves the handle to 3, sends, then sets 4, and returns
     * XA_OK, never XA_RDONLY.
     */
    public int prepare(Xid xid)
        throws XAException {

        m_attuLogger.logDebug(this, "prepare(): Enter");

        if (m_fakeXA) {
            m_attuLogger.logDebug(this, "prepare(): Exit. Returning XA_OK");
            return XAResource.XA_OK;
        }
        CoreTrHandle trHandle = m_mc.getManagedConnectionFactory().lookupXid(xid);
        if (trHandle == null)
            throw new XAException(ErrorMessage.getErrorMessage("JCA0074E", "prepare"));

        if (trHandle == m_mc.getCurrentTr())
            end(xid, XAResource.TMSUCCESS);

        AcpServer acpServer = trHandle.trAcpServer;

        synchronized(acpServer) {
            // state 2: started, 3: preparing, 4: prepared
            int loc_state = trHandle.getState();
            if (loc_state != 2) {
                throw new XAException(ErrorMessage.getErrorMessage("JCA0076E", "prepare"));
            }
            trHandle.setState(3);
            try {
                acpServer.sendObject(new AcpVerbPrepareTrans(xid));
            }
            catch (ResourceException e) {
                // On a failed send the xid is forgotten and the handle is left in state 3.
                m_mc.getManagedConnectionFactory().forgetXid(xid);
                throw new XAException(e.getMessage());
            }
            trHandle.setState(4);
        }
        m_attuLogger.logDebug(this, "prepare(): Exit. Returning XA_OK");
        return XAResource.XA_OK;
    }

    public Xid[] recover(int flags)
        throws XAException {

        m_attuLogger.logDebug(this, "recover(): Enter");
        if (m_fakeXA) {
            m_attuLogger.logDebug(this, "recover(): Exit");
            return new Xid[0];
        }
        Xid[] returnArray = null;
        try {
            // The recover verb is sent on the connection's own server rather than on any branch's
            // server.
            AcpVerbRecoverTrans recoverTrans = new AcpVerbRecoverTrans(10, flags);
            m_mc.getServer().sendObject(recoverTrans);
            AcpVerbRecoverRespTrans resp = (AcpVerbRecoverRespTrans)recoverTrans.getResponseObj();
            CoreXid xids[] = resp.getXids();
            // The CoreXid array is returned directly as Xid[] through array covariance.
            returnArray = xids;
        }
        catch (ResourceException e) {
            throw new XAException(e.getMessage());
        }

        m_attuLogger.logDebug(this, "recover(): Exit");

        return returnArray;
    }

    public void rollback(Xid xid)
        throws XAException {
        m_attuLogger.logDebug(this, "rollback(): Enter");
        // In fake XA mode the xid is ignored and the local transaction is rolled back.
        if (m_fakeXA) {
            try {
                m_localTrans.rollback();
            }
            catch (ResourceException e) {
                throw new XAException(e.getMessage());
            }
            m_attuLogger.logDebug(this, "rollback(): Exit");
            return;
        }
        CoreTrHandle trHandle = m_mc.getManagedConnectionFactory().lookupXid(xid);

        if (trHandle != null && trHandle == m_mc.getCurrentTr())
            end(xid, XAResource.TMSUCCESS);

        AcpServer acpServer;

        if (trHandle == null)
            acpServer = m_mc.getServer();
        else
            acpServer = trHandle.trAcpServer;

        synchronized(acpServer) {
            if (trHandle != null) {
                int loc_state = trHandle.getState();
                // A known branch may be rolled back only when started (2) or prepared (4); unknown
                // xids skip this check and are sent to the connection's server.
                if (loc_state != 2 && loc_state != 4)
                    throw new XAException(ErrorMessage.getErrorMessage("JCA0075E", "rollback"));
            }
            // state 6: rolling back
            if (trHandle != null)
                trHandle.setState(6);
            try {
                checkConnectionLost(acpServer);
                acpServer.sendObject(new AcpVerbRollbackTrans(xid));
            }
            catch (ResourceException e) {
                throw new XAException(e.getMessage());
            }
            finally {
                // As in commit, the mapping is dropped even if the send fails, and on failure the
                // handle keeps state 6.
                if (trHandle != null)
                    m_mc.getManagedConnectionFactory().forgetXid(xid);
            }
            if (trHandle != null) {
                trHandle.setState(0);
                trHandle.trAcpServer = null;
                acpServer.removeServerTransactions(trHandle);
            }
        }
        m_attuLogger.logDebug(this, "rollback(): Exit");
    }

    /**
     * Only logs the requested seconds and returns false; the value is not kept.
     */
    public boolean setTransactionTimeout(int timeout)
        throws XAException {
        // The guard avoids building the concatenated message when debug logging is off.
        if (m_attuLogger.canLogDebug()) {
            m_attuLogger.logDebug(this,
                "setTransactionTimeout(): Exit. seconds = " + timeout);
        }
        m_attuLogger.logDebug(this, "setTransactionTimeout(): Exit. Returning false");
        return false;
    }

    public void start(Xid xid, int flags)
        throws XAException {
        m_attuLogger.logDebug(this, "start(): Enter");
        // In fake XA mode the xid and flags are ignored and a local transaction begins.
        if (m_fakeXA) {
            try {
                m_localTrans.begin();
            }
            catch (ResourceException e) {
                throw new XAException(e.getMessage());
            }
            m_attuLogger.logDebug(this, "start(): Exit");
            return;
        }
        // Only one branch may be current per connection; a second start before end fails with
        // JCA0076E.
        if (m_mc.getCurrentTr() != null)
            throw new XAException(ErrorMessage.getErrorMessage("JCA0076E", "start"));

        try {
            m_mc.findTrHandle(xid, flags, this);
        }
        catch (ResourceException e) {
            throw new XAException(e.getMessage());
        }
        m_attuLogger.logDebug(this, "start(): Exit");
    }

    /**
     * Sends the start verb for a handle and, only on success, binds the handle to acpServer, marks
     * it started and registers it with that server.
     */
    public void start_transaction(CoreTrHandle trHandle, AcpServer acpServer,
                                   int flags, Xid xid) throws XAException {
        m_attuLogger.logDebug(this, "start_transaction(): Enter");
        if (trHandle == null)
            throw new XAException(ErrorMessage.getErrorMessage("JCA0074E", "start"));

        synchronized(acpServer) {
            // state 0: free, 1: starting, 2: started
            int loc_state = trHandle.getState();
            // Accepted from free or started, or from any state when resuming; for example a
            // prepared handle (4) passes with TMRESUME but fails with TMNOFLAGS.
            if (loc_state == 0 || loc_state == 2 || flags == XAResource.TMRESUME) {
                trHandle.setState(1);
                try {
                    acpServer.sendObject(new AcpVerbStartTrans(xid, flags));
                }
                catch (ResourceException e) {
                    // On a failed send the handle is left in state 1 and is not registered with
                    // the server.
                    throw new XAException(e.getMessage());
                }
                trHandle.trAcpServer = acpServer;
                trHandle.setState(2);
                acpServer.addServerTransactions(trHandle);
            }
            else {
                throw new XAException(ErrorMessage.getErrorMessage("JCA0076E", "start"));
            }
        }
        m_attuLogger.logDebug(this, "start_transaction(): Exit");
    }
}
