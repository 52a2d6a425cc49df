/*
 * Sends gateway responses for one location to an AcpServer as CoreVerbExecutePutMessage verbs.
 * Producers call putResponse to queue a response under the object lock. send() drains that queue:
 * buildVerbExecute repeatedly swaps the pending vector with the emptied one, and each batch is
 * sent until nothing is left. send(response, completeResponse) sends a single response directly
 * instead. In both cases the receiver is then told how many requests were answered, and the
 * server's monitor is notified when the receiver is stopped and removeRequest returns false.
 */
package com.melvatra.adapter.core;

import com.melvatra.adapter.core.acp.AcpBase;
import com.melvatra.adapter.core.acp.AcpServer;
import com.melvatra.adapter.core.acp.AcpVerbSetConnection;
import com.melvatra.adapter.core.acp.AcxClientException;
import com.melvatra.adapter.core.acp.AcxConnectException;
import com.melvatra.adapter.core.acp.AcxServerException;
import com.melvatra.adapter.core.acp.AcxTimeoutException;
import com.melvatra.adapter.core.acp.ErrorMessage;

import java.util.Vector;

import javax.resource.cci.InteractionSpec;

import org.w3c.dom.Element;

/**
 * This manager collects the responses to a connection and transfers them
 * to the server.
 *
 */
public class CoreTransmitter{	
	private CoreLogger m_attuLogger = null;
	private CoreReceiver m_receiver;
	private CoreListener m_listener;
	private String m_location;
	private AcpServer m_server;
	/**
	 * Together with m_newResponses, forms a pair of vectors that buildVerbExecute swaps, so
	 * producers fill one while the other holds the batch being sent.
	 */
	private Vector m_responses = new Vector();
	private Vector m_newResponses = new Vector();
	/**
	 * Set under the lock in buildVerbExecute: true when a batch was taken, false once the queue is
	 * found empty.
	 */
	private boolean m_isRun;
	/**
	 * Counts the responses sent by the current send() loop so the receiver can be told the total
	 * once.
	 */
	private int m_NofResponses;
	private CoreGWActivationSpec m_activationSpec;

	public CoreTransmitter(CoreReceiver receiver, CoreListener listener, String location, AcpServer server, CoreGWActivationSpec activationSpec) {
		m_attuLogger = activationSpec.getLogger();
		m_location = location;
		traceMessage("constructor","Enter");
		m_receiver = receiver;
		m_listener = listener;
		m_activationSpec = activationSpec;
		m_server = server;		
		m_isRun = false;
		traceMessage("constructor","Exit");		
	}
	
	/**
	 * Affects only sends made after this call.
	 */
	public void setActivationSpec(AcpServer server, CoreGWActivationSpec activationSpec){
		m_activationSpec = activationSpec;
		m_server = server;
	}
	
	private CoreVerbExecutePutMessage buildVerbExecute(){
		traceMessage("buildVerbExecute","Enter");
		Vector responses = null;
		CoreVerbExecutePutMessage verbExecute = null;
		synchronized(this){
			//swap the pending list with the emptied one
			if(m_responses.size() > 0){
				responses = m_responses;
				m_responses = m_newResponses;
				m_isRun = true;
			}
			else
				m_isRun = false;
		}
		if(responses!=null){
			// The taken vector becomes m_newResponses, and send() empties it afterwards so it can
			// serve as the next swap target. Example: pending holds 3 and the spare is empty;
			// after the swap pending is empty, m_newResponses holds 3, and m_NofResponses rises by
			// 3.
			m_newResponses = responses;
			m_NofResponses += m_newResponses.size();
			// The timeout is 60 plus the spec's wait time; for example, a wait time of 30 gives
			// 90.
			verbExecute = new CoreVerbExecutePutMessage(InteractionSpec.SYNC_SEND_RECEIVE,60+m_activationSpec.getWaitTimeInt(),responses);
		}
		traceMessage("buildVerbExecute","Exit");
		return verbExecute;
	}
	
	/**
	 * The message string is built only when debug logging is enabled.
	 */
	private final void traceMessage(String method,String mode){
		if(m_attuLogger.canLogDebug()){
			m_attuLogger.logDebug(this,method + "(" + m_location + "): " + mode + ".");
		}
	}
	
	public final void send( CoreGWInboundResponse response, CoreCompleteResponseInterface completeResponse){
		traceMessage("sendImmediately","Entry");
	    Vector responseHolder = new Vector();
	    responseHolder.add(response);
	    CoreVerbExecutePutMessage verbExecute = new 
	    	CoreVerbExecutePutMessage(InteractionSpec.SYNC_SEND_RECEIVE,60+m_activationSpec.getWaitTimeInt(),responseHolder); 
 	    boolean responseSent = sendMessage(verbExecute);
 	    completeResponse.responseCompleted(responseSent);
	    // Counts one answered request; if removeRequest returns false while the receiver is
	    // stopped, any thread waiting on the server's monitor is woken.
	    if(!m_receiver.removeRequest(1) && m_receiver.isStopped()){
 	        synchronized(m_server){
	            m_server.notify();
      		}    	        		
      	}
	    traceMessage("sendImmediately","Exit");	    	    
	}
	/**
	 * put response to the list of the  responses to send
	 * @param a_response
	 */
	public final boolean putResponse(CoreGWInboundResponse a_response){
		traceMessage("putResponse","Entry");
		boolean result = false;
		synchronized(this){
			// False means the queue was empty and no batch was marked as in progress when this
			// response was added.
			result = m_responses.size() > 0 || m_isRun;
			m_responses.add(a_response);
		}
		traceMessage("putResponse","Exit (" + result +")");
		return result;
	}
	
