package com.melvatra.adapter.core.acp;

public class AcxClientRequestException extends AcxClientException { 
	private static final long notInUseSerialVersionUID = -3325186137075057209L;
	public AcxClientRequestException(String code, String domain, String attargs, String [] args, String message){ 
		super(code, domain, attargs, args, message); 
	} 
}
