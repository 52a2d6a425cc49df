/*
 * An AcxCommException subclass with two constructors, one taking a message and one a Throwable,
 * each passed directly to the superclass.
 */
package com.melvatra.adapter.core.acp;

/**
 * Indicate a timeout exception.
 * 
 */
public class AcxTimeoutException extends AcxCommException {

	private static final long notInUseSerialVersionUID = 4002418829662332203L;

	public AcxTimeoutException(String msg) {
		super(msg);
	}

	public AcxTimeoutException(Throwable e) {
		super(e);
	}

}
