package com.melvatra.adapter.core;

import com.melvatra.adapter.core.acp.AcpServer;
import com.melvatra.adapter.core.acp.AcxClientNoSuchInteractionException;
import com.melvatra.adapter.core.acp.AcxException;
import com.melvatra.adapter.core.acp.ErrorMessage;

import javax.resource.ResourceException;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Work that reads events from the EIS and delivers each to the message endpoint, looping until
 * stop() is called. Delivery is transacted only when 2PC is enabled and the endpoint factory asks
 * for it.
 */
public class CoreEndpointWork implements CoreRescheduledWork{
	/**
	 * Set only in 2PC mode; used by beforeDelivery, which runs only when m_bTransacted, which in
	 * turn requires 2PC.
	 */
	private java.lang.reflect.Method ON_MESSAGE_METHOD;
	private java.lang.reflect.Method ON_MESSAGE_INT_METHOD;

	private CoreResourceAdapter m_resourceAdapter;
	private MessageEndpointFactory m_endpointFactory;
	protected CoreActivationSpec m_activationSpec;
	private WorkManager m_workManager;
	private boolean m_bTransacted = false;
	protected CoreLogger m_attuLogger = null;
	private CoreEventConnection m_eventConnection = null;
	protected MessageEndpoint m_endpoint = null;
	protected CoreEventXAResource m_xaResource = null;
	/**
	 * Starts true; start() clears it only after the endpoint exists. Volatile so that a stop()
	 * from another thread is seen by the run and retry loops.
	 */
	private volatile boolean m_isStopped = true;
	protected String m_locationName;
	private String m_eisName;
	private AcpServer m_server;

	// event record name, read from the activation spec when the work starts running
	private String m_eventRecord;
	
	// bounds of the incrementally growing wait after a failed transaction
	private static final int FIRST_WAIT_INTERVAL = 5000; //in milliseconds
	private static final int LAST_WAIT_INTERVAL = 60000;
	/**
	 * 0 means no rollback wait has started in the current series; reset after each successful
	 * round.
	 */
	private int m_currectWaitInterval;
	
	public CoreEndpointWork(CoreResourceAdapter resourceAdapter, MessageEndpointFactory fac, CoreActivationSpec as) throws ResourceException {
		m_resourceAdapter = resourceAdapter;
		m_endpointFactory = fac;
		m_activationSpec = as;
		String portNumber = m_activationSpec.getPortNumber();
		if (portNumber == null){
			m_locationName = m_activationSpec.getServerName();
		}else {
			// For example, server "host" and port "9000" give "host:9000".
			m_locationName = new StringBuffer().append(m_activationSpec.getServerName()).append(":").append(portNumber).toString();
		}
		m_eisName = new StringBuffer().append(m_activationSpec.getEisName()).append(m_activationSpec.getLogInteractionText()).toString();
		m_attuLogger = CoreResourceAdapter.m_attuLogger;

		m_attuLogger.logDebug(this,"CoreEndpointWork(): Enter.");

		m_workManager = m_resourceAdapter.getBootstrapContext().getWorkManager();
		
		m_attuLogger.logDebug(this,"CoreEndpointWork(): Exit.");
	}

	private final void statusMessage(String errorCode) {
		m_attuLogger.logStatus(ErrorMessage.getErrorMessage(errorCode,m_activationSpec.getActivationSpecType(),m_locationName, m_eisName));
	}

	public final boolean isStopped(){
		return m_isStopped;
	}


	public String getObjectName(){
		return "Queue Listener";
	}

