/*
 * Socket-backed AcpSocketInterface: the constructor opens a TCP connection, and every stream,
 * timeout and close call goes straight to that socket. The two JDBC flags are plain state kept for
 * callers; nothing here sets or reads them on its own.
 */
package com.melvatra.adapter.core.acp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class AcpSocket implements AcpSocketInterface {

	private Socket m_socket = null;

	private boolean m_isJdbcServerLost = false;
	
	private boolean m_isJdbcConnectionClosed = false;

	/**
	 * Blocks until connected and throws IOException if the connection cannot be made, so no
	 * instance exists without an open socket.
	 */
	public AcpSocket(InetAddress inetAddress, int port) throws IOException {
		m_socket = new Socket(inetAddress, port);
	}

	public Socket getSocket() {
		return m_socket;
	}

	public void setSoTimeout(int timeout) throws SocketException {
		m_socket.setSoTimeout(timeout);
	}

	public InputStream getInputStream() throws IOException {
		return m_socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return m_socket.getOutputStream();
	}

	public void close() throws IOException {
		m_socket.close();
	}

	public int getSoTimeout() throws SocketException {
		return m_socket.getSoTimeout();
	}

	public boolean isJdbcServerLost() {
		return m_isJdbcServerLost;
	}

	public void setJdbcServerLost(boolean isJdbcServerLost) {
		m_isJdbcServerLost = isJdbcServerLost;
	}

	public void setJdbcConnectionClosed(boolean isJdbcConnectionClosed) {
		m_isJdbcConnectionClosed = isJdbcConnectionClosed;
	}
	
	public boolean getJdbcConnectionClosed() {
		return m_isJdbcConnectionClosed;
	}
}
