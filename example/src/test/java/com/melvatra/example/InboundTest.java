/*
 * Tests inbound delivery and XA recovery through the example host, against a DataServer stub
 * started on the shared workspace file before each test. The delivery tests activate an endpoint
 * factory with the host's activation spec, make puts through execute, and poll the factory's
 * m_delivered list with await before they deactivate. pendingEvents reads the stub's event queue
 * directly, to check that no event is left after a transacted delivery. The recovery test leaves a
 * prepared branch in doubt on one connection, then finds it and rolls it back through the resource
 * adapter's getXAResources.
 */
package com.melvatra.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvatra.adapter.AttuActivationSpec;
import com.melvatra.adapter.AttuEventConnection;
import com.melvatra.adapter.AttuInteractionSpec;
import com.melvatra.adapter.core.CoreConnection;
import com.melvatra.adapter.core.acp.AcxClientRequestException;
import com.melvatra.stubs.DataServer;

import java.util.List;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.MappedRecord;
import javax.resource.spi.ActivationSpec;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

/** Inbound jobs through the example host against the replacement server. */
public class InboundTest {

	DataServer m_server;
	ExampleHost m_host;

	@Before
	public void start() throws Exception {
		m_server = DataServer.start(new String[] { "--port", "0", "--workspace", "../stubs/workspace.xml" });
		m_host = new ExampleHost();
		m_host.parse(new String[] { "--port", String.valueOf(m_server.getPort()) });
		m_host.start();
	}

	@After
	public void stop() throws Exception {
		m_host.stop();
		m_server.stop();
	}

	/**
	 * Each call builds a new connection factory and connection from the host's managed connection
	 * factory, then closes the connection afterwards. Outside a transaction, the stub stores a put
	 * at once and queues its "stored" event.
	 */
	void execute(String interaction, String key) throws Exception {
		ConnectionFactory cf = (ConnectionFactory) m_host.m_mcf.createConnectionFactory();
		Connection con = cf.getConnection();
		MappedRecord input = cf.getRecordFactory().createMappedRecord("record");
		input.put("key", key);
		con.createInteraction().execute(new AttuInteractionSpec(interaction), input);
		con.close();
	}

	/**
	 * The list is polled up to 150 times at 100 ms, about 15 s. On timeout it is returned as it
	 * stands, so the caller's size assertion reports the shortfall.
	 */
	static List await(List delivered, int count) throws InterruptedException {
		for (int i = 0; i < 150 && delivered.size() < count; i++) {
			Thread.sleep(100);
		}
		return delivered;
	}

	/** Events the server still holds, taken without waiting. */
	int pendingEvents() throws Exception {
		AttuEventConnection events = new AttuEventConnection("demo", "Navigator", null, null, "127.0.0.1", m_host.m_port, 10, 0, null);
		events.createPhysicalConnection();
		Element answer = (Element) events.getEvents("*", 0, true, 10);
		events.destroy();
		// A null answer counts as no events.
		return (answer == null) ? 0 : answer.getElementsByTagName("event").getLength();
	}

	@Test
	public void committedPutsReachTheEndpoint() throws Exception {
		ExampleHost.EndpointFactory factory = new ExampleHost.EndpointFactory(false, 0);
		AttuActivationSpec spec = m_host.activationSpec();
		m_host.m_ra.endpointActivation(factory, spec);
		execute("put", "in1");
		execute("put", "in2");
		List delivered = await(factory.m_delivered, 2);
		m_host.m_ra.endpointDeactivation(factory, spec);
		assertEquals(2, delivered.size());
		// Deliveries follow the order of the puts, because the stub queues each stored record's
		// event at the end of the adapter's queue.
		assertTrue(delivered.get(0).toString().contains("key=\"in1\""));
		assertTrue(delivered.get(1).toString().contains("key=\"in2\""));
	}

	@Test
	public void transactedDeliveryIsRedeliveredAfterAFailureThenCommitted() throws Exception {
		ExampleHost.EndpointFactory factory = new ExampleHost.EndpointFactory(true, 1);
		m_host.m_2pc = true;
		AttuActivationSpec spec = m_host.activationSpec();
		m_host.m_ra.endpointActivation(factory, spec);
		execute("put", "tx1");
		List delivered = await(factory.m_delivered, 2);
		// This leaves time for the transaction of the second delivery to end before the endpoint
		// is deactivated and the queue is checked.
		Thread.sleep(500);
		m_host.m_ra.endpointDeactivation(factory, spec);
		assertEquals(2, delivered.size());
		// The failed first delivery is rolled back, so the stub puts its event back at the front
		// of the queue and the same event is delivered again. An empty queue afterwards shows that
		// the second take was committed.
		assertEquals(delivered.get(0), delivered.get(1));
		assertEquals(0, pendingEvents());
	}

	@Test
	public void preparedBranchRecoveredThroughGetXAResourcesIsRolledBack() throws Exception {
		ConnectionFactory cf = (ConnectionFactory) m_host.m_mcf.createConnectionFactory();
		Connection con = cf.getConnection();
		XAResource branch = ((CoreConnection) con).getManagedCon().getXAResource();
		Xid xid = new ExampleHost.HostXid(77, "in-doubt".getBytes(), new byte[] { 1 });
		// The put below runs under this XA branch. After prepare, closing the connection leaves
		// the branch in place, because the stub's Connection.close rolls back only branches that
		// are not prepared.
		branch.start(xid, XAResource.TMNOFLAGS);
		MappedRecord input = cf.getRecordFactory().createMappedRecord("record");
		input.put("key", "rb");
		input.put("value", "1");
		con.createInteraction().execute(new AttuInteractionSpec("put"), input);
		branch.prepare(xid);
		con.close();

		m_host.m_2pc = true;
		XAResource xa = m_host.m_ra.getXAResources(new ActivationSpec[] { m_host.activationSpec() })[0];
		// The stub's recover scan lists only prepared branches, so exactly the one branch left in
		// doubt above is expected.
		Xid[] found = xa.recover(XAResource.TMSTARTRSCAN);
		assertEquals(1, found.length);
		xa.rollback(found[0]);
		assertEquals(0, xa.recover(XAResource.TMSTARTRSCAN).length);
		try {
			// The put was never committed, so the stub has no record under "rb" and the get fails.
			execute("get", "rb");
			fail();
		} catch (AcxClientRequestException expected) {
		}
		try {
			// After the rollback the stub no longer knows this xid, so committing it must be
			// rejected.
			xa.commit(found[0], false);
			fail();
		} catch (XAException expected) {
		}
	}
}
