/*
 * Connects message endpoints to the container. start stores the bootstrap context and its XA
 * terminator, and only after that do activation calls take effect. endpointActivation sends
 * gateway specs to a CoreListener shared by every service at the same serverName:port location,
 * and sends other core specs to their own CoreEndpointWork, keyed by the spec.
 * endpointDeactivation reverses these steps without throwing, and stop shuts down all workers and
 * listeners. Both maps are transient and are rebuilt in readObject after deserialization.
 */
package com.melvatra.adapter.core;

import com.melvatra.adapter.core.acp.ErrorMessage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.resource.spi.XATerminator;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.transaction.xa.XAResource;

/**
 * This class implements the ResourceAdapter interface
 * The RA keeps a listener per location (serverName:portNumber) that handles
 * the gateway activation specs and an endpoint work per other activation spec
 */
public class CoreResourceAdapter implements ResourceAdapter,Serializable{
	private BootstrapContext m_bootstrapContext = null;
	/**
	 * Maps each active non-gateway activation spec to its running worker. Because the spec is the
	 * key, the same spec cannot be activated twice.
	 */
	private transient HashMap m_endpointWorkers = new HashMap(); 
	/**
	 * Static, so it is not serialized; readObject calls setLogger so a subclass can assign it
	 * again.
	 */
	protected static CoreLogger m_attuLogger = null;
	/**
	 * Set by start and cleared by stop; while false, activation and deactivation return without
	 * doing anything.
	 */
	private boolean m_isStarted = false;
	//contains for each location the appropriate listener
	private transient HashMap m_listeners = new HashMap(); 
	
	/**
	 * Null when the container supplies no XA terminator; transactional gateway specs are then
	 * skipped on both activation and deactivation.
	 */
	protected XATerminator m_xaTerminator = null; 
	
    protected void printStartMessage(){
    }
    
    protected void printStopMessage(){
    }

    public void start(BootstrapContext a_ctx){
    	// A repeated start keeps the first bootstrap context and terminator.
    	if(m_isStarted){
    		m_attuLogger.logDebug(CoreResourceAdapter.this,"start(): Exit. Already started.");
    		return;
    	}
    	
    	m_bootstrapContext = a_ctx;
    	// Read once here and handed to every CoreListener created later.
    	m_xaTerminator = m_bootstrapContext.getXATerminator();
    	
    	m_isStarted = true;
    	    	
    	printStartMessage();
    }
 
	/**
	 * Workers are stopped before listeners. Both maps are cleared, so a later start begins with
	 * none, and setting m_isStarted to false turns further activation calls into no-ops.
	 */
	public synchronized void stop(){
    		m_attuLogger.logDebug(CoreResourceAdapter.this,
    			"stop(): Enter.");
    		  			    		    		    		
    		Iterator iter = m_endpointWorkers.values().iterator();
    		while(iter.hasNext()){
    			CoreEndpointWork worker = (CoreEndpointWork)iter.next();
    			worker.stop();
    		}
    		m_endpointWorkers.clear();
    		
    		iter = m_listeners.values().iterator();
    		while(iter.hasNext()){
    			CoreListener listener = (CoreListener)iter.next();
    			listener.stop();
    		}
    		m_listeners.clear();
    		    				    		    			
    		m_bootstrapContext = null;
    		
    	  	m_isStarted = false;
    	  	
 	        printStopMessage();    	      
    }

	public BootstrapContext getBootstrapContext(){
		m_attuLogger.logDebug(this,
			"getBootstrapContext(): Enter.");
    	m_attuLogger.logDebug(this,
    		"getBootstrapContext(): Exit.");    		    		  				    	
    	return m_bootstrapContext;
    }	
    
    /**
     * Builds the location as: serverName:portNumber
     * @param a_activationSpec
     * @return the location
     */
    private final String buildLocation(CoreActivationSpec a_activationSpec){
    	// Example: server "host1" with port "7000" gives "host1:7000"; with a null port the result
    	// is just "host1".
    	String portNumber = a_activationSpec.getPortNumber();
    	return portNumber != null ? a_activationSpec.getServerName() + ':' + portNumber : a_activationSpec.getServerName(); 
    }

