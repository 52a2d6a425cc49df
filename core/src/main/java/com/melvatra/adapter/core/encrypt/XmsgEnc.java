package com.melvatra.adapter.core.encrypt;

import com.melvatra.adapter.core.acp.ErrorMessage;

import java.security.NoSuchAlgorithmException;

/**
 * Symmetric stream cipher of the ACP binary protocol.
 * "RC4" enciphers with RC4; the state carries over from one encDec call to the next,
 * so one instance runs one keystream over the requests and responses of a socket.
 * The empty protocol ("" or "NULL") passes the bytes through unchanged.
 */
public class XmsgEnc implements Cloneable {

	private static final String RC4_PROTOCOL = "RC4";
	private static final String NULL_PROTOCOL = "NULL";

	private String m_encryptionProtocol;
	private String m_keyName = "";
	private byte[] m_key = null;
	private boolean m_isNull;
	private int[] m_state = new int[256];
	private int m_i = 0;
	private int m_j = 0;
	private String m_lastError = null;

	public XmsgEnc(String encryptionProtocol) throws NoSuchAlgorithmException {
		// "" must match exactly; NULL and RC4 match in any case. Anything else, including null,
		// throws NoSuchAlgorithmException.
		if (encryptionProtocol == null || !(encryptionProtocol.equals("") || encryptionProtocol.equalsIgnoreCase(NULL_PROTOCOL) || encryptionProtocol.equalsIgnoreCase(RC4_PROTOCOL))) {
			throw new NoSuchAlgorithmException(ErrorMessage.getErrorMessage("JCA0170E", encryptionProtocol));
		}
		m_encryptionProtocol = encryptionProtocol;
		// Every accepted protocol except RC4 passes bytes through.
		m_isNull = !encryptionProtocol.equalsIgnoreCase(RC4_PROTOCOL);
	}

	public String getEncryptionProtocol() {
		return m_encryptionProtocol;
	}

	public void setKeyName(String keyName) {
		m_keyName = keyName;
	}

	public String getKeyName() {
		return m_keyName;
	}

	public void setBinaryKey(byte[] key) {
		// Copying keeps later changes to the caller's array out. A new key restarts the keystream,
		// and a null key throws.
		m_key = key.clone();
		reSetKey();
	}

	/**
	 * Returns the internal array, not a copy.
	 */
	public byte[] getKeyBytes() {
		return m_key;
	}

	public String getLastError() {
		return m_lastError;
	}

	/**
	 * Restarts the keystream from the stored key (RC4 key scheduling).
	 */
	public void reSetKey() {
		m_i = 0;
		m_j = 0;
		// Without a key the state table is left untouched; encDec then fails.
		if (m_key == null || m_key.length == 0) {
			return;
		}
		for (int i = 0; i < 256; i++) {
			m_state[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + m_state[i] + (m_key[i % m_key.length] & 0xff)) & 0xff;
			int tmp = m_state[i];
			m_state[i] = m_state[j];
			m_state[j] = tmp;
		}
	}

	/**
	 * Enciphers or deciphers the first length bytes of buf.
	 *
	 * @return a new array of length bytes, or null on failure (see getLastError)
	 */
	public byte[] encDec(byte[] buf, int length) {
		// buf is never altered, even in pass-through mode; length above buf.length throws.
		byte[] result = new byte[length];
		System.arraycopy(buf, 0, result, 0, length);
		if (m_isNull) {
			return result;
		}
		if (m_key == null || m_key.length == 0) {
			// Failure is signalled by null plus getLastError, not an exception; the message is not
			// cleared by later successful calls.
			m_lastError = ErrorMessage.getErrorMessage("JCA0171E");
			return null;
		}
		// i, j and the state carry over between calls, so both ends must process the same bytes in
		// the same order. The same XOR both enciphers and deciphers.
		for (int n = 0; n < length; n++) {
			m_i = (m_i + 1) & 0xff;
			m_j = (m_j + m_state[m_i]) & 0xff;
			int tmp = m_state[m_i];
			m_state[m_i] = m_state[m_j];
			m_state[m_j] = tmp;
			result[n] ^= (byte) m_state[(m_state[m_i] + m_state[m_j]) & 0xff];
		}
		return result;
	}

	/**
	 * A copy with the same protocol, key name and key, and a fresh keystream.
	 */
	public Object clone() {
		try {
			XmsgEnc copy = (XmsgEnc) super.clone();
			// super.clone shares m_state; a fresh table keeps the two copies from changing each
			// other's keystream.
			copy.m_state = new int[256];
			copy.reSetKey();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
}
