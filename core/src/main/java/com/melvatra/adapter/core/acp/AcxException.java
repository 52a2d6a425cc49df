/*
 * Root of the client and server exception trees shown, extending AcpProtocolException; its
 * constructor forwards all five arguments to the superclass.
 */
package com.melvatra.adapter.core.acp;

public class AcxException extends AcpProtocolException { 
	private static final long notInUseSerialVersionUID = 5221806077405272591L;
	public AcxException(String name, String originator, String text, String [] rgInfos, String message){ 
		super(name, originator, text, rgInfos, message); 
	} 
}
