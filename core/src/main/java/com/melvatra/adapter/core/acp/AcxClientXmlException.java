/*
 * AcxClientException subclass with no added state; the constructor passes name, originator, text,
 * info array and message to super unchanged.
 */
package com.melvatra.adapter.core.acp;

public class AcxClientXmlException extends AcxClientException { 
	private static final long notInUseSerialVersionUID = -3756423330287680318L;
	public AcxClientXmlException(String name, String originator, String text, String [] rgInfos, String message){ 
		super(name, originator, text, rgInfos, message); 
	} 
}
