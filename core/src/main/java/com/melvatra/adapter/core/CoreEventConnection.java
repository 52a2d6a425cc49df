/*
 * Holds the settings for a connection that pulls events from a dispatcher, and owns one AcpServer
 * through which every request is sent. Setters fill in server, port, encryption, namespace,
 * firewall, compression and timeout values; createPhysicalConnection builds the server from them
 * on its first call and then connects and registers a set-connection verb. getEvents, getResponse,
 * ping and resetContext each wrap a request in a verb and send it through that server, so they
 * need createPhysicalConnection to have run first. destroy disconnects and closes once, guarded by
 * m_isOpened. Nearly every method logs through m_attuLogger, so a logger must be present before
 * any of them is called.
 */
package com.melvatra.adapter.core;

import com.melvatra.adapter.core.acp.AcpHelpers;
import com.melvatra.adapter.core.acp.AcpServer;
import com.melvatra.adapter.core.acp.AcpVerbConnect;
import com.melvatra.adapter.core.acp.AcpVerbConnectResp;
import com.melvatra.adapter.core.acp.AcpVerbDisconnect;
import com.melvatra.adapter.core.acp.AcpVerbExecResponse;
import com.melvatra.adapter.core.acp.AcpVerbExecute;
import com.melvatra.adapter.core.acp.AcpVerbGetEvents;
import com.melvatra.adapter.core.acp.AcpVerbGetEventsResponse;
import com.melvatra.adapter.core.acp.AcpVerbPing;
import com.melvatra.adapter.core.acp.AcpVerbPingResponse;
import com.melvatra.adapter.core.acp.AcpVerbResetContext;
import com.melvatra.adapter.core.acp.AcpVerbSetConnection;
import com.melvatra.adapter.core.acp.ErrorMessage;

import java.io.PrintWriter;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.InteractionSpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
    Connection used to receive events from the EIS/application.
    **/
public class CoreEventConnection {

	/**
	 * Starts true and is cleared only by destroy, which returns at once when it is false, so the
	 * disconnect path runs at most once whether destroy is reached directly or through finalize.
	 */
	boolean m_isOpened = true;

	PrintWriter m_logWriter = null;

	protected boolean m_bPersistConn = true;
	protected String m_eisName;
	protected String m_workspaceName;
	protected String m_username;
	protected String m_password;
	/**
	 * Sent as the timeout of the set-connection verb on each createPhysicalConnection call;
	 * setConnectTimeout keeps the current value when its input is empty or not a number.
	 */
	protected int m_connectTimeout = CoreConRequestInfo.CONNECT_DEFAULT_TIMEOUT;  // default connection timeout

	/**
	 * Handed to the connect verb as its persistent connection idle timeout, but only when the
	 * server and verb are first created; it stays 0 until set.
	 */
	private int m_idleTimeout = 0;
	private String m_serverName = null;
	/**
	 * m_port is read on every connect; m_defaultPort is used in its place when m_port is null or
	 * empty.
	 */
	private String m_port = null;
	private String m_defaultPort = null;
	/**
	 * The three encryption values are passed to the server once, when createPhysicalConnection
	 * first builds it.
	 */
	private String m_encProtocol = null;
	private String m_encKeyName = null;
	private String m_encKeyValue = null;
	
	/**
	 * Created lazily by createPhysicalConnection and reused afterwards; it is null until then,
	 * which getServer and isConnected pass on.
	 */
	private AcpServer m_server = null;
	/**
	 * Built together with the server and reused for every later connect, so its response holds the
	 * connection id from the most recent connect.
	 */
	private AcpVerbConnect m_verbConnect = null;
	protected CoreLogger m_attuLogger = null;
	protected String m_compression = null;
	/**
	 * Compared case-insensitively with "true" at server creation; any other non-null text turns
	 * namespaces off.
	 */
	private String m_useNamespace = "false";
	private String m_sNetworkXMLProtocol = "binary";
	/**
	 * No method in this class assigns it, so the server is always set to the binary XML protocol.
	 */
	private boolean m_bIsBinaryXMLProtocol = true;
	/**
	 * Empty by default; passed to the server only when it is first built.
	 */
	private String m_firewallProtocol = "";
	/**
	 * Set only by the protected constructor; getResponse reads its wait time and interaction name.
	 */
	private CoreActivationSpec m_activationSpec;
	    

