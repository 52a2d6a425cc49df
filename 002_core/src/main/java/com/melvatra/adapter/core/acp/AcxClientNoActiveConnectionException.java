package com.melvatra.adapter.core.acp;

public class AcxClientNoActiveConnectionException extends AcxClientException { 
	private static final long notInUseSerialVersionUID = 4117569636473406967L;
	public AcxClientNoActiveConnectionException(String code, String domain, String attargs, String [] args, String message){ 
		super(code, domain, attargs, args, message); 
	} 
}
