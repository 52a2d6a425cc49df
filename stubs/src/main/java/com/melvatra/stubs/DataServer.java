package com.melvatra.stubs;

/*
 * Replacement for the Melvatra data server, for running the adapter here.
 * It listens on 127.0.0.1 only and speaks the adapter's ACP binary protocol:
 * framing, the START/STARTED, session-key and encrypted handshakes, and the
 * redirect from a daemon port to a server port. The verbs are done by DataEngine.
 *
 * java -cp <classpath> com.melvatra.stubs.DataServer --port 2551 [--user NAME --password PW]
 *      [--key KEYNAME={hex}|KEYNAME=text] [--redirect] --workspace stubs/workspace.xml
 */

import com.melvatra.adapter.core.acp.Utils;
import com.melvatra.adapter.core.encrypt.XmsgEnc;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class DataServer {

	private static final int MAGIC = 0x5989642E;
	private static final byte START = 1, STARTED = 2, PROTOCOL_ERROR = 3, ENCRYPT = 4, ENCRYPTED = 5, BACX = 6, ENCRYPTED_BACX = 7;
	private static final String DEFAULT_KEY_NAME = "default";

	private final DataEngine m_engine;
	private final Map m_keys = new HashMap();
	private ServerSocket m_mainSocket;
	private ServerSocket m_workSocket;
	private final SecureRandom m_random = new SecureRandom();

	private DataServer(DataEngine engine) {
		m_engine = engine;
		m_keys.put(DEFAULT_KEY_NAME, new byte[16]);
	}

	/**
	 * Starts a server from command line arguments; --port 0 takes a free port.
	 */
	public static DataServer start(String[] args) throws Exception {
		int port = 2551;
		String user = null, password = null, workspace = "stubs/workspace.xml";
		boolean redirect = false;
		Map keys = new HashMap();
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.equals("--redirect")) {
				redirect = true;
			} else if (arg.equals("--port")) {
				port = Integer.parseInt(args[++i]);
			} else if (arg.equals("--user")) {
				user = args[++i];
			} else if (arg.equals("--password")) {
				password = args[++i];
			} else if (arg.equals("--workspace")) {
				workspace = args[++i];
			} else if (arg.equals("--key")) {
				String key = args[++i];
				String name = key.substring(0, key.indexOf('='));
				String value = key.substring(key.indexOf('=') + 1);
				keys.put(name, value.startsWith("{") && value.endsWith("}")
						? Utils.hexToByte(value.substring(1, value.length() - 1)) : value.getBytes("UTF-8"));
			} else {
				throw new IllegalArgumentException("unknown argument " + arg);
			}
		}
		DataServer server = new DataServer(new DataEngine(workspace, user, password));
		server.m_keys.putAll(keys);
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		server.m_mainSocket = new ServerSocket(port, 50, loopback);
		server.m_engine.setLocation("127.0.0.1:" + server.m_mainSocket.getLocalPort());
		if (redirect) {
			server.m_workSocket = new ServerSocket(0, 50, loopback);
			server.m_engine.setRedirectAddress("127.0.0.1:" + server.m_workSocket.getLocalPort());
			server.m_engine.setLocation("127.0.0.1:" + server.m_workSocket.getLocalPort());
			server.accept(server.m_workSocket, false);
		}
		server.accept(server.m_mainSocket, redirect);
		return server;
	}

	public static void main(String[] args) throws Exception {
		DataServer server = start(args);
		System.out.println("Melvatra data server replacement listening on 127.0.0.1:" + server.getPort()
				+ (server.m_workSocket != null ? ", redirecting to 127.0.0.1:" + server.m_workSocket.getLocalPort() : ""));
	}

	public int getPort() {
		return m_mainSocket.getLocalPort();
	}

	public void stop() throws IOException {
		m_mainSocket.close();
		if (m_workSocket != null) {
			m_workSocket.close();
		}
	}

	private void accept(final ServerSocket serverSocket, final boolean redirect) {
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						final Socket socket = serverSocket.accept();
						Thread session = new Thread(new Runnable() {
							public void run() {
								new Session(socket, redirect).run();
							}
						}, "stub-session");
						session.setDaemon(true);
						session.start();
					} catch (IOException e) {
						// server socket closed
					}
				}
			}
		}, "stub-acceptor-" + serverSocket.getLocalPort());
		acceptor.setDaemon(false);
		acceptor.start();
	}

	private static int readInt(byte[] buf, int offset) {
		return ((buf[offset] & 0xff) << 24) | ((buf[offset + 1] & 0xff) << 16) | ((buf[offset + 2] & 0xff) << 8) | (buf[offset + 3] & 0xff);
	}

	private static void writeInt(byte[] buf, int offset, int value) {
		buf[offset] = (byte) (value >>> 24);
		buf[offset + 1] = (byte) (value >>> 16);
		buf[offset + 2] = (byte) (value >>> 8);
		buf[offset + 3] = (byte) value;
	}

	/** One client socket: framing and handshakes. */
	private class Session {

		private final Socket m_socket;
		private final boolean m_redirect;
		private XmsgEnc m_sessionCipher = null;     // encrypted session: all bytes after the prefix
		private XmsgEnc m_passwordCipher = null;    // password mode: bodies of ENCRYPTED_BACX messages
		private XmsgEnc m_sessionPending = null;    // encrypted session agreed, in force from the next message
		private final DataEngine.Client m_client;

		Session(Socket socket, boolean redirect) {
			m_socket = socket;
			m_redirect = redirect;
			m_client = m_engine.newClient();
		}

		void run() {
			try {
				DataInputStream in = new DataInputStream(m_socket.getInputStream());
				OutputStream out = m_socket.getOutputStream();
				while (true) {
					int magic;
					try {
						magic = in.readInt();
					} catch (EOFException e) {
						break;
					}
					int total = in.readInt();
					byte[] msg = new byte[total];
					in.readFully(msg);
					if (magic != MAGIC) {
						send(out, error("bad magic number"));
						break;
					}
					if (m_sessionCipher != null) {
						msg = m_sessionCipher.encDec(msg, total);
					}
					byte[] reply;
					if (msg[0] == START && msg[6] == ENCRYPT) {
						reply = keyExchange(msg[1], new String(msg, 11, total - 11, "UTF-8"));
						send(out, reply);
						if (reply[0] == PROTOCOL_ERROR) {
							break;
						}
						continue;
					}
					byte[] xmls;
					if (msg[0] == START && msg[6] == BACX) {
						xmls = slice(msg, 11, readInt(msg, 7));
					} else if (msg[0] == BACX) {
						xmls = slice(msg, 5, readInt(msg, 1));
					} else if (msg[0] == ENCRYPTED_BACX && m_passwordCipher != null) {
						xmls = m_passwordCipher.encDec(slice(msg, 5, readInt(msg, 1)), readInt(msg, 1));
					} else {
						send(out, error("unknown message type " + msg[0]));
						break;
					}
					byte[] body;
					try {
						body = m_client.process(xmls, m_redirect);
					} catch (Exception e) {
						send(out, error("cannot read the request: " + e));
						break;
					}
					if (msg[0] == START) {
						reply = new byte[11 + body.length];
						reply[0] = STARTED;
						reply[5] = 1;
						reply[6] = BACX;
						writeInt(reply, 7, body.length);
						System.arraycopy(body, 0, reply, 11, body.length);
					} else {
						reply = new byte[5 + body.length];
						reply[0] = BACX;
						writeInt(reply, 1, body.length);
						System.arraycopy(body, 0, reply, 5, body.length);
					}
					send(out, reply);
					if (m_client.isClosed()) {
						break;
					}
				}
			} catch (Exception e) {
				// the client went away
			} finally {
				m_client.close();
				try {
					m_socket.close();
				} catch (IOException e) {
				}
			}
		}

		/**
		 * Answers START+ENCRYPT with a fresh session key, enciphered under the long-term key of that name.
		 */
		private byte[] keyExchange(byte flags, String keyName) throws Exception {
			boolean encrypted = (flags & 1) != 0;
			byte[] longTermKey = (byte[]) m_keys.get(encrypted ? keyName : DEFAULT_KEY_NAME);
			if (longTermKey == null) {
				return error("unknown key name " + keyName);
			}
			byte[] sessionKey = new byte[16];
			m_random.nextBytes(sessionKey);
			XmsgEnc keyCipher = new XmsgEnc("RC4");
			keyCipher.setBinaryKey(longTermKey);
			byte[] blob = keyCipher.encDec(sessionKey, sessionKey.length);
			XmsgEnc cipher = new XmsgEnc("RC4");
			cipher.setBinaryKey(sessionKey);
			byte[] reply = new byte[11 + blob.length];
			reply[0] = STARTED;
			reply[5] = 1;
			reply[6] = ENCRYPTED;
			writeInt(reply, 7, blob.length);
			System.arraycopy(blob, 0, reply, 11, blob.length);
			if (encrypted) {
				// the session cipher starts with the next message
				m_sessionPending = cipher;
			} else {
				m_passwordCipher = cipher;
			}
			return reply;
		}

		private byte[] error(String text) throws IOException {
			byte[] bytes = text.getBytes("UTF-8");
			byte[] reply = new byte[9 + bytes.length];
			reply[0] = PROTOCOL_ERROR;
			writeInt(reply, 1, 1);
			writeInt(reply, 5, bytes.length);
			System.arraycopy(bytes, 0, reply, 9, bytes.length);
			return reply;
		}

		private void send(OutputStream out, byte[] payload) throws IOException {
			if (m_sessionCipher != null) {
				payload = m_sessionCipher.encDec(payload, payload.length);
			}
			if (m_sessionPending != null) {
				m_sessionCipher = m_sessionPending;
				m_sessionPending = null;
			}
			byte[] message = new byte[8 + payload.length];
			writeInt(message, 0, MAGIC);
			writeInt(message, 4, payload.length);
			System.arraycopy(payload, 0, message, 8, payload.length);
			out.write(message);
			out.flush();
		}

		private byte[] slice(byte[] buf, int offset, int length) {
			byte[] result = new byte[length];
			System.arraycopy(buf, offset, result, 0, length);
			return result;
		}
	}
}
