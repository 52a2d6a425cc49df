/*
 * Client-side subtype of AcxClientException whose one constructor forwards name, originator, text,
 * info array and message unchanged to its superclass.
 */
package com.melvatra.adapter.core.acp;

public class AcxClientAuthenticationException extends AcxClientException { 
	private static final long notInUseSerialVersionUID = -6999635628442095184L;
	public AcxClientAuthenticationException(String name, String originator, String text, String [] rgInfos, String message){ 
		super(name, originator, text, rgInfos, message); 
	} 
}