    public synchronized void endpointActivation(
    		MessageEndpointFactory a_factory,
    		ActivationSpec a_spec)
    throws ResourceException{
    	m_attuLogger.logDebug(CoreResourceAdapter.this,
    		"endpointActivation(): Enter.");
    		
		// Before start, activation is ignored silently rather than rejected.
		if(!m_isStarted){
    		m_attuLogger.logDebug(CoreResourceAdapter.this,
	    		"endpointActivation(): Exit.");
			return;
		}
		
    	//spec is not bound to this resource adapter
    	if (a_spec.getResourceAdapter() != this)
    		throw new ResourceException(
    			ErrorMessage.getErrorMessage("JCA0099E"));

		//spec is not a core activation spec
		if(!CoreActivationSpec.class.isAssignableFrom(
				a_spec.getClass())){
    	 	// Any spec not derived from CoreActivationSpec is refused, because only core specs can
    	 	// create listeners or endpoint work.
    	 	throw new NotSupportedException(
    	 	    ErrorMessage.getErrorMessage(
    	 	    	"JCA0100E",a_spec.getClass()));				    	 	    	    	  
		}	 

		if(!m_isStarted){
    		throw new IllegalStateException(
				ErrorMessage.getErrorMessage("JCA0101E"));
		}    	
				    		    		
    	if(a_spec instanceof CoreGWActivationSpec){	
			CoreGWActivationSpec activationSpec = 
    			(CoreGWActivationSpec)a_spec;
			
			// A transactional gateway with no XA terminator is only logged at debug level; nothing
			// is registered and no exception is raised.
			if(m_xaTerminator == null && activationSpec.isTransactionalGateway()==true){
				m_attuLogger.logDebug(CoreResourceAdapter.this,
				ErrorMessage.getErrorMessage(
				"JCA0165I",activationSpec.getServiceName()));					
				return;
			}			
				
			// Gateway specs with the same server and port resolve to the same key, so they share
			// one listener.
			String location = buildLocation(activationSpec);
    		CoreListener listener = 
    			(CoreListener)m_listeners.get(location);
    		if(listener == null){     
    		    // If no listener exists yet for this location and the spec only asks to display
    		    // status, the status message is logged and nothing is created or registered.
    		    if(activationSpec.getDisplayStatusBoolean()){
    		    	m_attuLogger.logStatus(ErrorMessage.getErrorMessage(
    		    	"JCA0103I",location));
    				return;
    		    }
				// The new listener is stored before the service registers, so later specs for this
				// location reuse it instead of opening another.
				listener = new CoreListener(
					m_bootstrapContext.getWorkManager(),m_xaTerminator,activationSpec);
				m_listeners.put(location,listener);
    		}
    		listener.registerService(a_factory,activationSpec);
    	}
    	else{
	   		// Throws JCA0102E when this spec already has a running worker.
	   		synchronized(m_endpointWorkers){
	    		if(m_endpointWorkers.containsKey(a_spec))
	    			throw new ResourceException(
	    				ErrorMessage.getErrorMessage("JCA0102E"));
	    	}
		
		    m_attuLogger.logDebug(CoreResourceAdapter.this,"start Queue Work Thread");
		    CoreEndpointWork worker = 
	    		((CoreActivationSpec)a_spec).createEndpointWork(a_factory);
		    // The worker is started before it is recorded; if creating or starting it throws, the
		    // map stays unchanged.
		    worker.start();
				    
			synchronized(m_endpointWorkers){
				m_endpointWorkers.put(a_spec,worker);
			}	    			    		
    	}
		    	  	
    	m_attuLogger.logDebug(CoreResourceAdapter.this,
    		"endpointActivation(): Exit.");    		    		
    }

    /**
     * Mirrors endpointActivation but never throws: calls before start, non-core specs and skipped
     * transactional gateways just return.
     */
    public synchronized void endpointDeactivation(
    		MessageEndpointFactory a_factory,
    		ActivationSpec a_spec){
    	m_attuLogger.logDebug(CoreResourceAdapter.this,
    		"endpointDeactivation(MessageEndpointFactory, ActivationSpec): Enter.");    		
    		
		if(!m_isStarted){
    		m_attuLogger.logDebug(CoreResourceAdapter.this,
	    		"endpointDeactivation(): Exit.");
			return;
		}    		
		
   		//spec is not a core activation spec
		if(!CoreActivationSpec.class.isAssignableFrom(
				a_spec.getClass())){	
	    	m_attuLogger.logDebug(CoreResourceAdapter.this,
	    		"endpointDeactivation(): Exit. Invalid activation class");    		    		   	 			    	 	    	    	  
	    	return;
		}	 		    	
		  
		if(a_spec instanceof CoreGWActivationSpec){
			CoreGWActivationSpec activationSpec =
				(CoreGWActivationSpec)a_spec;
			
			if(m_xaTerminator == null && activationSpec.isTransactionalGateway()==true){
		    	m_attuLogger.logDebug(CoreResourceAdapter.this,
		    		"endpointDeactivation(): Exit.");    		    		   	 			    	 	    	    	  
		    	return;				
			}			
			m_attuLogger.logDebug(CoreResourceAdapter.this,
				"deactivate service " + activationSpec.getServiceName());
			String location = buildLocation(activationSpec);
		    CoreListener listener = (CoreListener)m_listeners.get(location);
		    // Unregistering a service leaves its listener in the map, even when it was the last
		    // service; listeners are removed only by stop.
		    if(listener!=null){
		    	listener.unRegisterService(activationSpec);		    	
		    }
		}
	    else{
			CoreEndpointWork worker = null;
			synchronized(m_endpointWorkers){
				// The worker is removed before it is stopped, so a second deactivation finds
				// nothing and does nothing.
				worker = (CoreEndpointWork)m_endpointWorkers.remove(a_spec);
			}		
			if(worker != null){
				worker.stop();
			}
	    }
		
    	m_attuLogger.logDebug(CoreResourceAdapter.this,
    		"endpointDeactivation(): Exit.");										
    }
    
    public XAResource[] getXAResources(ActivationSpec[] a_specs)
    throws ResourceException{
    	m_attuLogger.logDebug(CoreResourceAdapter.this,
    		"getXAResources: Enter.");
    	    		
    	// Returns one slot per spec, in the same order; a slot stays null for non-core specs and
    	// for specs without two-phase commit support.
    	XAResource[] result = new XAResource[a_specs.length];
    	for(int i = 0;i< a_specs.length;i++){
    		result[i] = null;
    		if(a_specs[i] instanceof CoreActivationSpec){
    			CoreActivationSpec activationSpec = 
    				(CoreActivationSpec)a_specs[i];
    				if(activationSpec.getSupport2PCBoolean()){
    					result[i] = activationSpec.getXAResource(activationSpec.getConnection(),null);
    				}
    		}
    	}
    	
    	m_attuLogger.logDebug(CoreResourceAdapter.this,
    		"getXAResources: Exit.");
    	    		
    	return result;
    }
    
    protected void setLogger(){
    }	
	
	/**
	 * Field initializers do not run during deserialization, so both transient maps would be null
	 * without being recreated here.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException,ResourceAdapterInternalException {    			    
	    in.defaultReadObject();
	    m_endpointWorkers = new HashMap();
	    m_listeners = new HashMap();
	    setLogger();	    
	}					    		    		    						
}
