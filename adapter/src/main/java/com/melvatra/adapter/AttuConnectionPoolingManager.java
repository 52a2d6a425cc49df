/*
 * Pooling manager built from pool properties and a managed connection factory; the core manager's
 * third constructor argument is always passed as null.
 */
package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreConnectionPool;
import com.melvatra.adapter.core.CoreConnectionPoolingManager;

import javax.resource.spi.ManagedConnectionFactory;

public class AttuConnectionPoolingManager extends
		CoreConnectionPoolingManager {
	public AttuConnectionPoolingManager(CoreConnectionPool.PoolProperties poolProps,
			ManagedConnectionFactory mcf) {
		super(poolProps,mcf, null);
	}
}
