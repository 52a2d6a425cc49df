/*
 * A type-only subclass of AcxServerException that lets a catch block single out this case;
 * construction defers entirely to the superclass.
 */
package com.melvatra.adapter.core.acp;

public class AcxServerXaInvalidArgumentException extends AcxServerException 
{

	private static final long notInUseSerialVersionUID = 537788529822394906L;

	public AcxServerXaInvalidArgumentException(
			String name,
			String originator,
			String text,
			String[] rgInfos,
			String message) {

		super(name, originator, text, rgInfos, message);
	}

}
