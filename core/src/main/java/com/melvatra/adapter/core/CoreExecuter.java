/*
 * Runs one inbound gateway request as a unit of JCA work and turns its outcome into a response for
 * the transmitter. A first-stage executer is built without an endpoint, and its run() calls
 * execute(). That method reads the service name, the callerXid and the serviceInput children of
 * the request, answers xa_* control services through the listener's XATerminator, and takes a
 * pooled or new MessageEndpoint for the named service. Non-transactional requests invoke the
 * endpoint on the same thread. For a transactional request, the branch is recorded in the
 * receiver's active-transactions map and in the listener's execution-context map, keyed by global
 * transaction id. A second-stage executer that already holds the endpoint is then scheduled with
 * that shared ExecutionContext. Each step that fails stores an error response in m_response and
 * throws; run() catches the exception and sends whatever response was stored.
 */
package com.melvatra.adapter.core;

import com.melvatra.adapter.core.acp.ErrorMessage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.SortedMap;

import javax.resource.spi.XATerminator;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.work.ExecutionContext;
import javax.resource.spi.work.WorkManager;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An instance handles a single request, and which constructor built it decides its stage: run()
 * calls execute() while m_endpoint is null and calls invokeEndpoint() once an endpoint has been
 * handed over.
 */
public class CoreExecuter implements CoreScheduledWork, CoreRescheduledWork
{
   private CoreLogger        m_attuLogger;   // the CoreLogger object
   
   private WorkManager        m_workManager;
   private CoreReceiver       m_receiver;
   private CoreTransmitter    m_transmitter;
   /**
    * The listener supplies the XATerminator, the shared execution-context map and the display-flow
    * switch that turns on the JCA0135I/JCA0136I status messages.
    */
   private CoreListener       m_listener;
   
   /**
    * getEndpoint replaces this with the service's own activation spec, and that replaced value is
    * the one used for receiveOnMessage, onMessage, the work timeout and the second-stage executer.
    */
   private CoreGWActivationSpec
                             m_activationSpec;
   
   /**
    * Root of the request. Its serviceName, callerId and messageId attributes are used in log
    * messages, and it is passed to every CoreGWInboundResponse so the reply can be matched to the
    * request.
    */
   private Element           m_requestDom;
   /**
    * Taken from the receiver and put into every trace and log message.
    */
   private String            m_location;
   
   /**
    * Holds the outcome set by whichever step finishes or fails last. It stays null after the
    * transactional hand-off, because the second-stage executer builds and sends the reply itself.
    */
   private CoreGWInboundResponse      
                             m_response = null;
   
   /**
    * Used with String.matches, so the entire service name must fit the pattern. For example
    * "__ECHO" and "__ECHO_test" match, but "my__ECHO" does not.
    */
   private static final String
                             ms_throughPutService = "__ECHO(.*+)";
   
   /**
    * Parsed from the callerXid element. A non-null value makes the request transactional.
    */
   private CoreXid                m_xid = null;
   /**
    * True only when callerXid carries beginTransaction="true". In that case executeXA registers a
    * new branch instead of looking up an existing one.
    */
   private boolean           m_bStartTransaction = false;
   
   /**
    * The single element inside serviceInput, or null when there is none. It is the argument to
    * onMessage, the echoed answer for the throughput service, and the "recovery" element read by
    * getRecoverMaxXids.
    */
   private Element           m_requestXml;
   /**
    * When this is null, invokeEndpoint reports the cause of an exception rather than the exception
    * itself.
    */
   private Method            m_ON_MESSAGE_METHOD;
   /**
    * Non-null at construction only for second-stage executers. In a first-stage executer it is
    * filled by getEndpoint.
    */
   private MessageEndpoint   m_endpoint = null;
   private String            m_serviceName;
   
   /**
    * This branch's entry in the receiver's active-transactions map, filled by setExecutionContext
    * or getExecutionContext.
    */
   private XidExecutionContext
                             m_xidExecutionContext = null;
   /**
    * Passed to scheduleWork. It is null for a first-stage executer and is the global transaction's
    * shared context for a second-stage one.
    */
   private ExecutionContext  m_executionContext = null;
   /**
    * Completion tracker shared by all branches of one global transaction. Its null/non-null state
    * also selects between JCA0133I and JCA0156I in start().
    */
   private CoreWorkListener.WorkExecutionCompleted 
                             m_workExecutionCompleted = null;
   
   /**
    * Holds the service's endpoint pool and endpoint factory. Its monitor guards every access to
    * the pool.
    */
   private CoreListener.EndpointDescriptor m_endpointDescriptor;
   
   /**
    * Until recovery has completed, xa_begin and beginTransaction requests are refused.
    */
   private boolean           m_isRecoverCompleted;
   /**
    * Set only by the recovery services. When it is present, run() sends through the two-argument
    * send instead of putResponse.
    */
   private CoreCompleteResponseInterface           
         m_completeResponseInt = null;
   
   /**
    * Set only by the first constructor. The second-stage path (invokeEndpoint) never reads it.
    */
   private CoreListener.WorkspaceDescriptor m_workspaceDescriptor;
   
   /**
    * Creates a new CoreExecuter object
    * @param workManager the work manager
    * @param activationSpec the activation specification
    * @param receiver the receiver object
    * @param transmitter the transmitter object
    * @param listener the listener object
    * @param workspaceDescriptor the workspace descriptor
    * @param requestDom the DOM of the inbound request
    * @param isRecoverCompleted whether the recovery process has completed
    */
   CoreExecuter(WorkManager workManager, CoreGWActivationSpec activationSpec
          , CoreReceiver receiver, CoreTransmitter transmitter
         , CoreListener listener
          , CoreListener.WorkspaceDescriptor workspaceDescriptor
          , Element requestDom, boolean isRecoverCompleted)
   {
      // The logger and the location must be assigned before the first traceMessage call, because
      // traceMessage reads both.
      this.m_attuLogger = activationSpec.getLogger();
      this.m_location = receiver.getLocationName();
      traceMessage("constructor", "Enter");
      m_activationSpec = activationSpec;
      m_workManager = workManager;
      m_workspaceDescriptor = workspaceDescriptor;
      m_receiver = receiver;
      m_transmitter = transmitter;
      m_listener = listener;
      m_requestDom = requestDom;
      m_isRecoverCompleted = isRecoverCompleted;
      traceMessage("constructor", "Entry&Exit");
   }
   
