/*
 * Server-side AcxServerException subtype with no extra fields; its single constructor forwards
 * name, originator, text, rgInfos and message unchanged.
 */
package com.melvatra.adapter.core.acp;

public class AcxServerConfigurationException extends AcxServerException { 
	private static final long notInUseSerialVersionUID = 7299422676533218327L;
	public AcxServerConfigurationException(String name, String originator, String text, String [] rgInfos, String message){ 
		super(name, originator, text, rgInfos, message); 
	} 
}
