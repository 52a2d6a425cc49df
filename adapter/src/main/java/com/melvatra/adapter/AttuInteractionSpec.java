package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreDomRecord;
import com.melvatra.adapter.core.CoreInteractionSpec;

import javax.resource.ResourceException;
import javax.resource.cci.Record;
import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;

/**
 * AttuInteractionSpec is responsible to maintain information about a 
 * particular remote invocation
 *
 */
public class AttuInteractionSpec extends CoreInteractionSpec {
	
	// not in use 
	private static final long notInUseSerialVersionUID = -7545614044090925610L;
	
	public AttuInteractionSpec()
	{
	    super();
	}

	/**
	 *  Creates an interaction specification for the given function.
  	 *
	 *  @param input - the function name
	 */
	public AttuInteractionSpec(String input) {
	    super(input);
	}

	/**
	 * Every debug call on m_attuLogger needs this assignment to run first, or m_attuLogger is
	 * unset.
	 */
	protected void setLogger()
	{
		m_attuLogger = AttuResourceAdapter.getLogger();
    	m_attuLogger.logDebug(this, " Constructor called");
	}

	/**
	 *  Creates an interaction specification with the given verb.
  	 *
	 *  @param input - the function name
	 *  @param verb - one of InteractionSpec.SYNC_SEND, InteractionSpec.SYNC_SEND_RECEIVE 
	 *      or InteractionSpec.SYNC_RECEIVE
	 */
	public AttuInteractionSpec(String input, int verb) throws ResourceAdapterInternalException {
		// The verb is passed to the core class unchanged. The constructor can throw
		// ResourceAdapterInternalException, which reaches the caller as is.
		super(input, verb);
	}

	/**
	 *  Creates an interaction specification with specified timeout value in seconds
  	 *
	 *  @param input - the function name
	 *  @param verb - one of InteractionSpec.SYNC_SEND, InteractionSpec.SYNC_SEND_RECEIVE 
	 *      or InteractionSpec.SYNC_RECEIVE
	 *  @param timeout - the timeout value in seconds
	 */
	public AttuInteractionSpec(String input, int verb, int timeout) throws ResourceAdapterInternalException  {
		// The timeout is in seconds and goes to the core class unchanged together with the verb.
		super(input, verb, timeout);
	}

	/**
	 *  Creates an interaction specification for the given adapter.
  	 *
	 *  @param input - the function name
	 *  @param adapter - the adapter name over which to execute the interaction
	 */
	public AttuInteractionSpec(String input, String adapter) {
	    // This constructor takes no verb, so the core class's default verb applies.
	    super(input, adapter);
	}

	/**
	 *  Creates an interaction specification with the given verb for the given adapter.
  	 *
	 *  @param input - the function name
	 *  @param verb - one of InteractionSpec.SYNC_SEND, InteractionSpec.SYNC_SEND_RECEIVE 
	 *      or InteractionSpec.SYNC_RECEIVE
	 *  @param adapter - the adapter name over which to execute the interaction
	 */
	public AttuInteractionSpec(String input, int verb, String adapter) throws ResourceAdapterInternalException {
		super (input, verb, adapter);
	}

	/**
	 *  Creates an interaction specification with specified timeout value in seconds.
  	 *
	 *  @param input - the function name
	 *  @param verb - one of InteractionSpec.SYNC_SEND, InteractionSpec.SYNC_SEND_RECEIVE 
	 *      or InteractionSpec.SYNC_RECEIVE
	 *  @param timeout - the timeout value in seconds
	 *  @param adapter - the adapter name over which to execute the interaction
	 */
	public AttuInteractionSpec(String input, int verb, int timeout, String adapter) throws ResourceAdapterInternalException 
	{
		// Argument order here is input, verb, timeout, adapter, and the super call must keep it.
		super(input, verb, timeout, adapter);
	}
	
	/**
	 * getDom is used to get input record in Element DOM representation 
	 * @param record input record 
	 * @return input record as Element
	 * @throws ResourceException
	 */
    public Element getDom(Record record) throws ResourceException 
    {
    	// The record must be a CoreDomRecord. Any other Record type throws ClassCastException
    	// instead of a ResourceException.
    	return ((CoreDomRecord)record).getDom();
    }
	
    /**
     * get output record from element DOM object 
     * @param dom DOM element 
     * @return Mapped record as output
     */
    
    public Record getRecord(Element dom) 
    {
    	// Each call wraps the element in a new AttuMappedRecord. Nothing is cached between calls.
    	return new AttuMappedRecord(dom); 
    }
  
}