	public final String getLocationName() {
		return m_locationName;
	}
	/**
	 * start - Starts message delivery by creating the endpoint and scheduling this work
	 */
	public void start() throws WorkException, ResourceException {
		m_attuLogger.logDebug(this,"start(): Enter.");
		// A second start() while running does nothing.
		if (!m_isStopped){
			m_attuLogger.logDebug(this,"start(): Exit. Already started.");
			return;
		}
		m_eventConnection = m_activationSpec.getConnection();
		if (m_activationSpec.getSupport2PCBoolean()){
			try {
				// recordClass is cached in the static field on first use.
				ON_MESSAGE_INT_METHOD = Class.forName("javax.resource.cci.MessageListener").getMethod("onMessage", new Class[]{((recordClass == null) ? (recordClass = loadClass("javax.resource.cci.Record")): recordClass)});
			}catch(Exception ex){
				String errorMessage = ErrorMessage.getErrorMessage("JCA0090E",m_activationSpec.getActivationSpecType(),m_locationName,m_eisName);
				m_attuLogger.logError(errorMessage);
				throw new ResourceException(errorMessage);
			}
			try{
				m_bTransacted = m_endpointFactory.isDeliveryTransacted(ON_MESSAGE_INT_METHOD) ;
				m_attuLogger.logDebug(this, new StringBuffer().append("start(): Calling endpoint isDeliveryTransacted method returned: ").append(m_bTransacted).toString());
			}catch(NoSuchMethodException e){
				m_attuLogger.logError(this,ErrorMessage.getErrorMessage("JCA0091E",m_activationSpec.getActivationSpecType(),m_locationName,m_eisName), e);
				throw new ResourceException(e);
			}
		}else {
			m_attuLogger.logDebug(this,"start(): Support2PC is set to false therefore working against the EIS will be done in 1PC mode");
		}
		// Created in both modes: non-transacted delivery uses it for its own start, commit and
		// rollback.
		m_xaResource = m_activationSpec.getXAResource(m_eventConnection, this);

		if (m_bTransacted){
			statusMessage("JCA0167I");
			m_endpoint = m_endpointFactory.createEndpoint(m_xaResource);
		} else
			m_endpoint = m_endpointFactory.createEndpoint(null);

		try{
			ON_MESSAGE_METHOD = m_activationSpec.receiveOnMessage(m_endpoint); 
		}catch (Exception ex){
			String errorMessage = ErrorMessage.getErrorMessage("JCA0090E",m_activationSpec.getActivationSpecType(),m_locationName,m_eisName);
			m_attuLogger.logError(this, errorMessage, ex);
			throw new ResourceException(errorMessage);
		}
		// Cleared only after every step that can throw, so a failed start() leaves the work
		// stopped and a later start() can try again.
		m_isStopped = false;

		//Activation has successfully completed. From now on ResourceException is not allowed to be thrown.
		long retryIntervalMillis = m_activationSpec.getRetryIntervalInt() * 1000;
		try{
			m_workManager.scheduleWork(this,retryIntervalMillis,null,new CoreWorkListener(m_attuLogger, m_workManager, retryIntervalMillis,null));
		}catch(Exception e){
			// Cannot just throw resource exception, because the activation has completed successfully
		}
		m_attuLogger.logDebug(this,"start(): Exit.");
	}
	/**
	 * stop - A method that gets called to stop message delivery
	 * This is done in a "lazy" way. Namely, the stopped flag is set and the run loop ends at its next check.
	 */
	public void stop() {
		m_attuLogger.logDebug(this,"stop(): Enter.");
		// Only sets the flag; run() ends at its next check, which can come after a retry sleep or
		// a waiting getEvents call.
		m_isStopped = true;
		m_attuLogger.logDebug(this,"stop(): Exit.");
	}
	/**
	 * release - Called when the work is to be released; logs the status and stops message delivery.
	 */
	public void release() {
		m_attuLogger.logDebug(this,"release(): Enter.");
		statusMessage("JCA0096I");
		stop();
		m_attuLogger.logDebug(this,"release(): Exit.");
	}
	/*
	 * Called if something happened before onMessage might have been called (connection, prolog, getEvent)
	 */
	public void rollbackTransaction(){
		try{
			if (m_bTransacted){
				m_xaResource.setTransactionFailed();
				m_attuLogger.logDebug(this,"run(): Before calling afterDelivery.");
				m_endpoint.afterDelivery();
				m_attuLogger.logDebug(this,"run(): After calling afterDelivery.");
			} else {
				m_xaResource.rollback();
			}
		}catch(Exception e){
			// Ok, nothing much we can do here
		}
	}

