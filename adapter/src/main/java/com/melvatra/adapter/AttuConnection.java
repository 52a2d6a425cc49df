package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreConnection;
import com.melvatra.adapter.core.CoreLogger;
import com.melvatra.adapter.core.CoreManagedCon;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;

/**
 * An AttuConnection.class instance is returned to the access client when a
 * connection factory's getConnection() call is made. The client uses this
 * handle to
 * (1) create interaction handles to execute method calls
 * (2) obtain information about the connection and the factory which created
 *     it
 * (3) invoke connection management specific methods.
 *
 * AttuConnection implements the Connection interface.
 */


public class AttuConnection extends CoreConnection 
{
	/**
	 * Passes the managed connection and logger to CoreConnection.
	 */
	public AttuConnection(CoreManagedCon mc, CoreLogger attuLogger) 
	{
		super(mc, attuLogger);
    }

    /**
     * Reports the local transaction state held by the underlying managed connection, not by this
     * handle.
     */
    protected boolean isUnderLocalTransaction()
    {
    	return m_managedCon.getUnderLocalTransaction();    	
    }
    
    /**
     * Each call creates a new AttuInteraction bound to this connection handle.
     */
    protected Interaction getEmptyInteraction(CoreConnection connection, CoreLogger attuLogger)
    {
    	m_attuLogger.logDebug(this, "getEmptyInteraction(): Enter.");
        Interaction interaction = new AttuInteraction(this, m_attuLogger);
        m_attuLogger.logDebug(this, "getEmptyInteraction(): Exit.");
        return interaction;
    }
    
    /**
     * Each call builds fresh metadata from this handle's managed connection.
     */
    protected ConnectionMetaData getEmptyConnectionMd(CoreManagedCon mc, CoreLogger attuLogger) throws ResourceException
    {
		m_attuLogger.logDebug(this, "getEmptyConnectionMd(): Enter");
		ConnectionMetaData md = new AttuConnectionMd(m_managedCon, m_attuLogger);
		m_attuLogger.logDebug(this, "getEmptyConnectionMd(): Exit.");
    	return md;    	
    }    
}
