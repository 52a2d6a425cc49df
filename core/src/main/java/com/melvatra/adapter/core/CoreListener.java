/*
 * Keeps the MessageEndpoint services registered for each workspace (EIS name) and polls one remote
 * gateway server for workspace status updates, creating, starting, or stopping one CoreReceiver
 * per reported location. registerService adds a service to a WorkspaceDescriptor and calls start()
 * when the listener is stopped; start() hands this object to the WorkManager, whose run() connects
 * through AcpServer and loops sending a getWorkspaceStatusUpdates verb. Each reply is parsed by
 * checkResponse into m_responseWorkspaces, then applied by fullUpdate and updateNewOldReceivers.
 * Activation changes that addService and removeService queue in m_WorkspacesChangeStatus are
 * applied by checkChangedWorkspaceStatus before each poll. When the loop ends, run stops all
 * receivers, rolls back transactions that have not been prepared, and clears the shared maps.
 */
package com.melvatra.adapter.core;

import com.melvatra.adapter.core.acp.AcpHelpers;
import com.melvatra.adapter.core.acp.AcpServer;
import com.melvatra.adapter.core.acp.AcpVerbConnect;
import com.melvatra.adapter.core.acp.AcpVerbConnectResp;
import com.melvatra.adapter.core.acp.AcpVerbExecResponse;
import com.melvatra.adapter.core.acp.AcpVerbExecute;
import com.melvatra.adapter.core.acp.AcpVerbSetConnection;
import com.melvatra.adapter.core.acp.ErrorMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.resource.ResourceException;
import javax.resource.cci.InteractionSpec;
import javax.resource.spi.XATerminator;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * start() passes this object to WorkManager.scheduleWork, so run() below is the body of the
 * scheduled work.
 */
public class CoreListener implements CoreRescheduledWork {
	private CoreLogger m_attuLogger = null;
	private WorkManager m_workManager;
	private CoreGWActivationSpec m_activationSpec;
	/**
	 * Volatile because stop() can be called from other threads while the run loop and the connect
	 * retry loop read it. It starts as true, so the first registered service triggers start().
	 */
	private volatile boolean m_isStopped;
	private boolean m_isConnected = false;
	/**
	 * Maps a workspace name to its WorkspaceDescriptor. Its monitor also guards updates of
	 * m_serviceCounter and the walks over receivers in fullUpdate, displayStatus and the shutdown
	 * part of run.
	 */
	private final HashMap m_workspaces = new HashMap();
	/**
	 * Pending activation toggles keyed by descriptor: a value equal to the descriptor means
	 * activate, and a null value means deactivate. checkChangedWorkspaceStatus drains them.
	 */
	private final HashMap m_WorkspacesChangeStatus = new HashMap();
	private final SortedMap m_executionContextMap = new TreeMap();
	/**
	 * Counts the services registered across all workspaces, excluding display-status specs.
	 * connect retries only while it is above zero, and run stops once it reaches zero and every
	 * receiver has stopped.
	 */
	private volatile int m_serviceCounter = 0;
	private boolean m_isFullUpdate;
	/**
	 * The last parsed reply, mapping a workspace name to a HashMap of location to <server>
	 * Element. fullUpdate replaces entries it has already handled with null.
	 */
	private final HashMap m_responseWorkspaces = new HashMap();
	private String m_locationName;
	private boolean m_bDisplayStatus = false;
	private boolean m_bDisplayFlow = false;
	private XATerminator m_xaTerminator;
	/**
	 * Shared with each CoreWorkListener that start() creates. start() waits on it before
	 * scheduling again, so two runs never overlap.
	 */
	private final CoreWorkListener.WorkExecutionCompleted m_workExecutionCompleted = new CoreWorkListener.WorkExecutionCompleted();

	/**
	 * Builds the text only when debug logging is enabled, for example "start(host:9000): Enter.".
	 */
	private final void traceMessage(String message, String text) {
		if (this.m_attuLogger.canLogDebug()) {
			this.m_attuLogger.logDebug(this, 
					new StringBuffer().append(message).append("(").append(this.m_locationName)
					.append("): ").append(text).append(".").toString());
		}
	}

	public String getObjectName() {
		return "Gateway Listener";
	}

	public final String getLocationName() {
		return this.m_locationName;
	}

	public final XATerminator getXaTerminator() {
		return this.m_xaTerminator;
	}

	public CoreListener(WorkManager workManager, XATerminator xaTerminator,
			CoreGWActivationSpec activationSpec) {
		this.m_attuLogger = activationSpec.getLogger();
		// The location name is "server:port" and prefixes every log message of this listener.
		this.m_locationName = new StringBuffer()
				.append(activationSpec.getServerName()).append(":")
				.append(activationSpec.getPortNumber()).toString();
		traceMessage("constructor", "Enter");
		this.m_workManager = workManager;
		this.m_xaTerminator = xaTerminator;
		this.m_activationSpec = activationSpec;
		this.m_isStopped = true;
		traceMessage("constructor", "Exit");
	}

