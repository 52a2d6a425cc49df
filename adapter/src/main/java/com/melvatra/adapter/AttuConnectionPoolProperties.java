/*
 * Adapter-specific name for the core pool properties type; it adds no members.
 */
package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreConnectionPool;

public class AttuConnectionPoolProperties extends
		CoreConnectionPool.PoolProperties {
}
