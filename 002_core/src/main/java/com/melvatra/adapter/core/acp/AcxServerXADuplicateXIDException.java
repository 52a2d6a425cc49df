package com.melvatra.adapter.core.acp;

public class AcxServerXADuplicateXIDException extends AcxServerException
{
	private static final long notInUseSerialVersionUID = 6845664349583215347L;

	public AcxServerXADuplicateXIDException(String typeCode, String ErrorNum, String ErrorMsg, String[] params, String location) {
			super(typeCode, ErrorNum, ErrorMsg, params, location);
	}

}