	/**
	 * Returns the descriptor for the name, creating and storing an empty one if it is absent.
	 * Because of that, callers never get null, even for a name that has never been registered.
	 */
	private final WorkspaceDescriptor getWorkspaceDescription(
			String workspaceName) {
		traceMessage("getWorkspaceDescription", new StringBuffer()
				.append("Enter (").append(workspaceName).append(")")
				.toString());
		WorkspaceDescriptor workspaceDescriptor;
		synchronized (this.m_workspaces) {
			workspaceDescriptor = (WorkspaceDescriptor) this.m_workspaces
					.get(workspaceName);
			if (workspaceDescriptor == null) {
				workspaceDescriptor = new WorkspaceDescriptor(workspaceName);
				this.m_workspaces.put(workspaceName, workspaceDescriptor);
			}
		}
		traceMessage("getWorkspaceDescription", "Exit");
		return workspaceDescriptor;
	}

	/**
	 * An activation spec with display-status set only turns status display (and optionally flow
	 * display) on, and registers no service. Any other spec adds its service to the workspace
	 * named by its EIS name.
	 */
	public void registerService(MessageEndpointFactory endpointFactory,
			CoreGWActivationSpec activationSpec) throws ResourceException {
		traceMessage("registerService", "Enter");
		if (activationSpec.getDisplayStatusBoolean()) {
			this.m_bDisplayStatus = true;
			if (this.m_isStopped) {
				// The same "stopped" status message that run logs when it ends, shown here because
				// status display was requested while nothing is running.
				this.m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0105I", 
						this.m_locationName));
			}
			if (activationSpec.getDisplayFlowBoolean()) {
				this.m_bDisplayFlow = true;
			}
		} else {
			String serviceName = activationSpec.getServiceName();
			String eisName = activationSpec.getEisName();
			WorkspaceDescriptor workspaceDescription;
			synchronized (this.m_workspaces) {
				workspaceDescription = (WorkspaceDescriptor) this.m_workspaces
						.get(eisName);
				if (workspaceDescription == null) {
					workspaceDescription = new WorkspaceDescriptor(eisName);
					this.m_workspaces.put(eisName, workspaceDescription);
				}
				// The post-increment compares the old value, so only the first service after an
				// empty count supplies the spec used for the connection, retry interval and wait
				// time. For example, a count of 0 matches, and the count becomes 1.
				if (this.m_serviceCounter++ == 0) {
					this.m_activationSpec = activationSpec;
				}
			}
			// addService refuses a second non-dummy service with the same name. The counter
			// increment above is then undone, so connect and run do not see a service that was
			// never added.
			if (!workspaceDescription
					.addService(serviceName, endpointFactory, activationSpec)) {
				synchronized (this.m_workspaces) { this.m_serviceCounter -= 1; }
				this.m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0107E", 
						serviceName, this.m_locationName, eisName));
				throw new ResourceException(
						ErrorMessage.getErrorMessage("JCA0107E", 
								serviceName, this.m_locationName, eisName));
			}
			this.m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0106I", 
					this.m_locationName, serviceName, eisName));
			// A listener that is already running keeps polling and picks the new service up
			// through the queued activation change.
			if (this.m_isStopped) {
				start();
			}
		}
		traceMessage("registerService", "Exit");
	}

	public boolean isDisplayFlow() {
		return this.m_bDisplayFlow;
	}

	/**
	 * A display-status spec clears both display flags. Otherwise the global counter drops only
	 * when the workspace actually removed the service; an unknown name is logged as an error and
	 * leaves the counter unchanged.
	 */
	public void unRegisterService(CoreGWActivationSpec activationSpec) {
		traceMessage("unRegisterService", "Enter");
		if (activationSpec.getDisplayStatusBoolean()) {
			this.m_bDisplayStatus = false;
			this.m_bDisplayFlow = false;
		} else {
			String serviceName = activationSpec.getServiceName();
			String eisName = activationSpec.getEisName();
			if (getWorkspaceDescription(eisName).removeService(serviceName,
					activationSpec)) {
				synchronized (this.m_workspaces) { this.m_serviceCounter -= 1; }
				this.m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0108I", 
						this.m_locationName, serviceName, eisName));
			} else {
				this.m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0109E", 
						serviceName, this.m_locationName, eisName));
			}
		}
		traceMessage("unRegisterService", "Exit");
	}

	public final boolean isStopped() {
		traceMessage("isStopped", new StringBuffer().append("Enter&Exit (")
				.append(this.m_isStopped).append(")").toString());
		return this.m_isStopped;
	}

	public final boolean isConnected() {
		traceMessage("isConnected", new StringBuffer().append("Enter&Exit (")
				.append(this.m_isConnected).append(")").toString());
		return this.m_isConnected;
	}

	/**
	 * If CoreWorkListener.waitToComplete returns false, the method returns without scheduling and
	 * leaves m_isStopped as it was.
	 */
	public final void start() throws WorkException, ResourceException {
		traceMessage("start", "Enter");
		if (!CoreWorkListener.waitToComplete(this.m_workExecutionCompleted,
				this)) {
			traceMessage("start", "Exit due to stop");
			return;
		}
		this.m_isStopped = false;
		// The retry interval is in seconds and is used as the start timeout of scheduleWork. For
		// example, an interval of 5 gives 5000 milliseconds.
		long millis = this.m_activationSpec.getRetryIntervalInt() * 1000;
		try {
			this.m_workManager.scheduleWork(this, millis, null,
					new CoreWorkListener(this.m_attuLogger, this.m_workManager, millis, this.m_workExecutionCompleted));
		} catch (Exception e) {
			// nothing runs: the next registered service starts the listener again
			this.m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0173E", getObjectName(), getLocationName()), e);
			// Restoring the stopped state lets a later registerService call start() again. Setting
			// the completion flag records that no work is outstanding for the next waitToComplete.
			this.m_isStopped = true;
			this.m_workExecutionCompleted.workExecutionCompleted = true;
		}
		traceMessage("start", "Exit");
	}

	/**
	 * Only raises the flag. The run loop and connect() see it on their next check, and receivers
	 * are stopped when run() finishes.
	 */
	public void stop() {
		traceMessage("stop", "Enter&Exit");
		this.m_isStopped = true;
	}

	public final void release() {
		traceMessage("release", "Enter");
		this.m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0110I", 
				this.m_locationName));
		stop();
		traceMessage("release", "Exit");
	}

	public final SortedMap getExecutionContextMap() {
		return this.m_executionContextMap;
	}

	/**
	 * Configures an AcpServer from the activation spec (compression, binary XML, encryption,
	 * firewall), then retries the connection at the retry interval while the listener runs and has
	 * services. The server object is returned even when the loop ended without a connection; run's
	 * later send then fails and is retried.
	 */
	private AcpServer connect() {
		traceMessage("connect", "Enter");
		AcpServer serverObj = new AcpServer(null, this.m_attuLogger,
				this.m_activationSpec.getCompression());
		serverObj.setUseNamespace(false);
		serverObj.setBinaryXMLProtocol(this.m_activationSpec
				.shouldUseBinaryXMLProtocol());
		serverObj.setEncryptInfo(this.m_activationSpec.getEncryptionProtocol(),
				this.m_activationSpec.getEncryptionKeyName(),
				this.m_activationSpec.getEncryptionKeyValue());
		serverObj.setFirewallProtocol(this.m_activationSpec
				.getFirewallProtocol());
		Integer timeOut = this.m_activationSpec.getConnectTimeoutInteger();
		// A spec without a connect timeout falls back to
		// CoreConRequestInfo.CONNECT_DEFAULT_TIMEOUT.
		if (timeOut == null)
			timeOut = new Integer(CoreConRequestInfo.CONNECT_DEFAULT_TIMEOUT);
		AcpVerbConnect verbConnect = null;
		try {
			verbConnect = new AcpVerbConnect("acx", null,
					this.m_activationSpec.getUserName(),
					this.m_activationSpec.getPassword(), timeOut,
					true, null);
		} catch (Exception e) {
			verbConnect = null;
		}
		int port = Integer.valueOf(this.m_activationSpec.getPortNumber())
				.intValue();
		// Ends after a successful connect (break), after stop(), or once every service is
		// unregistered.
		while ((!this.m_isStopped) && (this.m_serviceCounter > 0))
			try {
				serverObj.connect(this.m_activationSpec.getServerName(), port,
						verbConnect);
				// After connecting, the connection id from the connect response is wrapped in a
				// set-connection verb with the same timeout and passed to setFirstObject.
				this.m_isConnected = true;
				serverObj.setIsUnderConnectInWait(false);
				AcpVerbConnectResp resp = (AcpVerbConnectResp) verbConnect
						.getResponseObj();
				String conId = resp.GetConnectionId();
				AcpVerbSetConnection verbSetCon = new AcpVerbSetConnection(
						conId, verbConnect.getAdapter());
				verbSetCon.setTimeOut(timeOut);
				serverObj.setFirstObject(verbSetCon);
				break;
			} catch (Exception e1) {
				// A failed attempt marks the server as waiting and sleeps one retry interval. An
				// interrupted sleep is logged, and the next attempt follows at once.
				serverObj.setIsUnderConnectInWait(true);
				try {
					Thread.sleep(this.m_activationSpec.getRetryIntervalInt() * 1000);
				} catch (Exception e) {
					this.m_attuLogger.logWarning(this, 
							ErrorMessage.getErrorMessage("JCA0087W"), e);
				}
			}
		traceMessage("connect", "Exit");
		return serverObj;
	}

	/**
	 * Builds <getWorkspaceStatusUpdates wait="N"/> as a synchronous send-receive verb whose
	 * timeout is 60 more than N. For example, a wait time of 30 gives a verb timeout of 90.
	 */
	private final AcpVerbExecute buildVerbExecute() throws Exception {
		traceMessage("buildVerbExecute", "Enter");
		AcpVerbExecute verbExecute = null;
		int timeOut = this.m_activationSpec.getWaitTimeInt();
		Document doc = AcpHelpers.newDomDocument();
		Element el = doc.createElement("getWorkspaceStatusUpdates");
		doc.appendChild(el);
		el.setAttribute("wait", new Integer(timeOut).toString());

		verbExecute = new AcpVerbExecute("getWorkspaceStatusUpdates", 
				InteractionSpec.SYNC_SEND_RECEIVE, 60 + timeOut, el);
		traceMessage("buildVerbExecute", "Exit");
		return verbExecute;
	}

	/**
	 * Parses a reply into m_responseWorkspaces and sets m_isFullUpdate. It returns true only when
	 * at least one workspace yielded a <server> entry that has a location.
	 */
	private boolean checkResponse(Element root) {
		traceMessage("checkResponse", "Enter");

		boolean updated = false;
		if (root == null) {
			traceMessage("checkResponse", "the response is empty");

			return false;
		}

		if (!root.getNodeName().equals("getWorkspaceStatusUpdatesResponse")) {
			traceMessage("checkResponse", new StringBuffer()
					.append("wrong record name: ")
					.append(root.getNodeName()).toString());

			return false;
		}

		// Any value other than exactly "true", including an absent attribute, means the reply is a
		// partial update.
		String attribValue = root.getAttribute("fullUpdate");
		if ((attribValue != null) && (attribValue.equals("true")))
			this.m_isFullUpdate = true;
		else {
			this.m_isFullUpdate = false;
		}

		NodeList listWorkspaceNodes = root.getChildNodes();
		int workspaceNodeCount = listWorkspaceNodes.getLength();

		// The previous reply is discarded only when the new root has child nodes; an empty root
		// leaves the earlier entries in place.
		if (workspaceNodeCount > 0) {
			this.m_responseWorkspaces.clear();

			for (int i = 0; i < workspaceNodeCount; ++i) {
				Node workspaceNode = listWorkspaceNodes.item(i);

				if ((workspaceNode.getNodeType() != Node.ELEMENT_NODE)
						|| (!workspaceNode.getNodeName().equals(
								"workspaceStatusUpdate"))) {
					continue;
				}

				attribValue = ((Element) workspaceNode)
						.getAttribute("workspaceName");

				// A workspace entry without a name is logged and skipped; the rest of the reply is
				// still processed.
				if ((attribValue == null) || (attribValue.equals(""))) {
					this.m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0111E", 
							this.m_locationName));
				} else {
					NodeList listReceiversNode = workspaceNode
							.getChildNodes();
					int receiverNodeCount = listReceiversNode.getLength();
					// The count includes text nodes such as whitespace, so "no events" is traced
					// only when the element has no children at all.
					if (receiverNodeCount == 0) {
						traceMessage("checkResponse", new StringBuffer()
								.append("workspace ").append(attribValue)
								.append(" contains no events").toString());
					} else {
						this.m_attuLogger.logDebug(this, 
								ErrorMessage.getErrorMessage("JCA0113I", 
										this.m_locationName, attribValue));

						HashMap subcategory = new HashMap(receiverNodeCount);

						for (int j = 0; j < receiverNodeCount; ++j) {
							Node receiverNode = listReceiversNode.item(j);
							if ((receiverNode.getNodeType() != Node.ELEMENT_NODE)
									|| (!receiverNode.getNodeName().equals(
											"server")))
								continue;
							String key = ((Element) receiverNode)
									.getAttribute("location");

							// A <server> without a location is ignored. If two entries share a
							// location, the later one replaces the earlier one.
							if ((key == null) || (key.equals(""))) {
								continue;
							}

							subcategory.put(key, receiverNode);
							this.m_attuLogger.logDebug(this, 
									ErrorMessage.getErrorMessage("JCA0114I", 
											this.m_locationName, key, 
											((Element) receiverNode)
											.getAttribute("status")));
						}

						// The same workspace name may appear more than once in a reply, and its
						// locations are merged. For example, two entries for A with L1 and L2 give
						// A -> {L1, L2}.
						if (subcategory.size() > 0) {
							updated = true;
							if (this.m_responseWorkspaces
									.containsKey(attribValue))
								((HashMap) this.m_responseWorkspaces
										.get(attribValue))
										.putAll(subcategory);
							else
								this.m_responseWorkspaces.put(attribValue,
										subcategory);
						}
					}
				}
			}
		}
		traceMessage("checkResponse", new StringBuffer().append("Exit (")
				.append(updated).append(")").toString());

		return updated;
	}

	/**
	 * Reconciles every known receiver against a full reply. Receivers reported as retired are
	 * stopped and dropped. Receivers the reply does not list are marked undispatched and are
	 * dropped if they have already stopped. A workspace missing from the reply takes the unlisted
	 * path for all of its receivers.
	 */
	private final void fullUpdate() {
		traceMessage("fullUpdate", "Enter");
		synchronized (this.m_workspaces) {
			Iterator itrWorkspaces = this.m_workspaces.keySet().iterator();
			while (itrWorkspaces.hasNext()) {
				String workspaceName = (String) itrWorkspaces.next();
				WorkspaceDescriptor desc = (WorkspaceDescriptor) this.m_workspaces
						.get(workspaceName);

				HashMap hmReponseReceivers = (HashMap) this.m_responseWorkspaces
						.get(workspaceName);

				Iterator itrReceivers = desc.m_receivers.keySet().iterator();
				while (itrReceivers.hasNext()) {
					String locationName = (String) itrReceivers.next();
					Element el = null;
					if (hmReponseReceivers != null) {
						el = (Element) hmReponseReceivers.get(locationName);
					}
					if (el != null) {
						String attribValue = el.getAttribute("status");

						if ((attribValue != null)
								&& (attribValue.equals("retired"))) {
							((CoreReceiver) desc.m_receivers.get(locationName))
									.stop();

							itrReceivers.remove();
						}

						// Marking the reported entry as null makes updateNewOldReceivers skip it,
						// so only locations with no existing receiver get new ones.
						hmReponseReceivers.put(locationName, null);
					} else {
						CoreReceiver receiver = (CoreReceiver) desc.m_receivers
								.get(locationName);
						receiver.setUnDispatch();

						if (receiver.isStopped()) {
							itrReceivers.remove();
						}
					}
				}
			}
		}
		traceMessage("fullUpdate", "Exit");
	}

	/**
	 * Applies the reply's workspaces: retired locations lose their receiver, and other locations
	 * get a new receiver if they have none. A workspace name seen only in a reply still gets a
	 * descriptor through getWorkspaceDescription.
	 */
	private final void updateNewOldReceivers() {
		traceMessage("updateNewOldReceivers", "Enter");

		Iterator itrWorkspaces = this.m_responseWorkspaces.keySet().iterator();
		while (itrWorkspaces.hasNext()) {
			String workspaceName = (String) itrWorkspaces.next();
			WorkspaceDescriptor desc = getWorkspaceDescription(workspaceName);

			HashMap reponseReceivers = (HashMap) this.m_responseWorkspaces
					.get(workspaceName);
			Iterator itrReceivers = reponseReceivers.keySet().iterator();
			while (itrReceivers.hasNext()) {
				String locationName = (String) itrReceivers.next();
				Element el = (Element) reponseReceivers.get(locationName);
				if (el != null) {
					String attribValue = el.getAttribute("status");

					if ((attribValue != null)
							&& (attribValue.equals("retired"))) {
						CoreReceiver receiver = (CoreReceiver) desc.m_receivers
								.remove(locationName);

						if (receiver != null)
							receiver.stop();
					} else {
						CoreReceiver receiver = (CoreReceiver) desc.m_receivers
								.get(locationName);

						if (receiver == null) {
							receiver = new CoreReceiver(this.m_workManager,
									this, locationName, workspaceName, desc,
									this.m_activationSpec);

							desc.m_receivers.put(locationName, receiver);

							// A receiver for an inactive workspace is stored but not started;
							// checkChangedWorkspaceStatus starts it once the workspace is
							// activated.
							if (desc.m_isActivated)
								receiver.start();
						}
					}
				}
			}
		}
		traceMessage("updateNewOldReceivers", "Exit");
	}

	/**
	 * Pops one pending change at a time, holding the map lock only long enough to remove it, so
	 * addService and removeService are not blocked while receivers start.
	 */
	private final void checkChangedWorkspaceStatus() {
		traceMessage("checkChangedWorkspaceStatus", "Enter");

		while (true) {
			WorkspaceDescriptor workspaceDesc;
			synchronized (this.m_WorkspacesChangeStatus) {
				Iterator<?> itrWorkspaceChanges = this.m_WorkspacesChangeStatus
						.keySet().iterator();
				if (!itrWorkspaceChanges.hasNext()) {
					break;
				}
				workspaceDesc = (WorkspaceDescriptor) itrWorkspaceChanges
						.next();

				// A non-null value means activate. An activated workspace restarts its stopped
				// receivers with the current activation spec and clears the no-services mark on
				// running ones; a deactivated workspace only marks running receivers as having no
				// services.
				workspaceDesc.m_isActivated = (this.m_WorkspacesChangeStatus.get(workspaceDesc) != null);
				itrWorkspaceChanges.remove();
			}
			Iterator<?> itrReceivers = workspaceDesc.m_receivers.values()
					.iterator();
			while (itrReceivers.hasNext()) {
				CoreReceiver receiver = (CoreReceiver) itrReceivers.next();

				if (workspaceDesc.m_isActivated) {
					boolean bStartRequired = false;
					// The decision is made under the receiver's monitor, and start() is called
					// after the monitor is released.
					synchronized (receiver) {
						boolean isStopped = receiver.isStopped();

						if (!isStopped) {
							receiver.setNoServices(false);
						}

						bStartRequired = isStopped;
					}
					if (bStartRequired) {
						receiver.setActivationSpec(this.m_activationSpec);
						receiver.start();
					}
				} else {
					synchronized (receiver) {
						if (!receiver.isStopped()) {
							receiver.setNoServices(true);
						}
					}
				}
			}
		}
		traceMessage("checkChangedWorkspaceStatus", "Exit");
	}

	/**
	 * Logs the connection state and total service count, then for each workspace its service
	 * count, each running receiver (with connection id when connected), each service, and the
	 * number of active transactions.
	 */
	private void displayStatus() {
		if (this.m_isConnected)
			this.m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0115I", 
					this.m_locationName, new Integer(this.m_serviceCounter)));
		else {
			this.m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0116I", 
					this.m_locationName));
		}

		synchronized (this.m_workspaces) {
			Iterator workspaceNames = this.m_workspaces.keySet().iterator();
			while (workspaceNames.hasNext()) {
				String workspaceName = (String) workspaceNames.next();
				WorkspaceDescriptor workspace = (WorkspaceDescriptor) this.m_workspaces
						.get(workspaceName);
				if (workspace.m_serviceCounter > 0)
					this.m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0163I",this.m_locationName, workspaceName, 
									new Integer(workspace.m_serviceCounter)));
				Iterator receiverNames = workspace.m_receivers.keySet()
						.iterator();

				while (receiverNames.hasNext()) {
					String receiverName = (String) receiverNames.next();
					CoreReceiver receiver = (CoreReceiver) workspace.m_receivers
							.get(receiverName);

					if (receiver.isStopped())
						continue;
					if (receiver.isConnected())
						this.m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0117I", 
								this.m_locationName, workspaceName, receiverName, 
								receiver.getConnectionId(), receiver.getStatistics()));
					else
						this.m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0118I", 
								this.m_locationName, workspaceName, receiverName, receiver.getStatistics()));
				}

				synchronized (workspace.m_services) {
					Iterator servicesNames = workspace.m_services.keySet()
							.iterator();
					while (servicesNames.hasNext()) {
						String servicesName = (String) servicesNames.next();
						// A null value marks a key reserved through setDummyService rather than a
						// real endpoint registration.
						if (workspace.m_services.get(servicesName) == null)
							this.m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0119I", 
									this.m_locationName, workspaceName, servicesName));
						else {
							this.m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0120I", 
									this.m_locationName, workspaceName, servicesName));
						}
					}
				}

				int numberOfActiveTransactions;
				synchronized (workspace.m_activeTransactions) {
					numberOfActiveTransactions = workspace.m_activeTransactions
							.size();
				}
				if (numberOfActiveTransactions > 0)
					this.m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0161I",
							this.m_locationName, workspaceName, new Integer(
									numberOfActiveTransactions)));
			}
		}
	}

	/**
	 * The one-second pause lets registrations that arrive right after scheduling raise the service
	 * counter before the check below.
	 */
	public void run() {
		this.m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0121I", 
				this.m_locationName));
		try {
			Thread.sleep(1000);
		} catch (Exception ignore) {
		}
		if (this.m_serviceCounter == 0)
			this.m_isStopped = true;
		if (this.m_isStopped) {
			this.m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0105I", 
					this.m_locationName));
			return;
		}
		AcpVerbExecute verbExecute = null;
		try {
			verbExecute = buildVerbExecute();

		} catch (Exception e) {
			this.m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0122E", 
					this.m_locationName), e);
			this.m_isStopped = true;
		}

		AcpServer serverObj = null;
		if (!this.m_isStopped)
			serverObj = connect();

		// The loop stops after 100 consecutive failed passes; a successful pass resets the count.
		// A failed send does not count, because it skips straight to the next pass.
		int errorCounter = 100;

		while (!this.m_isStopped) {
			synchronized (this.m_workspaces) {
				// With no services left, the loop ends only when every receiver in every workspace
				// has stopped; the first running receiver clears bStop and ends both scans. Empty
				// maps also stop the loop.
				if (this.m_serviceCounter == 0) {
					Iterator itrWorkspaces = null;
					boolean bStop = true;
					for (itrWorkspaces = this.m_workspaces.values().iterator(); (itrWorkspaces
							.hasNext()) && (bStop);)
					{
						WorkspaceDescriptor desc = (WorkspaceDescriptor) itrWorkspaces
								.next();

						Iterator itrReceivers = null;
						for (itrReceivers = desc.m_receivers.values().iterator(); (itrReceivers
								.hasNext()) && (bStop);) {
							CoreReceiver receiver = (CoreReceiver) itrReceivers
									.next();

							bStop = receiver.isStopped();
						}

					}

					if (bStop) {
						stop();
						break;
					}
				}
			}

			try {
				if ((this.m_bDisplayStatus)
						&& (this.m_attuLogger.canLogStatus())) {
					displayStatus();
				}
				// While disconnected, each pass waits one retry interval before the next send, and
				// a stop during that wait ends the loop.
				if (!this.m_isConnected) {
					try {
						Thread.sleep(this.m_activationSpec
								.getRetryIntervalInt() * 1000);
					} catch (Exception e) {
						this.m_attuLogger.logWarning(ErrorMessage
								.getErrorMessage("JCA0123W",
										this.m_locationName), e);
					}
					if (this.m_isStopped) {
						break;
					}
				}
				// Queued activation changes are applied before each poll, so receivers created
				// from the reply see the current activation state.
				checkChangedWorkspaceStatus();
				try {
					// A failed send marks the listener disconnected and starts the next pass,
					// which therefore sleeps the retry interval first.
					serverObj.sendObject(verbExecute);
					this.m_isConnected = true;
				} catch (Exception e) {
					this.m_isConnected = false;
					continue;
				}
				AcpVerbExecResponse verbExecResp = (AcpVerbExecResponse) verbExecute
						.getResponseObj();
				Element doc = verbExecResp.getRecordDom();

				// fullUpdate must run first, because it sets already-handled entries to null for
				// updateNewOldReceivers to skip.
				if (checkResponse(doc)) {
					if (this.m_isFullUpdate)
						fullUpdate();
					updateNewOldReceivers();
				}
				// only errors in a row stop the listener
				errorCounter = 100;
			} catch (Exception e) {
				this.m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0124E", 
						this.m_locationName), e);
				if (--errorCounter == 0) {
					stop();
				}
			}
		}
		// Shutdown stops every receiver and closes the server connection.
		this.m_isConnected = false;

		if (serverObj != null) {
			serverObj.close();
		}

		synchronized (this.m_workspaces) {
			Iterator itrWorkspaces = this.m_workspaces.values().iterator();
			while (itrWorkspaces.hasNext()) {
				WorkspaceDescriptor desc = (WorkspaceDescriptor) itrWorkspaces
						.next();

				Iterator itrReceivers = desc.m_receivers.values().iterator();
				while (itrReceivers.hasNext()) {
					CoreReceiver receiver = (CoreReceiver) itrReceivers.next();

					receiver.stop();
				}

				synchronized (desc.m_activeTransactions) {
					Iterator itrRollbackTransactions = desc.m_activeTransactions
							.keySet().iterator();
					while (itrRollbackTransactions.hasNext()) {
						CoreXid xid = (CoreXid) itrRollbackTransactions.next();
						CoreExecuter.XidExecutionContext execContext = (CoreExecuter.XidExecutionContext) desc.m_activeTransactions
								.get(xid);
						// Only transactions still before prepare are rolled back, and rollback
						// errors are ignored. All entries are cleared afterwards either way.
						if ((execContext != null)
								&& (execContext.transactionStatus == CoreExecuter.XidExecutionContext.BEFORE_PREPARE))
							try {
								this.m_xaTerminator.rollback(xid);
							} catch (Exception ignore) {
							}
					}
					desc.m_activeTransactions.clear();
				}
			}
		}

		synchronized (this.m_executionContextMap) {
			this.m_executionContextMap.clear();
		}

		this.m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0105I", 
				this.m_locationName));
	}

	/**
	 * Raises the stop flag in case the object is collected while a run loop could still observe
	 * it.
	 */
	protected void finalize() {
		traceMessage("finalize", "Enter");
		stop();
		traceMessage("finalize", "Exit");
	}

	/**
	 * Per-workspace state: services by name (null for reserved keys), receivers by location,
	 * active transactions by xid, recovery xids, and the activation flag that
	 * checkChangedWorkspaceStatus sets.
	 */
	class WorkspaceDescriptor implements CoreCompleteResponseInterface {
		private String m_name;
		private final HashMap m_services = new HashMap();
		public final HashMap m_receivers = new HashMap();
		public final SortedMap m_activeTransactions = new TreeMap();
		public Vector m_recoveryXid = new Vector();
		private boolean m_isRecoverCompleted = true;
		public boolean m_isActivated = false;

		/**
		 * Counts dummy registrations too, even though they add no entry to m_services.
		 */
		private int m_serviceCounter = 0;
		private boolean m_alerted = false;

		WorkspaceDescriptor(String workspaceName) {
			this.m_name = workspaceName;
		}

		public String getName() {
			return this.m_name;
		}

		public boolean isRecoveryCompleted() {
			return this.m_isRecoverCompleted;
		}

		/**
		 * Test-and-set: the first call returns false and raises the flag, and later calls return
		 * true. The flag is lowered again only when a dummy removal brings the count to zero.
		 */
		synchronized boolean isAlerted() {
			if (this.m_alerted) {
				return true;
			}
			this.m_alerted = true;
			return false;
		}

		public void responseCompleted(boolean isCompleted) {
			CoreListener.this.traceMessage("responseCompleted", 
					new StringBuffer().append("Enter&Exit ").append(isCompleted)
					.toString());
			this.m_isRecoverCompleted = isCompleted;
		}

		/**
		 * A dummy spec is always accepted and only counted. A non-dummy spec is accepted only when
		 * its name is absent. Going from zero services to one queues an activation.
		 */
		boolean addService(String serviceName,
				MessageEndpointFactory endpointFactory,
				CoreGWActivationSpec activationSpec) {
			CoreListener.this.traceMessage("addService", "Enter");
			boolean dummyFlag = activationSpec.getDummyServiceBoolean();
			boolean result;
			synchronized (this.m_services) {
				if ((dummyFlag) || (this.m_services.get(serviceName) == null)) {
					if (this.m_serviceCounter == 0) {
						synchronized (CoreListener.this.m_WorkspacesChangeStatus) {
							// remove also returns null when a pending deactivation (null value)
							// exists, so activation then replaces it. A pending activation is
							// simply cancelled, and no entry remains.
							if (CoreListener.this.m_WorkspacesChangeStatus.remove(this) == null)
								CoreListener.this.m_WorkspacesChangeStatus.put(
										this, this);
						}
					}
					if (!dummyFlag) {
						this.m_services.put(serviceName, new CoreListener.EndpointDescriptor(
										endpointFactory, activationSpec));
					}
					this.m_serviceCounter += 1;

					result = true;
				} else {
					result = false;
				}
			}

			CoreListener.this.traceMessage("addService", 
					new StringBuffer().append("Exit").append(result).toString());
			return result;
		}

		/**
		 * A dummy spec decrements the counter unconditionally. A non-dummy name is removed with
		 * its endpoint pool, and false is returned only when that name is unknown. Going from one
		 * service to zero queues a deactivation, or cancels a pending activation.
		 */
		boolean removeService(String serviceName,
				CoreGWActivationSpec activationSpec) {
			CoreListener.this.traceMessage("removeService", "Enter");
			boolean result = true;
			if (activationSpec.getDummyServiceBoolean()) {
				this.m_serviceCounter -= 1;
				if (this.m_serviceCounter == 0) {
					this.m_alerted = false;
					synchronized (CoreListener.this.m_WorkspacesChangeStatus) {
						if (CoreListener.this.m_WorkspacesChangeStatus.remove(this) == null)
							CoreListener.this.m_WorkspacesChangeStatus.put(this,
									null);
					}
				}
			} else {
				synchronized (this.m_services) {
					CoreListener.EndpointDescriptor endpointDescriptor = 
							(CoreListener.EndpointDescriptor) this.m_services
							.get(serviceName);

					if (endpointDescriptor != null) {
						this.m_services.remove(serviceName);
						ArrayList endpointPool = endpointDescriptor.endpointPool;
						// The pool is detached under the descriptor's monitor, so code that
						// synchronizes on it sees null. The detached endpoints are then released
						// outside that lock.
						synchronized (endpointDescriptor) {
							endpointDescriptor.endpointPool = null;
						}
						Iterator itrEndpoints = endpointPool.iterator();
						while (itrEndpoints.hasNext()) {
							MessageEndpoint endpoint = (MessageEndpoint) itrEndpoints
									.next();
							endpoint.release();
						}
						this.m_serviceCounter -= 1;
						if (this.m_serviceCounter == 0) {
							synchronized (CoreListener.this.m_WorkspacesChangeStatus) {
								if (CoreListener.this.m_WorkspacesChangeStatus
										.remove(this) == null)
									CoreListener.this.m_WorkspacesChangeStatus
									.put(this, null);
							}
						}
					} else {
						result = false;
					}
				}
			}
			CoreListener.this.traceMessage("removeService", 
					new StringBuffer().append("Exit ").append(result).toString());
			return result;
		}

		/**
		 * Returns null both for an unknown name and for a key reserved by setDummyService.
		 */
		final CoreListener.EndpointDescriptor getEndpointDescriptor(
				String serviceName) {
			CoreListener.EndpointDescriptor descriptor = null;
			synchronized (this.m_services) {
				try {
					descriptor = (CoreListener.EndpointDescriptor) this.m_services
							.get(serviceName);
				} catch (Exception ignore) {
				}
			}
			return descriptor;
		}

		/**
		 * Picks the first value in HashMap iteration order, which is not tied to registration
		 * order. It can be null if that key was reserved by setDummyService.
		 */
		final CoreListener.EndpointDescriptor getFirstEndpointDescriptor() {
			CoreListener.EndpointDescriptor descriptor = null;
			synchronized (this.m_services) {
				if (!this.m_services.isEmpty()) {
					try {
						Iterator it = this.m_services.values().iterator();
						descriptor = (CoreListener.EndpointDescriptor) it
								.next();
					} catch (Exception ignore) {
					}
				}
			}
			return descriptor;
		}

		/**
		 * Reserves a key with a null value, without changing the service count. Returns false when
		 * the key is already present.
		 */
		final boolean setDummyService(String serviceKey) {
			synchronized (this.m_services) {
				if (this.m_services.containsKey(serviceKey)) {
					return false;
				}
				this.m_services.put(serviceKey, null);
				return true;
			}
		}

		/**
		 * An existing receiver under the same key is kept, and false is returned.
		 */
		final boolean addReceiver(String key, CoreReceiver receiver) {
			CoreListener.this.traceMessage("addReceiver", "Enter");
			boolean result;
			if (this.m_receivers.containsKey(key))
				result = false;
			else {
				this.m_receivers.put(key, receiver);
				result = true;
			}
			CoreListener.this.traceMessage("addReceiver", 
					new StringBuffer().append("Exit ").append(result).toString());
			return result;
		}

		final boolean removeReceiver(String receiverName) {
			CoreListener.this.traceMessage("removeReceiver", "Enter");
			boolean result;
			if (this.m_receivers.remove(receiverName) == null)
				result = false;
			else {
				result = true;
			}
			CoreListener.this.traceMessage("removeReceiver", 
					new StringBuffer().append("Exit ").append(result).toString());
			return result;
		}
	}

	/**
	 * Holds an endpoint factory and its activation spec, together with a pool of MessageEndpoints.
	 * removeService sets the pool to null and releases each pooled endpoint.
	 */
	class EndpointDescriptor {
		public MessageEndpointFactory endpointFactory;
		public CoreGWActivationSpec activationSpec;
		public ArrayList endpointPool;

		public EndpointDescriptor(MessageEndpointFactory theFactory,
				CoreGWActivationSpec theSpec) {
			this.endpointFactory = theFactory;
			this.activationSpec = theSpec;
			this.endpointPool = new ArrayList();
		}
	}
}
