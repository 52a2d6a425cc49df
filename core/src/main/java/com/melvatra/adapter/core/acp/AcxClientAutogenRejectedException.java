/*
 * Adds a distinct AcxClientException subtype; its single constructor passes name, originator,
 * text, rgInfos and message straight to the superclass.
 */
package com.melvatra.adapter.core.acp;

public class AcxClientAutogenRejectedException extends AcxClientException { 
	private static final long notInUseSerialVersionUID = -8134134427109906015L;
	public AcxClientAutogenRejectedException(String name, String originator, String text, String [] rgInfos, String message){ 
		super(name, originator, text, rgInfos, message); 
	} 
}
