package com.melvatra.adapter.core.acp;

public class AcxClientAutogenRejectedException extends AcxClientException { 
	private static final long notInUseSerialVersionUID = -8134134427109906015L;
	public AcxClientAutogenRejectedException(String code, String domain, String attargs, String [] args, String message){ 
		super(code, domain, attargs, args, message); 
	} 
}
