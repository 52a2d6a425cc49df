/*
 * Runs outbound interactions against a server that requires a login: put and get round trips,
 * request and authentication errors, pooled reuse, a receive-only interaction, ping, and equality
 * of request info and factories. factory and execute are shared helpers that the other test
 * classes call with their own servers. The server lives for the whole class, so data written by
 * one test stays visible to the others; each test uses its own key for that reason.
 */
package com.melvatra.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.melvatra.adapter.core.CoreConRequestInfo;
import com.melvatra.adapter.core.CoreConnection;
import com.melvatra.adapter.core.acp.AcpVerbPingResponse;
import com.melvatra.adapter.core.acp.AcxClientAuthenticationException;
import com.melvatra.adapter.core.acp.AcxClientRequestException;
import com.melvatra.stubs.DataServer;

import javax.resource.cci.Connection;
import javax.resource.ResourceException;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.MappedRecord;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Outbound jobs against the replacement server (user alice, password secret). */
public class OutboundTest {

	static DataServer s_server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 makes the server choose a free port, which the tests read back through getPort.
		s_server = DataServer.start(new String[] { "--port", "0", "--user", "alice", "--password", "secret", "--workspace", "../stubs/workspace.xml" });
	}

	@AfterClass
	public static void stopServer() throws Exception {
		s_server.stop();
	}

	/**
	 * Builds an unpooled factory aimed at the given server on the loopback address, with EIS
	 * "demo" and workspace "Navigator". Credentials are set only when user is non-null, so a null
	 * user leaves them for a connection spec to supply.
	 */
	static AttuManagedConFactory factory(DataServer server, String user, String password) {
		AttuManagedConFactory mcf = new AttuManagedConFactory();
		mcf.setServerName("127.0.0.1");
		mcf.setPortNumber(String.valueOf(server.getPort()));
		mcf.setEisName("demo");
		mcf.setWorkspace("Navigator");
		if (user != null) {
			mcf.setUserName(user);
			mcf.setPassword(password);
		}
		return mcf;
	}

	/**
	 * Sends one interaction through a new Interaction with a mapped record named "record". The
	 * record holds key and, when value is non-null, value. The reply is cast to MappedRecord, so
	 * an interaction that answers with another record type throws ClassCastException here.
	 */
	static MappedRecord execute(ConnectionFactory cf, Connection con, String interaction, String key, String value) throws Exception {
		MappedRecord input = cf.getRecordFactory().createMappedRecord("record");
		input.put("key", key);
		if (value != null) {
			input.put("value", value);
		}
		return (MappedRecord) con.createInteraction().execute(new AttuInteractionSpec(interaction), input);
	}

	@Test
	public void putThenGetReturnsWhatWasPut() throws Exception {
		ConnectionFactory cf = (ConnectionFactory) factory(s_server, "alice", "secret").createConnectionFactory();
		Connection con = cf.getConnection();
		assertEquals("one", execute(cf, con, "put", "p1", "one").get("value"));
		con.close();
		// The get runs on a new connection, so it passes only if the put outlived the connection
		// that made it.
		con = cf.getConnection();
		assertEquals("one", execute(cf, con, "get", "p1", null).get("value"));
		con.close();
	}

	@Test
	public void getOfMissingKeyRaisesRequestError() throws Exception {
		ConnectionFactory cf = (ConnectionFactory) factory(s_server, "alice", "secret").createConnectionFactory();
		Connection con = cf.getConnection();
		try {
			execute(cf, con, "get", "nothing-here", null);
			fail();
		} catch (AcxClientRequestException expected) {
		} finally {
			// The connection is closed in finally, even when fail throws its AssertionError.
			con.close();
		}
	}

	@Test
	public void pooledConnectionIsReused() throws Exception {
		// The pooling manager wraps an unpooled factory. Closing the first handle gives its
		// managed connection back to the pool, and the second request must receive the same
		// physical connection.
		ConnectionFactory cf = new AttuConnectionFactory(new AttuConnectionPoolingManager(new AttuConnectionPoolProperties(), factory(s_server, "alice", "secret")));
		Connection first = cf.getConnection();
		Object physical = ((CoreConnection) first).getManagedCon();
		execute(cf, first, "put", "pool", "x");
		first.close();
		Connection second = cf.getConnection();
		assertSame(physical, ((CoreConnection) second).getManagedCon());
		assertEquals("x", execute(cf, second, "get", "pool", null).get("value"));
		second.close();
	}

	@Test
	public void receiveOnlyInteractionNeedsNoInput() throws Exception {
		ConnectionFactory cf = (ConnectionFactory) factory(s_server, "alice", "secret").createConnectionFactory();
		Connection con = cf.getConnection();
		// A SYNC_RECEIVE interaction is sent with null input and still answers with a record named
		// "getEventsResponse".
		MappedRecord events = (MappedRecord) con.createInteraction().execute(new AttuInteractionSpec("getEvents", InteractionSpec.SYNC_RECEIVE), null);
		con.close();
		assertEquals("getEventsResponse", events.getRecordName());
	}

	@Test
	public void pooledConnectionOfOtherCredentialsGivesItsPlaceBack() throws Exception {
		AttuConnectionPoolProperties properties = new AttuConnectionPoolProperties();
		// Only one connection is allowed. A request with other credentials that fails must give
		// its slot back, or the final getConnection on the first factory could not get a
		// connection.
		properties.maxConnections = 1;
		AttuManagedConFactory mcf = factory(s_server, "alice", "secret");
		AttuConnectionPoolingManager pool = new AttuConnectionPoolingManager(properties, mcf);
		ConnectionFactory first = (ConnectionFactory) mcf.createConnectionFactory(pool);
		ConnectionFactory second = (ConnectionFactory) mcf.createConnectionFactory(pool);
		first.getConnection().close();
		try {
			// Same user with a different password; any ResourceException counts as the expected
			// refusal.
			second.getConnection(new AttuConnectionSpec("demo", "Navigator", "alice", "other", null));
			fail();
		} catch (ResourceException expected) {
		}
		first.getConnection().close();
	}

	@Test
	public void equalRequestsAndFactoriesHaveEqualHashCodes() throws Exception {
		CoreConRequestInfo anyUser = new AttuConRequestInfo(AttuResourceAdapter.getLogger());
		// Each clone differs from the original in one field, and equals must notice a change of
		// user and a change of encryption protocol.
		CoreConRequestInfo alice = (CoreConRequestInfo) anyUser.clone();
		alice.setUser("alice");
		assertFalse(anyUser.equals(alice));
		CoreConRequestInfo encrypted = (CoreConRequestInfo) anyUser.clone();
		encrypted.setEncryptionProtocol("RC4");
		assertFalse(anyUser.equals(encrypted));

		AttuManagedConFactory bob = factory(s_server, "bob", "pw");
		AttuManagedConFactory carol = factory(s_server, "carol", "pw");
		// Passes when the two factories, which differ only in user, are either equal with equal
		// hash codes or unequal with different ones.
		assertEquals(bob.equals(carol), bob.hashCode() == carol.hashCode());
	}

	@Test
	public void connectionSpecCredentialsAreSent() throws Exception {
		// This factory has no credentials, so they come only from the connection spec. A wrong
		// password in the spec is refused with AcxClientAuthenticationException.
		ConnectionFactory cf = (ConnectionFactory) factory(s_server, null, null).createConnectionFactory();
		Connection con = cf.getConnection(new AttuConnectionSpec("demo", "Navigator", "alice", "secret", null));
		execute(cf, con, "put", "spec", "s");
		con.close();
		try {
			cf.getConnection(new AttuConnectionSpec("demo", "Navigator", "alice", "wrong", null));
			fail();
		} catch (AcxClientAuthenticationException expected) {
		}
	}

	@Test
	public void pingAnswersWithTheAdapter() throws Exception {
		ConnectionFactory cf = (ConnectionFactory) factory(s_server, "alice", "secret").createConnectionFactory();
		Connection con = cf.getConnection();
		AcpVerbPingResponse ping = ((CoreConnection) con).ping();
		con.close();
		assertEquals("demo", ping.getAdapterName());
		// This server reports "2PC" as its transaction level.
		assertEquals("2PC", ping.getTransactionLevel());
	}
}
