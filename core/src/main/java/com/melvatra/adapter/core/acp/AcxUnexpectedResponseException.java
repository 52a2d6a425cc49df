/*
 * Distinct AcxCommException type; both constructors, from a message string or a Throwable, simply
 * delegate to the superclass.
 */
package com.melvatra.adapter.core.acp;

public class AcxUnexpectedResponseException extends AcxCommException {

	private static final long notInUseSerialVersionUID = -228707223225365706L;

	public AcxUnexpectedResponseException(String msg) {
		super(msg);
	}

	public AcxUnexpectedResponseException(Throwable e) {
		super(e);
	}

}
