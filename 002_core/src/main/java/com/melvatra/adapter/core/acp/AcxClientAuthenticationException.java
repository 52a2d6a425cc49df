package com.melvatra.adapter.core.acp;

public class AcxClientAuthenticationException extends AcxClientException { 
	private static final long notInUseSerialVersionUID = -6999635628442095184L;
	public AcxClientAuthenticationException(String code, String domain, String attargs, String [] args, String message){ 
		super(code, domain, attargs, args, message); 
	} 
}