    /**
     * Leaves every connection setting at its field default, so callers fill them in through the
     * setters before connecting.
     */
    protected CoreEventConnection(CoreLogger logger, CoreActivationSpec act)
    {
        m_attuLogger = logger;
        m_activationSpec = act;
    }

	/**
	 * Sets the connection settings directly, bypassing the setters' handling (for example, no
	 * workspace fallback); the default port and activation spec stay null.
	 */
	public CoreEventConnection(String eisName, String workspaceName, 
									String username, String password,
                                    String serverName, String port, int connectTimeout,
                                    int idleTimeout,  CoreLogger attuLogger)
	{
		m_eisName = eisName;
		m_workspaceName = workspaceName;
		m_username = username;
		m_password = password;
		m_serverName = serverName;
		m_port = port;
		m_connectTimeout = connectTimeout;
        m_idleTimeout = idleTimeout;
		
		m_attuLogger = attuLogger;          
	}
	
	public void setLogger(CoreLogger attuLogger)
	{
		m_attuLogger = attuLogger;
	}
	
	/**
	 * The value only takes effect when passed to the AcpServer constructor, so a change after the
	 * server exists has no effect on it.
	 */
	public void setCompression(String compression)
	{
        if (m_attuLogger.canLogDebug()){
            m_attuLogger.logDebug(this,"setCompression(): Enter. compression = "+compression);
            m_attuLogger.logDebug(this,"setCompression(): Exit.");
        }
        m_compression = compression;
    }
	
    public void createPhysicalConnection() throws ResourceException
    {
        m_attuLogger.logDebug(this,"createPhysicalConnection(): Enter");
		// The server is built once; later calls skip this block, reusing the same server and
		// connect verb, and only reconnect.
		if(m_server == null)
		{
			m_server = new AcpServer(null, m_attuLogger, m_compression);
			// A null m_useNamespace leaves the server's own namespace setting untouched.
			if(m_useNamespace != null)
			{
				if(m_useNamespace.equalsIgnoreCase("true"))
					m_server.setUseNamespace(true);
				else
					m_server.setUseNamespace(false);
			}
			m_server.setBinaryXMLProtocol(m_bIsBinaryXMLProtocol);
			m_server.setEncryptInfo( m_encProtocol, m_encKeyName, m_encKeyValue);
			m_server.setEisName(m_eisName);
			m_server.setFirewallProtocol(m_firewallProtocol);
                        m_server.setIsEventServer();
			// The base getNewAcpVerbConnect returns null, so a subclass must override it for the
			// idle timeout to be set on the next line.
			m_verbConnect = getNewAcpVerbConnect();
			m_verbConnect.setPersistentConnectionIdleTimeout( m_idleTimeout);				
		}
	
		//Use the configured port, or the default port if none was set
		Integer iPort;
        // With m_port "" and m_defaultPort "2551" this connects to 2551; with m_port "3000" the
        // default is ignored. If both are null, Integer.valueOf throws NumberFormatException
        // before any connect.
        if (m_port == null || m_port.length() == 0)
		    iPort = Integer.valueOf(m_defaultPort);
		else
		    iPort = Integer.valueOf(m_port);
		// Connect to dispatcher
		m_server.connect(m_serverName, iPort.intValue(), m_verbConnect);
		// The connect verb's response carries the connection id the dispatcher assigned, which the
		// set-connection verb below needs.
		String connId = ((AcpVerbConnectResp)m_verbConnect.getResponseObj()).GetConnectionId();

		AcpVerbSetConnection setconnections = new AcpVerbSetConnection(connId, m_verbConnect.getAdapter());
 			 
		// Uses the connect timeout current at this call, so a setConnectTimeout made after the
		// server exists still applies on the next connect.
		setconnections.setTimeOut(m_connectTimeout);
		// The set-connection verb is registered on the server, not sent from this method.
		m_server.setFirstObject(setconnections);
		m_attuLogger.logDebug(this,"createPhysicalConnection(): Exit");
    }//CreatePhysicalConnection

