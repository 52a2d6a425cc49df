/*
 * An Xid holding a format id, global transaction id and branch qualifier, built from hex strings,
 * from byte arrays, or from one buffer that holds the gtrid followed by the bqual. Every
 * constructor ends in init, which enforces the standard Xid size limits and rejects oversize parts
 * with XAER_NOTA. compareTo orders by gtrid and then by bqual using unsigned byte order, with a
 * null bqual first; the format id is not compared.
 */
package com.melvatra.adapter.core;

import com.melvatra.adapter.core.acp.Utils;

import java.io.UnsupportedEncodingException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

public class CoreXid  implements Xid, Comparable {
    private int m_formatId;
    private byte[] m_gtrid;
    private byte[] m_bqual;

    public CoreXid(int formatID, String gtrid, String bqual) throws XAException {
        try {
            init(formatID, Utils.hexToByte(gtrid), Utils.hexToByte(bqual));
        }
        catch (UnsupportedEncodingException e) {
            throw new XAException(e.getMessage());
        }
    }

    public CoreXid(int formatID, byte[] gtrid, byte[] bqual) throws XAException {
        init(formatID, gtrid, bqual);
    }

    /**
     * With gtridLength 3 and bqualLength 2, gtrid takes data[0..2] and bqual takes data[3..4]. A
     * length of zero or below leaves that part null, and a buffer that is too short is reported as
     * XAER_NOTA.
     */
    public CoreXid(int formatId, int gtridLength, int bqualLength, byte[] data, CoreLogger logger)
        throws XAException
    {

        byte[] gtrid = null;
        byte[] bqual = null;

        if (data == null)
            throw new XAException(XAException.XAER_NOTA);

        try {
            if (gtridLength > 0) {
                gtrid = new byte[gtridLength];
                System.arraycopy(data, 0, gtrid, 0, gtridLength);
            }

            if (bqualLength > 0) {
                bqual = new byte[bqualLength];
                System.arraycopy(data, gtridLength, bqual, 0, bqualLength);
            }
        }
        catch (ArrayIndexOutOfBoundsException iooe) {
            throw new XAException(XAException.XAER_NOTA);
        }
        init(formatId, gtrid, bqual);
    }

    public byte[] getBranchQualifier() {
        return m_bqual;
    }

    public int getFormatId() {
        return m_formatId;
    }

    public byte[] getGlobalTransactionId() {
        return m_gtrid;
    }

    /**
     * The format id is set before the size checks, and the arrays are stored by reference without
     * copying.
     */
    public void init(int formatID, byte[] gtrid, byte[] bqual)
        throws XAException {

        m_formatId = formatID;

        if (gtrid != null &&
            gtrid.length > Xid.MAXGTRIDSIZE)
            throw new XAException(XAException.XAER_NOTA);

        m_gtrid = gtrid;

        if (bqual != null
            && bqual.length > Xid.MAXBQUALSIZE)
            throw new XAException(XAException.XAER_NOTA);

        m_bqual = bqual;
    }

    /**
     * Compares bytes as unsigned values: 0xFF (stored as -1) becomes 255, so comparing it with
     * 0x01 returns 254. When one array is a prefix of the other, the shorter one ranks first.
     */
    static private final int compareByteArray(byte[] a, byte[] b) {

        int minLen = (a.length < b.length) ? a.length : b.length;

        for (int i = 0; i < minLen; i++) {
            if (a[i] != b[i]) {
                int ai = (int) a[i];
                if (ai < 0)
                    ai = 256 + ai;
                int bi = (int) b[i];
                if (bi < 0)
                    bi = 256 + bi;
                return ai - bi;
            }
        }
        if (minLen == b.length) {
            if (minLen < a.length)
                return 1;
            else
                return 0;
        }
        return -1;
    }

    public int compareTo(Object obj) {

        // The argument must be an Xid; any other type throws ClassCastException.
        byte[] b = ((Xid)obj).getGlobalTransactionId();

        int retValue = compareByteArray(m_gtrid, b);

        if (retValue != 0)
            return retValue;

        if (m_bqual != null) {
           byte[] aBq = ((Xid)obj).getBranchQualifier();
           return (aBq == null) ? 1 : compareByteArray(m_bqual, aBq);
        }

        // Both qualifiers null compare equal; a null bqual here ranks below a non-null one.
        return (((Xid)obj).getBranchQualifier() == null) ? 0 : -1;
    }

    /**
     * Copies references from source with no size check, unlike init.
     */
    public void clone(Xid source) {
        m_formatId = source.getFormatId();
        m_bqual = source.getBranchQualifier();
        m_gtrid = source.getGlobalTransactionId();
    }
}
