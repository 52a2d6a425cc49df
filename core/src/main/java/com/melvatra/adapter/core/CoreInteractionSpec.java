/*
 * Holds the settings of one call to a remote function: the function name or an SQL query, the
 * interaction verb, the execution timeout and the adapter name. Each constructor runs the
 * no-argument constructor first, so setLogger runs before any setter. The verb is checked against
 * the range 0 to ASYNC_SEND and kept as a decimal string. The timeout is kept as the string it was
 * given. Every accessor logs through m_attuLogger, and getDom and getRecord convert between CCI
 * records and DOM elements.
 */
package com.melvatra.adapter.core;

import com.melvatra.adapter.core.acp.ErrorMessage;

import java.io.Serializable;

import javax.resource.ResourceException;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;

/**
 * Verb and timeout are both held as strings, so the getters return text even though the
 * constructors take ints.
 */
public class CoreInteractionSpec implements InteractionSpec, Serializable{
	
	private static final long notInUseSerialVersionUID = 6172215544328462629L;
	private String m_functionName; // RW ASCII The name of the remote function that is to be executed.
	
	// Verb: see constants
	private String m_interactionVerb = String.valueOf(SYNC_SEND_RECEIVE);
	
	/**
	 * Starts as "120" and stays there until a non-empty string is set; TIMEOUT_SEND_NO_WAIT_STR
	 * ("-2") is the other value the class names.
	 */
	private String m_executionTimeout = EXECUTE_DEFAULT_TIMEOUT_STR;
	
	public static final int ASYNC_SEND = 3;  // const 3 - async_send 

	public static final int EXECUTE_DEFAULT_TIMEOUT = 120;
	public static final String EXECUTE_DEFAULT_TIMEOUT_STR = "120";
	public static final int TIMEOUT_SEND_NO_WAIT = -2;
	public static final String TIMEOUT_SEND_NO_WAIT_STR = "-2";
	
	private String SqlQuery = null;  // To pass the SQL query and not the function name 
	
	private String m_adapterName = null; 
	
	/**
	 * Starts null and is assigned only by a setLogger override; every getter and setter calls it
	 * without a null check.
	 */
	protected CoreLogger m_attuLogger = null;


	public CoreInteractionSpec() {
    	setLogger();
    }
	
	// Set logger to relevant logger subclass or to null if no subclass 
	protected void setLogger(){
	}


    public CoreInteractionSpec(String name) {
    	this();
        setFunctionName(name);
    }

	/**
	 * Chains through this(name), so the function name is set before the verb is checked; a bad
	 * verb aborts construction.
	 */
	public CoreInteractionSpec(String name, int verb) throws ResourceAdapterInternalException {
	   	this(name);
	   	setInteractionVerb(String.valueOf(verb));
	}

	/**
	 * The int timeout is turned into text, so 30 is stored as "30" and -2 as "-2", the same as
	 * TIMEOUT_SEND_NO_WAIT_STR.
	 */
	public CoreInteractionSpec(String name, int verb, int timeout) throws ResourceAdapterInternalException {
	   	this(name, verb);
	   	setExecutionTimeout(String.valueOf(timeout));
	}

	public CoreInteractionSpec(String name, String adapterName){
	   	this();
	   	setFunctionName(name);
	   	setAdapterName(adapterName);
	}
	
	public CoreInteractionSpec(String name, int verb, String adapterName) throws ResourceAdapterInternalException{
	   	this(name, verb);
	   	setAdapterName(adapterName);
	}

	public CoreInteractionSpec(String name, int verb, int timeout, String adapterName) throws ResourceAdapterInternalException{
	   	this(name, verb, timeout);
	   	setAdapterName(adapterName);
	}

	
	public void setFunctionName(String name) {
		m_attuLogger.logDebug(this, "setFunctionName(): Enter. name = " + name);
	   	this.m_functionName = name;
		m_attuLogger.logDebug(this, "setFunctionName(): Exit."); 
	}

	public void setInteractionVerb(String sVerb) throws ResourceAdapterInternalException {
        m_attuLogger.logDebug(this, "setInteractionVerb(): Enter. verb = " + sVerb);
        // A null or empty string leaves the current verb, SYNC_SEND_RECEIVE by default, unchanged
        // instead of failing.
        if (sVerb == null || sVerb.length() == 0){
        	m_attuLogger.logDebug(this, "setInteractionVerb(): Exit. Nothing done.");
        	return;
        }
        
        int intVerb;
        try{
        	intVerb = Integer.parseInt(sVerb);
        }catch(Exception e){
            throw new ResourceAdapterInternalException(ErrorMessage.getErrorMessage("JCA0084E", sVerb));
        }
        setInteractionVerb(intVerb); // Give error for illegal value
		m_attuLogger.logDebug(this, "setInteractionVerb(): Exit.");
	}
	
