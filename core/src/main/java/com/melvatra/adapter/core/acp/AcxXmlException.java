package com.melvatra.adapter.core.acp;

/**
 * When existed from the server, <code>Error</code> element with <code>FATAL_ERROR</code> from
 * the server the need to be transformed to a proper exception.
 * <code>AcxXmlException</code> indicate that such exception was thrown.
 * 
 */
public class AcxXmlException extends AcxCommException {

	/**
	 * Serialization looks only for a field named serialVersionUID; this differently named constant
	 * does not set the stream version.
	 */
	private static final long notInUseSerialVersionUID = -2638379995954984831L;

	public AcxXmlException(String msg) {
		super(msg);
	}

	public AcxXmlException(Throwable e) {
		super(e);
	}

}
