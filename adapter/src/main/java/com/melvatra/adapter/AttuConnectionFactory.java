/*
 * Connection factory for the adapter's outbound connections. The constructors pass their arguments
 * to CoreConnectionFactory, and the overrides supply this adapter's metadata, record factory and
 * connection manager. setConRequestInfo copies the user, password, adapter name and workspace from
 * a connection spec into the request info.
 */
package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreConRequestInfo;
import com.melvatra.adapter.core.CoreConnectionFactory;
import com.melvatra.adapter.core.CoreConnectionSpec;
import com.melvatra.adapter.core.CoreLogger;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;

import org.apache.log4j.Logger;

/**
 * This implementation of CoreConnectionFactory is ready to use in the J2EE environment.
 * In the framework, AttuConnection is Outgoing resource. It means that instances of this connection
 * factory and this connection will be created by the underlying J2EE platform. 
 */
public class AttuConnectionFactory extends CoreConnectionFactory 
{
	/**
	 * Java serialization reads only a field named serialVersionUID, so this constant does not set
	 * the serial version.
	 */
	private static final long notInUseSerialVersionUID = 7453793194903857731L;

public AttuConnectionFactory(
                               ManagedConnectionFactory mcf,
                               ConnectionManager cm,
                               ConnectionRequestInfo cxRequestInfo,
                               CoreLogger attuLogger){

    super(mcf, cm, cxRequestInfo, attuLogger);
    // This line logs through m_attuLogger, so the superclass constructor has to leave that field
    // non-null or this line throws.
    m_attuLogger.logDebug(this,"constructor1(): Exit");
  }

  public AttuConnectionFactory(ConnectionManager cm) 
  {
     super (cm);
     m_attuLogger.logDebug(this,"constructor(): Exit");
  }
  
  
  public ResourceAdapterMetaData getMetaData() throws ResourceException
  {
    m_attuLogger.logDebug(this,"getMetaData(): Enter. Creating ResourceAdapterMetadata");
    // A new AttuAdapterMd is built on each call and shares this factory's logger.
    ResourceAdapterMetaData adapterMd = new AttuAdapterMd(m_attuLogger);
    m_attuLogger.logDebug(this,"getMetaData(): Exit. AdapterMd = " + adapterMd);
    return adapterMd;
  }


  /**
   * @see javax.resource.cci.ConnectionFactory#getRecordFactory()
   */
  public RecordFactory getRecordFactory() throws ResourceException
  {
    m_attuLogger.logDebug(this, "getRecordFactory(): Enter.");
    // Each call builds a new record factory over m_connection as it stands at the time of the
    // call.
    RecordFactory recordFactory = new AttuRecordFactory(m_connection, m_attuLogger);
    m_attuLogger.logDebug(this, "getRecordFactory(): Exit. RecordFactory = " + recordFactory);
    return recordFactory;
  }

  /**
   * Returns instance of AttuConnectionManager
   */ 
  protected ConnectionManager getEmptyConnectionManager(CoreLogger attuLogger)
  {
    m_attuLogger.logDebug(this, "getConnectionManager(): Enter.");
    // The manager gets the attuLogger argument, not m_attuLogger, which writes the Enter and Exit
    // lines around this call.
    ConnectionManager cm = new AttuConnectionManager(attuLogger);
    m_attuLogger.logDebug(this, "getConnectionManager(): Exit.");
    return cm;
  }
  
	protected void setConRequestInfo(CoreConRequestInfo conDetails, ConnectionSpec connectionSpec)
	{
		// The cast throws ClassCastException when the spec is not a CoreConnectionSpec. A null
		// spec passes the cast but fails at getUser below.
		CoreConnectionSpec conSpec = (CoreConnectionSpec) connectionSpec;
		m_attuLogger.logDebug(this, "setConRequestInfo(): Enter");
		// Only these four values are copied; server, port and the other settings in conDetails are
		// left as they were.
		conDetails.setUser(conSpec.getUser());
		conDetails.setPassword(conSpec.getPassword());
		conDetails.setAdapterName(conSpec.getAdapterName());
		conDetails.setWorkspace(conSpec.getWorkspace() );
		m_attuLogger.logDebug(this, "setConRequestInfo(): Exit");
	}

    /**
     * This method provides a convenient way to set the log4j logger.
     */

    public void setLog4jLogger( Logger log4jlogger )
    {
        this.m_attuLogger.setLog4jLogger(log4jlogger) ;
    }



}
