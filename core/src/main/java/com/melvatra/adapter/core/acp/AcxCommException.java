/*
 * Extends javax.resource.spi.CommException; the Throwable constructor copies the cause's message,
 * so t must be non-null, and records t through initCause.
 */
package com.melvatra.adapter.core.acp;

import javax.resource.spi.CommException;

public class AcxCommException extends CommException {
	private static final long notInUseSerialVersionUID = 3746115260610994103L;
	
   public AcxCommException(String message)
   {
      super(message);
   }
   public AcxCommException(Throwable t)
   {
      super(t.getMessage());
      initCause(t);
   }
   
          
}
