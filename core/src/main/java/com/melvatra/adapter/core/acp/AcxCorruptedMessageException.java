/*
 * AcxCommException subtype adding no state; the message and Throwable constructors each pass their
 * argument straight to the matching parent constructor.
 */
package com.melvatra.adapter.core.acp;

public class AcxCorruptedMessageException extends AcxCommException {
	private static final long notInUseSerialVersionUID = -3964900393424549103L;
	
   public AcxCorruptedMessageException(String message)
   {
      super(message);
   }
   public AcxCorruptedMessageException(Throwable t)
   {
      super(t);
   }

}
