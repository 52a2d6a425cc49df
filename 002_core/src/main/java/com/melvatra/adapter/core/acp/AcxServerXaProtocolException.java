package com.melvatra.adapter.core.acp;

public class AcxServerXaProtocolException extends AcxServerException 
{

	private static final long notInUseSerialVersionUID = 3982198638780061899L;

	public AcxServerXaProtocolException(
			String typeCode,
            String ErrorNum,
            String ErrorMsg,
            String[] params,
            String location) {
			super(typeCode, ErrorNum, ErrorMsg, params, location);
	}

}
