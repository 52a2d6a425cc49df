/*
 * Subclass of AcxClientException that carries no extra state; its constructor forwards name,
 * originator, text, info array and message to super.
 */
package com.melvatra.adapter.core.acp;

public class AcxClientNoSuchConnectionException extends AcxClientException { 
	private static final long notInUseSerialVersionUID = -1722545130405017992L;
	public AcxClientNoSuchConnectionException(String name, String originator, String text, String [] rgInfos, String message){ 
		super(name, originator, text, rgInfos, message); 
	} 
}
