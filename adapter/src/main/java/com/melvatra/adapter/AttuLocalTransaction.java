/*
 * Local transaction for the adapter; it only passes the managed connection and logger to
 * CoreLocalTransaction's constructor.
 */
package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreLocalTransaction;
import com.melvatra.adapter.core.CoreLogger;
import com.melvatra.adapter.core.CoreManagedCon;

public class AttuLocalTransaction extends CoreLocalTransaction {
	 
	    AttuLocalTransaction(CoreManagedCon con, CoreLogger attuLogger) {
	       super(con, attuLogger);
	    }	
	    
}
