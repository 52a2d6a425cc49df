package com.melvatra.adapter.core.acp;

public class AcxServerConfigurationException extends AcxServerException { 
	private static final long notInUseSerialVersionUID = 7299422676533218327L;
	public AcxServerConfigurationException(String code, String domain, String attargs, String [] args, String message){ 
		super(code, domain, attargs, args, message); 
	} 
}
