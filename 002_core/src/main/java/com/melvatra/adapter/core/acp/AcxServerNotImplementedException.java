package com.melvatra.adapter.core.acp;

public class AcxServerNotImplementedException extends AcxServerException { 
	private static final long notInUseSerialVersionUID = 388754722730527007L;
	public AcxServerNotImplementedException(String code, String domain, String attargs, String [] args, String message){ 
		super(code, domain, attargs, args, message); 
	} 
}
