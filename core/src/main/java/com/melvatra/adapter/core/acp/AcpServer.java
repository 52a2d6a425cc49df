package com.melvatra.adapter.core.acp;

import com.melvatra.adapter.core.CoreDOMWriter;
import com.melvatra.adapter.core.CoreInteractionSpec;
import com.melvatra.adapter.core.CoreLogger;
import com.melvatra.adapter.core.CoreManagedCon;
import com.melvatra.adapter.core.CoreManagedConUtils;
import com.melvatra.adapter.core.CoreTrHandle;
import com.melvatra.adapter.core.encrypt.XmsgEnc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ListIterator;
import java.util.Vector;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One client connection to the server. Verb objects are queued, sent together in a binary framed
 * message, and each reply is attached to the object that asked for it.
 */
public class AcpServer{

    private ManagedConnection m_mc = null;
    private AcpSocket m_socket = null;
    private OutputStream m_writer = null;
    private InputStream m_reader = null;
    private String m_host;
    private int m_redirect_port = 0;
    private int m_port;
    private boolean isConnectionFailureMessagePrinted = false;
    private boolean m_isUnderConnectInWait = false;
    private boolean m_isUnderReconnect = false;
    private boolean m_bReconnectDone = false;
    private boolean m_bIsConnected = false;
    private boolean m_bIsSocketOpened = false;
    /**
     * The batch for the next send. When a first object exists, it sits at index 0.
     */
    private Vector m_objects = null; //ACPBase
    /**
     * Objects queued while the socket is closed. They move into m_objects on a send after
     * reconnecting.
     */
    private Vector m_preConnectedObjects = null; //ACPBase
    private AcpBase m_firstObject = null;
    private AcpVerbConnect m_verbConnect = null;
    private transient Vector serverTransactions = new Vector();	//CoreTrHandle
    private boolean m_nonPersistConn = false;
    private boolean m_nonKeepAlive = false;
    private String m_firewallProtocol = "";
    private XmsgEnc m_msgEnc = null;
    private XmsgEnc m_TmpMsgEnc = null;
    /**
     * Timeout of the last Execute, in seconds. Comparing it with TIMEOUT_SEND_NO_WAIT decides
     * whether a reply is read.
     */
    private int m_iExecuteTimeout = 60;
    protected CoreLogger m_attuLogger = null;
    private boolean m_isDisconnectedUnderTransaction = false;
    private boolean m_isUnderEventTransaction = false;
    private boolean m_isEventServer = false;
    private boolean m_useNamespace = false;
    private String m_eisName = "";
    private boolean m_duplicateObject = false;

    //binary protocol fields
    private int m_iRequestHeaderLength = 0;
    private int m_iRequestXMLLength = 0;
    /**
     * 19 bytes fits the largest header built here, the start header. BACX headers use the first
     * 13.
     */
    private byte[] m_requestHeader = new byte[19];
    private int m_iResponseHeaderLength;
    private int m_iResponseXMLLength = 0;
    private byte m_responseBody[];
    private byte[] m_responseBuffer = new byte[0]; 
    /**
     * 8 bytes covers magic and total length. Later header parts of 4, 6 or 8 bytes reuse this
     * array from index 0.
     */
    private byte[] m_responseHeader = new byte[8];
    private byte[] m_sendBuffer = new byte[0];
    private int m_iTimeout = 0;
    private boolean m_isSessionKeyRecieved = false;
    private boolean m_binaryErrorMsg = false;
    private boolean m_isEncryptedMode = false;
    private boolean m_startedMsg = false;
    private XmsgEnc m_binaryMsgEnc = null;
    
    //Converters
    private AcpXmlsOutputConverter m_xmlsOutputConverter;
    private AcpXmlsInputConverter m_xmlsInputConverter;

    //Constants
    //static
    private static final int NV_XML_BINARY_MAGIC         =   1502176302;
    private static final int NV_XML_BINARY_START_MSG     = 1;
    private static final int NV_XML_BINARY_STARTED_MSG   = 2;
    private static final int NV_XML_BINARY_PROTOCOL_ERROR_MSG = 3;
    private static final int NV_XML_BINARY_ENCRYPT_MSG   = 4;
    private static final int NV_XML_BINARY_ENCRYPTED_MSG = 5;
    private static final int NV_XML_BINARY_BACX_MSG      = 6;
    private static final int NV_XML_BINARY_ENCRYPTED_BACX_MSG = 7;
    private static final int NV_XML_BINARY_START_MSG_FLAG = 0;
    private static final int NV_XML_BINARY_PROTOCOL_VERSION = 1;
    private static final int IRPC_BACX_START_MSG_FLAGS_SESSION_ENCRYPTED  = 0x1;	//session is encrypted
    private static final String NV_XML_BINARY_DEFAULT_KEY_NAME = "default";		//Default key name to use for binary session
    private static final String NV_XML_BINARY_DEFAULT_ENCRYPT_PROTOCOL = "RC4";	//Default encryption protocol to use for encryption
    private static final String RIGHT_BRACES = "}";
	private static final String LEFT_BRACES = "{";

