/*
 * Runs local and XA transactions on a server without a login. Tests check local commit and
 * rollback, a two-phase commit, recovery of a prepared branch on a new connection, and the error
 * raised when an unknown Xid is committed. All tests share one factory. visible reads a key
 * through a separate connection, and that is how each test tells committed data from uncommitted
 * data.
 */
package com.melvatra.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvatra.adapter.core.CoreConnection;
import com.melvatra.adapter.core.acp.AcxClientRequestException;
import com.melvatra.stubs.DataServer;

import java.util.Arrays;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.LocalTransaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Local and XA transactions against the replacement server. */
public class TransactionTest {

	static DataServer s_server;
	static ConnectionFactory s_cf;

	@BeforeClass
	public static void startServer() throws Exception {
		s_server = DataServer.start(new String[] { "--port", "0", "--workspace", "../stubs/workspace.xml" });
		s_cf = (ConnectionFactory) OutboundTest.factory(s_server, null, null).createConnectionFactory();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		s_server.stop();
	}

	static Xid xid(String gtrid) throws XAException {
		// Format id 77, the bytes of gtrid (default charset) as the global id, and a one-byte
		// branch qualifier of 1. Each test passes its own gtrid, so branches never collide.
		return new AttuXid(77, gtrid.getBytes(), new byte[] { 1 });
	}

	/**
	 * Opens its own connection. It returns true when a get succeeds and false when the server
	 * raises a request error. Any other exception propagates, and the connection is always closed.
	 */
	static boolean visible(String key) throws Exception {
		Connection con = s_cf.getConnection();
		try {
			OutboundTest.execute(s_cf, con, "get", key, null);
			return true;
		} catch (AcxClientRequestException e) {
			return false;
		} finally {
			con.close();
		}
	}

	@Test
	public void localCommitIsSeenByOthersAndRollbackIsNot() throws Exception {
		Connection con = s_cf.getConnection();
		LocalTransaction tx = con.getLocalTransaction();
		tx.begin();
		OutboundTest.execute(s_cf, con, "put", "lc", "1");
		assertEquals("1", OutboundTest.execute(s_cf, con, "get", "lc", null).get("value"));
		// Inside the transaction the owning connection already reads its put, while another
		// connection does not.
		assertTrue(!visible("lc"));
		tx.commit();
		// The same LocalTransaction object is begun again after commit.
		tx.begin();
		OutboundTest.execute(s_cf, con, "put", "lr", "1");
		tx.rollback();
		con.close();
		assertTrue(visible("lc"));
		assertTrue(!visible("lr"));
	}

	@Test
	public void xaTwoPhaseCommit() throws Exception {
		Connection con = s_cf.getConnection();
		// The XAResource belongs to the managed connection behind the handle, not to the handle
		// itself.
		XAResource xa = ((CoreConnection) con).getManagedCon().getXAResource();
		Xid xid = xid("two-phase");
		xa.start(xid, XAResource.TMNOFLAGS);
		OutboundTest.execute(s_cf, con, "put", "xa", "2");
		xa.end(xid, XAResource.TMSUCCESS);
		assertEquals(XAResource.XA_OK, xa.prepare(xid));
		assertTrue(!visible("xa"));
		xa.commit(xid, false);
		con.close();
		assertTrue(visible("xa"));
	}

	@Test
	public void preparedBranchIsRecoveredAndCommitted() throws Exception {
		Connection con = s_cf.getConnection();
		XAResource xa = ((CoreConnection) con).getManagedCon().getXAResource();
		Xid xid = xid("in-doubt");
		xa.start(xid, XAResource.TMNOFLAGS);
		OutboundTest.execute(s_cf, con, "put", "doubt", "3");
		xa.prepare(xid);
		// Closing the connection after prepare leaves the branch in doubt on the server, where the
		// next connection's recover finds it.
		con.close();

		con = s_cf.getConnection();
		xa = ((CoreConnection) con).getManagedCon().getXAResource();
		// The scan that TMSTARTRSCAN starts returns the one prepared Xid. A following TMNOFLAGS
		// call returns nothing more, and TMENDRSCAN closes the scan.
		Xid[] found = xa.recover(XAResource.TMSTARTRSCAN);
		assertEquals(1, found.length);
		assertTrue(Arrays.equals(xid.getGlobalTransactionId(), found[0].getGlobalTransactionId()));
		assertEquals(0, xa.recover(XAResource.TMNOFLAGS).length);
		xa.recover(XAResource.TMENDRSCAN);
		// The commit uses the recovered Xid object, so it works without the original one; only the
		// global ids were compared above.
		xa.commit(found[0], false);
		con.close();
		assertTrue(visible("doubt"));
	}

	@Test
	public void commitOfUnknownXidRaisesXAException() throws Exception {
		Connection con = s_cf.getConnection();
		try {
			((CoreConnection) con).getManagedCon().getXAResource().commit(xid("never-started"), false);
			fail();
		} catch (XAException expected) {
			// The XAException message starts with the server's error key for an unknown Xid.
			assertTrue(expected.getMessage().startsWith("server.xaUnknownXID"));
		} finally {
			con.close();
		}
	}
}
