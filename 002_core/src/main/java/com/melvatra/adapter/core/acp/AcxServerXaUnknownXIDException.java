package com.melvatra.adapter.core.acp;

public class AcxServerXaUnknownXIDException extends AcxServerException
{
	private static final long notInUseSerialVersionUID = -6977462599430753953L;

	public AcxServerXaUnknownXIDException(
			String typeCode,
			String ErrorNum,
			String ErrorMsg,
			String[] params,
			String location) 
	{
			super(typeCode, ErrorNum, ErrorMsg, params, location);
	}

}