    //default binary session key (placeholder value)
    private static final byte[] NV_XML_BINARY_DEFAULT_KEY_VAL = {(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};

    /*
     * Constructor
     */
    public AcpServer(ManagedConnection mc, CoreLogger logger, String name) {
        m_mc = mc;
        m_objects  	 	  = new Vector(5);
        m_preConnectedObjects = new Vector(5);
        m_attuLogger = logger;

        //binary protocol initializations

        //"Magic"
        m_requestHeader[0] = 'Y';
        m_requestHeader[1] = (byte) 0x89;
        m_requestHeader[2] = (byte) 'd';
        m_requestHeader[3] = '.';

        //converters
        m_xmlsOutputConverter = new AcpXmlsOutputConverter(2048, m_attuLogger);
        // m_useNamespace is still false at this point. setUseNamespace updates the converter
        // later.
        m_xmlsInputConverter  = new AcpXmlsInputConverter(m_useNamespace, m_attuLogger);
    }

    /** 
     * @return is m_bIsConnected
     */
    public boolean isConnected(){

        return this.m_bIsConnected;
    }
    
    /**
     * Returns false on any exception. By then m_msgEnc may already hold the new encryptor.
     */
    public boolean setEncryptInfo(String encProtocol, String encKeyName, String encKeyValue)
    {
        m_attuLogger.logDebug(this, "setEncryptInfo encProtocol = "+encProtocol+" encKeyName = "+encKeyName);
        
        try 
        {
            m_msgEnc = new XmsgEnc(encProtocol);
            setBinaryKeyValue(encKeyValue);
            m_msgEnc.setKeyName(encKeyName);
                        
        } catch (Exception e) 
        {
            return false;
        }
        
        return true;
    }
    
	private void setBinaryKeyValue(String encKeyValue) throws UnsupportedEncodingException
	{
	    // The text between the braces goes to Utils.hexToByte, so "{0A1B}" passes "0A1B". Any
	    // other value is used as its UTF-8 bytes.
	    if(encKeyValue.startsWith(LEFT_BRACES) && encKeyValue.endsWith(RIGHT_BRACES))
	    {
	        byte[] keyValue = Utils.hexToByte(encKeyValue.substring(1, encKeyValue.length() - 1));
            m_msgEnc.setBinaryKey(keyValue);
	    }
	    else
	    {
            m_msgEnc.setBinaryKey(encKeyValue.getBytes("UTF8"));
	    }
	}

    /**
     * connect to host if needed
     * Inits streams, pass first message and get response
     * 
     * @param p_host
     * @param p_port
     * @param p_firstObj
     * @throws ResourceException
     */
    public void connect(String p_host, int p_port, AcpBase p_firstObj) 
    		throws ResourceException {
                
        String    respAddr      =  null;
        
        // Does nothing when already connected, even if the host or port differ.
        if(m_bIsConnected)
        {
        	return;
        }
        
        if(p_firstObj instanceof AcpVerbConnect)
        {
            m_verbConnect = (AcpVerbConnect)p_firstObj;
        }
        
        int connId = -1;
        if (m_mc != null)
        {
            connId = ((CoreManagedConUtils)m_mc).getCurrentConnectionIndex();
        }
        
        try {
            m_port = p_port;
            m_host = p_host;

            openSocket(p_host, p_port);

            // Sending the first object may raise a redirect carrying "host:port". Null means the
            // current socket is kept as it is.
            respAddr = getRedirectedAddr(p_firstObj);

            //now "m_verbConnect" is connected
            if(respAddr != null){

                // The last colon splits host from port, so "srv1:2551" gives host "srv1" and port
                // 2551.
                int portIndex = respAddr.lastIndexOf(":");

                if(portIndex == -1){
                    throw new ResourceAdapterInternalException(ErrorMessage.getErrorMessage("JCA0004E",
                                    respAddr, getServerLocation()));
                }

                int portNum = -1;
                try{
                    portNum = (new Integer(respAddr.substring(portIndex+1))).intValue();
                }catch(Exception e){
                    throw new ResourceAdapterInternalException(ErrorMessage.getErrorMessage("JCA0004E",
                                    respAddr, getServerLocation()));
                }

                String hostName = null;
                // With fixedNat, the original host is kept and only the port is taken from the
                // redirect.
                if((m_firewallProtocol != null) && (m_firewallProtocol.equalsIgnoreCase("fixedNat"))){
                    m_attuLogger.logDebug(this, "using fixedNat protocol");
                    hostName = p_host;
                }else{
                    hostName = respAddr.substring(0, portIndex);
                }

                closeSocket();
                m_redirect_port = portNum;
                //get to attuServer port number
                openSocket(hostName, portNum);
                
                // After a normal redirect the first object is sent again on the new socket. Under
                // reconnect or non keep alive, the whole queue is flushed instead.
                if (m_isUnderReconnect == false && m_nonKeepAlive == false)
                    sendObject(p_firstObj);
                else
                    sendObjectsNow();
            }
                        
            m_bIsConnected = true;
            isConnectionFailureMessagePrinted = false;

            //connected:
            if((m_isUnderReconnect == false) && (m_isUnderConnectInWait == false))
            {
                String logMessage = null;
                if(respAddr != null)
                	logMessage = ErrorMessage.getErrorMessage("JCA0002I",
                                                      getServerLocation(), respAddr, new Integer(connId), new Integer(Thread.activeCount()), m_verbConnect.getAdapter());
            	else
                	logMessage = ErrorMessage.getErrorMessage("JCA0112I", getServerLocation(), new Integer(connId), new Integer(Thread.activeCount()));    
                if (m_isEventServer)
                    m_attuLogger.logStatus(logMessage);
                else
                	m_attuLogger.logDebug(this, logMessage);
            }
            //else sending message even if m_isUnderReconnect is true.
            else if(respAddr != null)
                    m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0003I",
                                              getServerLocation(), respAddr, new Integer(connId),new Integer(Thread.activeCount()),m_verbConnect.getAdapter()));
            else
                m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0157I",
            		getServerLocation(), new Integer(connId), new Integer(Thread.activeCount())));
                    
        }
        catch(Exception exp){
        	Exception e = exp;
            // The failure is logged once. The flag is reset only by a later successful connect.
            if(!isConnectionFailureMessagePrinted){
                if(respAddr != null)
                    m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0005E",
                                              getServerLocation(), respAddr, new Integer(connId),new Integer(Thread.activeCount()),m_verbConnect.getAdapter()));
                else
                    m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0158E",
                    		getServerLocation(), new Integer(connId),new Integer(Thread.activeCount())));
            }
            isConnectionFailureMessagePrinted = true;

            // Interrupted I/O becomes a timeout, Acx exceptions are rethrown unchanged, and
            // anything else is wrapped as a reconnect or connect failure.
            if(e instanceof InterruptedIOException){
                e = new AcxTimeoutException(e);
            }else
                    if(e instanceof AcxCommException){

                    }else
                        if(e instanceof AcxException){

                        }else{
                            String errMsg = null;
                            if(respAddr != null)
                                errMsg = ErrorMessage.getErrorMessage("JCA0006E", getServerLocation(),
                                                       respAddr, m_verbConnect.getAdapter());
                            else
                                errMsg = ErrorMessage.getErrorMessage("JCA0159E", getServerLocation());

                            if(m_isUnderReconnect) 
                            e = new AcxReconnectException(errMsg);
                            else 
                            e = new AcxConnectException(errMsg);
                        }

            //report the error only if failure isn't because of reconnect
            if(!m_isUnderReconnect  && m_mc != null) 
                ((CoreManagedConUtils)m_mc).onError(e);
            
            throw (ResourceException)e;
        }

    }

    public void setFirstObject(AcpBase setConnectionObj){

        m_firstObject = setConnectionObj;
    }

    public AcpBase getFirstObject(){

        return m_firstObject;
    }

    public void setNonPersistConn(boolean isNonPersistConn){

        m_nonPersistConn = isNonPersistConn;
    }

    public boolean getNonPersistConn(){
        return m_nonPersistConn;
    }

    public void setFirewallProtocol(String protocol){

        m_firewallProtocol = protocol;
    }

    public void setNonKeepAlive(){

        m_nonKeepAlive = true;
    }

    public boolean getNonKeepAlive(){

        return m_nonKeepAlive;
    }

    /**
     * Connect to the host if desired, and add the object to the objects vector
     * @param objPtr
     * @throws ResourceException
     */
    public void sendObject(AcpBase objPtr)
    	throws ResourceException {
        
        // Clean and Disconnect bypass the open-state check, so they are not rejected by
        // verifyOpenState.
        if (m_mc != null && !(objPtr instanceof AcpVerbClean) && !(objPtr instanceof AcpVerbDisconnect))
            ((CoreManagedConUtils)m_mc).verifyOpenState();
        
        // Clears any earlier reply so this object carries only the reply from this round.
        objPtr.setResponseObj(null);
        
        // If there is no connection and we are running in non keep alive mode:
        // (1.a) If we send "CLEAN" and "DISCONNECT" verbs in the non persistent connection
        //     we don't create a connection (ERPs would see an open and close for every disassociation)
        //     but let the dissociation clean up the resources on the client side if you work with non persist connection
        // (1.b) Connect to the server, send this object and disconnect (auto-close).
        if (!m_bIsConnected && m_nonKeepAlive)
        {
            if (m_nonPersistConn && (objPtr instanceof AcpVerbClean || objPtr instanceof AcpVerbDisconnect))
            	return;
            
            if (m_objects.isEmpty() && m_firstObject != null)
                m_objects.add(m_firstObject);
            m_objects.add(objPtr);
            try {
                connect(m_host, m_port, m_firstObject);
            } finally {
                close();
                // In non persistent mode the encryptor is swapped for a clone after each short
                // connection.
                if(m_nonPersistConn && m_msgEnc != null) {
                    m_msgEnc = (XmsgEnc)m_msgEnc.clone();
                }
            }
            return;
        }
    	
        // With the socket closed, the object is normally parked in m_preConnectedObjects and sent
        // by a later call after reconnecting.
        if (!m_bIsSocketOpened)
        {
        	// The logic is as follows:
            // If socket is not open - go on only if in the middle of event transaction or under reconnect
            // if in reconect we are going to call sendObjectsNow and for this we should have a socket - go on and open/init before
            if (!m_isUnderEventTransaction && !m_isUnderReconnect)
            {
                m_preConnectedObjects.add(objPtr);
                m_attuLogger.logDebug(this, "sendObject(): m_bIsSocketOpened is false - return");
                return;
            }
            else if (m_objects.isEmpty() && m_firstObject == null)
            {
                // In case of event transaction saved the object (clone) in the preconnected vector to return response
                // Don't forget to delete it from preconnected vector when you copy the objects to m_objects
                // In case of duplication connect --> setconnection --> register the connect object
                m_duplicateObject = true;
                m_preConnectedObjects.add(objPtr);
            }
        }
    	//if we decide to delay the connecting (send objects later)
        if(m_objects.isEmpty() && m_firstObject != null)
            m_objects.add(m_firstObject);

        // Parked objects move after the first object and before objPtr, but only once reconnecting
        // or connected.
        if(m_preConnectedObjects.isEmpty() == false && (m_isUnderReconnect || m_bIsConnected))
        {
            //connection was dropped (and recreated)
            m_objects.addAll(m_preConnectedObjects);
            m_preConnectedObjects.clear();
        }

        //save this object in
        m_objects.add(objPtr);
        
        // The flag is cleared before the flush, so a socket failure inside it starts a fresh
        // reConnect instead of failing with AcxReconnectException.
        if (m_isUnderReconnect)
        {
            m_isUnderReconnect = false;
            sendObjectsNow();
        }
        else if(objPtr.sendImmediately())
            sendObjectsNow();
    }

    /**
     * in charge of
     * encoding and sending to server.
     * @throws ResourceException
     */
    public void sendObjectsNow() throws ResourceException
    {	
        if (m_mc != null)
            ((CoreManagedConUtils)m_mc).verifyOpenState();    

        // The queue is cleared even on failure, so a failed batch is never resent by the next
        // call.
        try 
        {
            sendObjectsNowAux();
        } 
        finally 
        {
            m_objects.clear();    
        }
    }

    /**
     * 
     * in charge of
     * encoding and sending to server.
     * Sends the given vector of objects,
     * Collects a response, Parses response objects and
     * sets them to the corresponding objects in the send vector
     * 
     * @throws ResourceException
     */
    private void sendObjectsNowAux() throws ResourceException
    {
        if (m_mc != null)
        	((CoreManagedConUtils)m_mc).verifyOpenState();
        
        if (m_objects.isEmpty())
            return;
        
        boolean isExecuteRequestFound = false;
        boolean isOnlyAnonymous = true;
        
        int requestParamNum = 0;
        boolean useDom = false;
        
        if ( !m_duplicateObject )
        	requestParamNum = 0;
        else
        	requestParamNum = 1;

     	// with time out
     	int timeout = ((AcpBase)m_objects.get(0)).GetTimeOut();
     	int newExecTimeout = 0;
        
        Document document =  null;
        Element requestElement = null;
        document = AcpHelpers.newDomDocument();
        // useDom is always false here, so the DOM copy is built only for debug logging.
        if (useDom || m_attuLogger.canLogAcxDebug())
    	{
            requestElement = AcpHelpers.createRequestHeader (document);
    	}
        //init the output stream that will be used to generate
        //the xml strings from encoding.

        if (useDom == false)
        {
	        try 
	        {
	           m_xmlsOutputConverter.prepareStream(AcpBase.ACP_Request_Header);
	        }
	        catch (Exception e) 
	        {
	            throw new ResourceException(e.getMessage());
	        }
        }

        //go over all send objects and encode them.
        for (int i = requestParamNum; i < m_objects.size(); i++)
        {
            AcpBase objPtr = (AcpBase)m_objects.get(i);
            
            if (objPtr instanceof AcpVerbExecute)
            {
                //timeout of execute is used for connection
                isExecuteRequestFound = true;
                
                m_iExecuteTimeout = ((AcpVerbExecute)objPtr).GetTimeOut();
                // The largest positive execute timeout in the batch wins, so 30 and 120 give 120.
                // m_iExecuteTimeout still ends up holding the last execute's own value, which
                // decides no-wait handling later.
                if (m_iExecuteTimeout > 0 && m_iExecuteTimeout > newExecTimeout)
                {
                	newExecTimeout = m_iExecuteTimeout;
                }
            }
            else if (objPtr instanceof AcpVerbConnect && !((AcpVerbConnect) objPtr).getAnonymous())
            	isOnlyAnonymous = false;
        	
            if (useDom || m_attuLogger.canLogAcxDebug())
        	{
                objPtr.Encode(requestElement);
        	}

            if (useDom == false)
            {
	            try 
	            {
	                objPtr.binaryEncode(document,m_xmlsOutputConverter);
	            }
	            catch (Exception e) 
	            {
	                m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0151E",objPtr.getTagName()),e);
	                throw new ResourceException(e.getMessage());
	            }
            }
        }
        //if there was an execute, its timeout is used for the connection
        if (isExecuteRequestFound)
        {
        	if (m_bIsConnected)
        		timeout = newExecTimeout;
        	else
        		if (newExecTimeout == 0)
        			timeout = 0;
        		else
        			timeout = timeout >= newExecTimeout ? timeout : newExecTimeout;
        }
        m_iTimeout = timeout;

        // Encrypted mode is on whenever either encryptor is set. The temporary one takes
        // precedence when building the handshake.
        m_isEncryptedMode = m_TmpMsgEnc != null || m_msgEnc != null;
        
        Document rootDoc = null;
        try
        {
            // The start-encrypt handshake runs once per socket, because closeSocket resets
            // m_isSessionKeyRecieved. It runs when a key is configured or when any non-anonymous
            // Connect is in the batch.
            if(m_isSessionKeyRecieved == false && (m_isEncryptedMode|| isOnlyAnonymous == false))
            {
            	// False means either a reconnect already resent the queue or the send was no-wait.
            	// Either way there is no reply to decode.
            	if( sendBinaryArray(createStartEncryptMessage(), timeout) == false)
            		return;
            	// The handshake reply body, still held in m_responseBody, is turned into the
            	// session key here.
            	setRealEncrKeyValue();
            	
                if (isReconnectDoneOrTimeoutNoWait(null))
                	return;
            }
            
            //log
            if (m_attuLogger.canLogAcxDebug())
            {
                printLogDebugRequest(document, timeout);
            }
            else if(m_attuLogger.canLogAcxStatus())
            {
            	printLogInfoRequest(timeout);
            }
            byte[] buf = null;
            if (useDom)
            {
                buf = m_xmlsOutputConverter.domToBinary(document);
            }
            else
            {
                buf = m_xmlsOutputConverter.arrayToBinary();
            }
        	rootDoc = SendXml(buf, timeout, isOnlyAnonymous);
            //log
            if (m_attuLogger.canLogAcxDebug())
            {           
                printLogDebugResponse((new CoreDOMWriter(false)).toXMLString(rootDoc));
            }
            else if(m_attuLogger.canLogAcxStatus())
        	{
            	printLogInfoResponse();
        	}
            
            if (isReconnectDoneOrTimeoutNoWait(rootDoc))
            	return;
            
        }
        catch (Exception e)
        {
        	if(!(e instanceof AcxReconnectException) && !(e instanceof AcxTimeoutException))
        		m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0014E"), e);
            if (e instanceof ResourceException)
            {
                throw (ResourceException)e;
            }
            throw new ResourceException(e.getMessage());
        }

        // find the response
        Element root = AcpHelpers.getResponseRoot(rootDoc);
        Element[] childArray = AcpHelpers.getChildElements(root);
        // One iterator is shared by all replies, so replies must arrive in request order. Objects
        // passed over while looking for one reply are never matched to a later reply.
        ListIterator iterWhoAsked = m_objects.listIterator();
        for (int i = 0; i < childArray.length; i++)
        {
            Element e = childArray[i];

            AcpBase replyValue = AcpHelpers.CreateRespObj(e);
            replyValue.Decode(e);

            //Find to which request is this response
            String requestTag = AcpRegistry.FindObjTag(replyValue);
            //if exception, throw an exception
            CheckForExceptionResponse(replyValue);

            AcpBase whoAsked = whoAsked(requestTag, iterWhoAsked);
            if (whoAsked == null)
            {
                throw new AcxUnexpectedResponseException(ErrorMessage.getErrorMessage("JCA0007E", requestTag));
            }

            whoAsked.setResponseObj(replyValue);
        }

        //if there remains an object without a response
        //cause *null* is an object too
        AcpBase obj = whoAsked(null, iterWhoAsked);
        if (obj != null)
        {
            throw new AcxUnexpectedResponseException(ErrorMessage.getErrorMessage("JCA0008E", obj.GetResponseTag()));
        }

        return;
    }
    
    /**
     * True when no document exists because a reconnect resent the queue or the send was no-wait.
     * m_bReconnectDone is cleared, so a reconnect is reported only once.
     */
    private boolean isReconnectDoneOrTimeoutNoWait(Document rootDoc)
    {
    	if (rootDoc == null && m_bReconnectDone)
    	{
            m_bReconnectDone = false;            
            return true;
    	}
    	else if (rootDoc == null && m_iExecuteTimeout == CoreInteractionSpec.TIMEOUT_SEND_NO_WAIT)
    	{
			return true;
    	} 
    	return false;
    }

    /**
     * if replyObj is exception, throw exception according to error type code
     * @param replyPtr
     * @throws AcxException -- the exception to throw
     */
    private void CheckForExceptionResponse(AcpBase replyPtr) throws AcxException
    {
        if (!replyPtr.isException())
            return; // All OK

        AcpVerbException  excp;
        excp = (AcpVerbException)replyPtr;

        String Name       = excp.getName();
        String Originator = excp.getOriginator();
        String Text       = excp.getText();
        String[] infos    = excp.getInfos();


        // The message has the form Name(Originator):Text.
        String msg = Name +"("+Originator+"):" +Text;
        
    	if (Name.equals("server.internalError"))
    	{
            throw new AcxServerInternalException(Name, Originator, Text, infos, msg);
    	}
    	
    	if (Name.equals("client.xmlError"))
    	{
    		throw new AcxClientXmlException(Name, Originator, Text, infos, msg);
    	}
        	
    	if (Name.equals("client.requestError"))
    	{
    		throw new AcxClientRequestException(Name, Originator, Text, infos, msg);
    	}
    		
    	if (Name.equals("client.noActiveConnection"))
    	{
    		throw new AcxClientNoActiveConnectionException(Name, Originator, Text, infos, msg);
    	}
    		
    	if (Name.equals("server.resourceLimit"))
    	{
    		throw new AcxServerResourceLimitException(Name, Originator, Text, infos, msg);
    	}
    		
    	if (Name.equals("client.noSuchResource"))
    	{
    		throw new AcxClientNoSuchResourceException(Name, Originator, Text, infos, msg);
    	}
    		
    	if (Name.equals("client.authenticationError"))
    	{
    		throw new AcxClientAuthenticationException(Name, Originator, Text, infos, msg);
    	}
    		
    	if (Name.equals("client.noSuchInteraction"))
    	{
    		throw new AcxClientNoSuchInteractionException(Name, Originator, Text, infos, msg);
    	}
    		
    	if (Name.equals("client.noSuchConnection"))
    	{
    		throw new AcxClientNoSuchConnectionException(Name, Originator, Text, infos, msg);
    	}
    		
    	if (Name.equals("server.notImplemented"))
    	{
    		throw new AcxServerNotImplementedException(Name, Originator, Text, infos, msg);
    	}
    		
    	if (Name.equals("server.xaProtocolError"))
    	{
    		throw new AcxServerXaProtocolException(Name, Originator, Text, infos, msg);
    	}
    		
    	if (Name.equals("server.xaUnknownXID"))
    	{
    		throw new AcxServerXaUnknownXIDException(Name, Originator, Text, infos, msg);
    	}
    		
    	if (Name.equals("server.xaDuplicateXID"))
    	{
    		throw new AcxServerXADuplicateXIDException(Name, Originator, Text, infos, msg);
    	}
    		
    	if (Name.equals("server.xaInvalidArgument"))
    	{
    		throw new AcxServerXaInvalidArgumentException(Name, Originator, Text, infos, msg);
    	}
    		
    	if (Name.equals("client.autogenRejected"))
    	{
    		throw new AcxClientAutogenRejectedException(Name, Originator, Text, infos, msg);
    	}
    		
    	if (Name.equals("server.xaTransactionTooFresh"))
    	{
    		throw new AcxServerXaTransactionTooFreshException(Name, Originator, Text, infos, msg);
    	}
    		
    	if (Name.equals("server.resourceNotAvailable"))
    	{
    		throw new AcxServerResourceNotAvailableException(Name, Originator, Text, infos, msg);
    	}
    		
    	if (Name.equals("client.authorizationError"))
    	{
    		throw new AcxClientAuthorizationException(Name, Originator, Text, infos, msg);
    	}
    		
    	if (Name.equals("server.configurationError"))
    	{
    		throw new AcxServerConfigurationException(Name, Originator, Text, infos, msg);
    	}
    		
    	if (Name.equals("client.noSuchStream"))
    	{
    		throw new AcxClientNoSuchStreamException(Name, Originator, Text, infos, msg);
    	}
    		
        throw new AcxException(Name, Originator, Text, infos, msg); // Default handler
    }

    /**
     * Return which object asked the responseTag. Look if it in the objects vector (we saved it when we send request)
     * @param responseTag The response tag to look for
     * @param iterWhoAsked the objects to look in
     * @return a pointer to a object if found, NULL otherwise.
     * @throws ResourceException
     */
    private AcpBase whoAsked(String responseTag, ListIterator iterWhoAsked) throws ResourceException
    {
        while (iterWhoAsked.hasNext())
        {
            AcpBase obj = (AcpBase)iterWhoAsked.next();
            String objTagName = obj.GetResponseTag();
            // When only anonymous we don't send Connect object so when search the next object we would also match the Connect
            // object of the next SetConnection with non keep alive
            if (objTagName != null && (!(responseTag == null && obj instanceof AcpVerbConnect && m_nonKeepAlive)))
            {
                if ((responseTag == null ) || (responseTag.equals(objTagName)))
                {
                    return obj;
                }
            }
        }
        return null;
    }
    
    /**
     * sends the request header and body to the server and reads the response body
     * 
     * @return false if no response was read
     * @throws Exception
     */
    private boolean sendBinaryArray(byte[] xmlBuf, int timeout)
    throws Exception
    {
        int bytesAccumulated = 0;
    		
    	try 				
    	{
            if (m_bIsSocketOpened == false)
            {
            	m_duplicateObject = false;
                throw new IOException(ErrorMessage.getErrorMessage("JCA0009E", getServerLocation()));	// getpeername()
            }
    		
            // The timeout is in seconds, so 60 becomes 60000 ms.
            m_socket.setSoTimeout(timeout * 1000);
    		
            //creating actual xml msg to be sent.
            byte[] xmls = null;
            
            //Consolidating the real msg length - it can be encripted/regular
            if (m_sendBuffer.length < m_iRequestHeaderLength + m_iRequestXMLLength)
            {
                m_sendBuffer = new byte[m_iRequestHeaderLength + m_iRequestXMLLength];
            }
            System.arraycopy(m_requestHeader, 0, m_sendBuffer, 0, m_iRequestHeaderLength);
            System.arraycopy(xmlBuf, 0, m_sendBuffer, m_iRequestHeaderLength, m_iRequestXMLLength);
            
            xmls = m_sendBuffer;
            
            m_writer.write(xmls, 0, m_iRequestXMLLength + m_iRequestHeaderLength);
            m_writer.flush();
                
            // A reply is read unless no-wait is requested. During a reconnect on the original
            // address it is read even for no-wait.
            if ((m_isUnderReconnect==true && m_redirect_port<=0) || m_iExecuteTimeout != CoreInteractionSpec.TIMEOUT_SEND_NO_WAIT)
            {
                // Reading header of response.
                prepareBinaryResponseHeader(readBinaryMsgType());
                
		        /**
		         * Reading bytes from socket loop.
		         *  
		         */
		        while (bytesAccumulated < m_iResponseXMLLength)
		        {
		            byte[] buf1 = m_responseBody;
		            int res = m_reader.read(buf1, bytesAccumulated, m_iResponseXMLLength - bytesAccumulated);
		            if (res == -1)
		            {
		                break;
		            }
		            bytesAccumulated += res;
		        }
            }
            else
            {
            	return false;
            }
        }
        catch (IOException e)
        {
            // Any I/O failure closes the socket and marks the server disconnected before deciding
            // whether to reconnect.
            int connId = -1;

            if (m_bIsSocketOpened)
            {
            	if (m_mc == null)
            	{
            		connId = -1;
            	}
            	else
            	{
                    connId = ((CoreManagedConUtils)m_mc).getCurrentConnectionIndex();            		
            	}
                
                m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0010E",
                                          new Integer(connId), new Integer(Thread.activeCount())), e);
            }
            closeSocket();
            m_bIsConnected = false;
            String strMsg = e.getMessage();
            m_attuLogger.logDebug(this, "Try to reconnect? " + strMsg);
            /**
             * If we are not under TN in ICM and not in event transaction try to Reconnect
             * otherwise there would be error in a middle of transaction - no reconnect
             */
            if (m_isUnderEventTransaction == false &&
            		(m_mc == null || 
	            			(((CoreManagedConUtils)m_mc).getUnderLocalTransaction() == false && 
	            			((CoreManagedConUtils)m_mc).getCurrentTr() == null)))
            {
                // A failure while already reconnecting is not retried, so reConnect never nests.
                if(m_isUnderReconnect)
                {
                    throw new AcxReconnectException(e);
                }
                reConnect();
                // Returning false after a successful reconnect tells callers there is no reply for
                // this send.
                return false;
            }
            else
            {
                //parsing Exception type... maybe its a Timeout Exception.
                m_isDisconnectedUnderTransaction = true;
                if (e instanceof InterruptedIOException)
                    throw new AcxTimeoutException(e);
                else
                    throw new AcxReconnectException(ErrorMessage.getErrorMessage("JCA0011E", strMsg));
            }
        }

        //not all response bytes were received
        if (bytesAccumulated < m_iResponseXMLLength)
        {
            throw new AcxCorruptedMessageException(
                ErrorMessage.getErrorMessage("JCA0012E", new Integer(bytesAccumulated), new Integer(m_iResponseXMLLength)));
        }

        //in case of binary reponsemessage, and prorocol error is received, the error is properly formated
        //data and we need to display it to the user. NV_XML_BINARY_PROTOCOL_ERROR_MSG.
        if(m_binaryErrorMsg == true)
        {
            m_binaryErrorMsg = false;
            String errorText = new String(m_responseBody, 0, m_iResponseXMLLength, "UTF8");
            
            if(m_isEncryptedMode == true && m_isSessionKeyRecieved == true)
            {
                //error message needs to be encrypted
                m_responseBody = encDecMessage(m_responseBody, m_iResponseXMLLength);
            }
            
            throw new AcxCorruptedMessageException(errorText);
        }
        
        return true;
    }