   /**
    * Creates a new CoreExecuter instance with an endpoint 
    * @param workManager the work manager
    * @param activationSpec the activation specification
    * @param receiver the receiver object
    * @param transmitter the transmitter object
    * @param listener the listener object
    * @param requestDom the DOM of the inbound request
    * @param requestXml the DOM of the inbound input
    * @param onMessageMethod the onMessage method
    * @param endpoint the message endpoint
    * @param endpointDescriptor the endpoint descriptor
    * @param workExecutionCompleted the WorkExecutionCompleted instance to use
    * @param executionContext the ExecutionContext instance to use
    */

   CoreExecuter(WorkManager workManager, CoreGWActivationSpec activationSpec
          , CoreReceiver receiver, CoreTransmitter transmitter
         , CoreListener listener
          , Element requestDom, Element requestXml, Method onMessageMethod
          , MessageEndpoint endpoint
          , CoreListener.EndpointDescriptor endpointDescriptor, CoreWorkListener.WorkExecutionCompleted workExecutionCompleted
          , ExecutionContext executionContext)
   {
      // As in the first constructor, the logger and location come first so that tracing works
      // immediately.
      this.m_attuLogger = activationSpec.getLogger();
      this.m_location = receiver.getLocationName();
      traceMessage("constructor", "Enter");
      m_activationSpec = activationSpec;
      m_workManager = workManager;
      m_receiver = receiver;
      m_transmitter = transmitter;
      m_listener = listener;
      m_requestDom = requestDom;
      m_requestXml = requestXml;
      m_ON_MESSAGE_METHOD = onMessageMethod;
      m_endpoint = endpoint;
      m_endpointDescriptor = endpointDescriptor;
      // The context and tracker come from the global transaction's shared ActiveExecutionContext,
      // so every branch of one global transaction is scheduled with the same ExecutionContext
      // instance.
      m_executionContext = executionContext;
      m_workExecutionCompleted = workExecutionCompleted;
      traceMessage("constructor", "Entry&Exit");
   }
   
   /**
    * Prints a trace message
    * @param method the method name
    * @param msg the message to print
    */
   private final void traceMessage(String method, String msg)
   {
      // The string is built only when debug logging is on. It is the method name followed directly
      // by the location, ".", the active thread count, ": ", the message and "." — for example
      // "runLOC.5: Entry.".
      if (m_attuLogger.canLogDebug())
      {
         StringBuffer sbf = new StringBuffer(method);
         sbf.append(m_location).append(".");
         sbf.append(Thread.activeCount());
         sbf.append(": ").append(msg).append(".");
         m_attuLogger.logDebug(this, sbf.toString());
      }
   }
   
