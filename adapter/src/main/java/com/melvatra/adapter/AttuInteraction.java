package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreConnection;
import com.melvatra.adapter.core.CoreInteraction;
import com.melvatra.adapter.core.CoreInteractionSpec;
import com.melvatra.adapter.core.CoreLogger;
import com.melvatra.adapter.core.CoreManagedCon;
import com.melvatra.adapter.core.CoreManagedConFactory;
import com.melvatra.adapter.core.acp.AcpServer;
import com.melvatra.adapter.core.acp.AcpVerbConnect;
import com.melvatra.adapter.core.acp.AcpVerbConnectResp;
import com.melvatra.adapter.core.acp.AcpVerbExecResponse;
import com.melvatra.adapter.core.acp.AcpVerbExecute;
import com.melvatra.adapter.core.acp.AcpVerbSetAutoCommit;
import com.melvatra.adapter.core.acp.AcpVerbSetConnection;
import com.melvatra.adapter.core.acp.AcpVerbStartTrans;

import javax.resource.ResourceException;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;

/**
 * Per-connection instance of an interaction is used to execute a remote invocation on the EIS system.
 */

public class AttuInteraction extends CoreInteraction {
	
	/**
	 * Kept separately from the reference given to the superclass so that getManagedCon is
	 * reachable here.
	 */
	CoreConnection m_connection;
	
	protected AttuInteraction(CoreConnection con, CoreLogger attuLogger) {
		super (con, attuLogger);
		m_connection = con;
	}

	/**
	 * executeInteraction 
	 * 
	 * Used to process remote interaction with the EIS system. 
	 * 
	 * @param ispec the interaction specification
	 * @param input the input Record
	 * @return the output Record, or null if there is none
	 * @exception javax.resource.ResourceException
	 */			
	protected Record executeInteraction(InteractionSpec ispec, Record input) throws ResourceException {					        

        m_attuLogger.logDebug(this, "executeInteraction(): Enter");
	    
	    CoreInteractionSpec attuspec = (CoreInteractionSpec)ispec;
	    
        // The verb and execution timeout are strings parsed with Integer.parseInt; non-numeric
        // values throw NumberFormatException.
        int verb = Integer.parseInt(attuspec.getInteractionVerb());
        String func = attuspec.getFunctionName();
        String adapter = attuspec.getAdapterName();
        // Stays null when the default adapter is targeted; the restore step after sending depends
        // on it.
        AcpVerbSetConnection prevConnObj = null; 
        Record output = null;

        //Input can be null only for the SYNC_RECEIVE verb.
        if ((input == null) && (verb != InteractionSpec.SYNC_RECEIVE))
        {
            String msg = AdapterErrorMessage.getErrorMessage("JCA1003E", func);
            throw new ResourceAdapterInternalException(msg);
        }

        // When a different adapter is named, the server's first object is switched to that adapter
        // for this single request and then restored to the saved default.
        CoreManagedCon con = m_connection.getManagedCon();
        //If no adapter name is specified in the InteractionSpecification, 
        //we use the existing default connection
        //Otherwise first check if it's not the already connected Adapter 
        if (adapter != null &&
            !adapter.equalsIgnoreCase(con.getManagedConnectionFactory().getEisName()))
        {
            // get pointer to default adapter connectionObject
            // later in the code we will use again point to the default adapter
            prevConnObj = (AcpVerbSetConnection) con.getServer().getFirstObject();

            //Do all related tests and get connection object to target adapter
            // after that call, server obj is pointing to target adapter
            setNonDefaultAdapterConnection(adapter);
        }

        // create adapter request object
        AcpVerbExecute req  = new AcpVerbExecute (func, verb, 
    		Integer.parseInt(attuspec.getExecutionTimeout()), (input == null) ? null : attuspec.getDom(input));
        
        // send request
        con.getServer().sendObject(req);

        // if sent to non-default adapter, return to default adapter
        if(adapter != null && prevConnObj != null) 
            con.getServer().setFirstObject(prevConnObj);
       
        // SYNC_SEND never reads a response and returns null. Other verbs return null when the
        // response carries no record DOM.
        if(verb != InteractionSpec.SYNC_SEND)
        {
       		Element response = ((AcpVerbExecResponse) req.getResponseObj()).getRecordDom();
            if (response != null) { output = attuspec.getRecord(response); }
        }

        m_attuLogger.logDebug(this, "executeInteraction(): Exit");
        return output;
    }
	
 	/**
 	 * setNonDefaultAdapterConnection
 	 * helper function to execute interaction on non default adapter
 	 *  
 	 * Switch connection to non default adapter
 	 * @param adapter is adapter name to be connected 
 	 * 
 	 * @throws ResourceException 
 	 */
 	private void setNonDefaultAdapterConnection(String adapter) throws ResourceException 
 	{
 		// Switches the server's first object to a connection for the named adapter, reusing a
 		// cached one or connecting anew.
 		m_attuLogger.logDebug(this, "setNonDefaultAdapterConnection(): Enter");

	    CoreManagedCon con = m_connection.getManagedCon();
 		AcpServer server = con.getServer();

		// Return exception if 'X' flag was turned on or working in non-persistent connection
 		if (server.getNonKeepAlive() || server.getNonPersistConn()) 
	    {
	            String msg = AdapterErrorMessage.getErrorMessage("JCA1004E");
	            throw new ResourceException(msg);
	    }

 		// return exception if work unit is under container transaction
		if (con.getCurrentTr() != null) 
		{
            String msg = AdapterErrorMessage.getErrorMessage("JCA1005E");
            throw new ResourceException(msg);
		}	

        // A cached connection is reused as is; the start-transaction and auto-commit steps below
        // run only when a connection is first created.
        AcpVerbSetConnection connObj = (AcpVerbSetConnection) con.getAdditionalSetConnectionObj(adapter);
        if(connObj != null) 
        {
            server.setFirstObject(connObj); // return target adapter connection obj
            m_attuLogger.logDebug(this, "setNonDefaultAdapterConnection(): Exit");
            return;
        }

 		// get all connection info
	    CoreManagedConFactory mcf = con.getManagedConnectionFactory();

	    //create new request object and send it
	    AcpVerbConnect connectReq = new AcpVerbConnect(adapter, 
	    		mcf.getWorkspace(), mcf.getUserName (), mcf.getPassword(),
	    		mcf.getConnectTimeoutInt(), mcf.getPersistentConnectionBoolean(),
	            mcf.getConnectOptions());

        // Cleared so the connect request is not sent behind another adapter's set-connection
        // object.
        server.setFirstObject(null); 
	    server.sendObject(connectReq);
 	    
	    // get the new connection id and adapter object 
	    String connID = ((AcpVerbConnectResp) connectReq.getResponseObj()).GetConnectionId();
	    connObj = new  AcpVerbSetConnection(connID, connectReq.getAdapter()); 
        // Cached and made the first object before the transaction verbs are sent, so those verbs
        // go to the new adapter connection.
        con.apendAdditionalSetConnectionObj(adapter, connObj);
   	    // set set connection verb object as first object of server request below
	    server.setFirstObject(connObj);
	    
	    // if atomic mode on start transaction
	    if (con.getUnderLocalTransaction())
	    	server.sendObject( new AcpVerbStartTrans());
	    
	    // or set autocommit depend on java autocommit flag 
	    else if (!m_con.getAutoCommit()) 
	    	server.sendObject(new AcpVerbSetAutoCommit(false)); 
	    
        m_attuLogger.logDebug(this, "setNonDefaultAdapterConnection(): Exit");
 	}

}
