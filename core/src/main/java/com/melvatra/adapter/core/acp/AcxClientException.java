/*
 * Groups the client-side exceptions under AcxException; the constructor forwards its five
 * arguments, and every AcxClient subtype shown extends this class.
 */
package com.melvatra.adapter.core.acp;

public class AcxClientException extends AcxException { 
	private static final long notInUseSerialVersionUID = -7368914471899151112L;
	public AcxClientException(String name, String originator, String text, String [] rgInfos, String message){ 
		super(name, originator, text, rgInfos, message); 
	} 
}
