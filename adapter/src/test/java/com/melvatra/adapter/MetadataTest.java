/*
 * Reads connection metadata from a server loaded with the workspace file: interaction and record
 * descriptions, resources, the schema, generated XSD, the machine map and the error for an unknown
 * item. One server and one connection are opened before the first test and closed after the last,
 * so all tests share them. No test may close s_con.
 */
package com.melvatra.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melvatra.adapter.core.CoreDom;
import com.melvatra.adapter.core.CoreFieldMd;
import com.melvatra.adapter.core.CoreInteractionMd;
import com.melvatra.adapter.core.CoreRecordMd;
import com.melvatra.adapter.core.acp.AcxClientNoSuchResourceException;
import com.melvatra.stubs.DataServer;

import java.util.Vector;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/** Connection metadata from the replacement server's workspace file. */
public class MetadataTest {

	static DataServer s_server;
	static Connection s_con;

	@BeforeClass
	public static void startServer() throws Exception {
		s_server = DataServer.start(new String[] { "--port", "0", "--workspace", "../stubs/workspace.xml" });
		// No credentials are set, because this server is started without a user.
		s_con = ((ConnectionFactory) OutboundTest.factory(s_server, null, null).createConnectionFactory()).getConnection();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		s_con.close();
		s_server.stop();
	}

	@Test
	public void interactionsRecordsAndSchemaOfTheAdapter() throws Exception {
		AttuConnectionMd md = (AttuConnectionMd) s_con.getMetaData();
		CoreInteractionMd[] interactions = md.getInteractionsMd(new String[] { "put", "get" }, 2);
		assertEquals(2, interactions.length);
		// The input record name of an interaction links it to the record metadata read below.
		assertEquals("record", interactions[0].getInRecName());

		CoreRecordMd[] records = md.getRecordsMd(new String[] { "record" }, new Vector());
		assertEquals("record", records[0].getName());
		// Field order follows the workspace definition: key first, then value.
		CoreFieldMd[] fields = records[0].getFieldsMd();
		assertEquals("key", fields[0].getName());
		assertEquals("value", fields[1].getName());

		assertEquals("demo", ((CoreDom) md.getResourcesMd(null)[0]).getDom().getAttribute("name"));
		assertEquals("schema", md.getSchema().getDom().getNodeName());
		Element xsd = md.getMetadataItem("w3cSchema", new String[] { "record" }).getDom();
		// The XSD for the one record has two attributes, matching the key and value fields above.
		assertEquals(2, xsd.getElementsByTagName("xsd:attribute").getLength());
		// a record asked for twice is defined once
		xsd = md.getMetadataItem("w3cSchema", new String[] { "record", "record" }).getDom();
		assertEquals(1, xsd.getElementsByTagName("xsd:element").getLength());
	}

	@Test
	public void unknownItemIsReported() throws Exception {
		// Any exception other than AcxClientNoSuchResourceException escapes the catch and errors
		// the test, and no exception at all reaches fail.
		try {
			((AttuConnectionMd) s_con.getMetaData()).getMetadataItem("interaction", new String[] { "nothing" });
			fail();
		} catch (AcxClientNoSuchResourceException expected) {
		}
	}

	@Test
	public void machineMapFiltersWorkspacesByDescription() throws Exception {
		AttuConnectionMd md = (AttuConnectionMd) s_con.getMetaData();
		// Only the fourth entry is set. "Demo.*" yields exactly the Navigator workspace and
		// "Nothing.*" yields none, so that entry filters workspaces by pattern.
		Element selected = md.getMetadataItem("machineMap", new String[] { "", "", "", "Demo.*" }).getDom();
		assertEquals(1, selected.getElementsByTagName("workspace").getLength());
		assertEquals("Navigator", ((Element) selected.getElementsByTagName("workspace").item(0)).getAttribute("name"));
		Element rejected = md.getMetadataItem("machineMap", new String[] { "", "", "", "Nothing.*" }).getDom();
		assertEquals(0, rejected.getElementsByTagName("workspace").getLength());
	}
}
