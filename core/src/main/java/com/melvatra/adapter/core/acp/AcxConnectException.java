/*
 * Subtype of AcxCommException whose two constructors, message or Throwable, both delegate directly
 * to the matching superclass constructor without change.
 */
package com.melvatra.adapter.core.acp;

public class AcxConnectException extends AcxCommException {
	private static final long notInUseSerialVersionUID = 7863140952126257400L;
	
   public AcxConnectException(String message)
   {
      super(message);
   }
   public AcxConnectException(Throwable t)
   {
      super(t);
   }    
        
}
