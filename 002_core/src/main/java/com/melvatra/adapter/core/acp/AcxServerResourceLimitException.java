package com.melvatra.adapter.core.acp;

public class AcxServerResourceLimitException extends AcxServerException { 
	private static final long notInUseSerialVersionUID = 9126042539306379757L;
	public AcxServerResourceLimitException(String code, String domain, String attargs, String [] args, String message){ 
		super(code, domain, attargs, args, message); 
	} 
}
