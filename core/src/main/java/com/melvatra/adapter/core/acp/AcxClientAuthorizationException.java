/*
 * Narrows AcxClientException to its own type, so callers can catch it separately; the constructor
 * just forwards all five arguments upward.
 */
package com.melvatra.adapter.core.acp;

public class AcxClientAuthorizationException extends AcxClientException { 
	private static final long notInUseSerialVersionUID = -2923782597101593649L;
	public AcxClientAuthorizationException(String name, String originator, String text, String [] rgInfos, String message){ 
		super(name, originator, text, rgInfos, message); 
	} 
}