	/**
	 * sends the responses in a loop as long as it has something
	 * to send 
	 */
	public void send() {
		traceMessage("send","Entry");
		m_NofResponses=0;
	    while (true){
		    CoreVerbExecutePutMessage verbExecute = null;
	      	if((verbExecute = buildVerbExecute()) != null){
		        // The result is ignored, so each batch is logged and cleared whether or not it was
		        // delivered.
		        sendMessage(verbExecute);		        
		        if(m_listener.isDisplayFlow()){
	    		    for(int i=0;i<m_newResponses.size();i++){
	    			    Element element = ((CoreGWInboundResponse)m_newResponses.get(i)).m_requestEl;
			            m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0147I"
			            	,m_location
			    		    ,element.getAttribute("serviceName")
			    		    ,element.getAttribute("callerId")
			    		    ,element.getAttribute("messageId")));
			        }
		        }
		        m_newResponses.removeAllElements();      			               
	        }
	      	else
	      		break; 
	    }		    

    	// The receiver is told the total once after the loop, and only if at least one response
    	// was taken.
    	if(m_NofResponses > 0 && !m_receiver.removeRequest(m_NofResponses) 
    		&& m_receiver.isStopped()) 
	    {	
	      	synchronized(m_server){
	            m_server.notify();
      		}
	    }	        	    	    
	    traceMessage("send","Exit");
	}
	
	public final String getConnectionId(){
		String connectionId = null;
		// Returns null unless the server's first object is a set-connection verb.
		AcpBase obj = m_server.getFirstObject();
		if(obj!=null && obj instanceof AcpVerbSetConnection){
			AcpVerbSetConnection verbObj = (AcpVerbSetConnection)obj ;
			connectionId = verbObj.getConnectionId();
		}
		return connectionId;
	}
	
	/**
	 * Uses the same lock as putResponse and buildVerbExecute. The first attempt is always made;
	 * later attempts happen only while the receiver is connected. Connect and timeout errors lead
	 * to a retry, while server, client or other errors are logged and return false.
	 */
	private synchronized boolean sendMessage(CoreVerbExecutePutMessage a_verbExecute){		
		//the first try is made regardless of the receiver connection state
		boolean isFirstTry = true;
	    while(true) {
	    	if(isFirstTry || m_receiver.isConnected()) {
		      	try {
		        	m_server.sendObject(a_verbExecute);
		        	return true;
		      	}
		      	catch (AcxConnectException e){
		      		//will pause for a short moment and retry sending
		      	}
		      	catch (AcxTimeoutException e){
		      		//error in sending responses, will pause for a short moment and retry sending
		      	}
				catch (AcxServerException e){
					m_attuLogger.
						logError(
							ErrorMessage.getErrorMessage(
								"JCA0152E",m_location,e.getMessage()));
			  			return false;
				} catch (AcxClientException e) {
					m_attuLogger.
						logError(									
							ErrorMessage.getErrorMessage(
							"JCA0152E",m_location,e.getMessage()));					
		  			return false;
				}
		      	catch (Exception e){
					m_attuLogger.
						logError(
							ErrorMessage.getErrorMessage("JCA0145E",m_location)); 
		  			return false;
		      	}
		      	finally{
		      		// Clears the flag even after a failure, so an attempt made while the receiver
		      		// is disconnected just waits.
		      		isFirstTry = false;	      		
		      	}
	    	}
	      	// Checked after every failed or skipped attempt; if the receiver is stopped or has no
	      	// services, retrying ends with false.
	      	if(m_receiver.isStopped() || m_receiver.isNoServices()){
	      		break;
	      	}
	        try{
	          	// the pause releases the transmitter, so putResponse is not held up
	          	wait(m_activationSpec.getRetryIntervalInt()*1000);
	        }
	    	catch (Exception e){
	    		// Any exception from the wait is logged; only an interrupt ends the loop, and
	    		// other exceptions lead to another attempt.
	    		m_attuLogger.logWarning(ErrorMessage.getErrorMessage("JCA0146W",m_location), e);
	    		if (e instanceof InterruptedException) {
	    			// keep the interrupt for the caller and stop retrying
	    			Thread.currentThread().interrupt();
	    			break;
	    		}
	        }
	    }
	    return false;
	}
}
