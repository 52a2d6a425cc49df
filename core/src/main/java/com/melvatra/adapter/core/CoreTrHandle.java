package com.melvatra.adapter.core;

import com.melvatra.adapter.core.acp.AcpServer;

/**
 * Handle of one XA transaction branch: the state of the branch and the
 * server connection the branch runs on.
 * States: 0 free, 1 starting, 2 started, 3 preparing, 4 prepared,
 * 5 committing, 6 rolling back, 7 suspended.
 */
public class CoreTrHandle {

	public AcpServer trAcpServer = null;
	/**
	 * Starts at 0, the free state. setState applies no range or transition check.
	 */
	private int m_state = 0;

	public CoreTrHandle() {
	}

	int getState() {
		return m_state;
	}

	void setState(int state) {
		m_state = state;
	}

	AcpServer getServerHandle() {
		return trAcpServer;
	}
}
