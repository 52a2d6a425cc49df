/*
 * Adds no fields or logic to AcxServerException; its one constructor hands all five arguments to
 * the superclass unchanged.
 */
package com.melvatra.adapter.core.acp;

public class AcxServerXADuplicateXIDException extends AcxServerException
{
	private static final long notInUseSerialVersionUID = 6845664349583215347L;

	public AcxServerXADuplicateXIDException(String name, String originator, String text, String[] rgInfos, String message) {
			super(name, originator, text, rgInfos, message);
	}

}
