/*
 * Carries an XA transaction identifier as an ACP verb: an integer format ID plus the global
 * transaction ID and branch qualifier, both held as strings. Byte-array IDs pass through
 * Utils.getHexadecimal on construction. EncodeMyself writes the three values as attributes of an
 * xid element, and DecodeMyself reads the same attribute names back, so an encoded identifier
 * survives a round trip. AcpVerbXidToXid then rebuilds a CoreXid from the stored strings.
 */
package com.melvatra.adapter.core.acp;

import com.melvatra.adapter.core.CoreXid;

import javax.resource.spi.ResourceAdapterInternalException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import org.w3c.dom.Element;

public class AcpVerbXid extends AcpBase {
    private static final long notInUseSerialVersionUID = 5039420165219496369L;

    private int        m_formatID;
    private String     m_globalTransactionID;
    private String     m_branchQualifier;
    
    /**
     * Leaves the format ID at 0 and both strings null; DecodeMyself fills them in when a received
     * element is decoded.
     */
    public AcpVerbXid() throws ResourceAdapterInternalException {
    }
    
    /**
     * Delegates through the byte-array constructor, so the Xid's byte IDs are converted to strings
     * before they are stored.
     */
    public AcpVerbXid(Xid xid) throws ResourceAdapterInternalException {
        this(xid.getFormatId(), xid.getGlobalTransactionId(), xid.getBranchQualifier());
    }

    public AcpVerbXid(int formatID, byte[] globalTransactionID, byte[] branchQualifier) throws ResourceAdapterInternalException {
        this(formatID, Utils.getHexadecimal(globalTransactionID), Utils.getHexadecimal(branchQualifier));
    }

    public AcpVerbXid(int formatID, String globalTransactionID, String branchQualifier) throws ResourceAdapterInternalException {
        m_formatID = formatID;
        m_globalTransactionID = globalTransactionID;
        m_branchQualifier = branchQualifier;
    }
    
    public String getBranchQualifier() { return m_branchQualifier; }
    public int getFormatId() { return m_formatID; }
    public String getGlobalTransactionId() { return m_globalTransactionID; }

    protected static String GetTagName()
    {
        return "xid";
    }

    protected String getTagName() { return GetTagName(); }

    protected void EncodeMyself(Element xmlRequest) throws ResourceAdapterInternalException {
        // The format ID is written through AcpHelpers because it is an int, while the two IDs are
        // already strings and are set directly.
        AcpHelpers.SetAttr(xmlRequest, "formatID", m_formatID);
        xmlRequest.setAttribute("globalTransactionID", m_globalTransactionID);
        xmlRequest.setAttribute("branchQualifier", m_branchQualifier);
    }

    protected void DecodeMyself(Element xmlRequest) throws ResourceAdapterInternalException {
        // All three attributes are read with the same flag value true, using the same names
        // EncodeMyself writes.
        m_formatID = AcpHelpers.ExtractAttrInt(xmlRequest, "formatID", true);
        m_globalTransactionID = AcpHelpers.ExtractAttr(xmlRequest, "globalTransactionID", true);
        m_branchQualifier = AcpHelpers.ExtractAttr(xmlRequest, "branchQualifier", true);
    }


    /**
     * Any XAException from the CoreXid constructor is rethrown as a
     * ResourceAdapterInternalException that keeps only the original message.
     */
    public static CoreXid AcpVerbXidToXid(AcpVerbXid xid ) throws ResourceAdapterInternalException
    {
        CoreXid ret = null;
       
        try {
            ret = new CoreXid(xid.m_formatID, xid.m_globalTransactionID, xid.m_branchQualifier);
        } catch (XAException e) {
            throw new ResourceAdapterInternalException(e.getMessage());
        }
        return ret;
    }

}
