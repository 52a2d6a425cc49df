package com.melvatra.adapter.core.acp;

public class AcxClientNoSuchResourceException extends AcxClientException { 
	private static final long notInUseSerialVersionUID = -2980658788725940191L;
	public AcxClientNoSuchResourceException(String code, String domain, String attargs, String [] args, String message){ 
		super(code, domain, attargs, args, message); 
	} 
}