	/**
	 * Hook for subclasses to supply the connect verb used by createPhysicalConnection.
	 */
	protected AcpVerbConnect getNewAcpVerbConnect()
		throws ResourceException
	{
		//Subclasses supply the connect verb
		return null;
	}	

    /**
     * Get events from dispatcher.
     * Returns the events as a DOM element if retrieveAsDom is set, otherwise as a vector.
     */
    public Object getEvents(String event, int waitTime, boolean retrieveAsDom, int maxEvents) 
        throws ResourceException
    {
        m_attuLogger.logDebug(this,"getEvents(): Enter");
        // The query is encoded into a fresh "getEvents" element, which becomes the record of an
        // execute verb.
        AcpVerbGetEvents getEvents = new AcpVerbGetEvents(event, waitTime, maxEvents);
        Document doc = AcpHelpers.newDomDocument();
        Element elm = doc.createElement("getEvents");
        doc.appendChild(elm);
        // encode query into query document
        getEvents.EncodeMyself(elm);
        // The execute timeout is 60 plus the requested wait, so a wait of 30 gives 90, leaving
        // margin over the time the dispatcher may wait for events.
        AcpVerbExecute sync = new AcpVerbExecute("getEvents", InteractionSpec.SYNC_SEND_RECEIVE,  60 + waitTime, elm);

        // In SYNC_SEND_RECEIVE mode the reply is read from the verb's response object once
        // sendObject returns.
        m_server.sendObject(sync);
        
        // decode events from query response document
        Element resp = ((AcpVerbExecResponse)sync.getResponseObj()).getRecordDom();
        
		// The decoder is told the requested event and EIS name before it decodes the returned
		// record.
		AcpVerbGetEventsResponse response = new AcpVerbGetEventsResponse();
		response.setEventRequested(event);
        response.setAdapterName(m_eisName);
        response.DecodeMyself(resp);   
        
		// retrieveAsDom chooses between the decoded DOM element and the vector form of the same
		// events.
		Object retVal = retrieveAsDom ? (Object)response.getEventsDom(): 
			(Object)response.getEventsVector();
        m_attuLogger.logDebug(this,"getEvents(): Exit");
        return retVal;

    }//getEvents

    /**
     * Executes the activation spec's interaction with the given record.
     */
	public Element getResponse(Element record) throws ResourceException
	{
	    m_attuLogger.logDebug(this,"getResponse(): Enter");
	     
        // Uses the same 60-plus-wait rule as getEvents: a spec wait time of 0 gives a timeout of
        // 60.
        int timeout = m_activationSpec.getWaitTimeInt();
        String interactionSpecName = m_activationSpec.getInteractionName();
        AcpVerbExecute sync = new  AcpVerbExecute(interactionSpecName,InteractionSpec.SYNC_SEND_RECEIVE,60 + timeout,record);
        m_server.sendObject(sync);
        Element retVal = ((AcpVerbExecResponse)sync.getResponseObj()).getRecordDom();
        m_attuLogger.logDebug(this,"getResponse(): Exit");

		return retVal;
	}
	 
	/**
	 * Destroys the connection on garbage collection if it was never destroyed; an exception from
	 * destroy propagates out of finalize.
	 */
	protected void finalize()  throws java.lang.Throwable
	{
        m_attuLogger.logDebug(this,"finalize(): Exit");
		if (m_isOpened){
			destroy();
		}
        m_attuLogger.logDebug(this,"finalize(): Enter");
		
	}

