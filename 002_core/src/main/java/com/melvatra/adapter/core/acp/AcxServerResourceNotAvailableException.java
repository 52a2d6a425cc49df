package com.melvatra.adapter.core.acp;

public class AcxServerResourceNotAvailableException extends AcxServerException
{
	private static final long notInUseSerialVersionUID = 1109748235551178957L;

	public AcxServerResourceNotAvailableException(String typeCode,
	                                              	String ErrorNum,
			                                        String ErrorMsg,
			                                        String[] params,
			                                        String location) {
		super(typeCode, ErrorNum, ErrorMsg, params, location);
	}
}
