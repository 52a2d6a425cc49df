/*
 * Contract for the connection used by the protocol layer: stream access, read timeout and close as
 * on java.net.Socket, plus two flags that record whether the server was lost and whether the
 * connection was closed.
 */
package com.melvatra.adapter.core.acp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public interface AcpSocketInterface {
	
	public Socket getSocket() ;

	public void setSoTimeout(int timeout) throws SocketException;

	public InputStream getInputStream() throws IOException;

	public OutputStream getOutputStream() throws IOException;

	public void close() throws IOException;

	public int getSoTimeout() throws SocketException;

	public boolean isJdbcServerLost();

	public void setJdbcServerLost(boolean isJdbcServerLost);

	public void setJdbcConnectionClosed(boolean isJdbcConnectionClosed);
	
	public boolean getJdbcConnectionClosed();
}