	public void startTransaction() throws Exception{
		if (m_bTransacted){
			//Transacted
			m_attuLogger.logDebug(this,"run(): Before calling beforeDelivery.");
			m_endpoint.beforeDelivery(ON_MESSAGE_INT_METHOD);
			m_attuLogger.logDebug(this,"run(): After calling beforeDelivery.");
			// A transaction already marked failed is ended at once, and the bare Exception tells
			// the caller not to deliver.
			if (m_xaResource.getTransactionFailed()){
				// The tran is marked "rollback only" - better not do anything
				rollbackTransaction();
				throw new Exception();
			}
		} else {
			// Non transacted
			try{
				m_xaResource.startTransaction();
			} catch(Exception e){
				// transaction start failed - rollback everything done till now
				rollbackTransaction();
				throw e;
			}
		}
	}
	/**
	 * Calls prolog, retrying after the retry interval until it succeeds or the work is stopped.
	 */
	public void callProlog(){
		// Retries indefinitely while running and returns without a prolog once stopped. With a
		// retry interval of 0 it retries without pause, alerting on each failure.
		while (!m_isStopped){
			try{
				m_xaResource.prolog();
				break;
			} catch(Exception e){
				waitForRetryAfterInterval();
			}
		}
	}
	/**
	 * Creates the physical connection, retrying after the retry interval until it succeeds or the work is stopped.
	 */
	public void getConnection(){
		while (!m_isStopped){
			try{
				m_eventConnection.createPhysicalConnection();
				// Assigned only on success. If stop() ends the loop first, run() returns at the
				// top of the reconnect loop before m_server is read.
				m_server = m_eventConnection.getServer();
				break;
			}catch(Exception e){
				waitForRetryAfterInterval();
			}
		}
	}
	/**
	 * run - A method that gets called by the WorkManager while one thread from the Thread Pool is acquired
	 * for the work
	 */
	public void run() {
		statusMessage("JCA0097I");

		if (m_isStopped){
			//stop was called
			statusMessage("JCA0098I");
			return;
		}
		// Starts a fresh rollback backoff series for this run.
		m_currectWaitInterval = 0;
		getConnection();
		
		callProlog();

		// Read before the first getMessage, which matches message tags against it.
		m_eventRecord = m_activationSpec.getEventRecord();

		reconnect: while(true){//(Re)Connect Loop
			// Shutdown: epilog, release the endpoint, destroy the connection. Errors from the last
			// two are ignored so the remaining steps still run.
			if (m_isStopped){
			//stop was called
				m_xaResource.epilog();
				try{
					m_endpoint.release();
				} catch(Exception e){
					//do nothing - connection is about to be closed anyway
				}
				try{
					m_eventConnection.destroy();
				}catch(Exception e){
					//do nothing
				}
				m_endpoint=null;
				m_eventConnection=null;
				statusMessage("JCA0098I");
				return;
			}//end if
	
			Element theEvent=null;
		
			try{
				//Connection test and before tran stuff
				m_xaResource.beforeGetEvent();
				try{
					theEvent = getMessage();
					if (theEvent==null){
						// nothing to deliver this round
						continue reconnect;
					}
				}catch(Exception e){
					if (m_bTransacted){
						// Marking the transaction failed makes the finally block back off through
						// afterRollback, unless the connection was lost.
						m_xaResource.setTransactionFailed();
					}
					m_xaResource.afterGetEventFailed();
					// the failure is only reported while the server is still connected
					if(m_server.isConnected()){
						if (e instanceof AcxClientNoSuchInteractionException){
							String errorMessage = ErrorMessage.getErrorMessage("JCA0094E",m_eisName, m_activationSpec.getActivationSpecType(), m_locationName, m_activationSpec.getActivationSpecType());
							m_attuLogger.logError(errorMessage);
						}else if (e instanceof AcxException){
							String errorMessage = ErrorMessage.getErrorMessage("JCA0093E", m_activationSpec.getActivationSpecType(), m_locationName, m_eisName, e.getMessage());
							m_attuLogger.logError(errorMessage);
						}else if (!m_isStopped){
							String errorMessage = ErrorMessage.getErrorMessage("JCA0168E", m_activationSpec.getActivationSpecType(), m_locationName, m_eisName);
							m_attuLogger.logError(errorMessage,e);
						}
					}
					continue reconnect;
				}
				// The event is serialized only when debug logging is on, since this walks the
				// whole tree.
				if (m_attuLogger.canLogDebug()){
					CoreDOMWriter domWriter = new CoreDOMWriter(false);
					String dataStr = domWriter.toXMLString(theEvent);
					m_attuLogger.logDebug(this, new StringBuffer().append("run(): Before calling onMessage for delivering messages:").append(dataStr).toString());
				}
			
				m_xaResource.beforeOnMessage();
			
				try{
					m_activationSpec.onMessage(ON_MESSAGE_METHOD, m_endpoint, theEvent);
				}catch(Exception e){
					m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0092E", m_activationSpec.getActivationSpecType(),m_locationName,m_eisName),e);
					m_xaResource.onMessageFailed();
					rollbackTransaction();
					continue reconnect;
				}
				m_attuLogger.logDebug(this,"run(): After calling onMessage for delivering messages.");
				if (m_bTransacted){
					//Transacted
					m_attuLogger.logDebug(this,"run(): Before calling afterDelivery.");
					m_endpoint.afterDelivery();
					m_attuLogger.logDebug(this,"run(): After calling afterDelivery.");
				}else {
					//Not Transacted
					try{
						m_xaResource.commit();
					}catch(Exception e){
						// An exception from this rollback goes to the outer catch; the finally
						// block then decides how to continue.
						m_xaResource.rollback();
					}
				}
			}catch(Exception ex){
				// handled below: the connection and transaction state decide how to go on
			}finally{
				// Order matters. A lost connection waits the plain retry interval and leaves the
				// backoff untouched. Success resets the backoff. A failed transaction backs off
				// and keeps the event.
				if (!m_xaResource.isConnected()){
					//Connection problem
					waitForRetryAfterInterval();
				}else if (!m_xaResource.getTransactionFailed()){
					m_currectWaitInterval = 0;
					checkAfterSuccessfullGetEvent();
					if (theEvent == null){
						waitForRetryAfterInterval();
					}
				}else{
					afterRollback();
					// Stored after the backoff wait; null when the failure came before an event
					// was read.
					m_xaResource.setRollbackElement(theEvent);
				}
			}
		}
	}


