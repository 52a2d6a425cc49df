package com.melvatra.adapter.core.acp;

public class AcxClientNoSuchConnectionException extends AcxClientException { 
	private static final long notInUseSerialVersionUID = -1722545130405017992L;
	public AcxClientNoSuchConnectionException(String code, String domain, String attargs, String [] args, String message){ 
		super(code, domain, attargs, args, message); 
	} 
}
