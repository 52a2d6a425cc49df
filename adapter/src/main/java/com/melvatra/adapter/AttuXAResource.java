package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreLogger;
import com.melvatra.adapter.core.CoreManagedCon;
import com.melvatra.adapter.core.CoreXAResource;

public class AttuXAResource extends CoreXAResource {
  /**
   * Construct an AttuXAResource instance
   *
   * @param mc ManagedConnection that takes part in the current transaction.
   * @param log Logger instance.
   */

	public AttuXAResource(CoreManagedCon mc,CoreLogger log){
		// The XA resource is bound to the managed connection taking part in the transaction.
		super(mc, log );
	}
}
