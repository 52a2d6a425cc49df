/*
 * Connection manager for the adapter that does nothing beyond passing its logger to
 * CoreConnectionManager.
 */
package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreConnectionManager;
import com.melvatra.adapter.core.CoreLogger;

public class AttuConnectionManager extends CoreConnectionManager 
{
	private static final long notInUseSerialVersionUID = 8310093008965153382L;

	public AttuConnectionManager(CoreLogger attuLogger)
	{
		super( attuLogger);
	}
}
