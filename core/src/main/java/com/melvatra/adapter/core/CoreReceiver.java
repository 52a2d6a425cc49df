/*
 * Polls one workspace over an ACP connection for service requests and starts a CoreExecuter for
 * each serviceRequest element returned. start schedules this object on the work manager. run then
 * builds a single getMessages request, opens a receiver connection and a transmitter connection,
 * and loops sending that request until a stop condition is met. The outstanding-request count
 * under m_reqLock, the active-transaction map and the recovery Xid list of the workspace
 * descriptor are shared with executers and callers. On exit, run flushes the rejected transmitter
 * and closes the receiver connection. It then waits until every started request is removed before
 * closing the transmitter connection.
 */
package com.melvatra.adapter.core;

import com.melvatra.adapter.core.acp.AcpBase;
import com.melvatra.adapter.core.acp.AcpHelpers;
import com.melvatra.adapter.core.acp.AcpServer;
import com.melvatra.adapter.core.acp.AcpVerbConnect;
import com.melvatra.adapter.core.acp.AcpVerbConnectResp;
import com.melvatra.adapter.core.acp.AcpVerbExecResponse;
import com.melvatra.adapter.core.acp.AcpVerbExecute;
import com.melvatra.adapter.core.acp.AcpVerbPing;
import com.melvatra.adapter.core.acp.AcpVerbPingResponse;
import com.melvatra.adapter.core.acp.AcpVerbSetConnection;
import com.melvatra.adapter.core.acp.ErrorMessage;

import java.util.ArrayList;
import java.util.Set;
import java.util.SortedMap;

import javax.resource.cci.InteractionSpec;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.work.WorkManager;
import javax.transaction.xa.Xid;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 This class is the record receiver.
 Each receiver has an ACP connection which is used to bring
 the service request records.
 */

public class CoreReceiver implements CoreRescheduledWork
{
  /**
   * Taken from the activation spec in the constructor; traceMessage dereferences it, so it must be
   * set before the first trace.
   */
  private CoreLogger m_attuLogger = null;

  /** The activation spec from the endpoint activation **/
  private CoreGWActivationSpec m_activationSpec;

  /** The listener to which this resource belongs **/
  private CoreListener m_listener;

  /**
   * Bound to the second ACP connection and handed to every executer; created on the first run and
   * rebound to the new connection on later runs.
   */
  private CoreTransmitter m_transmitter = null;
  /**
   * Bound to the receiver connection; sent when a poll returns no packages and again at shutdown.
   */
  private CoreTransmitter m_rejectedTransmitter = null;

  /**
   * Used both to schedule this receiver and, through each CoreExecuter, for the request work.
   */
  private WorkManager m_workManager;

  /** The list of active transaction **/
  private SortedMap m_activeTransactions;

  /** The ACP connection used to fetch the service requests **/
  private AcpServer m_server = null;

  /** The ACP connection used by the transmitter **/
  private AcpServer m_transmitterServer = null;

  /** If stop was called (Exit ) **/
  private volatile boolean m_isStopped;

  /** If the connection to the workspace was established or not **/
  private boolean m_isConnected;

  /**
   * Starts true; setUnDispatch clears it only while connected, and run stops once it is false and
   * the connection is lost.
   */
  private volatile boolean m_isDispatched;

  /** If this receiver is alive due to new services, or just closing the topics **/
  private volatile boolean m_isNoServices;

  /**
   * Expected as host:port:... and parsed by connect; also printed in every trace message.
   */
  private String m_location;

  /** For debug prints*/
  private String m_listenerLocationName;

  private String m_workspace;

  /**
   * Monitor guarding m_requests; created with new so it is a distinct object rather than a cached
   * boxed value.
   */
  private final Integer m_reqLock = new Integer(0);
  /**
   * Executers started by checkResponse minus those removed through removeRequest; run waits for it
   * to reach zero before closing the transmitter connection.
   */
  private volatile int m_requests = 0;

