/*
 * Acts as the application-side CCI connection handle: it passes local transactions, auto-commit,
 * ping and close on to the CoreManagedCon it wraps. The open flag, checked by checkAccess, blocks
 * interaction, transaction, auto-commit, metadata and close once the handle is closed. Closing
 * tells the managed connection and then drops the reference. Interactions and metadata come from
 * protected factory methods that return null here.
 */
package com.melvatra.adapter.core;

import com.melvatra.adapter.core.acp.AcpVerbPingResponse;
import com.melvatra.adapter.core.acp.ErrorMessage;

import java.io.PrintWriter;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;

public class CoreConnection implements Connection  {
    /**
     * Set by the protected constructor or setManagedCon, and set to null by close.
     */
    protected CoreManagedCon m_managedCon = null;
    /**
     * Starts true; close sets it false, and checkAccess then rejects later guarded calls.
     */
    protected boolean m_isOpened = true;
    PrintWriter m_logWriter = null;
    boolean m_bAutoCommit = true;
    protected CoreLogger m_attuLogger = null;
    /**
     * Copied at construction, so checkAccess can still name the connection after close has set
     * m_managedCon to null.
     */
    private int m_connectionIndex = 0;

    /**
     * Leaves the logger and the managed connection null.
     */
    public CoreConnection() {
    }

  protected CoreConnection(CoreManagedCon managedCon, CoreLogger msgLogger) {
    m_managedCon = managedCon;
    m_isOpened = true;
    m_attuLogger = msgLogger;
    // managedCon must be non-null here, or this line throws NullPointerException.
    m_connectionIndex = m_managedCon.getConnectionIndex();
  }

  /**
   * A handle that is still open when finalized is closed first, so its managed connection still
   * receives onConnectionClose.
   */
  protected void finalize() throws Throwable {
    if (m_isOpened) {
      close();
    }
  }

  public Interaction createInteraction() throws ResourceException{
    m_attuLogger.logDebug(this, "createInteraction(): Enter");
    checkAccess();
    // getEmptyInteraction returns null in this class, so this method returns null unless a
    // subclass overrides it.
    CoreInteraction interaction=(CoreInteraction)getEmptyInteraction(this, m_attuLogger);
    m_attuLogger.logDebug(this, "createInteraction(): Exit");
    return interaction;
  }

  protected Interaction getEmptyInteraction(CoreConnection con, CoreLogger msgLogger){
    return null;
  }

  public LocalTransaction getLocalTransaction() throws ResourceException {
    checkAccess();
    m_attuLogger.logDebug(this, "getLocalTransaction(): Enter");
    LocalTransaction localTransaction = (LocalTransaction) m_managedCon.getLocalTransaction();
    m_attuLogger.logDebug(this, "getLocalTransaction(): Exit");
    return localTransaction;
  }

  public void setAutoCommit(boolean autoCommit) throws ResourceException{
    if (m_attuLogger.canLogDebug()) m_attuLogger.logDebug(this, "setAutoCommit(): Enter. autoCommit = "+autoCommit);
    checkAccess();
    m_bAutoCommit=autoCommit;
    m_managedCon.setAutoCommit(m_bAutoCommit);
    m_attuLogger.logDebug(this, "setAutoCommit(): Exit");
  }

  public boolean getAutoCommit() throws ResourceException{
    m_attuLogger.logDebug(this, "getAutoCommit(): Enter");
    checkAccess();
    if (m_attuLogger.canLogDebug()) m_attuLogger.logDebug(this, "getAutoCommit(): Exit. autoCommit = "+m_bAutoCommit);
    // While isUnderLocalTransaction is true, this reports false whatever the stored flag is; in
    // this class that method always returns false.
    if (isUnderLocalTransaction())
        return false;
    else
        return m_bAutoCommit;
  }

  protected boolean isUnderLocalTransaction(){
   return false;
  }

