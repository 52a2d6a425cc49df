/*
 * Defines a distinct exception type under AcxServerException with no state or behavior of its own,
 * so callers can catch this case by type.
 */
package com.melvatra.adapter.core.acp;

public class AcxServerResourceNotAvailableException extends AcxServerException
{
	private static final long notInUseSerialVersionUID = 1109748235551178957L;

	public AcxServerResourceNotAvailableException(String name,
	                                              	String originator,
			                                        String text,
			                                        String[] rgInfos,
			                                        String message) {
		super(name, originator, text, rgInfos, message);
	}
}
