/*
 * Gives catch blocks a separate AcxClientException subtype; the one constructor delegates the same
 * five arguments, unchanged, to the superclass constructor.
 */
package com.melvatra.adapter.core.acp;

public class AcxClientNoSuchInteractionException extends AcxClientException { 
	private static final long notInUseSerialVersionUID = -136659239021997308L;
	public AcxClientNoSuchInteractionException(String name, String originator, String text, String [] rgInfos, String message){ 
		super(name, originator, text, rgInfos, message); 
	} 
}
