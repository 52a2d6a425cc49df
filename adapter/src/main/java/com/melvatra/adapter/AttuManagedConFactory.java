package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreConRequestInfo;
import com.melvatra.adapter.core.CoreConnectionFactory;
import com.melvatra.adapter.core.CoreConnectionManager;
import com.melvatra.adapter.core.CoreLogger;
import com.melvatra.adapter.core.CoreManagedCon;
import com.melvatra.adapter.core.CoreManagedConFactory;
import com.melvatra.adapter.core.CoreResourceAdapter;
import com.melvatra.adapter.core.acp.AcpVerbConnect;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterAssociation;

import org.apache.log4j.Logger;

/**
 * This implementation of the CoreManagedConFactory class is used to instantiate the
 * Melvatra specific classes. Refer to each method's documentation for more details.
 */
public class AttuManagedConFactory extends CoreManagedConFactory
                                                       implements ResourceAdapterAssociation {
  
	private static final long notInUseSerialVersionUID = -7492808717670203140L;
	private CoreResourceAdapter m_ResourceAdapter = null;
	private int    m_logLevel = 0;
	private String m_logFile = null;
	private String m_propertiesLogFile = null;
	// set the prefix for the User Agent.
	// this prefix will be followed by the USER_AGENT value from the 'brand' file.
	// The combination of both is prepended to the connect options of the AcpVerbConnect.
	private String m_userAgent = "userAgent=";
	protected boolean m_isVersionPrinted = false;

	
  /**
   * Default constructor method for the class.
   * The main task of this method is to add product & version information to the UserAgent.
   * The UserAgent info is taken from the accompanied 'brand' file in the com/melvatra/adapter
   * directory.
   */
	public AttuManagedConFactory() {
		//Get the DefaultPort property name from the resource file 
		String defPort = Messages.getString("BRAND_ADAPTER_DEFAULT_PORT");//$NON-NLS-1$
		//If the result is not a RB exception(returns !<param>!) use it as the port default vlaue
		if ( defPort.indexOf("!") < 0) {//$NON-NLS-1$
			// setDefaultPort is not called when the key is missing, so the port keeps whatever
			// value it had before.
			setDefaultPort( defPort );
		}
		// get the version of the adapter from the resource file
		String adapterInfo = Messages.getString("USER_AGENT"); //$NON-NLS-1$
		// Any value containing "!" is treated as a missing key. A null m_userAgent makes
		// getNewAcpVerbConnect pass the connect options unchanged and makes getUserAgent return
		// null.
		if ( adapterInfo.indexOf("!") < 0 ) {//$NON-NLS-1$
			// add the product's name & version to the UserAgent
			m_userAgent += adapterInfo;
		} else {
			// if there is no such property in the 'brand' file,
			// nullify the UserAgent string
			m_userAgent = null;
		}
    //Get the property name from the resource file 
    String useNameSpace = Messages.getString("BRAND_ADAPTER_USE_NAMESPACE_AS_DEFAULT");//$NON-NLS-1$
    //If the result is not a RB exception(returns !<param>!) use it as the property value
    if ( useNameSpace.indexOf("!") < 0) {//$NON-NLS-1$
      setUseNamespace( useNameSpace );
    }
    //Get the property name from the resource file 
    String exposeEventStreamMD = Messages.getString("BRAND_ADAPTER_EXPOSE_EVENT_STREAM");//$NON-NLS-1$
    //If the result is not a RB exception(returns !<param>!) use it as the property value
    if ( exposeEventStreamMD.indexOf("!") < 0) {//$NON-NLS-1$
      setExposeEventStreamMetadata( exposeEventStreamMD );
    }
  }

	

/**
 * Print the start message and version to the Log file
 */
	
protected synchronized void printVersion() {
	// The flag is set only when status logging is actually possible, so a call made before the
	// logger exists or is enabled does not prevent a later call from printing; synchronized keeps
	// the version line from being printed twice.
	if (!m_isVersionPrinted && m_attuLogger != null && m_attuLogger.canLogStatus()) {
		m_isVersionPrinted = true;
		AttuAdapterMd attuAdapterMd = new AttuAdapterMd(m_attuLogger);
		String adapterVersion = attuAdapterMd.getAdapterVersion();
	  m_attuLogger.logStatus(AdapterErrorMessage.getErrorMessage("JCA1002I", adapterVersion));
	}
}

/**
 * Instatiate the Melvatra specific Logger
 * @return Logger instance.
 */
  protected CoreLogger setLogger() {
      // Returns the static logger shared with AttuResourceAdapter, so the log setters on either
      // class change the same logger instance.
      return AttuResourceAdapter.getLogger();
    }
  
  /**
   * Construct an AttuConnectionFactory instance.
   *
   * @param mcf AttuManagedConFactory instance to be associated with the result factory.
   * @param cm ConnectionManager instance to be associated with the result factory.
   * @param conReqInfo ConnectionRequestInfo for the results factory.
   * @param log Logger instance.
   *
   * @return new AttuConnectionFactory instance.
   */
  public CoreConnectionFactory getEmptyConnectionFactory(ManagedConnectionFactory mcf,
                                                         ConnectionManager cm,
                                                         ConnectionRequestInfo conReqInfo,
                                                         CoreLogger log) {
    m_attuLogger.logDebug(this, "getEmptyConnectionFactory(): Enter.");

    AttuConnectionFactory acf=new AttuConnectionFactory(this,
                                                      cm,
                                                      conReqInfo,
                                                      log );
    m_attuLogger.logDebug(this, "getEmptyConnectionFactory(): Exit.");
    return acf;
  }

  /**
   * Construct an AttuManagedCon instance.
   *
   * @param mcf AttuManagedConFactory instance
   * @param conReqInfo CoreConRequestInfo for the new instance.
   * @param log Logger instance.
   *
   * @return new AttuManagedCon instance.
   */
  protected CoreManagedCon getEmptyManagedCon(CoreManagedConFactory mcf,
                                              CoreConRequestInfo conReqInfo,
                                              CoreLogger log) throws ResourceException {

    m_attuLogger.logDebug(this, "getEmptyManagedCon(): Enter.");
    
    AttuManagedCon amc = new AttuManagedCon(this, conReqInfo, log);

    m_attuLogger.logDebug(this, "getEmptyManagedCon(): Exit.");
    return amc;
  }

  /**
   * Construct an AttuConRequestInfo instance.
   *
   * @param log Logger instance.
   *
   * @return new AttuConRequestInfo instance.
   */
  protected CoreConRequestInfo getEmptyConRequestInfo(CoreLogger log) {
    m_attuLogger.logDebug(this, "getEmptyConRequestInfo(): Enter.");
    AttuConRequestInfo acri=new AttuConRequestInfo(m_attuLogger);
    m_attuLogger.logDebug(this, "getEmptyConRequestInfo(): Exit.");

    return acri;
  }
  /**
   * Construct an AttuConnectionManager instance.
   * To be used only when configuring this managed connection factory instance in a non
   * managed-connection environment.
   *
   * @param log Logger instance.
   *
   * @return new AttuConnectionManager instance.
   */
  protected CoreConnectionManager getEmptyConnectionManager(CoreLogger log) throws ResourceException {

    m_attuLogger.logDebug(this, "getEmptyConnectionManager(): Enter.");
    
    AttuConnectionManager amc=new AttuConnectionManager(log);
    
    m_attuLogger.logDebug(this, "getEmptyConnectionManager(): Exit. ConnectionManager = null");
    
    return amc;
  }
  


  /**
   * Construct an AcpVerbConnect instance.
   *
   * @param conReqInfo CoreConRequestInfo instance containing the information needed
   * for building the AcpVerbConnect.
   *
   * @return new AcpVerbConnect instance.
   */

	protected AcpVerbConnect getNewAcpVerbConnect(CoreConRequestInfo conReqInfo)  throws ResourceException {

    m_attuLogger.logDebug(this, "getNewAcpVerbConnect(): Enter.");

    AcpVerbConnect acc=null;
    boolean nonPersistConn=conReqInfo.getNonPersistConn();
    
    // append the product User Agent to the connectOptions string,
    // if it exists
    String connectOptionsLine = null;
    if (m_userAgent != null) {
    	// For example, m_userAgent "userAgent=X" and options "a=1" give "userAgent=X;a=1". A null
    	// options value is appended as the text "null".
    	connectOptionsLine = m_userAgent + ";" + conReqInfo.getConnectOptions();
    } else {
    	connectOptionsLine = conReqInfo.getConnectOptions();
    }

    		
    // The sixth argument is the negation of the request flag, so a request with nonPersistConn
    // false passes true.
    acc=new AcpVerbConnect(conReqInfo.getAdapterName(),
                                  conReqInfo.getWorkspace(),
                                  conReqInfo.getUser(),
                                  conReqInfo.getPassword(),
                                  conReqInfo.getTimeOut(),
                                  !nonPersistConn,
                                  connectOptionsLine);

    m_attuLogger.logDebug(this, "getNewAcpVerbConnect(): Exit");

    return acc;
	}  
	public void setLogLevel(int loglevel) {
		m_logLevel = loglevel;
		// The level must reach the logger before printVersion runs, because printVersion checks
		// canLogStatus against the new level.
		m_attuLogger.setLogLevel(loglevel);
        // Print the adapter version once the log level is known.
		printVersion();
	}
	public void setLogFile(String logfile) {
		m_logFile = logfile;
		m_attuLogger.setLogFile(logfile);
	}
	public void setPropertiesLogFile(String propertiesLogFile) {
		m_propertiesLogFile = propertiesLogFile;
		m_attuLogger.setPropertiesLogFile(propertiesLogFile);
	}
	public int getLogLevel() {
		return m_logLevel;
	}
	public String getLogFile() {
		return m_logFile;
	}
	public String getPropertiesLogFile() {
		return m_propertiesLogFile;
	}

	/**
	 * Supplies the product's name & version, as set in the accompanied
	 * 'brand' file.
	 *
	 * @return String - adapter's name &version
	 */
	public String getUserAgent() {
		m_attuLogger.logDebug(this, "getUserAgent(): Enter");
		// The check avoids building the concatenated message when debug logging is off.
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, "getUserAgent(): Exit. UserAgent = " + m_userAgent);

		return m_userAgent;
	}

	/** 
	 * Associates the internal logger with an external log4j logger.
	 * @param log4jLogger A reference to the Application Server's logger
	 */
	public void setLog4jLogger(Logger log4jLogger) {
		m_attuLogger.setLog4jLogger(log4jLogger);
	}
	
	
	
  /**
	 * Supplies the ResourceAdapter object that
	 * was associated with the managed connection factory
	 * @return ResourceAdapter instance.
	 */
	public ResourceAdapter getResourceAdapter() {
		m_attuLogger.logDebug(this, "getResourceAdapter(): Enter.");
		m_attuLogger.logDebug(this, "getResourceAdapter(): Exit.");
		return m_ResourceAdapter;
	}
	/**
	 * Associates a resource adapter instance with this managed connection factory.
	 * @param resourceAdapter  ResourceAdapter instance. Has to be a
	 *  CoreResourceAdapter.
	 * @throws ResourceException generic exception
	 */
	public void setResourceAdapter(ResourceAdapter resourceAdapter) throws ResourceException {
		m_attuLogger.logDebug(this, "setResourceAdapter(): Enter.");
		// A ResourceAdapter that is not a CoreResourceAdapter causes a ClassCastException here. A
		// null value is stored as is.
		m_ResourceAdapter = (CoreResourceAdapter)resourceAdapter;
		m_attuLogger.logDebug(this, "setResourceAdapter(): Exit.");
	}
	
}
