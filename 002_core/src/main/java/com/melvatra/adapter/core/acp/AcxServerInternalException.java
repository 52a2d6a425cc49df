package com.melvatra.adapter.core.acp;

public class AcxServerInternalException extends AcxServerException { 
	private static final long notInUseSerialVersionUID = -1588798289879969298L;
	public AcxServerInternalException(String code, String domain, String attargs, String [] args, String message){ 
		super(code, domain, attargs, args, message); 
	} 
}