   /**
    * Rejection event
    * @param ex the rejection exception
    */
   public void doWhenRejected(Exception ex)
   {      
      // Called when the application server rejects this work. It logs the request identity and
      // answers the caller with a general error instead of leaving the request unanswered.
      m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0137E"
            , m_location 
            , m_requestDom.getAttribute("serviceName")
            , m_requestDom.getAttribute("callerId")
            , m_requestDom.getAttribute("messageId")
            ), ex);
      CoreGWInboundResponse response = new CoreGWInboundResponse(m_requestDom, 
            "the executer rejected by the Application Server"
            , CoreGWInboundResponse.errorTypeGeneralError, ex);
      // an endpoint handed on to this executer goes back to its pool
      if (m_endpoint != null)
      {
         returnEndpointToPool();
      }
      // While the receiver is connected, the reply goes to the receiver's rejected-transmitter.
      // The connection check and the put are done under that transmitter's lock, so they form one
      // step for every other thread that locks it.
      CoreTransmitter rejectedTransmitter
       = m_receiver.getRejectedTransmitter();
      
      boolean bisConnected;
      synchronized (rejectedTransmitter)
      {
         bisConnected = m_receiver.isConnected();
         if (bisConnected)
         {
            // "print" to the rejected transmitter
            rejectedTransmitter.putResponse(response);
         }   
      }
      // When the receiver is not connected, the reply uses this executer's own transmitter,
      // following the same putResponse-then-send pattern as run().
      if (!bisConnected)
      {
         // "print" to the standard transmitter
         if (!m_transmitter.putResponse(response))
         {
            m_transmitter.send();
         }
      }
      traceMessage("doWhenRejected", "Exit");
   }
   
   /**
    * Starts the executer
    */
   final void start()
   {
      traceMessage("start", "Entry");
      
      // A first-stage executer, which has no completion tracker, logs JCA0133I; a second-stage one
      // logs JCA0156I.
      if (m_listener.isDisplayFlow())
      {
         if (m_workExecutionCompleted == null)
         {
            m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0133I"
                  , m_location, new Integer(Thread.activeCount())
                  , m_requestDom.getAttribute("serviceName")
                  , m_requestDom.getAttribute("callerId")
                  , m_requestDom.getAttribute("messageId")
                  ));            
         }
         else
         {
            m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0156I"
                  , m_location, new Integer(Thread.activeCount())
                  , m_requestDom.getAttribute("serviceName")
                  , m_requestDom.getAttribute("callerId")
                  , m_requestDom.getAttribute("messageId")
                  ));            
         }  
      }
      
      try
      {
         // scheduleWork returns once the work is accepted, and run() then executes on a
         // work-manager thread. The endpoint timeout is the start timeout, and the
         // CoreWorkListener is handed the transaction's completion tracker, which is null for
         // non-transactional requests.
         m_workManager.scheduleWork(this
            , m_activationSpec.getEndpointTimeoutInt()
            , m_executionContext
            , new CoreWorkListener(m_attuLogger, m_workExecutionCompleted));
      }
      catch (Exception ex){}
      traceMessage("start", "Exit");
   }
   
   /**
    * Called when the executer is released
    */
   public final void release()
   {
      // Nothing is cleared here; pooled endpoints and transaction entries are handled elsewhere.
      traceMessage("release", "Entry&Exit");
   }
   
   /**
    * Returns TRUE when the Resource Adapter has been stopped
    */
   public final boolean isStopped()
   {
      // Returns true both when the receiver is stopped and when it has no services.
      if (m_receiver.isStopped() || m_receiver.isNoServices())
      {
         // stop the thread activity
         return true;
      }
      return false;
   }
   
   /**
    * Returns the location name
    */
   public String getLocationName()
   {
      return m_location; 
   }
   
   /**
    * Returns the object name
    */
   public String getObjectName()
   {
      return "Executer";
   }
   
   /**
    * Creates an Xid from the callerXid node
    * @param requestDom the parsing root
    * @throws Exception if error occurred 
    */
   private void getInputXid(Element requestDom)
      throws Exception
   {
      // Builds m_xid from the formatID, globalTransactionID and branchQualifier attributes, and
      // records whether the request opens a new branch.
      traceMessage("getInputXid", "Entry");
      try
      {

         // extract transaction Xid from input message (id any)
         String formatID = requestDom.getAttribute("formatID");
         // When formatID is not a valid integer, nFormatID stays 0 and formatID is set to null.
         int nFormatID = 0;
         try
         {
            nFormatID = Integer.parseInt(formatID);
         }
         catch (Exception ex)
         {
            formatID = null;
         }
         String gtid = requestDom.getAttribute("globalTransactionID");
         String bid = requestDom.getAttribute("branchQualifier");      
         // Any failure inside the CoreXid constructor is swallowed and leaves m_xid null, which
         // the check below turns into a bad-input reply.
         if (formatID != null || gtid != null || bid != null)
         {
            try
            {
               m_xid = new CoreXid(nFormatID,gtid, bid);
            }
            catch (Exception ex) 
            {
            }
         }
         // Like the other validators, this stores the error response first and then throws a plain
         // Exception. That aborts execute(), and run() sends the stored reply.
         if (m_xid == null)
         {
            m_response = new CoreGWInboundResponse(m_requestDom, "the request contains invalid XID attributes"
                  , CoreGWInboundResponse.errorTypeBadInput, null);
            // Invalid request
            m_attuLogger.logError(ErrorMessage.getErrorMessage(
                  "JCA0149E", m_location, new Integer(Thread.activeCount())
                  , m_serviceName));
            throw new Exception();
         }
         // Only the exact string "true" starts a transaction; "TRUE" or "1" do not.
         String begin = requestDom.getAttribute("beginTransaction");
         if (begin != null && begin.equals("true"))
         {
            m_bStartTransaction = true;
         }
      }
      finally
      {
         traceMessage("getInputXid", "Exit");
      }
   }
   
   /**
    * Creates a requestXml element
    * @param nLength the binary data length
    * @param serviceInputmList the binary data node list
    * @throws Exception 
    */
   private void getInputXml(int nLength, NodeList serviceInputmList)
      throws Exception
   {
      // nLength counts every child node of serviceInput, whatever its type. With 0, the request
      // has no input; with 1, that child must be an element. With more, the request is rejected as
      // JCA0139E — for example a single element surrounded by whitespace text nodes, if the parser
      // kept them, gives a count of 3.
      traceMessage("getInputXml", "Entry");
      try
      {
         // check the request and extract serviceInput XML
         if (nLength == 0)
         {
            // This also covers a request without a serviceInput element; the null node list is
            // never touched in that case.
            m_requestXml = null;
         }
         else if (nLength == 1)
         {
            Node serviceInputAnswer;
            serviceInputAnswer = serviceInputmList.item(0);
            if (serviceInputAnswer.getNodeType() != Node.ELEMENT_NODE)
            {
               m_response = new CoreGWInboundResponse(m_requestDom
                     , "the request is invalid", CoreGWInboundResponse.errorTypeBadInput, null);
               // Invalid request
               m_attuLogger.logError(ErrorMessage.getErrorMessage(
                     "JCA0138E", m_location, new Integer(Thread.activeCount())
                     , m_serviceName));
               throw new Exception();
            }
            m_requestXml = (Element)serviceInputAnswer;
         }
         else
         {
            m_response = new CoreGWInboundResponse(m_requestDom, "empty request has been found"
                  , CoreGWInboundResponse.errorTypeBadInput, null);
               // the empty request
               m_attuLogger.logError(ErrorMessage.getErrorMessage(
                     "JCA0139E", m_location, new Integer(Thread.activeCount())
                     , m_serviceName));
            throw new Exception();
         }
      }
      finally
      {
         traceMessage("getInputXml", "Exit");
      }
   }

   /**
    * Gets the endpoint from the pool or creates a new endpoint
    * @param serviceName the service name
    */
   private void getEndpoint(String serviceName)
      throws Exception
   {
      traceMessage("getEndpoint", "Entry");
      try
      {
         //Check if the service is deployed and active.
         m_endpointDescriptor = m_workspaceDescriptor.getEndpointDescriptor(serviceName);
         // returnServiceNotActivated always throws, so execution never reaches the next line with
         // a null descriptor.
         if (m_endpointDescriptor == null)
         {
            returnServiceNotActivated(serviceName);
         }   
         // From here on, the service's own activation spec is used, both in this executer and in
         // any second-stage executer it creates.
         m_activationSpec = m_endpointDescriptor.activationSpec;
         // Get the endpoint from the pool if any
         synchronized (m_endpointDescriptor)
         {
            ArrayList endpointPool
               = m_endpointDescriptor.endpointPool;
            // A null pool means the service was deactivated. The exception thrown here leaves the
            // synchronized block, which releases the lock.
            if (endpointPool == null)
            {
               // the service has been deactivated
               returnServiceNotActivated(serviceName);
            }
            
            // Endpoints are taken from the front of the pool, and returnEndpointToPool appends at
            // the end, so pooled endpoints are reused in first-in, first-out order.
            if (endpointPool.size() > 0)
            {
               m_endpoint = (MessageEndpoint)endpointPool.remove(0);
            }
         }
         // A first-stage executer starts with m_endpoint null, so this branch is reached exactly
         // when the pool was empty.
         if (m_endpoint == null)   // if the endpoint is not in the pool
         {
            // create new endpoint
            try
            {
               // A new endpoint is created without an XAResource, and JCA0134I is logged for each
               // creation.
               m_endpoint = m_endpointDescriptor.endpointFactory.createEndpoint(null);
               m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0134I"
                   , m_location, new Integer(Thread.activeCount())
                   , serviceName));   
            }
            catch (Exception ex)
            {
               m_response = new CoreGWInboundResponse(m_requestDom, 
                     "the MessageEndpoint class can not be created in the Application Server"
                     , CoreGWInboundResponse.errorTypeGeneralError, ex);
               m_attuLogger.logError(ErrorMessage.getErrorMessage(
                     "JCA0141E", m_location, new Integer(Thread.activeCount())
                     , serviceName), ex);
               // The error reply is already stored, so rethrowing lets run() send it.
               throw ex;
            }
         }
         try
         {
            // The onMessage method is resolved per endpoint, for both pooled and newly created
            // ones.
            m_ON_MESSAGE_METHOD = m_activationSpec.receiveOnMessage(m_endpoint);
         }
         catch (Exception ex)
         {
            m_response = new CoreGWInboundResponse(m_requestDom, 
                  "onMessage method not implemented by the MessageEndpoint class"
                  , CoreGWInboundResponse.errorTypeGeneralError, ex);
            m_attuLogger.logError(ErrorMessage.getErrorMessage(
                  "JCA0142E", serviceName));
            // the endpoint has been created before
            // so it should be released (as no work will be scheduled)
            try
            {
               m_endpoint.release();
            }
            catch (Exception e){}
            // The field is cleared so that nothing later in this executer touches an endpoint that
            // has already been released.
            m_endpoint = null;
            throw ex;
         }
      }
      finally
      {
         traceMessage("getEndpoint", "Exit");
      }
   }
   
   /**
    * Gets the maxXids from the recovery node
    */
   private int getRecoverMaxXids() 
      throws Exception
   {
      // Succeeds only when m_requestXml is an element whose local name is "recovery" and whose
      // maxXIDs attribute parses as an int. For example, maxXIDs="10" returns 10, while
      // maxXIDs="ten" or another element name produces a bad-input reply (JCA0138E) and an
      // exception.
      traceMessage("getRecoverMaxXids", "Entry");
      try
      {
         int maxXids = 0;
         boolean bMaxXids = false;
         //get the field "recovery" from the xml
         if (m_requestXml != null 
               && m_requestXml.getLocalName().equals("recovery"))
         {
            String maxXidsValue = m_requestXml.getAttribute("maxXIDs");
            if (maxXidsValue == null)
            {
               bMaxXids = false;
            }
            else
            {
               try
               {
                  maxXids = Integer.parseInt(maxXidsValue);
                  bMaxXids = true;
               }
               catch (Exception e)
               {
                  bMaxXids = false;
               }
            }
         }
         
         else
         {
            bMaxXids = false;
         }
         
         if (bMaxXids == false)
         {
            // Invalid request
            m_response = new CoreGWInboundResponse(m_requestDom, "the request is invalid", CoreGWInboundResponse.errorTypeBadInput, null);
            m_attuLogger.logError(ErrorMessage.getErrorMessage(
                  "JCA0138E", m_location, new Integer(Thread.activeCount()), m_serviceName));
            throw new Exception(); 
         }
         return maxXids;
      }
      finally
      {
         traceMessage("getRecoverMaxXids", "Exit");
      }
   }
   
   /**
    * Checks for XA
    * @return true if XA has performed and the response of the parent fast forward
    */
   private boolean executeXA() throws XAException, Exception
   {
      // Returns true when the request was an XA control service that has been fully answered.
      // Returns false when processing should continue to the endpoint, which includes any "xa_"
      // name not listed here. For a transactional request it also registers or looks up the branch
      // before returning false.
      traceMessage("executeXA", "Entry");
      try
      {
         //is the service an XA service
         if (m_serviceName.startsWith("xa_"))
         {
            // One-phase commit. The branch's bookkeeping is removed before the terminator is
            // called, so it is removed even when commit throws.
            if(m_serviceName.equals("xa_commit1PC"))
            {
               resetExecutionContext();
               
               if (m_listener.isDisplayFlow())
               {
                  m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0135I"
                        , m_location, new Integer(Thread.activeCount())
                        , "xa_commit1PC"));   
               }
               
               // An XAException thrown here propagates to execute(), which replies with the name
               // of the XA code.
               m_listener.getXaTerminator().commit(m_xid, true);

               if (m_listener.isDisplayFlow())
               {
                  m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0136I"
                        , m_location, new Integer(Thread.activeCount())
                        , "xa_commit1PC"));         
               }
               m_response = new CoreGWInboundResponse(m_requestDom, 
                     "XA_OK", null);
               return true;
            }
            // Same pattern as one-phase commit: the bookkeeping is dropped first, then the branch
            // is rolled back.
            if(m_serviceName.equals("xa_rollback"))
            {
               resetExecutionContext();
               
               if (m_listener.isDisplayFlow())
               {
                  m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0135I"
                        , m_location, new Integer(Thread.activeCount())
                        , "xa_rollback"));   
               }

               //okay to call without executionContext.
               
               m_listener.getXaTerminator().rollback(m_xid);

               if (m_listener.isDisplayFlow())
               {
                  m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0136I"
                           , m_location, new Integer(Thread.activeCount())
                           , "xa_rollback"));      
               }
               m_response 
                  = new CoreGWInboundResponse(m_requestDom, "XA_OK", null);

               return true;
            }
            // xa_begin only registers the branch locally; the XATerminator is not called.
            if(m_serviceName.equals("xa_begin"))
            {
               if (!m_isRecoverCompleted)
               {
            	   m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0162E"
                       , m_location, new Integer(Thread.activeCount())
                       , m_workspaceDescriptor.getName()));
            	   throw new XAException(XAException.XAER_RMFAIL);
               }
               if (m_receiver.isNoServices())
               {
                  m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0148E"
                     , m_location, new Integer(Thread.activeCount())
                     , m_workspaceDescriptor.getName()));
            	   // The message-only XAException constructor leaves errorCode at 0, and
            	   // getXaReturnCode maps 0 through its default case to "XAER_RMERR".
            	   throw new XAException("XAER_RMERR");
               }
               
               // false means this Xid is already active, which is reported to the caller as
               // XAER_DUPID.
               if(!setExecutionContext())
               {
                  throw new XAException(XAException.XAER_DUPID);                  
               }
               
               m_response = new CoreGWInboundResponse(m_requestDom, 
                     "XA_OK", null);

               return true;
            }
            
            // Two-phase commit, normally after prepare. The bookkeeping is dropped first, then
            // commit is called with onePhase false.
            if(m_serviceName.equals("xa_commit"))
            {
               resetExecutionContext();
               
               if (m_listener.isDisplayFlow())
               {
                  m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0135I"
                        , m_location, new Integer(Thread.activeCount())
                        , "xa_commit"));   
               }

               //okay to call without executionContext.
               
               m_listener.getXaTerminator().commit(m_xid, false);
               
               if (m_listener.isDisplayFlow())
               {
                  m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0136I"
                           , m_location, new Integer(Thread.activeCount())
                           , "xa_commit"));      
               }
               m_response = new CoreGWInboundResponse(m_requestDom, 
                     "XA_OK", null);

               return true;
            }
            //returns the XA_RDONLY or XA_OK
            if(m_serviceName.equals("xa_prepare"))
            {
               //get executionContext. If cannot, ignore.
               try
               {
                  // If the branch is known, its status becomes PREPARED. An unknown branch only
                  // produces the JCA0154W warning, and prepare is still sent to the terminator.
                  getExecutionContext(XidExecutionContext.PREPARED);
               }
               catch (Exception ex)
               {
                  // ignoring this exception
                  m_attuLogger.logWarning(ErrorMessage.getErrorMessage("JCA0154W"
                        , m_location, new Integer(Thread.activeCount())));
               }
               
               if (m_listener.isDisplayFlow())
               {
                  m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0135I"
                        , m_location, new Integer(Thread.activeCount())
                        , "xa_prepare"));   
               }
               
               //this step is okay without executionContext.
               int rc = m_listener.getXaTerminator().prepare(m_xid);

               if (m_listener.isDisplayFlow())
               {
                  m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0136I"
                           , m_location, new Integer(Thread.activeCount())
                           , "xa_prepare"));      
               }
               // A read-only vote is passed back to the caller as XA_RDONLY; every other
               // successful return code gives XA_OK.
               if(rc == XAResource.XA_RDONLY)
               {
                  m_response = new CoreGWInboundResponse(m_requestDom
                     , "XA_RDONLY", null);
                  return true;
               }
               m_response = new CoreGWInboundResponse(m_requestDom
                     , "XA_OK", null);
               return true;
            }
            // Forget also removes any local bookkeeping for the Xid before calling the terminator.
            if(m_serviceName.equals("xa_forget"))
            {
               resetExecutionContext();
               
               if (m_listener.isDisplayFlow())
               {
                  m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0135I"
                        , m_location, new Integer(Thread.activeCount())
                        , "xa_forget"));   
               }
               
               m_listener.getXaTerminator().forget(m_xid);

               if (m_listener.isDisplayFlow())
               {
                  m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0136I"
                           , m_location, new Integer(Thread.activeCount())
                           , "xa_forget"));      
               }
               m_response = new CoreGWInboundResponse(m_requestDom
                  , "XA_OK", null);
               return true;
            }
            // The recovery scan clears the receiver's recovery list, collects every Xid the
            // terminator reports, and replies with getRecoveryXid(maxXids) taken from that list.
            // The first batch is stored with true and later batches with false.
            if (m_serviceName.equals("xa_recoverStart")
               || m_serviceName.equals("xa_recoverStartEnd"))
            {  
               //*********---------------  recover start record
               m_receiver.resetRecovery();
               
               // maxXids is validated before any recover call, so a malformed request never starts
               // a scan.
               int maxXids = getRecoverMaxXids();
               if (m_listener.isDisplayFlow())
               {
                  m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0135I"
                        , m_location, new Integer(Thread.activeCount())
                        , "xa_recoveryStart" + " " + maxXids));   
               }
               
               XATerminator xaTerminator = m_listener.getXaTerminator();
               // A null or empty first batch skips the loop, and the reply is then built from the
               // list just reset.
               Xid[] xids = xaTerminator.recover(XAResource.TMSTARTRSCAN);

               if (m_listener.isDisplayFlow())
               {
                  m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0136I"
                           , m_location, new Integer(Thread.activeCount())
                           , "xa_recoveryStart" + " "
                           + (xids != null ? xids.length : -1)));
               }
               if (xids != null && xids.length > 0)
               {
                  // add the xids to the recover list             
                  m_receiver.setRecoveryXid(xids, true);
                  
                  // The loop stops only when recover returns null or an empty array. An
                  // XAException leaves the loop by propagating to execute().
                  while(true)
                  {
                     if (m_listener.isDisplayFlow())
                     {
                        m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0135I"
                              , m_location, new Integer(Thread.activeCount())
                              , "xa_recovery"));   
                     }
                     
                     // get more xids
                     xids = xaTerminator.recover(XAResource.TMNOFLAGS);

                     if (m_listener.isDisplayFlow())
                     {
                        m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0136I"
                                 , m_location, new Integer(Thread.activeCount())
                                 , "xa_recovery" + " " 
                                 +  (xids != null ? xids.length : -1)));      
                     }

                     // if no more xids or an error
                     if (xids == null  || xids.length == 0)
                     {
                        break;
                     }
                     m_receiver.setRecoveryXid(xids, false);
                  }
               }
                  
               // return the maxXIds xids from the recover list
               m_response = new CoreGWInboundResponse(m_requestDom, "XA_OK"
                     , m_receiver.getRecoveryXid(maxXids));

               // The presence of this handler makes run() send the reply through the two-argument
               // send.
               m_completeResponseInt 
                  = m_receiver.getRecoverCompleteResponse();
               
               return true;
            }
            // No terminator scan is done here. After resetRecovery, the reply is built from the
            // receiver's list, with maxXids read from the request.
            if (m_serviceName.equals("xa_recover")
                  || m_serviceName.equals("xa_recoverEnd"))
            {
               //*********---------------  recover record

               m_receiver.resetRecovery();
               m_response = new CoreGWInboundResponse(m_requestDom, "XA_OK"
                     , m_receiver.getRecoveryXid(getRecoverMaxXids()));

               m_completeResponseInt 
                     = m_receiver.getRecoverCompleteResponse();
               return true;
            }
            
            // Without an XATerminator, the receiver is stopped, the reply is XAER_RMFAIL and a
            // stop alert is raised. Otherwise the reply is XA_OK.
            if (m_serviceName.equals("xa_open"))
            {
               // check if the XATerminator exists
               if (m_listener.getXaTerminator() == null)
               {
                  // no XATerminator - stop the adapter
                  m_receiver.stop();
                  m_response = new CoreGWInboundResponse(m_requestDom
                        , "XAER_RMFAIL", null);
                  m_receiver.onStopAlert();
                  return true;
               }
               
               m_response = new CoreGWInboundResponse(m_requestDom
                     , "XA_OK", null);   
               return true;
            }
         }
         // A non-XA service carrying an Xid is transactional work. It either opens a new branch or
         // joins a branch that is already registered.
         if (m_xid != null)
         {
            // These are the same checks as xa_begin, but failures are reported with gateway error
            // types instead of XA codes.
            if (m_bStartTransaction)
            {
               if (!m_isRecoverCompleted)
               {
                  m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0162E"
                          , m_location, new Integer(Thread.activeCount())
                          , m_workspaceDescriptor.getName()));
                  m_response = new CoreGWInboundResponse(m_requestDom, 
                        "recovery has not completed for the Workspace", CoreGWInboundResponse.errorTypeNoServices, null);
               
                  throw new Exception();      
               }
               if (m_receiver.isNoServices())
               {
                  m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0104I"
                        , m_location, new Integer(Thread.activeCount())
                        , m_serviceName, m_workspaceDescriptor.getName()));
                  m_response = new CoreGWInboundResponse(m_requestDom, 
                        "no active services for the Workspace", CoreGWInboundResponse.errorTypeNoServices, null);
               
                  throw new Exception();
               }
               if (!setExecutionContext()) // BEGIN
               {
                  // duplicated transactional Xid
                  m_response = new CoreGWInboundResponse(m_requestDom
                        , "duplicated transaction branch in the request"
                        , CoreGWInboundResponse.errorTypeBadInput, null);
               
                  throw new Exception();
               }
               m_xidExecutionContext.transactionStatus
                   = XidExecutionContext.BEFORE_PREPARE;
            }
            else
            {
               // get the execution context of the started transaction
               try
               {
                  // Joining an existing branch: its status becomes BEFORE_PREPARE. An unknown Xid
                  // produces JCA0160E and a bad-input reply.
                  getExecutionContext(XidExecutionContext.BEFORE_PREPARE);
               }
               catch(Exception ex)
               {
                  m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0160E"
                        , m_location, new Integer(Thread.activeCount())
                        , m_serviceName));
                  m_response = new CoreGWInboundResponse(m_requestDom, 
                        "the transaction xid not found", CoreGWInboundResponse.errorTypeBadInput
                        , null);
                  throw ex;
               }
            }
            m_xidExecutionContext.transactionStatus
                = XidExecutionContext.BEFORE_PREPARE;
         }
      }
      finally
      {
         traceMessage("executeXA", "Exit");
      }
      // Returning false sends execute() on to obtain the endpoint.
      return false;
   }
   
   private final void resetExecutionContext()
   {
      // Applies the static cleanup to this executer's Xid, using the receiver's branch map and the
      // listener's per-global-transaction map.
      traceMessage("resetExecutionContext", "Entry");
      resetExecutionContext(m_xid, m_receiver.getActiveTransactionsMap()
            , m_listener.getExecutionContextMap());
      traceMessage("resetExecutionContext", "Exit");
   }
   
   /**
    * This function called in case the transaction has been finished
    * 1.	Remove the transaction Xid from the activeTransactions
    * 		If non-exist, return
    * 2.	Decrease the counter of the executionContext of the global transaction
    * 3.	If the counter reaches 0, remove the executionContext from the map
    * @param xid the Xid
    * @param activeTransactions the active transaction map
    * @param executionContexts the execution contexts map
    */
   static final void resetExecutionContext(CoreXid xid, SortedMap activeTransactions
         , SortedMap executionContexts)
   {
      // remove the xid from ActiveTransactions - If non-exist, return
      XidExecutionContext xidExecutionContext;
      // The branch is removed under the active-transactions lock. An unknown Xid returns here, so
      // calling this twice for the same Xid decrements the shared counter only once.
      synchronized (activeTransactions)
      {
         xidExecutionContext = (XidExecutionContext)activeTransactions.remove(xid);
      }
      if (xidExecutionContext == null)
      {
         return;
      }

      CoreXid branchInd = null;
      try
      {
         // The key has format 0, the same global id and no branch qualifier, built exactly as in
         // setExecutionContext, so every branch of one global transaction maps to a single entry.
         branchInd = new CoreXid(0, xid.getGlobalTransactionId(), null);
      }
      catch (Exception e){}
               
      // remove the execution context from the executionContext map
      
      synchronized (executionContexts)
      {
         // Each removed branch decrements the counter once, and the shared context is dropped when
         // the counter reaches 0. For example, two branches give a count of 2; the first commit
         // leaves 1, and the second removes the entry.
         ActiveExecutionContext activeExecutionContext
               = (ActiveExecutionContext)executionContexts.get(branchInd);
         if (activeExecutionContext != null
               && --activeExecutionContext.counter == 0)
         {
            executionContexts.remove(branchInd);
         }   
      }   
   }
   
   /**
    * Looks up m_xid and updates its status under the map's lock. When the Xid is not found, it
    * throws with m_xidExecutionContext left null.
    */
   private void getExecutionContext(int transactionStatus)
      throws Exception
   {
      traceMessage("getExecutionContext", "Entry");
      try
      {
         SortedMap activeTransactions = m_receiver.getActiveTransactionsMap();
         synchronized (activeTransactions)
         {
            m_xidExecutionContext 
                  = (XidExecutionContext)activeTransactions.get(m_xid);
            if (m_xidExecutionContext != null)
            {
               m_xidExecutionContext.transactionStatus = transactionStatus;
            }
         }
         if (m_xidExecutionContext == null)
         {
            throw new Exception();
         }
      }
      finally
      {
         traceMessage("getExecutionContext", "Exit");
      }
   }
   
   /**
    * Sets the execution context
    * @return false if the Xid already exists, otherwise true
    */
   private boolean setExecutionContext() throws Exception
   {
      // Registers m_xid as a new branch and attaches it to the global transaction's shared
      // ExecutionContext, creating that context if this is the first branch. Returns false without
      // touching the global map when the Xid is already registered.
      traceMessage("setExecutionContext", "Entry");
      
      // add m_xid to the active transactions map
      m_xidExecutionContext = new XidExecutionContext();
      SortedMap activeTransactions = m_receiver.getActiveTransactionsMap();
      synchronized (activeTransactions)
      {
         if (!activeTransactions.containsKey(m_xid))
         {
            activeTransactions.put(m_xid, m_xidExecutionContext);
         }
         else
         {
            // duplicated request
            m_xidExecutionContext = null;
         }
      }
      if (m_xidExecutionContext == null)
      {
         m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0153E"
               , m_location, new Integer(Thread.activeCount())
               , m_serviceName));

      // duplicated transactional Xid
         traceMessage("setExecutionContext", "Exit&false");
         return false;
      }
      
      // add the m_xid to the execution context map
      CoreXid branchInd = new CoreXid(0, m_xid.getGlobalTransactionId(), null);
      // The branch map and the global map are locked one after the other, never together.
      SortedMap executionContexts = m_listener.getExecutionContextMap();
      ExecutionContext executionContext = new ExecutionContext();
      ActiveExecutionContext activeExecutionContext
            = new ActiveExecutionContext(executionContext);
      ActiveExecutionContext oldActiveExecutionContext = null;
      
      synchronized (executionContexts)
      {
         oldActiveExecutionContext
           = (ActiveExecutionContext)executionContexts.get(branchInd);
         // Only the first branch creates the context. Its timeout is the endpoint timeout in
         // milliseconds divided by 1000 using integer division, so 30000 gives 30 seconds and 999
         // gives 0.
         if (oldActiveExecutionContext == null)
         {
            // set the timeout and save it in the map
            executionContext.setTransactionTimeout(m_activationSpec.getEndpointTimeoutInt() / 1000);
            executionContexts.put(branchInd, activeExecutionContext);
         }
         else
         {
            activeExecutionContext = oldActiveExecutionContext;
         }
         // The counter is incremented under the map's lock for new and reused entries alike, and
         // resetExecutionContext decrements it under the same lock.
         ++activeExecutionContext.counter;
      }
      // Links the branch to the shared context, so that execute() can reach its tracker and its
      // ExecutionContext.
      m_xidExecutionContext.activeExecutionContext = activeExecutionContext;
   
      traceMessage("setExecutionContext", "Exit&true");      
      return true;
   }
   
   /**
    * Return the name of the XA error code 
    * @param errorCode the XA error code
    * @return the XA error code name
    */
   private String getXaReturnCode(int errorCode)
   {
      // Maps an XA error code to the name used as the reply text. Any code not listed, such as 0,
      // yields "XAER_RMERR".
      switch (errorCode)
      {
         case XAException.XAER_NOTA:
            return "XAER_NOTA";
         case XAException.XAER_INVAL:
            return "XAER_INVAL";
         case XAException.XAER_PROTO:
            return "XAER_PROTO";
         case XAException.XA_RBROLLBACK:
            return "XA_RBROLLBACK";
         case XAException.XA_RBCOMMFAIL:
            return "XA_RBCOMMFAIL";
         case XAException.XA_RBDEADLOCK:
            return "XA_RBDEADLOCK";
         case XAException.XA_RBINTEGRITY:
            return "XA_RBINTEGRITY";
         case XAException.XA_RBOTHER:
            return "XA_RBOTHER";
         case XAException.XA_RBPROTO:
            return "XA_RBPROTO";
         case XAException.XA_RBTIMEOUT:
            return "XA_RBTIMEOUT";
         case XAException.XA_RBTRANSIENT:
            return "XA_RBTRANSIENT";
         case XAException.XAER_RMFAIL:
            return "XAER_RMFAIL";
         case XAException.XAER_DUPID:
            return "XAER_DUPID";
         case XAException.XAER_OUTSIDE:
            return "XAER_OUTSIDE";
         case XAException.XA_HEURCOM:
            return "XA_HEURCOM";
         case XAException.XA_HEURHAZ:
            return "XA_HEURHAZ";
         case XAException.XA_HEURMIX:
            return "XA_HEURMIX";
         case XAException.XA_HEURRB:
            return "XA_HEURRB";
         case XAException.XA_RETRY:
            return "XA_RETRY";
         case XAException.XA_RDONLY:
            return "XA_RDONLY";
         default:
            return "XAER_RMERR";
      }
   }
   
   /**
    * Processes the request
    */
   private void execute()
      throws Exception
   {
      traceMessage("execute", "Entry");
      try
      {
         // Cleared so that every path below decides the reply afresh.
         m_response = null;
         m_serviceName = m_requestDom.getAttribute("serviceName");
         if (m_serviceName == null)
         {
            m_response = new CoreGWInboundResponse(m_requestDom, "the request contains no service name"
                  , CoreGWInboundResponse.errorTypeBadInput, null);
            // Invalid Request
            m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0140E"
                  , m_location, new Integer(Thread.activeCount())));
            return;
         }   
         
         // Only direct element children named serviceInput and callerXid are used. If either name
         // appears more than once, the last occurrence wins.
         NodeList childrenmList = m_requestDom.getChildNodes();
         int nLength = childrenmList.getLength();
         
         NodeList serviceInputmList = null;
         int iSrvcLength = 0;
         
         Element callerXidDom = null;
         
         if (nLength > 0)
         {
            for (int i = 0; i < nLength; i++)
            {
               Node node = childrenmList.item(i);
               if (node.getNodeType() != Node.ELEMENT_NODE)
               {
                  continue;
               }
               if (node.getNodeName().equals("serviceInput"))
               {
                  serviceInputmList = node.getChildNodes();
                  iSrvcLength = serviceInputmList.getLength();
               }
               else if (node.getNodeName().equals("callerXid"))
               {
                  callerXidDom = (Element)node;
               }
            }
         }
         
         // Without callerXid, m_xid stays null and the request is handled as non-transactional.
         if (callerXidDom != null)
         {
            getInputXid(callerXidDom);
         }

         // create requestXml element
         getInputXml(iSrvcLength, serviceInputmList);
         
         try
         {
            if (executeXA())
            {
               return;
            }
         }
         catch (XAException e)
         {
            m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0150E"
                     , m_location, new Integer(Thread.activeCount())
                     , m_requestDom.getAttribute("serviceName")
                     , getXaReturnCode(e.errorCode)));

            // Set the return code to the getXaReturnCode value
            m_response = new CoreGWInboundResponse(m_requestDom, 
                  getXaReturnCode(e.errorCode), null);
            return;
         }
         
         // get the endpoint from the pool
         getEndpoint(m_serviceName);
         // The echo service sends the input element back unchanged. The endpoint goes back to the
         // pool without being invoked.
         if (m_serviceName.matches(ms_throughPutService))
         {
            Element answerElement = m_requestXml;
            
            returnEndpointToPool();
            
            m_response = new CoreGWInboundResponse(m_requestDom, answerElement);
            return;
         }

         if (m_xid != null)
         {
            m_workExecutionCompleted 
               = m_xidExecutionContext.activeExecutionContext.workExecutionCompleted;
            // Waits on the global transaction's shared tracker before scheduling this branch's
            // work. A false result means the adapter stopped, and the caller gets an unavailable
            // reply.
            if (!CoreWorkListener.waitToComplete(m_workExecutionCompleted, this))
            {
               m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0155E"
                        , m_location, new Integer(Thread.activeCount())
                        , m_requestDom.getAttribute("serviceName")));
               m_response = new CoreGWInboundResponse(m_requestDom, 
                     "the Resource Adapter has been stopped", CoreGWInboundResponse.errorTypeUnavaliable
                     , null);
               return;
            }
            m_executionContext = m_xidExecutionContext.activeExecutionContext.executionContext;
            // Stamps this branch's Xid on the shared context just before handing it to the
            // second-stage executer. m_response is left null here, so run() sends nothing and the
            // new executer replies.
            m_executionContext.setXid(m_xid);
            CoreExecuter executer = new CoreExecuter(m_workManager, m_activationSpec,
                  m_receiver, m_transmitter, m_listener, m_requestDom, m_requestXml
                  , m_ON_MESSAGE_METHOD, m_endpoint , m_endpointDescriptor
                  , m_workExecutionCompleted, m_executionContext);
            executer.start();
            
            // continues in the new executer
            return; // M_Endpoint not returned to the pool and not released
         }

         // it is not transactional request
         invokeEndpoint();
         return;
         // M_Endpoint returned to the pool or (in case of error) released
      }
      finally
      {
         traceMessage("execute", "Exit");
      }
   }
   
   /**
    * Invokes the endpoint
    */
   private void invokeEndpoint()
   {
      traceMessage("invokeEndpoint", "Entry");
      if (m_listener.isDisplayFlow())
      {
         m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0135I"
               , m_location, new Integer(Thread.activeCount())
               , m_requestDom.getAttribute("serviceName")));
      }
      
      try
      {
         // On success, the endpoint goes back to the pool before the reply is built, so another
         // request can take it at once.
         Element answerElement
            = m_activationSpec.onMessage(m_ON_MESSAGE_METHOD, m_endpoint, m_requestXml);
         if (m_listener.isDisplayFlow())
         {
            m_attuLogger.logStatus(ErrorMessage.getErrorMessage("JCA0136I"
                  , m_location, new Integer(Thread.activeCount())
                  , m_requestDom.getAttribute("serviceName")));      
         }
         returnEndpointToPool();
         m_response = new CoreGWInboundResponse(m_requestDom, answerElement);
         
      }
      catch (Exception ex)
      {
         m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0143E"
               , m_location, new Integer(Thread.activeCount())
               , m_requestDom.getAttribute("serviceName")), ex);
         // check if the exception is the reported by the endpoint
         // or a proxy exception
         Throwable e;
         // When no method was resolved, the exception's cause is reported if there is one,
         // otherwise the exception itself.
         if (m_ON_MESSAGE_METHOD != null)
         {
            e = ex;
         }
         else
         {
            e = ex.getCause();
            if (e == null)
            {
               e = ex;
            }
         }
         // error in onMessage
         m_response = new CoreGWInboundResponse(m_requestDom, "MessageEndpoint exception"
               , CoreGWInboundResponse.errorTypeApplicationError, e);

         // release endpoint with error
         try
         {
            // After a failure, the endpoint is released instead of being returned to the pool.
            m_endpoint.release();
         }
         catch (Exception e1) {}
      }
      traceMessage("invokeEndpoint", "Exit");
   }
   
   /**
    * Returns the endpoint to the pool
    */
   private void returnEndpointToPool()
   {
      traceMessage("returnEndpointToPool", "Entry");
      // add the endpoint back to the pool
      synchronized (m_endpointDescriptor)
      {
         // A null pool means the service was deactivated, so the endpoint is released rather than
         // kept. The Exit trace is reached only on that release path.
         if (m_endpointDescriptor.endpointPool != null)
         {
            m_endpointDescriptor.endpointPool.add(m_endpoint);
            return;
         }
      }
      
      // service has been deactivated
      try
      {
         m_endpoint.release();
      }
      catch (Exception e){}
      traceMessage("returnEndpointToPool", "Exit");
   }
   
   /**
    * Handles the try to use non-activated service
    * @param serviceName the service name
    */
   private void returnServiceNotActivated(String serviceName)
      throws Exception
   {
      traceMessage("returnServiceNotActivated", "Entry");
      // Always stores an unavailable reply and then throws. JCA0144E is logged only when
      // setDummyService returns true.
      m_response = new CoreGWInboundResponse(m_requestDom, "the service " 
         + serviceName + " is not activated"
            , CoreGWInboundResponse.errorTypeUnavaliable, null);
      if (m_workspaceDescriptor.setDummyService(serviceName))
      {
         m_attuLogger.logError(ErrorMessage.getErrorMessage("JCA0144E"
              , m_location, new Integer(Thread.activeCount())
              , serviceName));
      }
      traceMessage("returnServiceNotActivated", "Exit");
      throw new Exception();
   }
   
   /**
    * The run method 
    */
   public final void run()
   {  
      traceMessage("run", "Entry");
      
      try
      {
         // The stage is chosen by whether an endpoint was handed over at construction.
         if (m_endpoint == null)
         {
            execute();      
         }
         else
         {
            invokeEndpoint(); 
         }
         // returned or released M_Endpoint
      }
      catch (Exception ex) {}
      
      // Exceptions are swallowed because each failing step has already stored its reply. An
      // exception that stored none leaves m_response null, and then nothing is sent.
      if (m_completeResponseInt != null)
      {
         m_transmitter.send(m_response, m_completeResponseInt);
      }
      else
      {   
         if (m_response != null)
         {
            // When putResponse returns false, send() is called to push the transmitter's pending
            // output.
            if (!m_transmitter.putResponse(m_response))
            {
               m_transmitter.send();
            }
         }
      }
      traceMessage("run", "Exit");
   }
   
   /**
    * A class for the execution context
    */
   class XidExecutionContext
   {
      /**
       * A branch is STARTED when created, BEFORE_PREPARE once begun or joined by a transactional
       * request, and PREPARED after xa_prepare found it.
       */
      static final int STARTED = 0;
      static final int BEFORE_PREPARE = 1;
      static final int PREPARED = 2;
      static final int DELETED = 3;
      
      /**
       * Set by setExecutionContext to the shared per-global-transaction entry.
       */
      ActiveExecutionContext activeExecutionContext = null;
      int transactionStatus = STARTED;
      /**
       * Creation time in milliseconds, taken when the branch entry is built.
       */
      long startTime = System.currentTimeMillis();     
   }
   
   /**
    * One instance per global transaction, kept in the listener's map under a branch-less CoreXid
    * and shared by all of that transaction's branches.
    */
   static class ActiveExecutionContext
   {
      ExecutionContext executionContext;
      /**
       * Number of branches currently registered. It is changed only while the execution-context
       * map is locked, and the entry is removed when it drops to 0.
       */
      volatile int counter = 0;
      /**
       * The single completion tracker for the global transaction. execute() waits on it before
       * scheduling each transactional work, and the second-stage executer's work listener receives
       * it.
       */
      CoreWorkListener.WorkExecutionCompleted workExecutionCompleted = new CoreWorkListener.WorkExecutionCompleted();
      
      ActiveExecutionContext(ExecutionContext executionContext)
      {
         this.executionContext = executionContext;
      }
   }
}
