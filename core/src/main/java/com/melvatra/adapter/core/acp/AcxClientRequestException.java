/*
 * Subtype of AcxClientException used as its own catchable type; its constructor delegates all five
 * arguments directly to the superclass.
 */
package com.melvatra.adapter.core.acp;

public class AcxClientRequestException extends AcxClientException { 
	private static final long notInUseSerialVersionUID = -3325186137075057209L;
	public AcxClientRequestException(String name, String originator, String text, String [] rgInfos, String message){ 
		super(name, originator, text, rgInfos, message); 
	} 
}
