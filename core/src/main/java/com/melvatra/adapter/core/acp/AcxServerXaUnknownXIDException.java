/*
 * Another field-free AcxServerException subclass that catch clauses can tell apart; all five
 * constructor arguments go straight to the superclass.
 */
package com.melvatra.adapter.core.acp;

public class AcxServerXaUnknownXIDException extends AcxServerException
{
	private static final long notInUseSerialVersionUID = -6977462599430753953L;

	public AcxServerXaUnknownXIDException(
			String name,
			String originator,
			String text,
			String[] rgInfos,
			String message) 
	{
			super(name, originator, text, rgInfos, message);
	}

}
