/*
 * Groups the server-side exceptions under AcxException; its constructor passes five arguments
 * upward, and each AcxServer subtype shown extends it.
 */
package com.melvatra.adapter.core.acp;

public class AcxServerException extends AcxException { 
	private static final long notInUseSerialVersionUID = -4339410097099493828L;
	public AcxServerException(String name, String originator, String text, String [] rgInfos, String message){ 
		super(name, originator, text, rgInfos, message); 
	} 
}
