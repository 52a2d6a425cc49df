package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreConRequestInfo;
import com.melvatra.adapter.core.CoreConnection;
import com.melvatra.adapter.core.CoreLogger;
import com.melvatra.adapter.core.CoreManagedCon;
import com.melvatra.adapter.core.CoreManagedConFactory;
import com.melvatra.adapter.core.CoreManagedConMd;
import com.melvatra.adapter.core.CoreXAResource;

import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnectionMetaData;

/**
 * The managed connection class of the of Melvatra Connect Resource Adapter
 */

public class AttuManagedCon extends CoreManagedCon {
	
	protected AttuManagedCon (CoreManagedConFactory mcf,CoreConRequestInfo info, CoreLogger attuLogger) throws ResourceException {
	    super (mcf, info, attuLogger);
	}
		
	/**
	* get Empty connection of current managed connection
	* @param attuLogger - used to log errors/information  
	* 
	* @return connection - the connection
	*/	
	
	protected CoreConnection getEmptyConnection(CoreManagedCon con, CoreLogger attuLogger) {

		m_attuLogger.logDebug (this, "getEmptyConnection(): Enter.");

		// The new connection is bound to this managed connection, not to the con argument.
		AttuConnection connection = new AttuConnection(this, attuLogger);

		m_attuLogger.logDebug (this, "getEmptyConnection(): Exit.");
		return connection;
	}

	/**
	 * get Empty local transaction  
	 * @param attuLogger - used to log errors/information  
	 * @return localTransaction
	 */
	protected LocalTransaction getEmptylocalTransaction(CoreManagedCon con, CoreLogger attuLogger) {
		
		m_attuLogger.logDebug(this, "getEmptylocalTransaction(): Enter");
		// Built from this managed connection and its own logger; the con and attuLogger arguments
		// are not read here.
		AttuLocalTransaction localTransaction = new AttuLocalTransaction(this, m_attuLogger);
        m_attuLogger.logDebug(this, "getEmptylocalTransaction(): Exit. localTransaction = null");
		return localTransaction;
	}

	/**
	 * get Empty metadata
	 * 
	 * @param mcf 
	 * @param attuLogger - used to log errors/information  
	 * 
	 * @return metadata
	 */
	protected ManagedConnectionMetaData getEmptyMetaData(CoreManagedConFactory mcf, CoreLogger attuLogger) {
		
		
		m_attuLogger.logDebug(this, "getEmptyMetaData(): Enter");
		// No vendor subclass exists for this metadata, so the core class is created directly from
		// mcf.
		CoreManagedConMd metdata = new CoreManagedConMd(mcf, attuLogger);
        m_attuLogger.logDebug(this, "getEmptyMetaData(): Exit. localTransaction = null");
		return metdata;
	}

	/**
	 * Gets empty XAResource for the current connection.
	 * 
	 * @param con 
	 * @param attuLogger
	 * @return the XA resource
	 */
	protected CoreXAResource getEmptyXAResource(CoreManagedCon con, CoreLogger attuLogger) {
		
		m_attuLogger.logDebug(this, "getEmptyXAResource(): Enter.");
		// Unlike the connection and local transaction, the XA resource is bound to the con
		// argument.
		AttuXAResource attuXA = new AttuXAResource(con, attuLogger);		
        m_attuLogger.logDebug(this, "getEmptyXAResource(): Enter.");

		return attuXA;		
	}
		
	protected void setMultipleAdaptersException() throws ResourceException{
		// Throws only when fake XA is off and additional connects are present; otherwise it
		// returns without effect.
		if (!m_fakeXA && m_additionalConnects != null){
        		// The message text is looked up by error code JCA1006E.
        		String msg = AdapterErrorMessage.getErrorMessage("JCA1006E");
           		throw new ResourceException(msg);
		}
	}
}