	/*
	 * Destroy the connection.
	 */
	public void destroy() throws ResourceException {
        m_attuLogger.logDebug(this,"destroy(): Enter");

		// A second destroy, or finalize after destroy, returns here without touching the server.
		if (m_isOpened == false) {
			return;
		}
		// Cleared before any sending, so a failed disconnect is not retried by a later destroy or
		// by finalize.
		m_isOpened = false;
		// When the server reports it was disconnected under a transaction, no disconnect verb is
		// sent; only the transaction flag is cleared before closing.
		if (m_server.isDisconnectedUnderTransaction() == true) {
			m_server.setIsUnderEventTransaction(false);
		}
		else {	
			AcpVerbDisconnect disConn = new AcpVerbDisconnect();        
			try {
				m_server.sendObject(disConn);
			} catch (ResourceException e) {
				m_server.close();
				throw e;
			}
		}
		m_server.close();
        m_attuLogger.logDebug(this,"destroy(): Exit");

	}
	
	/**
	 * Closes the Physical Connection
	 */
	public void close()
	{
        m_attuLogger.logDebug(this,"close(): Enter");
		m_server.close();
        m_attuLogger.logDebug(this,"close(): Exit");
	}
	 
	public void setLogWriter(PrintWriter out) throws ResourceException {
        m_attuLogger.logDebug(this,"setLogWriter(): Enter");
		m_logWriter = out;
        m_attuLogger.logDebug(this,"setLogWriter(): Exit");
	}

	/**
	 * Returns null before createPhysicalConnection has run.
	 */
	public AcpServer getServer() 
    {
        if (m_attuLogger.canLogDebug()){
            m_attuLogger.logDebug(this,"getServer(): Enter");
            m_attuLogger.logDebug(this,"getServer(): Exit. Server = "+m_server);
        }
		return m_server;
	}
	public void setCoreLogger(CoreLogger logger) 
    {
		m_attuLogger = logger;
	}
	
	/**
	 * Used only when no explicit port is set at connect time.
	 */
	public void setDefaultPort(String port) 
	{
        if (m_attuLogger.canLogDebug()){
            m_attuLogger.logDebug(this,"setDefaultPort(): Enter. Default Port = "+port);
        }
		m_defaultPort = port;
        m_attuLogger.logDebug(this,"setDefaultPort(): Exit");
	}

	/**
	 * Returns whatever getEmptyConnectionMd yields, which is null unless a subclass overrides it.
	 */
	public ConnectionMetaData getMetaData() throws ResourceException {
		m_attuLogger.logDebug(this,"getMetaData(): Enter");
		ConnectionMetaData metaData = getEmptyConnectionMd(this, m_attuLogger);
		m_attuLogger.logDebug(this,"getMetaData(): Exit");
		return metaData ;
	}

	/**
	 * Hook for subclasses; this version supplies no metadata.
	 */
	protected ConnectionMetaData getEmptyConnectionMd(CoreEventConnection connection, CoreLogger attuLogger) throws ResourceException {
		//No connection metadata is provided here
		m_attuLogger.logDebug(this,"getEmptyConnectionMd(): Enter");
		m_attuLogger.logDebug(this,"getEmptyConnectionMd(): Exit. ConnectionMetaData = null");
		return null;
	}
	
	/**
	 * sets the value of the serverName property
	 */
	public void setServerName( String serverName ) {
        if (m_attuLogger.canLogDebug()){
            m_attuLogger.logDebug(this,"setServerName(): Enter. serverName = "+serverName);
        }
		m_serverName = serverName;
        m_attuLogger.logDebug(this,"setServerName(): Exit");
	}

	/**
	 * returns the value of the serverName property
	 */
	public String getServerName() {
        if (m_attuLogger.canLogDebug()){
            m_attuLogger.logDebug(this,"getServerName(): Enter.");
            m_attuLogger.logDebug(this,"getServerName(): Exit. Server name = "+m_serverName);
        }
		return m_serverName;
	}

	/**
	 * sets the workspace name
	 */
	public void setWorkspace( String workspaceName ) {
        if (m_attuLogger.canLogDebug()){
            m_attuLogger.logDebug(this,"setWorkspace(): Enter. workspace = "+workspaceName);
        }
		// Null or empty input falls back to "Navigator", so this setter never leaves the workspace
		// empty.
		if( workspaceName != null && workspaceName.length() != 0 ) {
			m_workspaceName = workspaceName;
		} else {
			m_workspaceName = "Navigator";	// Set to Navigator if workspace was not set
		}
		m_attuLogger.logDebug(this,"setWorkspace(): Exit");
	}
	
