package com.melvatra.adapter.core.acp;

public class AcxServerException extends AcxException { 
	private static final long notInUseSerialVersionUID = -4339410097099493828L;
	public AcxServerException(String code, String domain, String attargs, String [] args, String message){ 
		super(code, domain, attargs, args, message); 
	} 
}
