/*
 * Subclass of AcxServerException carrying nothing extra; it exists as a separate type, and its
 * constructor passes every argument straight to the superclass constructor.
 */
package com.melvatra.adapter.core.acp;

public class AcxServerXaTransactionTooFreshException extends AcxServerException 
{

	private static final long notInUseSerialVersionUID = 7419159147640110011L;

	public AcxServerXaTransactionTooFreshException(
			String name,
            String originator,
            String text,
            String[] rgInfos,
            String message) {
			super(name, originator, text, rgInfos, message);
	}

}
