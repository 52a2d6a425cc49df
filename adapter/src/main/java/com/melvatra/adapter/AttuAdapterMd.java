/*
 * Answers the JCA ResourceAdapterMetaData queries for this adapter. The name, short description,
 * vendor and version come from Messages lookups by key. The spec version, the transaction and
 * record-support flags and the interaction spec list are fixed in code. Each method logs on entry
 * and, when debug logging is on, logs the value it returns, using the logger passed in at
 * construction.
 */
package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreLogger;

import javax.resource.cci.ResourceAdapterMetaData;

/**
 * An implementation of <code>ResourceAdapterMetaData</code> interface.
 * Contains adapter related metadata
 *
 */
public class AttuAdapterMd implements ResourceAdapterMetaData
{
	  private CoreLogger m_attuLogger = null;

	  /**
	   * Every method uses this logger without a null check, so a null argument makes the first
	   * call throw NullPointerException.
	   */
	  public AttuAdapterMd (CoreLogger attuLogger) 
	  {
	    m_attuLogger = attuLogger;
	  }
  
	  public String getAdapterName()
	  {
	    m_attuLogger.logDebug(this,"getAdapterName(): Enter");
	    String sAdapterName = Messages.getString("BRAND_ADAPTER_NAME");
	    // The canLogDebug guard skips building the concatenated message when debug is off. The
	    // Enter message above is a constant string, so it is logged without a guard.
	    if (m_attuLogger.canLogDebug()) 
		{
	        m_attuLogger.logDebug(this,"getAdapterName(): Exit. Adaptername = " + sAdapterName);
	    }
	    return sAdapterName;
	  }


	  public String getAdapterShortDescription()
	  {
	    m_attuLogger.logDebug(this, "getAdapterShortDescription(): Enter");
	    String sAdapterShortDescription = Messages.getString("BRAND_ADAPTER_SHORT_DESCRIPTION");
	    if (m_attuLogger.canLogDebug()) 
		{
	        m_attuLogger.logDebug(this,"getAdapterShortDescription(): Exit. AdapterShortdescription = " + sAdapterShortDescription);
	    }
	    return sAdapterShortDescription;
	  }


	  public String getAdapterVendorName()
	  {
	    m_attuLogger.logDebug(this,"getAdapterVendorName(): Enter");
	    String sAdapterVendorName = Messages.getString("BRAND_ADAPTER_VENDOR_NAME");
	    if (m_attuLogger.canLogDebug()) 
		{
	        m_attuLogger.logDebug(this, "getAdapterVendorName(): Exit. AdapterVendorName = " + sAdapterVendorName);
	    }
	    return sAdapterVendorName;
	  }


	  public String getAdapterVersion()
	  {
	    m_attuLogger.logDebug(this,"getAdapterVersion(): Enter");
	    // The check below reads charAt(0) and so expects a non-empty result; an empty string from
	    // this lookup would throw StringIndexOutOfBoundsException.
	    String sAdapterVersion = Messages.getString("BRAND_ADAPTER_VERSION");
		// Fall back to a default version when the lookup returned a '!' marker
		if (sAdapterVersion.charAt(0) == '!')
		{
			sAdapterVersion = "5.0";
		}
	    if (m_attuLogger.canLogDebug()) 
		{
	        m_attuLogger.logDebug(this,"getAdapterVersion(): Exit. AdapterVersion = " + sAdapterVersion);
	    }
	    return sAdapterVersion;
	  }


	  public String getSpecVersion()
	  {
	    m_attuLogger.logDebug(this,"getSpecVersion(): Enter");
	    // This value is fixed here rather than read from Messages, so changing it means editing
	    // this line.
	    String sSpecVersion = "1.0";
	    if (m_attuLogger.canLogDebug()) 
		{
	        m_attuLogger.logDebug(this,"getSpecVersion(): Exit. SpecVersion = " + sSpecVersion);
	    }
	    return sSpecVersion;
	  }


	  public boolean supportsLocalTransactionDemarcation()
	  {
	    m_attuLogger.logDebug(this,"supportsLocalTransactionDemarcation(): Enter");
		// This is fixed at true, so callers are told that local transactions can be demarcated on
		// connections.
		boolean bVal = true;
	    if (m_attuLogger.canLogDebug()) 
		{
	        m_attuLogger.logDebug(this, "supportsLocalTransactionDemarcation(): Exit. supportsLocalTransactionDemarcation = " + bVal);
	    }
	    return bVal;
	  }


	  public String[] getInteractionSpecsSupported()
	  {
	    m_attuLogger.logDebug(this, "getInteractionSpecsSupported(): Enter");
	    // Exactly one class name is reported. It is a fully qualified name held as a plain string,
	    // so it has to match the real package and name of the interaction spec class.
	    String [] interactionSpecsSupported = new String[1];
	    interactionSpecsSupported[0] =
	      "com.melvatra.adapter.AttuInteractionSpec";
	    if (m_attuLogger.canLogDebug()) 
		{
	        m_attuLogger.logDebug(this, "getInteractionSpecsSupported(): Exit." +
	                            " Interaction supported = " + interactionSpecsSupported);
	    }
	    return interactionSpecsSupported;
	  }


	  public boolean supportsExecuteWithInputAndOutputRecord()
	  {
	    m_attuLogger.logDebug(this,"supportsExecuteWithInputAndOutputRecord(): Enter");
	    // This is fixed at false and goes with the fixed true from
	    // supportsExecuteWithInputRecordOnly below, so callers are told to call execute with an
	    // input record only.
	    boolean bSupportsExecuteWithInputAndOutputRecord = false;
	    if (m_attuLogger.canLogDebug()) 
		{
	        m_attuLogger.logDebug(this,"supportsExecuteWithInputAndOutputRecord(): Exit." +
	                            " SupportsExecuteWithInputAndOutputRecord = " +
	                            bSupportsExecuteWithInputAndOutputRecord);
	    }

	    return bSupportsExecuteWithInputAndOutputRecord;
	  }

	  public boolean supportsExecuteWithInputRecordOnly()
	  {
	    m_attuLogger.logDebug(this,"supportsExecuteWithInputRecordOnly(): Enter");
	    boolean bSupportsExecuteWithInputRecordOnly  = true;
	    if (m_attuLogger.canLogDebug()) 
		{
	        m_attuLogger.logDebug(this,"supportsExecuteWithInputRecordOnly(): Exit." +
	                             " SupportsExecuteWithInputRecordOnly = " +
	                             bSupportsExecuteWithInputRecordOnly);
	    }
	    return bSupportsExecuteWithInputRecordOnly;
	  }

}
