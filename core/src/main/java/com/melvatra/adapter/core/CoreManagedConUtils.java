package com.melvatra.adapter.core;

import java.util.Hashtable;

import javax.resource.ResourceException;

/**
 * Call backs of the server connection (AcpServer) into the managed connection that owns it.
 */
public interface CoreManagedConUtils {

	public int getCurrentConnectionIndex();

	public void onError(Exception ex);

	public void verifyOpenState() throws ResourceException;

	public boolean getUnderLocalTransaction();

	public CoreTrHandle getCurrentTr();

	public Hashtable getAdditionalConnects();

	public void resetAdditionalConnects();

	public void setReconnectDone(boolean reconnectDone);

	/**
	 * Implementers receive a String key and any Object value; the interface sets no rule on null
	 * or repeated keys.
	 */
	public void apendAdditionalSetConnectionObj(String key, Object val);
}