	/**
	 * getMessage - Gets the next events from the server, or null when there are none and
	 * the activation spec does not wait in the server.
	 */
	private Element getMessage() throws Exception{
		Element events = null;
		m_attuLogger.logDebug(this, "run(): Getting messages from server.");
		// An element without children counts as empty. With waitInServer false there is one poll
		// and null on empty; otherwise polling repeats until events arrive or stop() is called.
		do {
			events = m_xaResource.getEvents();
	        if (events != null && events.hasChildNodes()) {
	        		break;
	        }
	        // nothing from server
	        if (m_activationSpec.isWaitInServer()== false) {
	  	        return null;
	        }
	    } while (m_isStopped==false);
	        
		// Reached with no events only through stop(); run() handles this like a failed read.
		if (m_isStopped){
			throw new Exception();
		}
        Document doc;
        // Expects result, then event stream, then event, each as the first child of the one
        // before. Only the first event's matching messages are processed. Their element children
        // are moved under a new element named after the stream.
        if (m_activationSpec.getExposeEventStreamMetadataBoolean()){
			doc = events.getOwnerDocument();
			/* get result element */
		    events = (Element)doc.getFirstChild();
		    /* get event stream element */
		    Element eventStreamEl = (Element)events.getFirstChild();
		    /* get event element */
		    Element eventEl = (Element)eventStreamEl.getFirstChild();
		    String namespace = eventStreamEl.getAttribute("xmlns");
		    String eventStreamName = m_activationSpec.getStreamName();
		    if (namespace != null)
		        /* create element in the same namespace */
		        events = doc.createElementNS(namespace, eventStreamName);
		    else
		        events = doc.createElement(eventStreamName);
		
		    /* Extract the metadata information */
		    NodeList children = eventEl.getChildNodes();
		    for (int i = 0; i < children.getLength(); i++) {
			        if (children.item(i).getNodeType() != Node.ELEMENT_NODE)
		            	continue;
			
			        Element message = (Element) children.item(i);
			
		            // Tag names are matched without regard to case.
		            if (!message.getTagName().equalsIgnoreCase(m_eventRecord))
		                continue;
			
		            /* Process metadata and remove all data leaving xml */
		            m_activationSpec.getEventAttributes(message);
			
			        NodeList messageChildren = message.getChildNodes();
		
			        int index = 0;
		            for (index = 0; index < messageChildren.getLength(); index++) {
		                if (messageChildren.item(index).getNodeType() != Node.ELEMENT_NODE)
		                    continue;

			            /* get the xml node from event xml */
			            Node elementNode = messageChildren.item(index);
			
			            /* remove this node from the dom tree and insert into */
			            message.removeChild(elementNode);
			            // removeChild shifts the live NodeList, so the index steps back to visit
			            // the node that moved into this slot. With children [a, b], removing a at
			            // 0 puts b at 0, and index-- followed by ++ returns to 0.
			            index--;
			
		                events.appendChild(elementNode);
		            }
		    }
	    }
		// In metadata mode this is the new element, created by the document but not attached to
		// it; otherwise it is the server's element unchanged.
		return events;
	}

