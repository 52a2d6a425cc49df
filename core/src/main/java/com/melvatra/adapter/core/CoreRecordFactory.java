package com.melvatra.adapter.core;

import com.melvatra.adapter.core.acp.ErrorMessage;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

import org.w3c.dom.Element;

/** This class is the record factory.
    <BR>
    It is used to create MappedRecord instances.
*/
public class CoreRecordFactory implements RecordFactory
{
    /**
     * Used only by createConnectionMd; without a connection that method returns null.
     */
    protected Connection m_con = null;

    /**
     * Optional; every use in this class is guarded by a null check, so a factory without a logger
     * works silently.
     */
    protected CoreLogger m_attuLogger = null;

    public CoreRecordFactory()
    {}

    public CoreRecordFactory(CoreLogger attuLogger)
    {
        m_attuLogger= attuLogger;
    }

    public CoreRecordFactory(Connection con, CoreLogger attuLogger)
    {
        m_con = con;
        m_attuLogger = attuLogger;
    }

    /** Indexed records are not supported
    @param s The record name
    @throws   NotSupportedException
    */
    public IndexedRecord createIndexedRecord(String s) throws ResourceException
    {
        // Always throws, so callers of this factory can get mapped records only.
        throw new NotSupportedException("");
    }

    /** This method is called by the EIS adapter to dynamically create a MappedRecord
    @param recordName The record name
    @return The MappedRecord with the desired MappedRecordName
    @throws ResourceException
    */
    public MappedRecord createMappedRecord(String recordName)
        throws ResourceException
    {

        if (m_attuLogger != null) {
            m_attuLogger.logDebug(this, "createMappedRecord(): Enter");
        }

        // Null and empty names are both rejected with JCA0078E before any record is built.
        if (recordName == null ||
            recordName.length() == 0) {

            ResourceException resourceException = new ResourceException(ErrorMessage.getErrorMessage(
                "JCA0078E"));

            if (m_attuLogger != null) {
                m_attuLogger.logError(ErrorMessage.getErrorMessage(
                                          "JCA0078E"));
            }

            throw resourceException;

        }

        CoreMappedRecord newMappedRecord = new CoreMappedRecord(recordName);

        if (m_attuLogger != null) {
            m_attuLogger.logDebug(this,
                                  "createMappedRecord(): Exit. NewMappedRecord = " +
                                  newMappedRecord);
        }

        return newMappedRecord;
    }

    /** This method is called by the EIS adapter to dynamically create a Mapped Record
    @param element The DOM element the MappedRecord is built from.
    @return The MappedRecord with the wanted structure
    @throws ResourceException
    */
    public MappedRecord createMappedRecord(Element element)
        throws ResourceException
    {
        if (m_attuLogger != null) {
            m_attuLogger.logDebug(this, "createMappedRecord(Element): Enter");
        }

        // A null element is rejected with JCA0079E before any record is built.
        if (element == null) {
            ResourceException resourceException = new ResourceException(ErrorMessage.getErrorMessage(
                "JCA0079E"));

            if (m_attuLogger != null) {
                m_attuLogger.logError(ErrorMessage.getErrorMessage(
                    "JCA0079E"));
            }

            throw resourceException;
        }

        CoreMappedRecord newMappedRecord = new CoreMappedRecord(element);

        if (m_attuLogger != null) {
            m_attuLogger.logDebug(this,
                                  "createMappedRecord(Element): Exit. NewMappedRecord = " +
                                  newMappedRecord);
        }

        return newMappedRecord;
    }

    /**
     * Returns the connection's metadata as a CoreConnectionMd. Returns null when no connection was
     * given, or when getMetaData or the cast throws; that failure is logged as an error, not
     * rethrown.
     */
    public CoreConnectionMd createConnectionMd()
    {

        if (m_attuLogger != null) {
            m_attuLogger.logDebug(this, "createConnectionMd(): Enter");
        }

        CoreConnectionMd cd;

        try {

            if (m_con != null) {
                // The cast throws ClassCastException when the metadata is of another type, and the
                // catch below turns that into null.
                cd = (CoreConnectionMd) (m_con.getMetaData());
                if (m_attuLogger != null) {
                    m_attuLogger.logDebug(this,
                                          "createConnectionMd(): Exit");
                }

                return cd;
            }
        }
        catch(Exception e) {
            if (m_attuLogger != null) {
                m_attuLogger.logError(this, "createConnectionMd(): Exit. ConnectionMd = null", e);
            }
            return null;
        }

        if (m_attuLogger != null) {
            m_attuLogger.logDebug(this,
                                  "createConnectionMd(): Exit. ConnectionMd = null");
        }

        return null;

    }

}
