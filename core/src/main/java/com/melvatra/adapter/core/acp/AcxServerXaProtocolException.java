/*
 * Marks one kind of AcxServerException by type alone; the constructor forwards name, originator,
 * text, rgInfos and message in order.
 */
package com.melvatra.adapter.core.acp;

public class AcxServerXaProtocolException extends AcxServerException 
{

	private static final long notInUseSerialVersionUID = 3982198638780061899L;

	public AcxServerXaProtocolException(
			String name,
            String originator,
            String text,
            String[] rgInfos,
            String message) {
			super(name, originator, text, rgInfos, message);
	}

}
