package com.melvatra.adapter.core.acp;

public class AcxClientNoSuchInteractionException extends AcxClientException { 
	private static final long notInUseSerialVersionUID = -136659239021997308L;
	public AcxClientNoSuchInteractionException(String code, String domain, String attargs, String [] args, String message){ 
		super(code, domain, attargs, args, message); 
	} 
}
