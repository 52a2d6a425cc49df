/*
 * Holds the EIS name, workspace, user and password that an application passes when asking for a
 * connection. It has only plain getters and setters and checks no value. The logger is transient
 * and is therefore null after deserialization, while the four strings are serialized.
 */
package com.melvatra.adapter.core;

import java.io.Serializable;

import javax.resource.cci.ConnectionSpec;

/**
 * Connection parameters an application passes to ConnectionFactory.getConnection:
 * the EIS (adapter) name, workspace, user and password.
 */
public class CoreConnectionSpec implements ConnectionSpec, Serializable {

	private static final long notInUseSerialVersionUID = 4412356112402395516L;

	private String m_adapterName = null;
	private String m_workspace = null;
	private String m_user = null;
	private String m_password = null;
	protected transient CoreLogger m_attuLogger = null;

	/**
	 * Leaves every value null so that the spec can be filled through its setters.
	 */
	public CoreConnectionSpec() {
	}

	/**
	 * The logger is only stored; this class itself never calls it.
	 */
	public CoreConnectionSpec(String eisName, String workspace, String username, String password, CoreLogger logger) {
		m_adapterName = eisName;
		m_workspace = workspace;
		m_user = username;
		m_password = password;
		m_attuLogger = logger;
	}

	public String getAdapterName() {
		return m_adapterName;
	}

	public void setAdapterName(String eisName) {
		m_adapterName = eisName;
	}

	public String getWorkspace() {
		return m_workspace;
	}

	public void setWorkspace(String workspace) {
		m_workspace = workspace;
	}

	public String getUser() {
		return m_user;
	}

	public void setUser(String username) {
		m_user = username;
	}

	public String getPassword() {
		return m_password;
	}

	public void setPassword(String password) {
		m_password = password;
	}
}
