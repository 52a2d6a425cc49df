package com.melvatra.adapter.core.acp;

public class AcxServerXaInvalidArgumentException extends AcxServerException 
{

	private static final long notInUseSerialVersionUID = 537788529822394906L;

	public AcxServerXaInvalidArgumentException(
			String typeCode,
			String ErrorNum,
			String ErrorMsg,
			String[] params,
			String location) {

		super(typeCode, ErrorNum, ErrorMsg, params, location);
	}

}
