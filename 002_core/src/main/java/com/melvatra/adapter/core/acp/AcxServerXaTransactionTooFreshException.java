package com.melvatra.adapter.core.acp;

public class AcxServerXaTransactionTooFreshException extends AcxServerException 
{

	private static final long notInUseSerialVersionUID = 7419159147640110011L;

	public AcxServerXaTransactionTooFreshException(
			String typeCode,
            String ErrorNum,
            String ErrorMsg,
            String[] params,
            String location) {
			super(typeCode, ErrorNum, ErrorMsg, params, location);
	}

}
