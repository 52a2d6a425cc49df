/*
 * Base CCI interaction bound to one CoreConnection. The single-record execute logs and hands off
 * to the protected executeInteraction, which returns null here and is meant to be overridden. The
 * three-argument execute always throws NotSupportedException. close only sets a flag, and there
 * are never any warnings to report.
 */
package com.melvatra.adapter.core;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;

public class CoreInteraction implements Interaction
{
    protected CoreConnection m_con;
    /**
     * Set by close; no method shown here reads it, so execute still runs after close.
     */
    protected boolean isClosed = false;
    protected CoreLogger m_attuLogger = null;
	  
    protected CoreInteraction(CoreConnection con, CoreLogger logger)
    {
       m_con = con;
       m_attuLogger = logger;
    }
	
    public void clearWarnings() throws ResourceException
    {
       String sMtdName = "clearWarnings()";
       // Clear warning contents is not defined
       m_attuLogger.logDebug(this, sMtdName + ": Enter.");
       m_attuLogger.logDebug(this, sMtdName + ": Exit.");
    }

    public void close() throws ResourceException
    {
       String sMtdName = "close()";
       m_attuLogger.logDebug(this, sMtdName + ": Enter");
       isClosed = true;
       m_attuLogger.logDebug(this, sMtdName + ": Exit");
    }
    
    public Record execute(InteractionSpec interactionSpec, Record input) throws ResourceException
    {
       String sMtdName = "execute()";
       m_attuLogger.logDebug(this, sMtdName + ": Enter");
       // The actual work is done in executeInteraction, so subclasses change behaviour there, not
       // here.
       Record outputRecord = executeInteraction(interactionSpec, input);

       m_attuLogger.logDebug(this, sMtdName + ": Exit record = " + outputRecord);
       return outputRecord;
    }
    
    protected Record executeInteraction(InteractionSpec interactionSpec, Record input) throws ResourceException
    {
    	// Base version returns null, which execute passes straight back to the caller.
    	return null;
    }

    public boolean execute(InteractionSpec ispec, Record input, Record output) throws ResourceException
    {
       String sMtdName = "execute()";
       m_attuLogger.logDebug(this, sMtdName + ": Enter");
       m_attuLogger.logDebug(this, sMtdName + ": Exit. Not Supported Method.");
       // Always throws, so callers must use the form that returns a Record.
       throw new NotSupportedException("");
    }

    public Connection getConnection()
    {   

       String sMtdName = "getConnection()";
       m_attuLogger.logDebug(this, sMtdName + ": Enter");
       m_attuLogger.logDebug(this, sMtdName + ": Exit");
       // Returns the connection given at construction.
       return m_con;
    }

    public ResourceWarning getWarnings() throws ResourceException
    {
       String sMtdName = "getWarnings()";
       m_attuLogger.logDebug(this, sMtdName + ": Enter");
       // Clear warning contents is not defined
       // return null to indicate no warnings occured
       ResourceWarning warning = null;
       m_attuLogger.logDebug(this, sMtdName + ": Exit");
       // Always null, since no warnings are collected.
       return warning;
    }
}
