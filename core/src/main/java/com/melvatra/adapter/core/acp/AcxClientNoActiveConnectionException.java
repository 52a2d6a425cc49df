/*
 * Distinct AcxClientException subtype, catchable on its own or as its parent; the constructor
 * hands all five arguments to the superclass unchanged.
 */
package com.melvatra.adapter.core.acp;

public class AcxClientNoActiveConnectionException extends AcxClientException { 
	private static final long notInUseSerialVersionUID = 4117569636473406967L;
	public AcxClientNoActiveConnectionException(String name, String originator, String text, String [] rgInfos, String message){ 
		super(name, originator, text, rgInfos, message); 
	} 
}
