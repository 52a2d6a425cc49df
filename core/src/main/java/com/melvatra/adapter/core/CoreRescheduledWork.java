package com.melvatra.adapter.core;

import javax.resource.spi.work.Work;

/**
 * The base interface for reschedule Work
 */
public interface CoreRescheduledWork extends Work{
	/**
	 * Implementations also provide run() and release() from Work, plus stop state and names.
	 */
	boolean isStopped();
	String getLocationName();
	String getObjectName();

}
