/*
 * Pools register with their idle timeout, and the first registration starts the single shared
 * daemon thread. The thread waits for the smallest registered timeout, never more than 60 seconds,
 * then calls removeTimedOut on every registered pool. Registration, removal and the wait all lock
 * the same map.
 */
package com.melvatra.adapter.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Shared daemon thread that drops the connections that stayed idle in a pool
 * longer than the pool's idle timeout. Started with the first registered pool.
 */
public class CoreIdleConnectionsThread extends Thread {

	private static final long MAX_CHECK_INTERVAL = 60000;

	private static final Map ms_pools = new HashMap();
	private static CoreIdleConnectionsThread ms_thread = null;

	protected CoreIdleConnectionsThread() {
		super("CoreIdleConnectionsThread");
		setDaemon(true);
	}

	static void registerPool(CoreConnectionPool pool, long idleTimeoutMillis) {
		synchronized (ms_pools) {
			// Registering a pool again replaces its timeout.
			ms_pools.put(pool, new Long(idleTimeoutMillis));
			if (ms_thread == null) {
				ms_thread = new CoreIdleConnectionsThread();
				ms_thread.start();
			}
			// Wakes the thread so that a shorter timeout takes effect at once instead of after the
			// current wait.
			ms_pools.notifyAll();
		}
	}

	static void unregisterPool(CoreConnectionPool pool) {
		synchronized (ms_pools) {
			ms_pools.remove(pool);
		}
	}

	public void run() {
		while (true) {
			Object[] pools;
			synchronized (ms_pools) {
				long interval = MAX_CHECK_INTERVAL;
				for (Iterator it = ms_pools.values().iterator(); it.hasNext();) {
					// For example, timeouts of 30000 and 120000 give a wait of 30000, and with no
					// pools registered the wait is 60000.
					interval = Math.min(interval, ((Long) it.next()).longValue());
				}
				try {
					// wait(0) would wait with no limit and a negative value throws, so any timeout
					// of 0 or less becomes 1 ms.
					ms_pools.wait(Math.max(interval, 1));
				} catch (InterruptedException e) {
					return;
				}
				// The pools are copied while locked and cleaned outside the lock, so slow cleanup
				// does not block registration.
				pools = ms_pools.keySet().toArray();
			}
			for (int i = 0; i < pools.length; i++) {
				((CoreConnectionPool) pools[i]).removeTimedOut();
			}
		}
	}
}