  /** For statistics - total requests executed**/
  private int m_allRequests = 0;
  /** For statistics - total packages executed**/
  private int m_allPackages = 0;
  /**
   * Passed to CoreWorkListener.waitToComplete before each scheduling and to the new
   * CoreWorkListener, tying this receiver's runs to one completion object.
   */
  private final CoreWorkListener.WorkExecutionCompleted m_workExecutionCompleted =
    new CoreWorkListener.WorkExecutionCompleted();

  /**
   * Shared per workspace; supplies the active-transaction map and the recovery Xid list used
   * below.
   */
  private CoreListener.WorkspaceDescriptor m_workspaceDescriptor;

  /**
   * The receiver starts stopped, disconnected and dispatched; start clears the stopped flag and
   * run sets the connection flag.
   */
  public CoreReceiver(WorkManager workManager,
                      CoreListener listener,
                      String location,
                      String workspace,
                      CoreListener.WorkspaceDescriptor workspaceDescriptor,
                      CoreGWActivationSpec activationSpec) {
    // Assigned together with m_location before the first traceMessage call, which needs both.
    m_attuLogger = activationSpec.getLogger();
    m_location = location;
    traceMessage("constructor", "Enter");
    m_activationSpec = activationSpec;
    m_workManager = workManager;
    m_listener = listener;
    m_listenerLocationName = listener.getLocationName();
    m_workspace = workspace;
    m_workspaceDescriptor = workspaceDescriptor;
    // Holds the descriptor's own map reference, so changes made here are seen through the
    // descriptor too.
    m_activeTransactions = workspaceDescriptor.m_activeTransactions;
    m_isStopped = true;
    m_isNoServices = false;
    m_isConnected = false;
    m_isDispatched = true;
    traceMessage("constructor", "Exit");
  }

  /**
   * Builds the text only when debug logging is on, in the form method(location): msg.
   */
  private final void traceMessage(String method, String msg) {
    if (m_attuLogger.canLogDebug()) {
      m_attuLogger.logDebug(this,
                            method + "(" + m_location +
                            "): " + msg + ".");
    }
  }

  /**
   * Set the activation spec for this receiver.
   */
  public void setActivationSpec(CoreGWActivationSpec activationSpec) {
    traceMessage("setActivationSpec", "Enter");
    m_activationSpec = activationSpec;
    traceMessage("setActivationSpec", "Exit");
  }

  public final String getObjectName() {
    return "Receiver";
  }

  /**
   *Return the Location
   */
  public final String getLocationName() {
    return m_location;
  }

  /** Returns the connection ids of the receiver and transmitter connections */
  final String getConnectionId() {
    // Reads the set-connection verb installed by connect and appends the transmitter's id after a
    // comma, e.g. "A" and "B" give "A,B"; with no verb installed the result is ",B". Both m_server
    // and m_transmitter are dereferenced, so run must have created them.
    AcpBase firstObj = m_server.getFirstObject();
    String currentConnId = "";
    if (firstObj != null &&
        firstObj instanceof AcpVerbSetConnection)
      currentConnId =
        ( (AcpVerbSetConnection)firstObj).getConnectionId();
    String conId = m_transmitter.getConnectionId();
    if (conId != null) {
      currentConnId += ("," + conId);
    }
    return currentConnId;
  }

  /**
   * Returns the workspace descriptor once all recovery xids were consumed.
   * @return Response to run or null
   **/
  CoreCompleteResponseInterface getRecoverCompleteResponse() {
    // The descriptor only acts as the completion response once getRecoveryXid has drained every
    // recovery Xid.
    if (m_workspaceDescriptor.m_recoveryXid.size() != 0) {
      return null;
    }
    return m_workspaceDescriptor;
  }

  /** Schedule this receiver on the work manager */
  void start() {
    traceMessage("start", "Enter");
    // Cleared before waiting so that a stop during the wait is reported by waitToComplete as an
    // early exit.
    m_isStopped = false;
    if (!CoreWorkListener.waitToComplete(m_workExecutionCompleted, this)) {
      traceMessage("start", "Exit due to stop");
      return;
    }
    // The retry interval is in seconds, computed in int arithmetic and passed as the scheduleWork
    // start timeout, e.g. 5 gives 5000.
    long inter = m_activationSpec.getRetryIntervalInt() * 1000;
    try {
      m_workManager.scheduleWork(this,
                                inter, null,
                                new CoreWorkListener(m_attuLogger,
        m_workManager, inter,
        m_workExecutionCompleted));
    } catch (Exception e) {
    }
    traceMessage("start", "Exit");
  }

