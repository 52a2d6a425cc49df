/*
 * Activation settings for a gateway endpoint, adding service name, endpoint timeout, display
 * status, display flow and dummy service to CoreActivationSpec. Each setting is kept both as the
 * string given and as a parsed boolean or int. validate applies the gateway defaults and then the
 * parent checks, except when display status is on, in which case it does nothing. Because of that,
 * display settings affect whether the other defaults are applied at all.
 */
package com.melvatra.adapter.core;

import java.lang.reflect.Method;

import javax.resource.spi.InvalidPropertyException;
import javax.resource.spi.endpoint.MessageEndpoint;

import org.w3c.dom.Element;

public class CoreGWActivationSpec extends CoreActivationSpec
{
   private String m_serviceName;
   private String m_endpointTimeout = null;
   /**
    * Each string/boolean pair is set only by its setter; the booleans only ever turn true, so
    * passing "false" after "true" leaves the boolean true.
    */
   private String m_displayStatus = "false";
   private boolean m_bDisplayStatus = false;
   private String m_displayFlow = "false";
   private boolean m_bDisplayFlow = false;
   private String m_dummyService = "false";
   private boolean m_bDummyService = false;
   /**
    * Stays 600 until setEndpointTimeout parses a new value; validate multiplies it by 1000.
    */
   private int m_iEndpointTimeout = 600;



   public boolean isTransactionalGateway()
   {
     return true;
   }

   public void setDummyService(String dummyService)
   {
      String sMtdName = "setDisplayStatus()";
      m_attuLogger.logDebug(this, sMtdName + ": Enter");
      m_dummyService = dummyService;
      // dummyService must be non-null, or equalsIgnoreCase is called on null and throws.
      if (dummyService.equalsIgnoreCase("true"))
         m_bDummyService = true;
      m_attuLogger.logDebug(this, sMtdName + ": Exit");
   }

   public final String getDummyService()
   {
      return m_dummyService;
   }

   final boolean getDummyServiceBoolean()
   {
      return m_bDummyService;
   }

   public void setDisplayStatus(String displayStatus)
   {
      String sMtdName = "setDisplayStatus()";
      m_attuLogger.logDebug(this, sMtdName + ": Enter");
      m_displayStatus = displayStatus;
      if (displayStatus.equalsIgnoreCase("true"))
         m_bDisplayStatus = true;
      m_attuLogger.logDebug(this, sMtdName + ": Exit");
   }
   
   public final String getDisplayStatus()
   {
      return m_displayStatus;
   }   

   final boolean getDisplayStatusBoolean()
   {
      return m_bDisplayStatus;
   }  

   public void setDisplayFlow(String displayFlow)
   {
      String sMtdName = "setDisplayFlow()";
      m_attuLogger.logDebug(this, sMtdName + ": Enter");
      m_displayFlow = displayFlow;
      // Turning on display flow also turns on display status, so validate will then skip its work.
      if (displayFlow.equalsIgnoreCase("true"))
      {
         m_bDisplayFlow = true;
         m_bDisplayStatus = true;
      }
      m_attuLogger.logDebug(this, sMtdName + ": Exit");
   }
   
   public final String getDisplayFlow()
   {
      return m_displayFlow;
   }   

   final boolean getDisplayFlowBoolean()
   {
      return m_bDisplayFlow;
   }     

   public void setServiceName(String serviceName)
   {
      String sMtdName = "setServiceName()";
      m_attuLogger.logDebug(this, sMtdName + ": Enter");
      m_serviceName = serviceName;
      m_attuLogger.logDebug(this, sMtdName + ": Exit");
   }
   
   public final String getServiceName()
   {
      return m_serviceName;
   }

    
   public void setEndpointTimeout(String endpointTimeout)
   {
      String sMtdName = "setEndpointTimeout()";
      m_attuLogger.logDebug(this, sMtdName + ": Enter");
      m_endpointTimeout = endpointTimeout;
      // A non-numeric string throws NumberFormatException after the string field has already been
      // updated, leaving the two out of step.
      m_iEndpointTimeout = Integer.parseInt(endpointTimeout);
      m_attuLogger.logDebug(this, sMtdName + ": Exit");
   }
   
   public final String getEndpointTimeout()
   {
      return m_endpointTimeout;
   }
   
   
   public int getEndpointTimeoutInt()
   {
      String sMtdName = "getEndpointTimeoutInt()";
      m_attuLogger.logDebug(this, sMtdName + ": Enter.");
      if (m_attuLogger.canLogDebug())
      {
         m_attuLogger.logDebug(this, sMtdName + ": Exit. m_iEndpointTimeout = " + m_iEndpointTimeout);
      }
      return m_iEndpointTimeout;
   }
   
    public void validate() throws InvalidPropertyException
   {
      String sMtdName = "validate()";
      m_attuLogger.logDebug(this, sMtdName + ": Enter.");
      // When display status is on (directly or through display flow), no defaults, parent checks
      // or timeout scaling take place.
      if (!m_bDisplayStatus)
      {
      if (m_bDummyService)
         setServiceName("dummy");
     super.validate();  // next level first
      setWorkspace(getEisName());
      // A retry interval of 0 is replaced by "15".
      if (getRetryIntervalInt() == 0)
         setRetryInterval("15");
      // The default of 600 becomes 600000; each further call to validate multiplies it by 1000
      // again.
      m_iEndpointTimeout = m_iEndpointTimeout * 1000;
      }
      m_attuLogger.logDebug(this, sMtdName + ": Exit.");
   }    
   
    public Element onMessage(java.lang.reflect.Method method, MessageEndpoint ep, Element msg) throws Exception
    {    
       // Passes the message to the parent unchanged.
       return super.onMessage(method, ep, msg);
    }

    /**
     * The alert is dropped; nothing is logged or forwarded.
     */
    public void onAlert(MessageEndpoint ep,String sMsg)
    {

    }
}
