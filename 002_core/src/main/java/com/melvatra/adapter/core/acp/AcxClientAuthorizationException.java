package com.melvatra.adapter.core.acp;

public class AcxClientAuthorizationException extends AcxClientException { 
	private static final long notInUseSerialVersionUID = -2923782597101593649L;
	public AcxClientAuthorizationException(String code, String domain, String attargs, String [] args, String message){ 
		super(code, domain, attargs, args, message); 
	} 
}
