package com.melvatra.adapter.core.acp;

public class AcxClientNoSuchStreamException extends AcxClientException { 
	private static final long notInUseSerialVersionUID = 7546185661446115850L;
	public AcxClientNoSuchStreamException(String code, String domain, String attargs, String [] args, String message){ 
		super(code, domain, attargs, args, message); 
	} 
}
