/*
 * Carries the connection request settings for the adapter by passing every value straight to
 * CoreConRequestInfo. getEmptyConRequestInfo builds a fresh instance of this class from a full set
 * of values and returns it through the base type.
 */
package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreConRequestInfo;
import com.melvatra.adapter.core.CoreLogger;

/**
 * This class contains the connection request details such as user, password and adapter name
 */
public class AttuConRequestInfo extends CoreConRequestInfo 
{
	/**
	 * Java serialization reads only a field named serialVersionUID, so this constant does not set
	 * the serial version of the class.
	 */
	private static final long notInUseSerialVersionUID = -4580725438965720869L;

	/**
	 * This constructor takes only the logger; every other setting keeps whatever
	 * CoreConRequestInfo gives it.
	 */
	public AttuConRequestInfo(CoreLogger attuLogger) 
	{
		super(attuLogger);
	}
	
	public AttuConRequestInfo(String user,
							  String password,
							  String adapterName,
			                  String server,
			                  int port,
							  String workspace,
							  int timeOut,
							  boolean nonPersistConn,
							  boolean nonKeepAlive,
							  String firewall,
							  String queueWorkspace,
							  String queueAdapterName,
							  String encryptionProtocol,
							  String encryptionKeyName,
							  String encryptionKey,
							  CoreLogger attuLogger,
							  boolean fakeXA,
							  String compression,
							  String connectOptions
							  )
	{
		
		// The arguments follow the declared order. Adding a setting means changing this call, the
		// parameter list above and the call in getEmptyConRequestInfo.
		super(user,
			  password,
			  adapterName,
			  server,
			  port,
			  workspace,
			  timeOut,
			  nonPersistConn,
			  nonKeepAlive,
			  firewall,
			  queueWorkspace,
			  queueAdapterName,
			  encryptionProtocol,
			  encryptionKeyName,
			  encryptionKey,
			  attuLogger,
			  fakeXA,
			  compression,
			  connectOptions);
		
	}
	
	protected CoreConRequestInfo getEmptyConRequestInfo(String user,
														String password,
														String adapterName,
														String server,
														int port,
														String workspace,
														int timeOut,
														boolean nonPersistConn,
														boolean nonKeepAlive,
														String firewall,
														String queueWorkspace,
														String queueAdapterName,
														String encryptionProtocol,
														String encryptionKeyName,
														String encryptionKey,
														CoreLogger attuLogger,
														boolean fakeXA,
														String compression,
														String connectOptions)
	{
		m_attuLogger.logDebug(this, "getEmptyConRequestInfo(): Enter");
		// The new object gets the attuLogger argument, while the Enter and Exit lines are written
		// through this instance's own m_attuLogger.
		CoreConRequestInfo conDetails = 
					new AttuConRequestInfo(user,
								 		   password,
								 		   adapterName,
								 		   server,
								 		   port,
								 		   workspace,
								 		   timeOut,
								 		   nonPersistConn,
								 		   nonKeepAlive,
			                               firewall,
			                               queueWorkspace,
			                               queueAdapterName,
			                               encryptionProtocol,
			                               encryptionKeyName,
			                               encryptionKey,
			                               attuLogger,
			                               fakeXA,
			                               compression,
			                               connectOptions );
		m_attuLogger.logDebug(this, "getEmptyConRequestInfo(): Exit");
		return conDetails;
	}	
}
