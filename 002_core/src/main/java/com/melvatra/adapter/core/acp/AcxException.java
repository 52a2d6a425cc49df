package com.melvatra.adapter.core.acp;

public class AcxException extends AcpProtocolException { 
	private static final long notInUseSerialVersionUID = 5221806077405272591L;
	public AcxException(String code, String domain, String attargs, String [] args, String message){ 
		super(code, domain, attargs, args, message); 
	} 
}
