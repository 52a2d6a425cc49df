/*
 * Tests calls from a client through the gateway to a service the example host serves, run against
 * the DataServer stub. Before each test, serve starts a server, starts one ExampleHost connected
 * to it, and activates that host's endpoint factory on the gateway spec "echo". After each test,
 * stop deactivates the endpoint and then stops the host and the server. Each call starts its own
 * caller ExampleHost with "--eis gw". callServed repeats a call until the gateway's server has
 * begun taking requests, and most tests make one callServed first for that reason.
 */
package com.melvatra.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvatra.adapter.AttuGWActivationSpec;
import com.melvatra.adapter.AttuInteractionSpec;
import com.melvatra.adapter.core.acp.AcxServerResourceNotAvailableException;
import com.melvatra.stubs.DataServer;

import java.util.Arrays;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.MappedRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A service offered through the gateway, called by a client of the replacement server. */
public class GatewayTest {

	DataServer m_server;
	ExampleHost m_host;
	/**
	 * The same factory and spec instances are passed to activation in serve and to deactivation in
	 * stop.
	 */
	ExampleHost.EndpointFactory m_factory = new ExampleHost.EndpointFactory(false, 0);
	AttuGWActivationSpec m_spec;

	@Before
	public void serve() throws Exception {
		m_server = DataServer.start(new String[] { "--port", "0", "--workspace", "../stubs/workspace.xml" });
		m_host = new ExampleHost();
		// The host is given the port that the started server reports, so it reaches that server
		// whatever port it bound.
		m_host.parse(new String[] { "--port", String.valueOf(m_server.getPort()) });
		m_host.start();
		m_spec = m_host.gatewaySpec("echo");
		m_host.m_ra.endpointActivation(m_factory, m_spec);
	}

	@After
	public void stop() throws Exception {
		// Teardown runs in the reverse order of serve: the endpoint first, then the host, then the
		// server it uses.
		m_host.m_ra.endpointDeactivation(m_factory, m_spec);
		m_host.stop();
		m_server.stop();
	}

	MappedRecord call(String service, String key) throws Exception {
		ExampleHost caller = new ExampleHost();
		caller.parse(new String[] { "--port", String.valueOf(m_server.getPort()), "--eis", "gw" });
		caller.start();
		ConnectionFactory cf = (ConnectionFactory) caller.m_mcf.createConnectionFactory();
		Connection con = cf.getConnection();
		try {
			MappedRecord input = cf.getRecordFactory().createMappedRecord("record");
			input.put("key", key);
			return (MappedRecord) con.createInteraction().execute(new AttuInteractionSpec(service), input);
		} finally {
			con.close();
			caller.stop();
		}
	}

	/** The gateway's server connects in the background: retry while nobody takes the requests yet. */
	MappedRecord callServed(String service, String key) throws Exception {
		for (int i = 0;; i++) {
			try {
				return call(service, key);
			} catch (AcxServerResourceNotAvailableException e) {
				// This allows up to 101 attempts 100 ms apart, about 10 s in all. A message that
				// contains "unavailable" is rethrown at once, so only the other not-available
				// failures, such as no server taking requests yet, are retried.
				if (i == 100 || e.getMessage().contains("unavailable")) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void endpointRepliesToEachCall() throws Exception {
		assertEquals("one", callServed("echo", "one").get("key"));
		// Once callServed has had an answer, the gateway is served, so the plain call is expected
		// to succeed on its first attempt.
		MappedRecord reply = call("echo", "two");
		assertEquals("two", reply.get("key"));
		assertEquals("example", reply.get("servedBy"));
	}

	@Test
	public void serviceNobodyServesIsUnavailable() throws Exception {
		// This waits until "echo" is served, so the failure on "other" cannot come from the
		// gateway's server still connecting.
		callServed("echo", "ready");
		try {
			call("other", "x");
			fail();
		} catch (AcxServerResourceNotAvailableException expected) {
			assertTrue(expected.getMessage().contains("unavailable"));
		}
	}

	@Test
	public void xaCallerDrivesTheHostTransaction() throws Exception {
		callServed("echo", "ready");
		ExampleHost caller = new ExampleHost();
		caller.parse(new String[] { "--port", String.valueOf(m_server.getPort()), "--eis", "gw", "--xa", "commit", "execute", "echo", "key=tx" });
		caller.start();
		caller.run();
		caller.stop();
		// The served host's XA terminator records each call it gets. The caller's commit must
		// reach it as work, then prepare, then commit, in that order.
		assertEquals(Arrays.asList(new String[] { "work in transaction", "prepare", "commit" }), m_host.m_context.m_xaTerminator.m_calls);
	}
}