	public String getWorkspace() {
        if (m_attuLogger.canLogDebug())
        {
            m_attuLogger.logDebug(this,"getWorkspaceName(): Enter.");
            m_attuLogger.logDebug(this,"getWorkspaceName(): Exit. Workspace name = "+m_workspaceName);
        }
		return m_workspaceName;
	}
	
	/**
	 * Delegates to getWorkspace, so both names return the same value and log the same lines.
	 */
	public String getWorkspaceName()
	{
	    return this.getWorkspace();
	}
	
 	public String getEisName() 
    {
        if (m_attuLogger.canLogDebug())
        {
            m_attuLogger.logDebug(this,"getEisName(): Enter.");
            m_attuLogger.logDebug(this,"getEisName(): Exit. Eis name = "+m_eisName);
        }
		return m_eisName;
	}
	public void setEisName(String eisName) 
    {
        if (m_attuLogger.canLogDebug())
        {
            m_attuLogger.logDebug(this,"setEisName(): Enter. EIS NAme = "+eisName);
        }
        m_eisName = eisName;
        m_attuLogger.logDebug(this,"setEisName(): Exit");
	}

    /**
     * Sends a ping verb through the server and casts its response, which the connection must be
     * created to receive.
     */
    public AcpVerbPingResponse ping() throws ResourceException{
        m_attuLogger.logDebug(this,"ping(): Enter");

        AcpVerbPing pingVerb = new AcpVerbPing();
        m_server.sendObject(pingVerb);
        AcpVerbPingResponse response = (AcpVerbPingResponse)pingVerb.getResponseObj();
        if (m_attuLogger.canLogDebug()){
            m_attuLogger.logDebug(this,"ping(): Ping Response: "+response.toString());
            m_attuLogger.logDebug(this,"ping(): Exit");
        }
        return response;
    }
    
    /**
     * Encodes the interaction and entity names into a "resetContext" record and sends it through
     * the server.
     */
    public void resetContext(String interactionSpecName, String entityName) throws ResourceException{
        if (m_attuLogger.canLogDebug()){
            m_attuLogger.logDebug(this,"resetContext(): Enter. interactionName = " + interactionSpecName + ", context = " + entityName);
        }

        // create parent container
        Document doc = AcpHelpers.newDomDocument();
        Element record = doc.createElement("resetContext");
        doc.appendChild(record);

        // Add the reset context parameters
        new AcpVerbResetContext(interactionSpecName, entityName).EncodeMyself(record);

        // SYNC_SEND with a timeout of 0 sends the record without reading any reply, so nothing is
        // returned to the caller.
        AcpVerbExecute sync = new  AcpVerbExecute("resetContext",InteractionSpec.SYNC_SEND,0,record);
        getServer().sendObject(sync);
        m_attuLogger.logDebug(this,"resetContext(): Exit");
    }
    
    /**
     * Reports false before the server exists; otherwise it asks the server.
     */
    public boolean isConnected()
    {
        m_attuLogger.logDebug(this,"isConnected(): Enter.");
        boolean isConnected = false; 
        
        AcpServer server = this.getServer();
        if (server != null){isConnected =  server.isConnected();}
        
        if (m_attuLogger.canLogDebug())
            m_attuLogger.logDebug(this,"isConnected(): Exit. isConnected = "+isConnected);

        return isConnected;
    }
    
    /**
     * Read only when createPhysicalConnection first builds the server.
     */
    public void setUseNamespace(String useNamespace)
    {
		m_useNamespace = useNamespace;
	}
	public String getUseNamespace()
    {	return m_useNamespace;}
	
	
	public void setNetworkXMLProtocol(String networkXMLProtocol)
	throws ResourceException
	{
		if (m_attuLogger.canLogDebug())
				m_attuLogger.logDebug(this,"setNetworkXMLProtocol(): Enter. NetworkXMLProtocol = "+networkXMLProtocol);        
		m_attuLogger.logDebug(this,"setNetworkXMLProtocol(): Exit.");
		
	}
	public String getNetworkXMLProtocol()
	{
		m_attuLogger.logDebug(this,"getNetworkXMLProtocol(): Enter.");
		
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"getNetworkXMLProtocol(): Exit. NetworkXMLProtocol = "+m_sNetworkXMLProtocol);
		