	/**
	 * checkAfterSuccessfullGetEvent -
	 * Hook called after a round without a failed transaction; empty by default
	 */
	protected void checkAfterSuccessfullGetEvent(){
	}

/**
	 * rollback - Can be called before the delivery has bean done (e.g. getEvent has issued exception) or after the delivery (onMessage / afterDelivery exception)
	 */
	protected void rollback(){
		try{
			if (m_bTransacted){
				m_xaResource.setTransactionFailed();
				m_attuLogger.logDebug(this," run rollback(): Before calling afterDelivery.");
				m_endpoint.afterDelivery();
				m_attuLogger.logDebug(this,"run rollback(): After calling afterDelivery.");
			}else {
				m_xaResource.rollback();
			}
		}catch(Exception e){
			m_attuLogger.logWarning(this,ErrorMessage.getErrorMessage("JCA0089W", m_activationSpec.getActivationSpecType(),m_eisName,m_locationName),e);
			// nothing much can be done here
		}
	}
	
	/**
	 * Waits after a failed transaction with an interval that doubles on each call up to LAST_WAIT_INTERVAL.
	 * The first call only sets the initial interval and does not wait.
	 */
	private void afterRollback(){
		m_attuLogger.logDebug(this, "waitAfterRollback(): Enter.");
		try{
			if (m_currectWaitInterval == 0){
				// Seconds times 500 is half the interval in ms, so the first doubling waits the
				// full interval. For 10 s: 5000 with no wait, then waits of 10000, 20000 and 40000
				// ms, then 60000 ms capped.
				m_currectWaitInterval = m_activationSpec.getRetryIntervalInt() * 500;
			    if (m_currectWaitInterval == 0) {
			        // An interval of 0 gives 2500, so the first wait is FIRST_WAIT_INTERVAL, 5000
			        // ms.
			        m_currectWaitInterval = FIRST_WAIT_INTERVAL / 2;
			    }
				return;
			} else {
				m_currectWaitInterval *= 2;
				// Once capped, every further call alerts again and waits 60 s until a successful
				// round resets the interval.
				if (m_currectWaitInterval >= LAST_WAIT_INTERVAL){
				    m_currectWaitInterval = LAST_WAIT_INTERVAL;
				    String errorMessage = ErrorMessage.getErrorMessage("JCA0169E", m_activationSpec.getActivationSpecType(),m_locationName,m_eisName, new Integer(LAST_WAIT_INTERVAL/1000).toString());
				    m_attuLogger.logStatus(errorMessage);
				    onAlert(errorMessage);
				}
			}
			try{
				Thread.sleep(m_currectWaitInterval);
			}catch(Exception e){
				// nothing much can be do so just log exception and let msg delivery go on
				m_attuLogger.logWarning(this, ErrorMessage.getErrorMessage("JCA0087W"),e);
			}
		}finally{
			m_attuLogger.logDebug(this, "waitAfterRollback(): Exit.");
		}
	}

	/**
	 * onAlert - Called when need to alert that something bad happend but will continue and try again
	 */
	protected void onAlert(String alert){
		m_attuLogger.logWarning(this, alert);
	}
	/**
	 * waitForRetryAfterInterval waits for the activationSpec retry interval and then returns.
	 */
	public void waitForRetryAfterInterval(){
		m_attuLogger.logDebug(this,"waitForRetryAfterInterval(): Enter.");

		// A retry interval of 0 is only reported as an alert, without waiting
		if (m_activationSpec.getRetryIntervalInt() == 0){
			// No sleep, so the loops in getConnection, callProlog and run go on without pause.
			onAlert(ErrorMessage.getErrorMessage("JCA0088E"));
		} else{
			try{
				Thread.sleep(m_activationSpec.getRetryIntervalInt() * 1000);
			}catch(Exception e){
				// nothing much can be do so just log exception and let msg delivery go on
				m_attuLogger.logWarning(this,ErrorMessage.getErrorMessage("JCA0087W"),e);
			}
		}
		m_attuLogger.logDebug(this,"waitForRetryAfterInterval(): Exit.");
	}


	/* retrieves class from class name. */
	static Class loadClass(String aClassName){
		try{
			return Class.forName(aClassName);
		}catch(ClassNotFoundException e){
			// An Error, so it passes through catch (Exception) blocks such as the one in start().
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Filled lazily by start() and shared by all instances; concurrent first calls may each load
	 * it, with the same result.
	 */
	static Class recordClass;
}