  public ConnectionMetaData getMetaData() throws ResourceException {
    m_attuLogger.logDebug(this, "getMetaData(): Enter");
    checkAccess();
    ConnectionMetaData connectionMetaData = getEmptyConnectionMd(m_managedCon, m_attuLogger);
    m_attuLogger.logDebug(this, "getMetaData(): Exit");
    return connectionMetaData;
  }

  protected ConnectionMetaData getEmptyConnectionMd(CoreManagedCon mancon, CoreLogger msgLogger) throws ResourceException {
    m_attuLogger.logDebug(this, "getEmptyConnectionMd(): Enter");
    m_attuLogger.logDebug(this, "getEmptyConnectionMd(): Exit. ConnectionMetaData = null");
    return null;
  }

  public ResultSetInfo getResultSetInfo() throws ResourceException {
    m_attuLogger.logDebug(this, "getResultSetInfo(): Enter");
    m_attuLogger.logDebug(this, "getResultSetInfo(): Exit. Not Supported Exception throwed");
    // Always throws, and does not check first whether the handle is open.
    throw new  NotSupportedException("");
  }

  public void close() throws ResourceException{
    m_attuLogger.logDebug(this, "close(): Enter");
    // A second close fails here with ResourceException, because the first close has already set
    // the flag to false.
    checkAccess();
    m_isOpened = false;
    // The managed connection is notified before the reference is cleared, so onConnectionClose
    // still gets this handle while it is linked.
    m_managedCon.onConnectionClose(this);
    m_managedCon = null;
    m_attuLogger.logDebug(this, "close(): Exit");
  }

  protected void checkAccess() throws ResourceException {
    if (!m_isOpened) {
      // The logged message includes the connection index, but the thrown exception's message does
      // not.
      m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0060E", "connection",new Integer(m_connectionIndex)));
      throw new ResourceException(ErrorMessage.getErrorMessage("JCA0060E", "connection"));
    }
  }

  public void setLogWriter(PrintWriter out) throws ResourceException {
    m_attuLogger.logDebug(this, "setLogWriter(): Enter");
    m_logWriter = out;
    m_attuLogger.logDebug(this, "setLogWriter(): Exit");
  }

  public PrintWriter getLogWriter() throws ResourceException {
    m_attuLogger.logDebug(this, "getLogWriter(): Enter");
    m_attuLogger.logDebug(this, "getLogWriter(): Exit");
    return m_logWriter;
  }

  void setManagedCon(CoreManagedCon mc) {
    m_attuLogger.logDebug(this, "setManagedCon(): Enter");
    // The previous managed connection is detached by associateConnection(null) before the switch,
    // and any exception it throws is ignored.
    if (m_managedCon != null) {
      try {
        m_managedCon.associateConnection(null);
      }
      catch (Exception ignore) {
      }
    }
    m_managedCon = mc;
    m_attuLogger.logDebug(this, "setManagedCon(): Exit");
  }

  public CoreManagedCon getManagedCon(){
    m_attuLogger.logDebug(this, "getManagedCon(): Enter");
    m_attuLogger.logDebug(this, "getManagedCon(): Exit");
    return m_managedCon;
  }

  /**
   * Unlike most methods, this does not call checkAccess. After close, m_managedCon is null, so the
   * exception is caught, logged, and null is returned; callers must handle a null result.
   */
  public AcpVerbPingResponse ping(){
    try{
      m_attuLogger.logDebug(this, "ping(): Enter");
      AcpVerbPingResponse pingRes = m_managedCon.ping();
      m_attuLogger.logDebug(this, "ping(): Exit");
      return pingRes;
    }
    catch (Exception e){
      m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0062E"),e);
      return null;
    }
  }

  public int getConnectionIndex(){
    m_attuLogger.logDebug(this, "getConnectionIndex(): Enter");
    if (m_attuLogger.canLogDebug()) m_attuLogger.logDebug(this, "getConnectionIndex(): Exit ConnectionIndex = "+m_connectionIndex);
    return m_connectionIndex;
  }

}
