/*
 * Writes two records through an outbound connection, then reads them back as events over a
 * standalone event connection. A one-event request is read as the event element. A later request
 * for up to ten events is read as a Vector of EventInfo and holds only the second record. The
 * server picks a free port, and the finally block stops it even when an assertion fails.
 */
package com.melvatra.adapter;

import static org.junit.Assert.assertEquals;

import com.melvatra.adapter.core.event.EventInfo;
import com.melvatra.stubs.DataServer;

import java.util.Vector;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;

import org.junit.Test;
import org.w3c.dom.Element;

/** The standalone event connection against the replacement server. */
public class EventConnectionTest {

	@Test
	public void committedPutsComeBackAsEvents() throws Exception {
		DataServer server = DataServer.start(new String[] { "--port", "0", "--workspace", "../stubs/workspace.xml" });
		try {
			ConnectionFactory cf = (ConnectionFactory) OutboundTest.factory(server, null, null).createConnectionFactory();
			Connection con = cf.getConnection();
			OutboundTest.execute(cf, con, "put", "e1", "one");
			OutboundTest.execute(cf, con, "put", "e2", "two");
			con.close();

			AttuEventConnection events = new AttuEventConnection("demo", "Navigator", null, null, "127.0.0.1",
					String.valueOf(server.getPort()), 10, 0, null);
			events.createPhysicalConnection();
			// Called with true and a count of 1, the result is cast to the event element, which
			// holds a record element with the first key.
			Element first = (Element) events.getEvents("*", 1, true, 1);
			assertEquals("e1", ((Element) first.getElementsByTagName("record").item(0)).getAttribute("key"));
			// With false the result is a Vector; its single entry shows the first event is not
			// handed out again.
			Vector rest = (Vector) events.getEvents("*", 1, false, 10);
			assertEquals(1, rest.size());
			assertEquals("e2", ((EventInfo) rest.get(0)).getEvent().getFirstChild().getAttributes().getNamedItem("key").getNodeValue());
			assertEquals("demo", events.ping().getAdapterName());
			assertEquals("stored", ((AttuConnectionMd) events.getMetaData()).getMetadataList("event", null, 0, null)[0]);
			events.destroy();
		} finally {
			server.stop();
		}
	}
}
