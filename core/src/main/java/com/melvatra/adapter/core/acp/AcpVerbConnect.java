/*
 * Builds the outgoing connect request. The constructor captures the target adapter, the
 * credentials, the timeout and the persistence choice. EncodeMyself then writes these onto the
 * element it is given as attributes, an authentication part and one property child per option.
 * GetResponseTag ties this request to the connectResponse element that AcpVerbConnectResp decodes.
 */
package com.melvatra.adapter.core.acp;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;

public class AcpVerbConnect extends AcpBase {

	private static final long notInUseSerialVersionUID = 4811644766445015953L;
	String m_eisName;
	String m_workspace;
	AcpVerbAuthInfo m_authInfo;
	String m_connectOptions = null;
	/**
	 * 60 is only the field default; the constructor always overwrites it with its timeOut
	 * argument.
	 */
	private int m_timeOut = 60;
	boolean m_persist = true;
	private boolean m_anonymous = true;
	/**
	 * Written into idleTimeout only for persistent connections. Set it through
	 * setPersistentConnectionIdleTimeout before encoding, otherwise 0 is sent.
	 */
	private int m_idleTimeout = 0;
	
    
	public AcpVerbConnect(String eisName, String workspace, String userName, String password, int timeOut, boolean persist, String connectOptions) throws ResourceAdapterInternalException
	{
		m_eisName = eisName;
		m_workspace = workspace;
		m_timeOut = timeOut; 
		// Both user name and password must be non-null and non-empty to count as an authenticated
		// connect. A user name with an empty password stays anonymous, though the credentials are
		// still handed to AcpVerbAuthInfo.
		if ((userName != null) && !userName.equals("")  && (password != null) && !password.equals("")) {
			m_anonymous = false;
		}
		m_authInfo = new AcpVerbAuthInfo(userName, password);
		m_persist = persist;
		m_connectOptions = connectOptions;
	}
	
	
	protected String GetResponseTag() {
		return AcpVerbConnectResp.GetTagName(); 
	}

	static protected String GetTagName() { return "connect"; }
	protected String getTagName() { return GetTagName(); }
	protected int GetTimeOut() {return m_timeOut;}
	public void setPersistentConnectionIdleTimeout(int timeout) {m_idleTimeout = timeout;}  
	
	protected void EncodeMyself(Element tag) throws ResourceAdapterInternalException
	{
		// A non-empty workspace prefixes the adapter name, e.g. workspace "ws" and eisName
		// "orders" give adapter="ws/orders".
		if ((m_workspace != null) && (m_workspace.length()>0)) {
			tag.setAttribute("adapter", new StringBuffer().append(m_workspace).append("/").append(m_eisName).toString());
		} else {
			tag.setAttribute("adapter", m_eisName);
		}
		if (m_persist) {
			tag.setAttribute("persistent", "true");
			tag.setAttribute("idleTimeout", new Integer(m_idleTimeout).toString());
		}
		
		m_authInfo.Encode(tag);
		if (m_connectOptions != null) {
			// options are "name=value" pairs separated by ';'
			String opts = new String(m_connectOptions); 
			// Example: "a=1;b=;c=3" yields properties a=1, b="" and c=3. The loop ends once the
			// remaining text has no '=' or begins with '=', so a trailing ';' ends it cleanly. A
			// value cannot contain ';'.
			while ((opts != null) && (opts.indexOf('=')>0))
			{
				String name;
				String value;
				int j = opts.indexOf('=');
				name = opts.substring(0,j);
				int i = opts.indexOf(';', j+1);
				if (i>0) {
					value = opts.substring(j+1, i);
					opts = opts.substring(i+1);
				} else {
					value = opts.substring(j+1);
					opts = null;
				}
				
				Element prop = tag.getOwnerDocument().createElement("property");
				prop.setAttribute("name",name);
				prop.setAttribute("value",value);
				tag.appendChild(prop);
			}
		}
	}
	
	
	public String getAdapter() { return m_eisName;}
	protected void setAdapter(String eisName) { m_eisName = eisName; }
	public boolean getAnonymous() {return m_anonymous;}
	
}
