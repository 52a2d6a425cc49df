package com.melvatra.adapter.core.acp;

public class AcxClientException extends AcxException { 
	private static final long notInUseSerialVersionUID = -7368914471899151112L;
	public AcxClientException(String code, String domain, String attargs, String [] args, String message){ 
		super(code, domain, attargs, args, message); 
	} 
}
