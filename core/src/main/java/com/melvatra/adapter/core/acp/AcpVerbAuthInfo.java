/*
 * Request message that writes a user name and password as the username and password attributes of
 * a passwordAuthenticator element.
 */
package com.melvatra.adapter.core.acp;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;

public class AcpVerbAuthInfo extends AcpBase 
{
	private static final long notInUseSerialVersionUID = -8300871626120199421L;

	String m_user;
	String m_password;


	public AcpVerbAuthInfo(String sUser, String sPassword)
	throws ResourceAdapterInternalException
	{
		m_user = sUser;
		m_password = sPassword;
	}


	/**
	 * AcpRegistry uses the static form, and the instance form feeds AcpBase.Encode.
	 */
	protected static String GetTagName() { return "passwordAuthenticator"; }
	protected String getTagName() { return GetTagName(); }
	
	protected void EncodeMyself(Element elem)
	throws ResourceAdapterInternalException {
		elem.setAttribute("username", m_user);
		elem.setAttribute("password", m_password);
	}

}
