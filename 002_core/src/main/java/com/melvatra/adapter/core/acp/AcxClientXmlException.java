package com.melvatra.adapter.core.acp;

public class AcxClientXmlException extends AcxClientException { 
	private static final long notInUseSerialVersionUID = -3756423330287680318L;
	public AcxClientXmlException(String code, String domain, String attargs, String [] args, String message){ 
		super(code, domain, attargs, args, message); 
	} 
}
