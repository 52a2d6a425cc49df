/*
 * Distinct AcxServerException subtype, catchable by itself or as its parent; the constructor
 * passes all five arguments unchanged to super.
 */
package com.melvatra.adapter.core.acp;

public class AcxServerInternalException extends AcxServerException { 
	private static final long notInUseSerialVersionUID = -1588798289879969298L;
	public AcxServerInternalException(String name, String originator, String text, String [] rgInfos, String message){ 
		super(name, originator, text, rgInfos, message); 
	} 
}
