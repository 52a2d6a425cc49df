/*
 * Separate AcxServerException subtype for catch blocks; its constructor delegates the same five
 * arguments, unchanged, straight to the superclass constructor.
 */
package com.melvatra.adapter.core.acp;

public class AcxServerResourceLimitException extends AcxServerException { 
	private static final long notInUseSerialVersionUID = 9126042539306379757L;
	public AcxServerResourceLimitException(String name, String originator, String text, String [] rgInfos, String message){ 
		super(name, originator, text, rgInfos, message); 
	} 
}
