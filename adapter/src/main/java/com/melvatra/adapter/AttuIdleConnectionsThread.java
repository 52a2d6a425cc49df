/*
 * Adapter-specific subclass of the core idle-connection thread that adds no behaviour.
 */
package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreIdleConnectionsThread;

public class AttuIdleConnectionsThread extends CoreIdleConnectionsThread {
}
