package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreLogger;
import com.melvatra.adapter.core.CoreXid;

import javax.transaction.xa.XAException;

/**
 * This class provides the Xid class implementation for this instance of the adapter.
 *
 * @see com.melvatra.adapter.core.CoreXid
 */
public class AttuXid extends CoreXid {
  /**
   * Construct an AttuXid from the given formatId, gtrid and branchQualifier.
   *
   */
  public AttuXid(int formatId, String gtrid, String branchQualifier) throws XAException {
    // Every constructor delegates to CoreXid unchanged, so the argument rules and the cases that
    // throw XAException are those of CoreXid.
    super(formatId, gtrid, branchQualifier);
  }

  public AttuXid(int formatId, byte[] gtrid, byte[] branchQualifier) throws XAException {
    super(formatId, gtrid, branchQualifier);
  }
  
  public AttuXid(int formatId, int gtridLength, int bqualLength, byte[] data, CoreLogger log) throws XAException {
    super(formatId, gtridLength, bqualLength, data, log);
  }
}