/**
 * sends encoded request as a buffer of bytes to server, 
 * and converts response into the documt using the xmls2dom
 * 
 * @param xmlBuf
 * @param timeout
 * @param isOnlyAnonymousMode Only Anonymous Mode(not encrypted and not started protocol) 
 * @return The generated document
 * @throws Exception
 */
    private Document SendXml(byte[] xmlBuf, int timeout, boolean isOnlyAnonymousMode)
    	throws Exception
    	{
    		Document document = null;
    		// Set before any header builder runs, since all of them read m_iRequestXMLLength.
    		m_iRequestXMLLength = xmlBuf.length;

			try 
			{
				// The first anonymous, unencrypted request on a socket is wrapped in a start
				// message. Later ones go as plain BACX, because m_startedMsg is set once a started
				// reply arrives.
				if(isOnlyAnonymousMode && !m_isEncryptedMode && !m_startedMsg)
				{	
					createStartBACXHeader();			
					//The XMLS protocol will be sent in future requests which come right after this one.
				}
				else
				{					
					xmlBuf = prepareBinaryXMLBuffer(xmlBuf, isOnlyAnonymousMode);
				}
			} 
			catch (Exception e) 
			{
				throw new AcxXmlException(e);
			}
			
			if(sendBinaryArray(xmlBuf, timeout) == false)
				return null;
			
   	        document = prepareBinaryDocument();

            return document;
        }
    
	private void printLogInfo(String xmls)
	{
		if (m_mc == null)
	    	m_attuLogger.logAcxStatus(Utils.getAcxLogMessage(xmls, -1));
		else
			m_attuLogger.logAcxStatus(Utils.getAcxLogMessage(xmls, ((CoreManagedConUtils)m_mc).getCurrentConnectionIndex()));
	}

	private void printLogInfoResponse()
	{
		printLogInfo("response");
	}

	//assume that isDebugEnabled() == true
    private void printLogDebugResponse(String xmls)
    {
    	// Logged request and response text always passes through Utils.togglePassword first.
    	xmls = Utils.togglePassword (xmls);
    	printLogInfoResponse();
        m_attuLogger.logAcxStatus("\n" + xmls);
    }

	private void printLogInfoRequest(int timeout)
	{
		printLogInfo("request; socket timeout = " + timeout);
	}

	//assume that isDebugEnabled() == true
    private void printLogDebugRequest(Node document, int timeout)
    {
        String request = new CoreDOMWriter(false).toXMLString(document);
        request = Utils.togglePassword (request);
        
        printLogInfoRequest(timeout);
        m_attuLogger.logAcxStatus("\n" + request);
    }
    
	/*
	 * Reads the rest of the response header according to the message type.
	 */
    private void prepareBinaryResponseHeader(int firstByte)
		throws Exception
	{
        m_attuLogger.logDebug(this, "prepareBinaryResponseHeader(): Enter().");
    	
    	if(firstByte == NV_XML_BINARY_STARTED_MSG)
    	{
    		readStartResponseHeader();
    	}
    	else if(firstByte == NV_XML_BINARY_BACX_MSG)
    	{
			readBacxResponseHeader();
    	}
    	else if(firstByte == NV_XML_BINARY_PROTOCOL_ERROR_MSG)
    	{
            readErrorResponseHeader();
    	}
    	else if(firstByte == NV_XML_BINARY_ENCRYPTED_MSG)
    	{
    	    readEncryptedResponseHeader();
    	}
    	else
    	{    		
            throw new AcxCorruptedMessageException(ErrorMessage.getErrorMessage("JCA0013E", new Integer(firstByte)));
    	}
        m_attuLogger.logDebug(this, "prepareBinaryResponseHeader(): Exit().");
	}
    
    /*
     * Sends BACX request in Encrypted mode.
     * In case request was NOT in encrypted mode, response header will contain same format of start/protocol
     * In case request was in encrypted mode, response contains only <response body> length in header.
     */
    private byte[] prepareBinaryXMLBuffer(byte[] xmlBuf, boolean isOnlyAnonymousMode)
    	throws Exception
    {
        m_attuLogger.logDebug(this, "prepareBinaryXMLBuffer(): Working with Binary network XML protocol.");
        
        // When not encrypted but authenticated, the body is encrypted with the session key and
        // sent with the encrypted BACX type.
        if(!m_isEncryptedMode && !isOnlyAnonymousMode)	//not Started
		{
			createEncryptedBACXHeader();
			//BACX message type is encrypted
			xmlBuf = encDecMessage(xmlBuf, m_iRequestXMLLength);
		}
		else
		{
		    createBACXHeader();
		}
        
        if(m_isEncryptedMode)
        {
        	//Encrypt the header bytes following the magic and total length in place.
        	int length = m_iRequestHeaderLength - 8;
            byte[] magicHeader = new byte[length];
            System.arraycopy(m_requestHeader, 8, magicHeader, 0, length);  	
            System.arraycopy(encDecMessage(magicHeader, length), 0, m_requestHeader, 8, length);
            
            //encrypt XML body by request length.
            xmlBuf = encDecMessage(xmlBuf, m_iRequestXMLLength);
        }
        
        return xmlBuf;
    }
    
    /**
     * The body is the key name, taken from the temporary encryptor first, then the persistent one,
     * and otherwise the default name.
     */
    private byte[] createStartEncryptMessage()
    	throws Exception
    {
        byte[] sendXmls = null;
    	if(m_isEncryptedMode)
    	{    		
    		if(m_TmpMsgEnc != null) {
    			sendXmls = m_TmpMsgEnc.getKeyName().getBytes("UTF8");
    		}
    		else if(m_msgEnc != null) {
    			sendXmls = m_msgEnc.getKeyName().getBytes("UTF8");
    		}
    	}
		else //non Encrypted and not anonymous mode (startedMsgEnabled)
		{
		    //getting session key
		    m_attuLogger.logDebug(this, "prepareBinaryXMLBuffer(): Session Key request - non Encrypted and non anonymous mode.");
			sendXmls = NV_XML_BINARY_DEFAULT_KEY_NAME.getBytes("UTF8");
		}
		m_iRequestXMLLength = sendXmls.length;
		createStartEncryptHeader();
		
		return sendXmls;
    }
    
    private int readBinaryMsgType()
		throws Exception
	{
    	int MAGIC_MASK = 0xff;
    	int msgType                 = 0;        
		int headerLength 		= 8; //magic + total length
		int xmlLength = 0;
		int magic 		= 0;
		int i;
		
		// Reading header of response.
		int bytesNum = m_reader.read(m_responseHeader, 0, headerLength);
		
		if(bytesNum < headerLength) 				//Must read HEADER_FLAGS bytes
		{
			if (bytesNum == -1)
			{
				throw new IOException(ErrorMessage.getErrorMessage("JCA0015E", getServerLocation()));
			}
			else
			{
				throw new AcxCorruptedMessageException(
					ErrorMessage.getErrorMessage("JCA0016E", new Integer(bytesNum), String.valueOf(headerLength)));
			}
		}
		
		for(i = 0; i < 4; i++)							//now verify n.magic
        {
            // The 0xff mask stops sign extension. Without it, byte 0x89 would enter the value as
            // -119 instead of 137.
            magic = magic << 8 | (  m_responseHeader[i] & MAGIC_MASK);
        }
		
		if(magic != NV_XML_BINARY_MAGIC)
		{
			throw new AcxCorruptedMessageException(ErrorMessage.getErrorMessage("JCA0017E"));
		}

		// Big-endian total length: bytes 00 00 01 2C give 300.
		for(i = 4; i < 8; i++)							//read total length
        {
            xmlLength = xmlLength << 8 | ( m_responseHeader[i] & MAGIC_MASK);
        }
		
		//now read the first byte of the body and determine response type (NV_BINARY)
	    byte[] tmpBuf1 = readBytes(1, m_responseHeader);
        
	    //Decript the received message - needed only for the RC4 (or any other not empty encrypter)
		//for the NULL encryptor does not need to encript.
	    //(in the NULL case here will be copied message unmodified)
        if(m_isEncryptedMode && m_isSessionKeyRecieved == true)
        { 
            tmpBuf1 = encDecMessage(tmpBuf1, 1);
        }
	      
        msgType = tmpBuf1[0];
	    
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, "readBinaryMsgType(): read msgType: " + msgType);
		
		return msgType;
	}
    
    /*Do encripting / decripting of message and return result to the caller
     */
    private byte[] encDecMessage(byte[] buffer, int length)
        throws ResourceException
    {
        // m_binaryMsgEnc is set only by setRealEncrKeyValue and cleared by closeSocket. A null
        // result becomes a corrupted message carrying the encoder's last error.
        byte[] result = m_binaryMsgEnc.encDec(buffer, length);
        
        if (result == null)
            throw new AcxCorruptedMessageException(m_binaryMsgEnc.getLastError());
        
        return result;
    }
    

	/**
	 * Reading Start Response Header
	 * header length = FLG+STflg(1+1)+n.magic(4)
	 */
	private void readStartResponseHeader()
			throws Exception
	{
		int MAGIC_MASK = 0xff;
		int i;
		int tmp = 0;
		
		m_attuLogger.logDebug(this, "readStartResponseHeader(): Enter().");
		
		// 6 bytes: start flags, a 4-byte big-endian version (00 00 00 01 means 1), and the inner
		// message type.
		m_iResponseHeaderLength = 6;	
		
		byte[] tmpBuf = readBytes(m_iResponseHeaderLength, m_responseHeader);
	
		for(i = 1; i < 5; i++)//protocol version
        {
		    tmp = tmp << 8 | ( tmpBuf[i] & MAGIC_MASK);
        }
		
		// for now only V1 protocol is supported
		if (tmp != NV_XML_BINARY_PROTOCOL_VERSION)
			throw new AcxCorruptedMessageException(ErrorMessage.getErrorMessage("JCA0018E", new Integer(tmp), new Integer(NV_XML_BINARY_PROTOCOL_VERSION)));
		
		// The inner header is read by recursion. m_startedMsg is set only if that read succeeds.
		prepareBinaryResponseHeader(tmpBuf[5]);// [5] stands for static byte from n.start struct - message type	
	
		m_startedMsg = true; // now in protocolStarted mode for all requests to server. (until session will be deleted)
		
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, "readStartResponseHeader(): Exit(). m_startedMsg = " + m_startedMsg);
	}
	
	/**
	 * Reading Encrypted Response Header
	 * header length = n.len(4)
	 */
	private void readEncryptedResponseHeader()
			throws Exception
	{
	    int MAGIC_MASK = 0xff;
	    int i = 0;
	    m_iResponseXMLLength = 0;
	    
	    m_attuLogger.logDebug(this, "readEncryptedResponseHeader(): Enter().");
	    
	    m_iResponseHeaderLength = 4;
	    byte[] tmpBuf = readBytes(m_iResponseHeaderLength, m_responseHeader);
	    for(i = 0; i < 4; i++)							//read body length
	    {
	        m_iResponseXMLLength = m_iResponseXMLLength << 8 | ( tmpBuf[i] & MAGIC_MASK);
	    } 
	    
	    // The body buffer is shared and may be longer than this message, so m_iResponseXMLLength
	    // is always the real length.
	    m_responseBody = getResponseBuffer(m_iResponseXMLLength);
	    
	    m_attuLogger.logDebug(this, "readEncryptedResponseHeader(): Exit().");
	}
	
	/**
	 * Reading BACX Response Header
	 * header length = n.len(4)
	 */
	private void readBacxResponseHeader()
		throws Exception
	{
	    int MAGIC_MASK = 0xff;
	    m_iResponseXMLLength = 0;
	    
        m_attuLogger.logDebug(this, "readBacxResponseHeader(): Enter().");
	    
		m_iResponseHeaderLength = 4;
		byte[] tmpBuf = readBytes(m_iResponseHeaderLength, m_responseHeader);
		if(m_isEncryptedMode)
		{
			tmpBuf = encDecMessage(tmpBuf,  m_iResponseHeaderLength);
		}
		
		for(int i = 0; i < 4; i++)							//read body length
		{
		    m_iResponseXMLLength = m_iResponseXMLLength << 8 | ( tmpBuf[i] & MAGIC_MASK);
		}
		m_responseBody = getResponseBuffer(m_iResponseXMLLength);
        
        m_attuLogger.logDebug(this, "readBacxResponseHeader(): Exit().");
	}
	
	/**	 
	 * Reading Event Protocol Error Response Header.
	 * header length = errCode(4) + n.len(4))
	 * But read even the Encrypted error response; 
	 * The CACP and ICM server will see that one error message came encrypted and instantly 
	 * Connection will be closed after receiving response in the binaryerror mode. 
	 */
	private void readErrorResponseHeader()
	    throws Exception
	{
	    int MAGIC_MASK = 0xff;
	    int ErrCode = 0;
	    int i = 0;
	    // 8 bytes: a 4-byte error code, then a 4-byte body length, both big-endian.
	    m_iResponseHeaderLength = 8;
	    m_iResponseXMLLength = 0;
	    
	    byte[] tmpBuf = readBytes(m_iResponseHeaderLength, m_responseHeader);
	    if(m_isEncryptedMode == true && m_isSessionKeyRecieved == true)
	    {
	        tmpBuf = encDecMessage(tmpBuf,  m_iResponseHeaderLength);
	    }
	    for(i = 0; i < 4; i++)							
        {
            ErrCode = ErrCode << 8 | ( tmpBuf[i] & MAGIC_MASK);
        }
	    
	    for(i = 4; i < 8; i++)							
        {
            m_iResponseXMLLength = m_iResponseXMLLength << 8 | ( tmpBuf[i] & MAGIC_MASK);
        }
	    m_binaryErrorMsg = true;
	    m_responseBody = getResponseBuffer(m_iResponseXMLLength);
	}
	
	/**
	 * 
	 * Read numberOfBytes from the socket
	 * 
	 * @param numberOfBytes - the number of bytes to read from the socket
	 * @param byteArray - the byte array to put the bytes (prefer using m_responseHeader so no instantiation will occur)
	 * @return the remained byteArray, to find out the received information as needed
	 * @throws IOException
	 * @throws AcxCorruptedMessageException
	 */
	private byte[] readBytes(int numberOfBytes, byte[] byteArray)
	    throws IOException, AcxCorruptedMessageException
	{
	    // Only one read is made. Fewer bytes than asked, including -1 at end of stream, is treated
	    // as a corrupted message.
	    int bytesNum = m_reader.read(byteArray, 0, numberOfBytes);
	    

        if(bytesNum < numberOfBytes)                //Must read  bytes
        {
            throw new AcxCorruptedMessageException(
                ErrorMessage.getErrorMessage("JCA0012E", new Integer(bytesNum), new Integer(numberOfBytes)));
        }
	    
	    return byteArray;
	}
	
	/*
     * Create the Element/Document structure from the binary response document as it received from the server
     */
	private Document prepareBinaryDocument()
			throws Exception
    {
	    Document document = null;
	    m_attuLogger.logDebug(this, "prepareBinaryDocument(): Enter().");
	    
	    // In encrypted mode the whole body is decrypted in place before conversion.
	    if(m_isEncryptedMode == true)
	    {
	        m_responseBody = encDecMessage(m_responseBody, m_iResponseXMLLength);
	    }
	    // The EIS name is passed to the converter only when namespaces are in use.
	    if (m_useNamespace)
	        m_xmlsInputConverter.setEisName(m_eisName);
	    
		document = m_xmlsInputConverter.binaryToDom(m_responseBody,m_iResponseXMLLength);
		
	    m_attuLogger.logDebug(this, "prepareBinaryDocument(): Exit().");
		return document;
    }
    

    /**
     * sets m_bIsConnected == false and closes the socket.
     */
    public synchronized void close(){

        m_bIsConnected = false;
        if(m_bIsSocketOpened)
            closeSocket();
    }

    /**
     * Create new objects vector for send
     * send setConnectionObj (actually send a SET CONNECTION and START TRANSACTION if in transaction at this point since we don't need to send BEGIN TRANSACTION
     * again if CONNECT worked)
     * and again send a SET CONNECTION with the new connection ID to the real server (RCC)
     * @throws ResourceException
     */
    private void reConnect() throws ResourceException{

    	m_attuLogger.logDebug(this, "reConnect(): Enter ");
        String additionalConnectAdapter = null;
        // Zeroing the redirect port makes sendBinaryArray wait for replies on the original address
        // while reconnecting.
        m_redirect_port = 0;
        m_isUnderReconnect = true;
        
        //check for additional connects
        if(m_mc != null && (((CoreManagedConUtils)m_mc).getAdditionalConnects() != null))
        {
        	// reset additional connection
        	((CoreManagedConUtils)m_mc).resetAdditionalConnects();
        	((CoreManagedConUtils)m_mc).setReconnectDone(true);
        	// m_firstObject is assumed here to be a SetConnection.
        	if (m_firstObject != null && !m_verbConnect.getAdapter().equals(((AcpVerbSetConnection)m_firstObject).getAdapter()) )
        	{
        		// if additional connect on anther adapter set activeAdapter to this adapter
        		additionalConnectAdapter = m_verbConnect.getAdapter();
        		m_verbConnect.setAdapter(((AcpVerbSetConnection)m_firstObject).getAdapter());
            }
        }
        // Cleared so that connect does not place the old SetConnection ahead of the Connect.
        setFirstObject(null);
        if(m_msgEnc != null){//we are in non keep alive mode, reConnect needs a new instance of MegEnc with real setKey value
            m_msgEnc = (XmsgEnc) m_msgEnc.clone();
        }
        // Slot 0 becomes the Connect, and the rest of the queue is resent after it. The queue must
        // not be empty.
        m_objects.setElementAt(m_verbConnect, 0);
        connect(m_host, m_port, m_verbConnect);
        
        // The new connection id from the Connect reply builds a SetConnection with the same
        // timeout.
        String re_connId = ((AcpVerbConnectResp)m_verbConnect.getResponseObj()).GetConnectionId();
        AcpVerbSetConnection objPtr = new AcpVerbSetConnection(re_connId, m_verbConnect.getAdapter());
        objPtr.setTimeOut(m_verbConnect.GetTimeOut());

        //reconnect with additional connect.
        if(additionalConnectAdapter != null)
        {
        	
        	if (m_mc != null)
        	{
        		((CoreManagedConUtils)m_mc).apendAdditionalSetConnectionObj(objPtr.getAdapter(), objPtr);	
        	}
        	setFirstObject(null);
        	// send set connection for the original adapter on new server instance
            m_verbConnect.setAdapter(additionalConnectAdapter);
            m_objects.clear();
            m_objects.add(m_verbConnect);
            // Inside a local or event transaction, a StartTrans is sent again. Otherwise
            // autocommit off is restored.
            if((m_mc != null && ((CoreManagedConUtils)m_mc).getUnderLocalTransaction()) || m_isUnderEventTransaction)
            {
                AcpVerbStartTrans stObj = new AcpVerbStartTrans();
                m_objects.add(stObj);
                
            }
            else if (m_mc != null && m_mc instanceof CoreManagedCon && 
                    !((CoreManagedCon)m_mc).getCurrentConnection().getAutoCommit())
            {
                AcpVerbSetAutoCommit obj = new AcpVerbSetAutoCommit(false);
                m_objects.add(obj);
            }
            connect(m_host, m_port, m_verbConnect);        
            
            re_connId = ((AcpVerbConnectResp)m_verbConnect.getResponseObj()).GetConnectionId();
            objPtr = new AcpVerbSetConnection(re_connId, m_verbConnect.getAdapter());
            objPtr.setTimeOut(m_verbConnect.GetTimeOut());   
        }
        
        // The new SetConnection becomes the first object of later batches.
        setFirstObject(objPtr);
        
        m_isUnderReconnect = false;
        m_isDisconnectedUnderTransaction = false;
        // Tells the interrupted send to return without decoding a reply.
        m_bReconnectDone = true;
        
        m_attuLogger.logDebug(this, "reConnect(): Exit ");
    }
    
    private void openSocket(String aHostName, int aPort) 
            throws UnknownHostException, IOException {
                        
            InetAddress addr;
            
            // "localhost", in any case, is resolved with InetAddress.getLocalHost, which gives
            // this machine's address rather than loopback.
            if(aHostName != null && aHostName.compareToIgnoreCase("localhost") == 0) {
                addr = InetAddress.getLocalHost();
            } else {
            	addr = InetAddress.getByName(aHostName);
            }
            
            m_socket =  new AcpSocket(addr, aPort);
            m_reader = m_socket.getInputStream();
            m_writer = m_socket.getOutputStream();
            m_bIsSocketOpened = true;
     }

    /**
     * Close socket
     */
    public void closeSocket()
    {
        try {
            this.m_reader.close();
            this.m_writer.close();
            this.m_socket.close();
        } catch(Exception e) {}

        this.m_reader = null;
        this.m_writer = null;
        this.m_socket = null;
        
        clearBinaryFlags();
        m_bIsSocketOpened = false;
    }

    private void clearBinaryFlags()
    {
    	m_isSessionKeyRecieved = false;
        m_startedMsg = false;
        m_binaryMsgEnc = null;
    }
    
    /**
     * Return the redirected address if any 
     * @param firstObj
     * @return the redirected address, null if none
     * @throws ResourceException
     */
    private String getRedirectedAddr(AcpBase firstObj) 
    	throws ResourceException
    {
        // Under reconnect or non keep alive the whole queue is flushed directly. Otherwise the
        // first object goes through sendObject.
        String  respAddr     = null;
        boolean enc_created  = false;
        
        try{
            if(m_isUnderReconnect || m_nonKeepAlive)
            {
                if(        m_nonKeepAlive
                        && (!m_nonPersistConn)
                        && (firstObj instanceof AcpVerbSetConnection)
                        && (m_msgEnc != null))
                {
                    try 
                    {//we are in nonKeepAlive mode so we need to create a tmp instance of enc
                        m_TmpMsgEnc = new XmsgEnc(m_msgEnc.getEncryptionProtocol());
                        m_TmpMsgEnc.setBinaryKey(m_msgEnc.getKeyBytes());
                        m_TmpMsgEnc.setKeyName(m_msgEnc.getKeyName());
                        enc_created = true;
                    } catch (Exception e) {}
                }
                //does not care about redirection in reconnection
                sendObjectsNowAux();
            }
            else
            {
            	sendObject(firstObj);
            }

        }catch(AcpProtocolException e){

            // A redirect arrives as an AcpProtocolException whose first info is the new address.
            if(e.isRedirectException())
            {
                respAddr = e.getInfo(0);
                // The key is reset only when the persistent encryptor, not a temporary copy, was
                // used.
                if(m_msgEnc != null && enc_created == false){
                    m_msgEnc.reSetKey();
                }
            }
            else
            {
                if(m_isUnderReconnect || m_nonKeepAlive)
                    m_objects.clear(); //delete first ojcet that was not deleted by send
                throw e;
            }
        }
        finally {
            // The temporary encryptor never outlives this call.
            m_TmpMsgEnc = null;
        }

        if(respAddr == null)
        {
            if(m_isUnderReconnect || m_nonKeepAlive)    	
                m_objects.clear(); //delete first object thet was not deleted by send
            return null;
        }

        return respAddr;
    }


    protected void finalize() 
            throws Throwable {

        close();
    }
    
    public void removeServerTransactions(CoreTrHandle trHandle)
    {
    	m_attuLogger.logDebug(this, "removeServerTransactions(): Enter ");
        serverTransactions.removeElement(trHandle);
        m_attuLogger.logDebug(this, "removeServerTransactions(): Exit ");
    }
    /**
     * Append the transaction handle to the transaction vector
     * @param trHandle handle to transaction
     * add the transaction handle to the transaction vector
     */
    public void addServerTransactions(CoreTrHandle trHandle)
    {
    	m_attuLogger.logDebug(this, "addServerTransactions(): Enter ");
        serverTransactions.addElement(trHandle);
        m_attuLogger.logDebug(this, "addServerTransactions(): Exit ");
    }
    
    public boolean isServerTransactionsEmpty()
    {
    	m_attuLogger.logDebug(this, "isServerTransactionsEmpty(): Enter ");
    	boolean res = serverTransactions.isEmpty();
    	if (m_attuLogger.canLogDebug())
    		m_attuLogger.logDebug(this, "isServerTransactionsEmpty(): Exit. IsServerTransEmpty = " + res);
    	return res;
    }
    
    /**
     * When rolling back in ICM we should create a new transaction vector since the 
     * old connect object will be upate on ERP and not on the adapter side so when send the 
     * new connect object to relmanger we don't ant the transaction to send with the new vector (Relmanger will get exceptions if transaction on the 
     * same connection ID)
     *
     */
    public void createNewServerTransactions()
    {
    	m_attuLogger.logDebug(this, "createNewServerTransactions(): Enter ");
    	serverTransactions = new Vector();
    	m_attuLogger.logDebug(this, "createNewServerTransactions(): Exit ");
    }
    
    public void setServerName(String serverName)
    {
    	m_attuLogger.logDebug(this, "setServerName(): Enter ");
    	m_host = serverName;
    	m_attuLogger.logDebug(this, "setServerName(): Exit ");
    }
    
    public String getServerName()
    {
    	m_attuLogger.logDebug(this, "getServerName(): Enter&Exit ");
    	return m_host;
    }
    
    public void setServerPort(int serverPort)
    {
    	m_attuLogger.logDebug(this, "setServerPort(): Enter ");
    	m_port = serverPort;
    	m_attuLogger.logDebug(this, "setServerPort(): Exit ");
    }
    
    public int getServerPort()
    {
    	m_attuLogger.logDebug(this, "getServerPort(): Enter&Exit ");
    	return m_port;
    }

	/**
	 * Big-endian total length, counting everything after the 8-byte prefix. A BACX message with a
	 * 200-byte body gives 205, written as 00 00 00 CD.
	 */
	private void createMagicHeader(int fullMsgLength)
	{
    	m_requestHeader[4] = (byte)((fullMsgLength>>24)&0xFF);
    	m_requestHeader[5] = (byte)((fullMsgLength>>16)&0xFF);
    	m_requestHeader[6] = (byte)((fullMsgLength>>8)&0xFF);
    	m_requestHeader[7] = (byte)((fullMsgLength>>0)&0xFF);
	}
	/*	 
	 *                      BACX request format:
	 * Magic:          4 bytes
	 * Total Length:   4 bytes
	 * Message Type:   1 byte
	 * Request Length: 4 bytes
	 * Request Body    <XML String>
	 */
	 
	private void createBACXHeader() 
	{
		m_attuLogger.logDebug(this, "createBACXHeader(): Enter ");
    	// 13 is the 8-byte prefix, 1 type byte and a 4-byte length.
    	m_iRequestHeaderLength = 13; //Magic Header + type + xml len
    	
    	createMagicHeader(m_iRequestHeaderLength - 8 + m_iRequestXMLLength);
    	
    	int netMsgOffs = 8;	    			//net msg struct
    	
    	m_requestHeader[netMsgOffs + 0] = NV_XML_BINARY_BACX_MSG;
    	m_requestHeader[netMsgOffs + 1] = (byte)((m_iRequestXMLLength>>24)&0xFF);
    	m_requestHeader[netMsgOffs + 2] = (byte)((m_iRequestXMLLength>>16)&0xFF);
    	m_requestHeader[netMsgOffs + 3] = (byte)((m_iRequestXMLLength>>8)&0xFF);
    	m_requestHeader[netMsgOffs + 4] = (byte)((m_iRequestXMLLength>>0)&0xFF);
    	m_attuLogger.logDebug(this, "createBACXHeader(): Exit ");
	}
	
	/*	 
	 *                      Encrypted BACX request format:
	 * Magic:          4 bytes
	 * Total Length:   4 bytes
	 * Message Type:   1 byte
	 * Request Length: 4 bytes
	 * Request Body    <XML String> MUST be encrypted
	 */
	 
	private void createEncryptedBACXHeader() 
	{
		m_attuLogger.logDebug(this, "createEncryptedBACXHeader(): Enter ");
    	m_iRequestHeaderLength = 13; //Magic Header + type + xml len
    	
    	createMagicHeader(m_iRequestHeaderLength - 8 + m_iRequestXMLLength);
    	
    	int netMsgOffs = 8;	    			//net msg struct
    	
    	m_requestHeader[netMsgOffs + 0] = NV_XML_BINARY_ENCRYPTED_BACX_MSG;
    	m_requestHeader[netMsgOffs + 1] = (byte)((m_iRequestXMLLength>>24)&0xFF);
    	m_requestHeader[netMsgOffs + 2] = (byte)((m_iRequestXMLLength>>16)&0xFF);
    	m_requestHeader[netMsgOffs + 3] = (byte)((m_iRequestXMLLength>>8)&0xFF);
    	m_requestHeader[netMsgOffs + 4] = (byte)((m_iRequestXMLLength>>0)&0xFF);
    	m_attuLogger.logDebug(this, "createEncryptedBACXHeader(): Exit ");
	}
	
	/*
	 *                      Start encrypt message format:
	 * Magic:            4 bytes
	 * Total Length:     4 bytes
	 * Message Type:     1 byte (start)
	 * Start Flags:      1 byte
	 * Protocol Version: 4 bytes
	 * Child Type:       1 byte (encrypt)
	 * Key Name Length:  4 bytes
	 * Body              <key name>
	 */
	 
	private void createStartEncryptHeader() 
	{
		m_attuLogger.logDebug(this, "createStartEncryptHeader(): Enter ");
    	int keyNameDataLen = 0;

    	// 19 is the 8-byte prefix, then type, flags, a 4-byte version, the child type and a 4-byte
    	// length. Offsets below count from the type byte.
    	m_iRequestHeaderLength = 19;
    	
    	createMagicHeader(m_iRequestHeaderLength - 8 + m_iRequestXMLLength);;			// what left excluding magic... 
    	
    	int netMsgOffs = 8;	  //magic length.
    	m_requestHeader[netMsgOffs] = NV_XML_BINARY_START_MSG;
    	if(m_isEncryptedMode)
    	{
    		m_requestHeader[netMsgOffs + NV_XML_BINARY_START_MSG_FLAG + 1] = IRPC_BACX_START_MSG_FLAGS_SESSION_ENCRYPTED;
    		
    		if(m_TmpMsgEnc != null)
    			keyNameDataLen = m_TmpMsgEnc.getKeyName().length();
    		else
    			keyNameDataLen = m_msgEnc.getKeyName().length();
    	}
    	else
    	{
    		m_requestHeader[netMsgOffs + NV_XML_BINARY_START_MSG_FLAG + 1] = 0;
    		
    		keyNameDataLen  = NV_XML_BINARY_DEFAULT_KEY_NAME.length();
    	}
		// protocol version 1
    	m_requestHeader[netMsgOffs + NV_XML_BINARY_START_MSG_FLAG + 2] = 0;
    	m_requestHeader[netMsgOffs + NV_XML_BINARY_START_MSG_FLAG + 3] = 0;
    	m_requestHeader[netMsgOffs + NV_XML_BINARY_START_MSG_FLAG + 4] = 0;
    	m_requestHeader[netMsgOffs + NV_XML_BINARY_START_MSG_FLAG + 5] = NV_XML_BINARY_PROTOCOL_VERSION;
    	
    	m_requestHeader[netMsgOffs + NV_XML_BINARY_START_MSG_FLAG + 6] = NV_XML_BINARY_ENCRYPT_MSG;	// child
    	m_requestHeader[netMsgOffs + NV_XML_BINARY_START_MSG_FLAG + 7] = (byte)((keyNameDataLen>>24)&0xFF);
    	m_requestHeader[netMsgOffs + NV_XML_BINARY_START_MSG_FLAG + 8] = (byte)((keyNameDataLen>>16)&0xFF);
    	m_requestHeader[netMsgOffs + NV_XML_BINARY_START_MSG_FLAG + 9] = (byte)((keyNameDataLen>>8)&0xFF);
    	m_requestHeader[netMsgOffs + NV_XML_BINARY_START_MSG_FLAG + 10] = (byte)((keyNameDataLen>>0)&0xFF);
    	m_attuLogger.logDebug(this, "createStartEncryptHeader(): Exit() ");
	}
	
	/*
	 *                      Start BACX message format:
	 * Magic:            4 bytes
	 * Total Length:     4 bytes
	 * Message Type:     1 byte (start)
	 * Start Flags:      1 byte
	 * Protocol Version: 4 bytes
	 * Child Type:       1 byte (BACX)
	 * Length:           4 bytes
	 * Body              <xmlMsg>
	 */
	private void createStartBACXHeader()
	{
		m_attuLogger.logDebug(this, "createStartBACXHeader(): Enter() ");
    	// Same 19-byte layout as the start-encrypt header, with a BACX child carrying the XML
    	// length.
    	m_iRequestHeaderLength = 19;
    	
    	createMagicHeader(m_iRequestHeaderLength - 8 + m_iRequestXMLLength);;
    	
    	int netMsgOffs = 8;	          		
    	m_requestHeader[netMsgOffs] = NV_XML_BINARY_START_MSG;
    	if(m_isEncryptedMode)
    	{
    		m_requestHeader[netMsgOffs + NV_XML_BINARY_START_MSG_FLAG + 1] = IRPC_BACX_START_MSG_FLAGS_SESSION_ENCRYPTED;
    	}
    	else
    	{
    		m_requestHeader[netMsgOffs + NV_XML_BINARY_START_MSG_FLAG + 1] = 0;
    	}
		// protocol version 1
    	m_requestHeader[netMsgOffs + NV_XML_BINARY_START_MSG_FLAG + 2] = 0;
    	m_requestHeader[netMsgOffs + NV_XML_BINARY_START_MSG_FLAG + 3] = 0;
    	m_requestHeader[netMsgOffs + NV_XML_BINARY_START_MSG_FLAG + 4] = 0;
    	m_requestHeader[netMsgOffs + NV_XML_BINARY_START_MSG_FLAG + 5] = NV_XML_BINARY_PROTOCOL_VERSION;
    	
    	m_requestHeader[netMsgOffs + NV_XML_BINARY_START_MSG_FLAG + 6] = NV_XML_BINARY_BACX_MSG;	// child
    	m_requestHeader[netMsgOffs + NV_XML_BINARY_START_MSG_FLAG + 7] = (byte)((m_iRequestXMLLength>>24)&0xFF);
    	m_requestHeader[netMsgOffs + NV_XML_BINARY_START_MSG_FLAG + 8] = (byte)((m_iRequestXMLLength>>16)&0xFF);
    	m_requestHeader[netMsgOffs + NV_XML_BINARY_START_MSG_FLAG + 9] = (byte)((m_iRequestXMLLength>>8)&0xFF);
    	m_requestHeader[netMsgOffs + NV_XML_BINARY_START_MSG_FLAG + 10] = (byte)((m_iRequestXMLLength>>0)&0xFF);
    	m_attuLogger.logDebug(this, "createStartBACXHeader(): Exit() ");
	}

    public final AcpSocket getSocket() {
        return m_socket;
    }

    public final boolean isUnderReconnect() {
        return m_isUnderReconnect;
    }
    
    public void setIsUnderConnectInWait(boolean isUnderConnectInWait) {
        m_isUnderConnectInWait = isUnderConnectInWait;
    }

    public void setIsUnderReconnect(boolean isUndeReconnect) {
        m_isUnderReconnect = isUndeReconnect;
    }

    public boolean isDisconnectedUnderTransaction() {
        return m_isDisconnectedUnderTransaction;
    }

    public void setIsDisconnectedUnderTransaction(boolean isUnderTransaction) {
        m_isDisconnectedUnderTransaction = isUnderTransaction;
    }

    public void setIsUnderEventTransaction(boolean isUnderEventTransaction) {
        m_isUnderEventTransaction = isUnderEventTransaction;
    }
    
    public void setIsEventServer()
    {
    	m_isEventServer = true;
    }
    
    public void setUseNamespace(boolean useNamespace) 
    {
        m_useNamespace = useNamespace;
        m_xmlsInputConverter.setUseNamespace(m_useNamespace);
    }

    public boolean getUseNamespace()
    {
        return m_useNamespace;
    }
    
    public void setEisName(String eisName)
    {
        m_eisName = eisName;
    }
    
    public String getEisName()
    {
        return m_eisName;
    }

	public CoreLogger getLogger() {
		return m_attuLogger;
	}

	public void setManagedConnection(ManagedConnection mc) {
		m_mc = mc;
	}

	public ManagedConnection getManagedConnection() {
		return m_mc;
	}

	public int getTimeout() {
		return m_iTimeout;
	}

	public XmsgEnc getTmpMsgEnc() {
		return m_TmpMsgEnc;
	}
	
	public XmsgEnc getMsgEnc() {
		return m_msgEnc;
	}
	
	/**
	 * Has no effect.
	 * @param binaryXMLProtocol ignored
	 */
    public void setBinaryXMLProtocol(boolean binaryXMLProtocol){
    	
    	//no-op
    }

    /**
     * The handshake reply body becomes the session key. It is decrypted with the temporary or
     * persistent encryptor, or, when neither is set, with the built-in default protocol and key.
     */
    private void setRealEncrKeyValue() throws Exception
    {
        if(m_TmpMsgEnc != null) {
            m_binaryMsgEnc = setBinaryMsgEnc(m_TmpMsgEnc, m_TmpMsgEnc.getEncryptionProtocol(), m_TmpMsgEnc.getKeyName(), null);
        }
        else if(m_msgEnc != null) {
            m_binaryMsgEnc = setBinaryMsgEnc(m_msgEnc, m_msgEnc.getEncryptionProtocol(), m_msgEnc.getKeyName(), null);
        }
         
        else { //if message was not encrypted.
            try 
            {
                m_binaryMsgEnc = setBinaryMsgEnc(null, NV_XML_BINARY_DEFAULT_ENCRYPT_PROTOCOL, NV_XML_BINARY_DEFAULT_KEY_NAME, NV_XML_BINARY_DEFAULT_KEY_VAL);
            } catch (Exception e) {}    
                   
        	byte[] binKey = encDecMessage(m_responseBody, m_iResponseXMLLength);
            m_binaryMsgEnc.setBinaryKey(binKey);
        }
        
        // From here on, incoming type bytes and error headers are decrypted as well.
        m_isSessionKeyRecieved = true;
    }
    
    /** set XmsgEnc instance with key.
     * @param tmpMsgEnc tmpMsgEnc
     * @param encProt encProt
     * @param encKeyName encKeyName
     * @param realKey realKey
     * @return xmsgEnc
     */
    private XmsgEnc setBinaryMsgEnc(XmsgEnc tmpMsgEnc, String encProt, String encKeyName, byte[] realKey)
    {
    	XmsgEnc xmsgEnc = null;
  	
		try
		{
			if (tmpMsgEnc != null){
				realKey = tmpMsgEnc.encDec(m_responseBody, m_iResponseXMLLength);
			}
			xmsgEnc = new XmsgEnc(encProt);
			xmsgEnc.setBinaryKey(realKey);
            xmsgEnc.setKeyName(encKeyName);
		} 
		catch (Exception e) 
		{ 
		}
		
		return xmsgEnc;
    }
    
    /**
     * The buffer only grows, so its length can exceed the requested size.
     */
    private byte[] getResponseBuffer(int size)
    {
    	if(m_responseBuffer.length < size)
    	{
    		m_responseBuffer = new byte[size];
    	}
    	return m_responseBuffer;
    }
    
    /**
     * Return m_host:m_port
     * @return server location
     */
    private String getServerLocation()
    {
    	return m_host + ":" + m_port;
    }
	
}
