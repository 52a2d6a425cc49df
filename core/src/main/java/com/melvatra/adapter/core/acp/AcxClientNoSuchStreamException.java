/*
 * Separate AcxClientException subtype adding no behaviour; the single constructor forwards name,
 * originator, text, rgInfos and message to its superclass.
 */
package com.melvatra.adapter.core.acp;

public class AcxClientNoSuchStreamException extends AcxClientException { 
	private static final long notInUseSerialVersionUID = 7546185661446115850L;
	public AcxClientNoSuchStreamException(String name, String originator, String text, String [] rgInfos, String message){ 
		super(name, originator, text, rgInfos, message); 
	} 
}
