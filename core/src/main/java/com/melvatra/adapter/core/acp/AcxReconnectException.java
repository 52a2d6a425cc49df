/*
 * Extends AcxConnectException, so handlers for it or AcxCommException also catch this type; both
 * constructors simply delegate to the parent.
 */
package com.melvatra.adapter.core.acp;

public class AcxReconnectException extends AcxConnectException {
	private static final long notInUseSerialVersionUID = 3021410277800361533L;
	
   public AcxReconnectException(String message)
   {
      super(message);
   }
   public AcxReconnectException(Throwable t)
   {
      super(t);
   }    
        
}