	public void setInteractionVerb(int intVerb) throws ResourceAdapterInternalException {
        if (m_attuLogger.canLogDebug()) m_attuLogger.logDebug(this, "setInteractionVerb(): Enter. intVerb = " + intVerb);
        // Accepts 0 to 3, the three standard CCI verbs plus ASYNC_SEND. For example, 2 is stored
        // as "2", while -1 or 4 throws JCA0084E and keeps the old verb.
        if((intVerb >= 0) && (intVerb <= ASYNC_SEND))
            m_interactionVerb = String.valueOf(intVerb);
        else
            throw new ResourceAdapterInternalException(ErrorMessage.getErrorMessage("JCA0084E", new Integer(intVerb)));       
		m_attuLogger.logDebug(this, "setInteractionVerb(): Exit.");
	}

	public String getInteractionVerb() { 
		m_attuLogger.logDebug(this, "getInteractionVerb(): Enter.");
	    if (m_attuLogger.canLogDebug()) m_attuLogger.logDebug(this, "getInteractionVerb(): Exit. verb = " + m_interactionVerb);
		return m_interactionVerb;
	}

	public void setExecutionTimeout(String sTimeOut) throws ResourceAdapterInternalException{
	    m_attuLogger.logDebug(this, "setExecutionTimeout(): Enter. sTimeOut = " + sTimeOut);
	    // Null or empty input keeps the previous timeout. Any other text, even a non-number, is
	    // stored as it is, and its meaning is left to whoever reads it.
	    if (sTimeOut == null || sTimeOut.length() == 0){
	    	m_attuLogger.logDebug(this, "setExecutionTimeout(): Exit. Nothing done.");
	    	return;
	    }
	    m_executionTimeout = sTimeOut;  // Stored as given, without parsing
		m_attuLogger.logDebug(this, "setExecutionTimeout(): Exit.");
	}

	public void setAdapterName(String adapterName){
	   	m_attuLogger.logDebug(this, "setAdapterName(): Enter.");
	   	this.m_adapterName = adapterName;
		m_attuLogger.logDebug(this, "setAdapterName(): Exit."); 
	}

	public String getFunctionName() { 
		m_attuLogger.logDebug(this, "getFunctionName(): Enter.");
	    if (m_attuLogger.canLogDebug()) m_attuLogger.logDebug(this, "getFunctionName(): Exit. name = " + m_functionName);
		return m_functionName;
	}

	public String getExecutionTimeout() { 
		m_attuLogger.logDebug(this, "getExecutionTimeout(): Enter.");
		m_attuLogger.logDebug(this, "getExecutionTimeout(): Exit. timeout = " + m_executionTimeout);
		return m_executionTimeout;
	}

	public String getAdapterName(){
		m_attuLogger.logDebug(this, "getAdapterName(): Enter.");  // For tracing of from where this is called 
	    if (m_attuLogger.canLogDebug()) m_attuLogger.logDebug(this, "getAdapterName(): Exit.  AdapterName = " + m_adapterName);		
		return m_adapterName;
	}
	
	public String getSqlQuery(){
		String sqlQuery;
		m_attuLogger.logDebug(this, "getSqlQuery(): Enter.");
		sqlQuery = SqlQuery;
	    if (m_attuLogger.canLogDebug()) m_attuLogger.logDebug(this, "getSqlQuery(): Exit.  sqlQuery = " + sqlQuery);		
		return sqlQuery;
	}

	public void setSqlQuery(String sqlQuery){
	   	m_attuLogger.logDebug(this, "setSqlQuery(): Enter.");
	   	this.SqlQuery = sqlQuery;
		m_attuLogger.logDebug(this, "setSqlQuery(): Exit."); 
	}

	public Element getDom(Record in) throws ResourceException{
		// Expects a CoreDomRecord; any other Record type fails the cast with a ClassCastException.
		return ((CoreDomRecord) in).getDom();
	}
	
	public Record getRecord(Element dom){
		// Wraps the element in a new CoreMappedRecord, the opposite direction to getDom.
		return new CoreMappedRecord(dom);
	}
	
}
