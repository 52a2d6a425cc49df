/*
 * Runs encrypted sessions and writes log files against a server started with a user, two named
 * encryption keys and the --redirect option. encrypted builds a factory that uses RC4 with a named
 * key and a keep-alive setting. The tests check a put and a get made with different keys, the
 * refusal of a wrong key value, and the log contents at debug level and at level 0.
 */
package com.melvatra.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvatra.adapter.core.acp.AcxCorruptedMessageException;
import com.melvatra.stubs.DataServer;

import java.io.File;
import java.nio.file.Files;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Encrypted sessions and logging against a replacement server with keys and a user. */
public class SecuredSessionTest {

	static DataServer s_server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Each --key gives the server a name=value pair, and a client factory must be set with the
		// same name and value.
		s_server = DataServer.start(new String[] { "--port", "0", "--user", "bob", "--password", "pw", "--redirect",
				"--key", "hexkey={0A0B0C0D0E0F}", "--key", "textkey=topsecret", "--workspace", "../stubs/workspace.xml" });
	}

	@AfterClass
	public static void stopServer() throws Exception {
		s_server.stop();
	}

	static ConnectionFactory encrypted(String keyName, String keyValue, String keepAlive) throws Exception {
		AttuManagedConFactory mcf = OutboundTest.factory(s_server, "bob", "pw");
		mcf.setEncryptionProtocol("RC4");
		mcf.setEncryptionKeyName(keyName);
		mcf.setEncryptionKeyValue(keyValue);
		mcf.setKeepAlive(keepAlive);
		return (ConnectionFactory) mcf.createConnectionFactory();
	}

	@Test
	public void encryptedPutAndGetThroughARedirect() throws Exception {
		ConnectionFactory cf = encrypted("hexkey", "{0A0B0C0D0E0F}", "true");
		Connection con = cf.getConnection();
		// The value is written under the hex-form key and read back below under the plain text
		// key, so both keys reach the same stored data.
		OutboundTest.execute(cf, con, "put", "enc", "hidden");
		con.close();
		// a plain text key, and a new socket for every batch
		cf = encrypted("textkey", "topsecret", "false");
		con = cf.getConnection();
		assertEquals("hidden", OutboundTest.execute(cf, con, "get", "enc", null).get("value"));
		con.close();
	}

	@Test
	public void wrongKeyIsRefused() throws Exception {
		ConnectionFactory cf = encrypted("textkey", "not-the-key", "true");
		try {
			// A known key name with the wrong value fails at connection time as a corrupted
			// message rather than as an authentication error.
			cf.getConnection();
			fail();
		} catch (AcxCorruptedMessageException expected) {
		}
	}

	@Test
	public void logFileHoldsTheWireAtDebugLevelAndNothingAtLevelZero() throws Exception {
		File debug = File.createTempFile("melvatra", ".log");
		File silent = File.createTempFile("melvatra", ".log");
		debug.deleteOnExit();
		silent.deleteOnExit();
		AttuManagedConFactory mcf = OutboundTest.factory(s_server, "bob", "pw");
		try {
			mcf.setLogLevel(6);
			mcf.setLogFile(debug.getPath());
			((ConnectionFactory) mcf.createConnectionFactory()).getConnection().close();
			mcf.setLogLevel(0);
			mcf.setLogFile(silent.getPath());
			((ConnectionFactory) mcf.createConnectionFactory()).getConnection().close();
		} finally {
			mcf.setLogLevel(0);
		}
		String text = new String(Files.readAllBytes(debug.toPath()), "UTF-8");
		// The authentication element is logged with its password attribute masked and the user
		// name left readable.
		assertTrue(text.contains("<passwordAuthenticator password=\"*****\" username=\"bob\"/>"));
		// The real password never appears as a quoted value anywhere in the debug log.
		assertFalse(text.contains("\"pw\""));
		// A file of zero length shows that level 0 wrote nothing at all, not even a header.
		assertEquals(0, silent.length());
	}
}