		return m_sNetworkXMLProtocol;
	}

    /**
     * Like the key name and value, this only reaches the server when it is first built.
     */
    public void setEncryptionProtocol(String encryptionProtocol)
    {
        if (m_attuLogger.canLogDebug())
            m_attuLogger.logDebug(this,"setEncryptionProtocol(): Enter. encProtocol = "+encryptionProtocol);
        m_encProtocol = encryptionProtocol;
        m_attuLogger.logDebug(this,"setEncryptionProtocol(): Exit");
    }

    public void setEncryptionKeyName(String encKeyName)
    {
        m_attuLogger.logDebug(this,"setEncryptionKeyName(): Enter.");
        m_encKeyName = encKeyName;
        m_attuLogger.logDebug(this,"setEncryptionKeyName(): Exit.");
    }
    
    public void setEncryptionKeyValue(String encKeyValue)
    {
        m_attuLogger.logDebug(this,"setEncryptionKeyName(): Enter.");
        m_encKeyValue = encKeyValue;
        m_attuLogger.logDebug(this,"setEncryptionKeyName(): Exit.");
    }

    public String getEncryptionKeyName()
    {
        String retVal = m_encKeyName;
        m_attuLogger.logDebug(this,"getEncryptionKeyName(): Enter.");
        m_attuLogger.logDebug(this,"getEncryptionKeyName(): Exit.");
        return retVal;
    }

    public String getEncryptionKeyValue()
    {
        String retVal = m_encKeyValue;
        m_attuLogger.logDebug(this,"getEncryptionKeyValue(): Enter.");
        m_attuLogger.logDebug(this,"getEncryptionKeyValue(): Exit.");
        return retVal;
    }

    public String getEncryptionProtocol()
    {
        String retVal = m_encProtocol;
        m_attuLogger.logDebug(this,"getEncryptionProtocol(): Enter.");
        m_attuLogger.logDebug(this,"getEncryptionProtocol(): Exit.");
        return retVal;
    }
  
    public void setPassword(String password)
    {
        m_attuLogger.logDebug(this,"setPassword(): Enter.");
        m_password = password;
        m_attuLogger.logDebug(this,"setPassword(): Exit.");
    }

    public String getPassword()
    { 
        m_attuLogger.logDebug(this,"getPassword(): Enter");
        m_attuLogger.logDebug(this,"getPassword(): Exit.");
        return m_password;
    }
    
    /**
     * Takes precedence over the default port on the next connect whenever it is non-empty.
     */
    public void setPortNumber(String portNumber)
    {
        if (m_attuLogger.canLogDebug())
            m_attuLogger.logDebug(this,"setPortNumber(): Enter. portNumber = "+portNumber);
        m_port = portNumber;
        m_attuLogger.logDebug(this,"setPortNumber(): Exit");
    }
    
    public String getPortNumber()
    { 
        m_attuLogger.logDebug(this,"getPortNumber(): Enter");

        m_attuLogger.logDebug(this,"getPortNumber(): Exit. portNumber = "+m_port);
        return m_port;
    }
    
    public void setUserName(String userName)
    {
        if (m_attuLogger.canLogDebug())
            m_attuLogger.logDebug(this,"setUserName(): Enter. userName = "+userName);
        m_username = userName;
        m_attuLogger.logDebug(this,"setUserName(): Exit");
    }
    
    public String getUserName()
    { 
        m_attuLogger.logDebug(this,"getUserName(): Enter");
        if (m_attuLogger.canLogDebug())
            m_attuLogger.logDebug(this,"getUserName(): Exit. userName = "+m_username);
        return m_username;
    }
    
    /**
     * Null or empty input leaves the timeout unchanged. "45" sets it to 45; "abc" fails to parse,
     * logs warning JCA0058W with the kept value, and leaves the old timeout.
     */
    public void setConnectTimeout(String timeOut)
    {
        if (m_attuLogger.canLogDebug())
            m_attuLogger.logDebug(this,"setConnectTimeout(): Enter. timeOut = "+timeOut);
        if (timeOut == null || timeOut.length() == 0)
        {
            m_attuLogger.logDebug(this,"setConnectTimeout(): Exit");
        }
        else
        {
            try {
                m_connectTimeout = new Integer(timeOut).intValue();
            } catch (Exception e) {
                m_attuLogger.logWarning(this, ErrorMessage.getErrorMessage("JCA0058W", "setConnectTimeout", timeOut, new Integer(m_connectTimeout)));
            }
            m_attuLogger.logDebug(this,"setConnectTimeout(): Exit");
        }
    }
    
    public String getConnectTimeout()
    { 
        if (m_attuLogger.canLogDebug())
            m_attuLogger.logDebug(this,"getConnectTimeout(): Enter.");

        // Returns the integer timeout as text, for example 45 becomes "45".
        String retVal = new Integer(m_connectTimeout).toString();
        if (m_attuLogger.canLogDebug())
            m_attuLogger.logDebug(this,"getConnectTimeout(): Exit. timeOut = "+retVal);
        return retVal;
    }

    public int getConnectTimeoutInt()
    { 
        m_attuLogger.logDebug(this,"getConnectTimeoutInt(): Enter");

        int retVal = m_connectTimeout;
        m_attuLogger.logDebug(this,"getConnectTimeoutInt(): Exit");
        return retVal;
    }
    
    /**
     * Parses like setConnectTimeout, but the value is only passed to the connect verb when the
     * server is first created.
     */
    public void setIdleTimeout(String timeOut)
    {
        if (m_attuLogger.canLogDebug())
            m_attuLogger.logDebug(this,"setIdleTimeout(): Enter. timeOut = "+timeOut);
        if (timeOut == null || timeOut.length() == 0)
        {
            m_attuLogger.logDebug(this,"setIdleTimeout(): Exit");
        }
        else
        {
            try {
                m_idleTimeout = new Integer(timeOut).intValue();
            } catch (Exception e) {
                m_attuLogger.logWarning(this, ErrorMessage.getErrorMessage("JCA0058W", "setIdleTimeout", timeOut, new Integer(m_idleTimeout)));
            }
            m_attuLogger.logDebug(this,"setIdleTimeout(): Exit");
        }
    }
    
    public String getIdleTimeout()
    { 
        if (m_attuLogger.canLogDebug())
            m_attuLogger.logDebug(this,"getIdleTimeout(): Enter.");

        String retVal = new Integer(m_idleTimeout).toString();
        if (m_attuLogger.canLogDebug())
            m_attuLogger.logDebug(this,"getIdleTimeout(): Exit. timeOut = "+retVal);
        return retVal;
    }

    public int getIdleTimeoutInt()
    { 
        m_attuLogger.logDebug(this,"getIdleTimeoutInt(): Enter");

        int retVal = m_idleTimeout;
        m_attuLogger.logDebug(this,"getIdleTimeoutInt(): Exit");
        return retVal;
    }

    /**
     * Passed to the server only when createPhysicalConnection first builds it.
     */
    public void setFirewallProtocol(String protocol)
    {
        if (m_attuLogger.canLogDebug())
            m_attuLogger.logDebug(this,"setFirewallProtocol(): Enter. protocol = "+protocol);
        m_firewallProtocol = protocol;
        m_attuLogger.logDebug(this,"setFirewallProtocol(): Exit");
    }
    
    public String getFirewallProtocol()
    { 
        m_attuLogger.logDebug(this,"getFirewallProtocol(): Enter");
        m_attuLogger.logDebug(this,"getFirewallProtocol(): Exit");
        return m_firewallProtocol;
    }
}
