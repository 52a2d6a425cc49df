/*
 * Another AcxClientException subtype with no added fields or logic; its constructor simply passes
 * the five arguments through to the parent.
 */
package com.melvatra.adapter.core.acp;

public class AcxClientNoSuchResourceException extends AcxClientException { 
	private static final long notInUseSerialVersionUID = -2980658788725940191L;
	public AcxClientNoSuchResourceException(String name, String originator, String text, String [] rgInfos, String message){ 
		super(name, originator, text, rgInfos, message); 
	} 
}
