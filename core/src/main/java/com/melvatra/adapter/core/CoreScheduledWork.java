package com.melvatra.adapter.core;

import javax.resource.spi.work.Work;

/**
 * The base interface for asynchronous Work
 * doWhenRejected is called when the work is rejected
 */
public interface CoreScheduledWork extends Work{
	/**
	 * Rejected work never runs, so any clean-up that run() would do belongs here.
	 */
	void doWhenRejected(Exception e);
	
}
