/*
 * AcxServerException subclass that adds no behaviour; the one constructor forwards name,
 * originator, text, info array and message to the superclass.
 */
package com.melvatra.adapter.core.acp;

public class AcxServerNotImplementedException extends AcxServerException { 
	private static final long notInUseSerialVersionUID = 388754722730527007L;
	public AcxServerNotImplementedException(String name, String originator, String text, String [] rgInfos, String message){ 
		super(name, originator, text, rgInfos, message); 
	} 
}