  /** Stop the binder for stop recive more messages  */
  void stop() {
    traceMessage("stop", "Enter&Exit");
    // Only sets the flag; run and connect's retry loop notice it at their next check, so a
    // blocking send is not interrupted.
    m_isStopped = true;
  }

  /** Notification that no more services will be arrived
      If ture this will cause the dispatcher to stop after all the
      current messages were get*/
  void setNoServices(boolean newV) {
    traceMessage("setNoServices", "Enter " + newV);
    // With true, run stops once it is disconnected or once no live transaction remains; run resets
    // it to false when it begins.
    m_isNoServices = newV;
    traceMessage("setNoServices", "Exit");
  }

  /** Is the dispatcher in noServices mode **/
  final boolean isNoServices() {
    traceMessage("isNoServices", "Enter&Exit " + m_isNoServices);
    return m_isNoServices;
  }

  /** Allow the disaptcher to handle errors while processing */
  CoreTransmitter getRejectedTransmitter() {
    return m_rejectedTransmitter;
  }

  /**
   * Logs the status message and then stops the polling loop.
   */
  public final void release() {
    m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0125I",
                                                        m_listenerLocationName,
                                                        m_location,
                                                        m_workspace));
    stop();
  }

  protected final void finalize() {
    traceMessage("finalize", "Enter");
    stop();
    traceMessage("finalize", "Exit");
  }

  /** Is the dispatcer stoped **/
  public final boolean isStopped() {
    traceMessage("isStopped", "Enter&Exit (" + m_isStopped + ")");
    return m_isStopped;
  }

  /** Is the connection to the workspace active  */
  final boolean isConnected() {
    traceMessage("isConnected", "Enter&Exit (" + m_isConnected + ")");
    return m_isConnected;
  }

  /** Stops the receiver if not connected, otherwise marks it as no longer dispatched */
  void setUnDispatch() {
    traceMessage("setUnDispatch", "Enter");
    // Without a connection there is nothing to drain, so the receiver stops at once; otherwise run
    // stops at its next lost connection.
    if (!m_isConnected) {
      stop();
    }
    else {
      m_isDispatched = false;
    }
    traceMessage("setUnDispatch", "Exit");
  }

  /** Remove request and return if request try should be tries again
      @return true if there are more messages to send
  */
  boolean removeRequest(int count) {
    traceMessage("removeRequest", "Enter");
    // Subtracts and reads inside one lock so the returned state matches this removal, e.g. 3
    // outstanding minus 1 leaves 2 and returns true.
    synchronized (m_reqLock) {
      m_requests -= count;
      count = m_requests;
    }
    boolean hasMore = count > 0;
    traceMessage("removeExecuter", "Exit: " + hasMore);
    return hasMore;
  }

  private void addRequest() {
    synchronized (m_reqLock) {
      m_requests++;
    }
  }

  private int getRequests() {
    synchronized (m_reqLock) {
      return m_requests;
    }
  }

  final void resetRecovery() {
    // Marks the descriptor's response as not completed.
    m_workspaceDescriptor.responseCompleted(false);
  }

  /** Set recovery infro - the Xid array */
  final void setRecoveryXid(Xid[] xid, boolean initXid) {
    // With initXid the list is emptied first; a null array then leaves it empty, otherwise the
    // Xids are appended in order.
    traceMessage("setRecoveryXid", "Enter " + initXid);
    if (initXid) {
      m_workspaceDescriptor.m_recoveryXid.clear();
    }
    if (xid != null) {
      for (int i = 0; i < xid.length; i++) {
        m_workspaceDescriptor.m_recoveryXid.add(xid[i]);
      }
    }
    traceMessage("setRecoveryXid", "Exit");
  }

  /**
   * Removes up to maxCount Xids from the front of the list, e.g. 5 stored and maxCount 3 returns
   * the first 3 and leaves 2; maxCount 10 returns all 5; an empty list gives a zero-length array.
   * A negative maxCount fails creating the array.
   */
  final synchronized Xid[] getRecoveryXid(int maxCount) {
    traceMessage("getRecoveryXid", "Entry");
    int size = m_workspaceDescriptor.m_recoveryXid.size();
    if (maxCount > size ) {
      maxCount = size;
    }
    Xid[] xid = new Xid[maxCount];
    for (int i = 0; i < maxCount; i++) {
      xid[i] = (Xid)m_workspaceDescriptor.m_recoveryXid.remove(0);
    }
    traceMessage("getRecoveryXid", "Exit" + xid);
    return xid;
  }

  final SortedMap getActiveTransactionsMap() {
    return m_activeTransactions;
  }

  /** Return the internal statistics of thread executer **/
  final String getStatistics() {
    // Formatted as total requests/total packages/outstanding requests, e.g. "12/4/2".
    return new Integer(m_allRequests).toString() + "/" +
      new Integer(m_allPackages).toString() + "/" +
      new Integer(m_requests).toString();
  }

  /**
   * Build the getMessages request to send to the server
   *
   * @return AcpVerbExecute
   * @exception java.lang.Exception
   */
  private final AcpVerbExecute buildVerbExecute() throws Exception {
    traceMessage("buildVerbExecute", "Enter");
    AcpVerbExecute requestObj = null;
    // The request timeout is this wait time plus 60, e.g. 30 gives 90.
    int getMessageTimeout = m_activationSpec.getWaitTimeInt();

    /** construct the request document **/
    Document requestDoc = AcpHelpers.newDomDocument();

    // The getMessages root carries no children; the same request object is resent on every poll.
    Element requestRoot=requestDoc.createElement("getMessages");
    requestDoc.appendChild(requestRoot);
    requestObj =
        new AcpVerbExecute("getMessages",
                           InteractionSpec.SYNC_SEND_RECEIVE, getMessageTimeout + 60,
                           requestRoot);

    traceMessage("buildVerbExecute", "Exit");
    return requestObj;
  }

  /**
   * Configures a new ACP server from the activation spec and retries connecting at the retry
   * interval until success or stop. It returns null when the location has no port or the workspace
   * is two-phase without an XA terminator; if stop comes during retries it returns the unconnected
   * server.
   */
  private AcpServer connect() {
    traceMessage("connect", "Enter");
    try {
      AcpVerbConnect conVerb = null;
      AcpServer acpServ = new AcpServer(null,
          m_attuLogger,
          m_activationSpec.getCompression());
      acpServ.setUseNamespace(true);

      acpServ.setBinaryXMLProtocol(m_activationSpec.shouldUseBinaryXMLProtocol());

      acpServ.setEncryptInfo(m_activationSpec.getEncryptionProtocol(),
                             m_activationSpec.getEncryptionKeyName(),
                             m_activationSpec.getEncryptionKeyValue());

     acpServ.setFirewallProtocol(m_activationSpec.getFirewallProtocol());

      /** set acp server eis name **/
      acpServ.setEisName(m_workspace);

      /**
       * create connection request
       * */
      Integer conTimeout = m_activationSpec.getConnectTimeoutInteger();
      // Falls back to the default connect timeout when none is configured.
      if (conTimeout == null) {
        conTimeout = new Integer(CoreConRequestInfo.CONNECT_DEFAULT_TIMEOUT);
      }
      try {
        // If building the verb fails, conVerb stays null and is still passed to connect.
        conVerb = new AcpVerbConnect(m_workspace, m_workspace,
                                     m_activationSpec.getUserName(),
                                     m_activationSpec.getPassword(),
                                     conTimeout,
                                     true,
                                     null);

      }catch (Exception e) {
      }
      String host = null;
      int port = -1;
      // location format is host:port:...
      int index = m_location.indexOf(":");
      // "host1:4000:x" yields host "host1" and port 4000; "host1:4000" has no second colon, and a
      // leading colon or a non-numeric port also leaves port at -1.
      if ( index > 0) {
        int index2 = m_location.indexOf(":", index + 1);
        if ( index2 > 0 ) {
          host = m_location.substring(0, index);
          try {
            port = Integer.valueOf(m_location.substring(index + 1, index2)).intValue();
          }
          catch (Exception e) {
            port = -1;
          }
        }
      }

      if ( port == -1 ) {
        m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0129E",
            m_listenerLocationName,
            m_location,
            m_workspace));
        // Stopping here makes run skip its poll loop, since m_isStopped is already set when it is
        // reached.
        stop();
        return null;
      }
      while (!m_isStopped) {
        try {
          acpServ.connect(host, port, conVerb);
          // The wait flag is set while a failed attempt sleeps and cleared once a connect
          // succeeds.
          acpServ.setIsUnderConnectInWait(false);

          AcpVerbConnectResp conResp = (AcpVerbConnectResp) conVerb.
              getResponseObj();

          String connectionId = conResp.GetConnectionId();

          AcpVerbSetConnection setConVerb =
              new AcpVerbSetConnection(connectionId, conVerb.getAdapter());
          setConVerb.setTimeOut(conTimeout);

          // Kept on the server; getConnectionId reads the connection id back from it.
          acpServ.setFirstObject(setConVerb);

          // without an XA terminator a two-phase commit workspace cannot be served
          if (m_listener.getXaTerminator() == null) {
            // A ping reports the transaction level; a missing or unreadable answer counts as not
            // 2PC.
            AcpVerbPing pingVerb = new AcpVerbPing();
            acpServ.sendObject(pingVerb);
            boolean is2PC = false;
            try {
              is2PC = ((AcpVerbPingResponse) pingVerb.getResponseObj()).
                  getTransactionLevel().equals("2PC");
            }
            catch (Exception pinge) {
            }
            if (is2PC) {
              // A 2PC workspace is refused: the connection is closed, endpoints are alerted and
              // the receiver stops.
              acpServ.close();
              onStopAlert();
              stop();
              return null;
            }
          }

          return acpServ;

        }
        catch (Exception e) {
          // Wait for retry interval if connection failed .
          acpServ.setIsUnderConnectInWait(true);
          try {
            // The retry interval in seconds, converted to milliseconds; after the sleep the loop
            // retries unless stopped.
            Thread.sleep(m_activationSpec.getRetryIntervalInt() * 1000);
          }
          catch (Exception e2) {
            m_attuLogger.logWarning(ErrorMessage.getErrorMessage("JCA0130W",
                m_listenerLocationName,
                m_location),
                                    e2);
          }
        }
      }
      // Only reached when stop ended the retries, so the returned server never connected.
      return acpServ;
    }
    finally {
      traceMessage("connect", "Exit");
    }
  }

  /**
   * Alerts once per workspace, skipping when the descriptor already reports alerted. It creates an
   * endpoint from the first endpoint descriptor; if creation fails or there is no descriptor, only
   * the error is logged.
   */
  void onStopAlert() {
      MessageEndpoint messageEndpoint = null;

      if (!m_workspaceDescriptor.isAlerted()) {
          String alertMessage = ErrorMessage.getErrorMessage("JCA0164E");
          m_attuLogger.logError(alertMessage);
          CoreListener.EndpointDescriptor ed = m_workspaceDescriptor.getFirstEndpointDescriptor();
          if (ed != null) {
              try {
                  messageEndpoint = ed.endpointFactory.createEndpoint(null);
              } catch ( Exception e) {
              }
              if ( messageEndpoint != null ) {
                  ed.activationSpec.onAlert(messageEndpoint, alertMessage);
              }
          }
      }

  }

  /**
   * Parse the Element from the ACPServer and send the
   * messages to Transmiter.
   *
   */

  private final void checkResponse(Element responseDoc) {

    // Ignores a null response or a root other than getMessagesResponse; otherwise starts one
    // executer per serviceRequest child.
    traceMessage("checkResponse", "Enter");
    try {

      if (responseDoc == null) {
        traceMessage("checkResponse", "the response is empty");
        return;
      }

      //handle the package.
      if (!responseDoc.getNodeName().equals("getMessagesResponse")) {
        traceMessage("checkResponse",
                      "wrong record name: " + responseDoc.getNodeName());
        return;
      }

      NodeList packageNodes = responseDoc.getChildNodes(); // get the list of package nodes
      int pakLen = packageNodes.getLength();
      // The length counts every child node, text included; any non-empty response counts as one
      // package.
      if (pakLen > 0) {
          m_allPackages++;
        for (int i = 0; i < pakLen; i++) {
          Node node = packageNodes.item(i);
          if (node.getNodeType() != Node.ELEMENT_NODE ||
              !node.getNodeName().equals("serviceRequest")) {
            continue;
          }
          // Each executer receives the recovery-completed state as it is when the executer is
          // created.
          CoreExecuter executer =
              new CoreExecuter(m_workManager,
                               m_activationSpec,
                               this,
                               m_transmitter,
                               m_listener,
                               m_workspaceDescriptor,
                               (Element) node,
                               m_workspaceDescriptor.isRecoveryCompleted());
          // Counted before start so the outstanding count already includes this executer when it
          // begins.
          addRequest();
          m_allRequests++;
          executer.start();
        }
      }
      else {
        // A poll with no children triggers a send on the rejected transmitter.
        m_rejectedTransmitter.send();
      }
    }
    finally {
      traceMessage("checkResponse", "Exit");
    }
  }

  /**
   * Rolls back transactions still before prepare whose start time plus the endpoint timeout has
   * passed. For example, start 1000, timeout 500 and now 1600 gives 1500 < 1600, so it is marked
   * deleted and rolled back. It returns true only when no transaction is left other than deleted
   * ones or ones it just expired.
   */
  private boolean checkAndRollbackTimeoutTransactions() {
      ArrayList<CoreXid> xidList = new ArrayList<CoreXid>();
      boolean isEmpty = true;
      synchronized(m_activeTransactions) {
          Set<CoreXid> set = m_activeTransactions.keySet();
          for (CoreXid xid : set ) {
              CoreExecuter.XidExecutionContext ec =
                  (CoreExecuter.XidExecutionContext)m_activeTransactions.get(xid);
              if ( ec == null ) {
                  continue;
              }
              if ( ec.transactionStatus == CoreExecuter.XidExecutionContext.BEFORE_PREPARE ) {
                  long currentTime = System.currentTimeMillis();
                  if ( (ec.startTime + m_activationSpec.getEndpointTimeoutInt()) < currentTime) {
                      // Marked deleted before the rollback so later scans skip it; rollback
                      // failures are ignored.
                      ec.transactionStatus = CoreExecuter.XidExecutionContext.DELETED;
                      try {
                          m_listener.getXaTerminator().rollback(xid);
                      }
                      catch (Exception ec1) {
                      }
                      xidList.add(xid);
                  }
                  else {
                      isEmpty = false;
                  }
              }
              else if ( ec.transactionStatus != CoreExecuter.XidExecutionContext.DELETED ) {
                  isEmpty = false;
              }
          }
      }

      // Execution contexts are reset after leaving the map's lock, from the collected list rather
      // than during iteration.
      for (CoreXid xid : xidList ) {
          CoreExecuter.resetExecutionContext(xid, m_activeTransactions, m_listener.getExecutionContextMap());
      }

      return isEmpty;
  }

  public void run() {
    m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0126I",
        m_listenerLocationName,
        m_location,
        m_workspace));
    AcpVerbExecute requestObj = null;
    // Each run starts in normal mode, clearing any earlier no-services notice.
    m_isNoServices = false;
    try {
      requestObj = buildVerbExecute();
    }
    catch (Exception e1) {
      m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0131E",
          m_listenerLocationName,
          m_location,
          m_workspace),
                            e1);
      return;
    }
    // May be null (bad location or 2PC refusal) or unconnected if stopped during retries.
    m_server = connect();

    // The rejected transmitter is kept across runs and only rebound to the new receiver
    // connection.
    if (m_rejectedTransmitter == null) {
      m_rejectedTransmitter = new CoreTransmitter(this,
          m_listener,
          m_location,
          m_server,
          m_activationSpec);
    }
    else {
      m_rejectedTransmitter.setActivationSpec(m_server, m_activationSpec);
    }

    // The transmitter connection is opened only after the receiver connection succeeded.
    if (m_server != null) {
      //create the transmitter connection
      m_transmitterServer = connect();
      if (m_transmitter == null) {
        m_transmitter = new CoreTransmitter(this,
            m_listener,
            m_location,
            m_transmitterServer,
            m_activationSpec);
      }
      else {
        m_transmitter.setActivationSpec(m_transmitterServer, m_activationSpec);
      }
    }
    m_isConnected = true;

    {
      // Counts response-handling failures over the whole run, not reset by a success; the 100th
      // failure stops the receiver.
      int cnt_period = 100;
      while (!m_isStopped) {
          if (m_isNoServices) {
              boolean shouldStop = false;
              if ( !m_isConnected ) {
                  shouldStop = true;
              }
              else {
                // Gets the stop status
                shouldStop = checkAndRollbackTimeoutTransactions();
              }
              if ( shouldStop ) {
                  synchronized (this) {
                   // The flag is checked again under the lock after the timeout scan, so a cleared
                   // no-services flag keeps the loop running.
                   if ( m_isNoServices ) {
                       stop();
                       break;
                   }
                 }
             }
          }
          else if ( m_listener.isStopped() ) {
              stop();
              break;
          }

        // After a failed send: stop if undispatched, otherwise sleep and retry the send on the
        // existing m_server once the listener reports connected.
        if (!m_isConnected) {
          if (!m_isDispatched) {
            stop();
            break;
          }
          try {
            Thread.sleep(m_activationSpec.getRetryIntervalInt() * 1000);
          }
          catch (Exception sleepe) {
            m_attuLogger.logWarning(ErrorMessage.getErrorMessage("JCA0130W",
                m_listenerLocationName,
                m_location,
                m_workspace),
                                    sleepe);
          }
          if (!m_listener.isConnected()) {
            continue;
          }
        }

        try {
          // A failed send marks the receiver disconnected and skips response handling for this
          // pass.
          m_server.sendObject(requestObj);
          m_isConnected = true;
        }
        catch (Exception e) {
          m_isConnected = false;
          continue;
        }

        try {

          // A missing or differently typed response raises an exception and counts against
          // cnt_period.
          Element respDoc =
              ( (AcpVerbExecResponse) requestObj.getResponseObj()).
              getRecordDom();

          checkResponse(respDoc);

        }
        catch (Exception e3) {
          m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0132E",
              m_listenerLocationName,
              m_location,
              m_workspace),
                                e3);
          if (--cnt_period == 0) {
            stop();
          };
        }
      }

      // Flushes rejected records and closes the receiver connection under the rejected
      // transmitter's lock.
      synchronized (m_rejectedTransmitter) {
        m_rejectedTransmitter.send();
        m_isConnected = false;
        if (m_server != null) {
          m_server.close();
        }
      }

      if (m_transmitterServer != null) {
        synchronized (m_transmitterServer) {
          boolean firstTime = true;
          // wait until all running requests are done
          while (getRequests() > 0) {
            if (firstTime) {
              firstTime = false;
              m_attuLogger.logStatus(ErrorMessage.getErrorMessage(
                  "JCA0128I",
                  m_listenerLocationName,
                  m_location,
                  m_workspace));
            };
            try {
              m_transmitterServer.wait();
            }
            catch (Exception e) {
            }
          };
        }
        // Closed only after every started request has been removed.
        m_transmitterServer.close();
      }
      // Logged on every exit from the loop.
      m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0127I",
          m_listenerLocationName,
          m_location,
          m_workspace));
    }
  }

}
