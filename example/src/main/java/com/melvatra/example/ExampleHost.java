/*
 * Plays both the container and the client of the resource adapter from the command line. main
 * parses options into fields, start creates and starts AttuResourceAdapter with m_context and
 * configures the managed connection factory, run picks one command, and stop runs last even when
 * start or run fails. Inbound commands hand an EndpointFactory to the adapter, whose work and
 * imported transactions come back through HostContext's work manager and XA terminator. Outbound
 * commands take connections from the factory, optionally inside a local or XA transaction that the
 * host drives as transaction manager.
 */
package com.melvatra.example;

import com.melvatra.adapter.AttuActivationSpec;
import com.melvatra.adapter.AttuConnectionFactory;
import com.melvatra.adapter.AttuConnectionMd;
import com.melvatra.adapter.AttuConnectionPoolProperties;
import com.melvatra.adapter.AttuConnectionPoolingManager;
import com.melvatra.adapter.AttuConnectionSpec;
import com.melvatra.adapter.AttuGWActivationSpec;
import com.melvatra.adapter.AttuInteractionSpec;
import com.melvatra.adapter.AttuManagedConFactory;
import com.melvatra.adapter.AttuRecordFactory;
import com.melvatra.adapter.AttuResourceAdapter;
import com.melvatra.adapter.core.CoreConnection;
import com.melvatra.adapter.core.CoreDOMWriter;
import com.melvatra.adapter.core.CoreDom;
import com.melvatra.adapter.core.CoreDomRecord;
import com.melvatra.adapter.core.CoreFieldMd;
import com.melvatra.adapter.core.CoreRecordMd;
import com.melvatra.adapter.core.acp.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.Vector;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.MessageListener;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.resource.spi.XATerminator;
import javax.resource.spi.work.ExecutionContext;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkEvent;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkListener;
import javax.resource.spi.work.WorkManager;
import javax.transaction.TransactionSynchronizationRegistry;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * An example host for the Melvatra resource adapter: it does what an application server
 * does (creates the adapter's classes, sets their properties as ra.xml declares them,
 * starts the adapter with a BootstrapContext) and calls it as an application does.
 *
 * java -cp example/target/classes:example/target/lib/* com.melvatra.example.ExampleHost
 *      --port P [--user U --password PW] COMMAND ...
 */
public class ExampleHost {

	String m_port = "2551";
	private String m_eisName = "demo";
	private String m_workspace = "Navigator";
	private String m_user = null;
	private String m_password = null;
	/**
	 * Key name and key value from --encrypt; when present the factory is switched to RC4.
	 */
	private String[] m_encrypt = null;
	/**
	 * Below zero means not given, so neither the adapter nor the factory gets a log level.
	 */
	private int m_logLevel = -1;
	private String m_logFile = null;
	private String m_logProperties = null;
	/**
	 * Raw Name=Value strings from --set, applied by reflection in start in the order given.
	 */
	private final List m_properties = new ArrayList();
	/**
	 * Zero means no pooling manager; a positive value is also how many connections execute takes
	 * in turn.
	 */
	private int m_pool = 0;
	private String[] m_spec = null;
	/**
	 * Outcome words for --local and --xa; null means that kind of transaction is not used.
	 */
	private String m_local = null;
	private String m_xa = null;
	boolean m_2pc = false;
	/**
	 * How many deliveries are failed on purpose, counted down across all endpoints of one factory.
	 */
	private int m_failures = 0;
	/**
	 * Every argument that is not an option, in order: execute getX a=1 --pool 2 leaves execute,
	 * getX and a=1 here.
	 */
	private final List m_command = new ArrayList();

	final HostContext m_context = new HostContext();
	AttuResourceAdapter m_ra;
	AttuManagedConFactory m_mcf;

	/**
	 * stop sits in finally, so a started adapter is stopped even when start fails halfway or run
	 * throws.
	 */
	public static void main(String[] args) throws Exception {
		ExampleHost host = new ExampleHost();
		host.parse(args);
		try {
			host.start();
			host.run();
		} catch (ResourceException e) {
			// Only ResourceException is reported as a line; any other exception leaves main after
			// stop runs, without reaching System.exit.
			System.out.println("error: " + e.getMessage());
		} finally {
			host.stop();
		}
		System.exit(0);
	}

	void parse(String[] args) {
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.equals("--port")) {
				// Each option reads its value with ++i, so a trailing option without a value
				// throws ArrayIndexOutOfBoundsException.
				m_port = args[++i];
			} else if (arg.equals("--eis")) {
				m_eisName = args[++i];
			} else if (arg.equals("--workspace")) {
				m_workspace = args[++i];
			} else if (arg.equals("--user")) {
				m_user = args[++i];
			} else if (arg.equals("--password")) {
				m_password = args[++i];
			} else if (arg.equals("--encrypt")) {
				m_encrypt = new String[] { args[++i], args[++i] };
			} else if (arg.equals("--log-level")) {
				m_logLevel = Integer.parseInt(args[++i]);
			} else if (arg.equals("--log-file")) {
				m_logFile = args[++i];
			} else if (arg.equals("--log-properties")) {
				m_logProperties = args[++i];
			} else if (arg.equals("--set")) {
				m_properties.add(args[++i]);
			} else if (arg.equals("--local")) {
				m_local = args[++i];
			} else if (arg.equals("--xa")) {
				m_xa = args[++i];
			} else if (arg.equals("--2pc")) {
				m_2pc = true;
			} else if (arg.equals("--fail")) {
				m_failures = Integer.parseInt(args[++i]);
			} else if (arg.equals("--pool")) {
				m_pool = Integer.parseInt(args[++i]);
			} else if (arg.equals("--spec")) {
				m_spec = new String[] { args[++i], args[++i] };
			} else {
				// Options may come before or after the command words, since unmatched arguments
				// keep their relative order.
				m_command.add(arg);
			}
		}
	}

	/** The container's part: create, configure and start the adapter and the factory. */
	void start() throws Exception {
		// The adapter is started before the factory is built, and setResourceAdapter comes last,
		// after every property is set.
		m_ra = new AttuResourceAdapter();
		if (m_logLevel >= 0) {
			m_ra.setLogLevel(m_logLevel);
		}
		if (m_logFile != null) {
			m_ra.setLogFile(m_logFile);
		}
		if (m_logProperties != null) {
			m_ra.setPropertiesLogFile(m_logProperties);
		}
		m_ra.start(m_context);

		m_mcf = new AttuManagedConFactory();
		m_mcf.setServerName("127.0.0.1");
		m_mcf.setPortNumber(m_port);
		m_mcf.setEisName(m_eisName);
		m_mcf.setWorkspace(m_workspace);
		if (m_user != null) {
			m_mcf.setUserName(m_user);
			m_mcf.setPassword(m_password);
		}
		if (m_encrypt != null) {
			m_mcf.setEncryptionProtocol("RC4");
			m_mcf.setEncryptionKeyName(m_encrypt[0]);
			m_mcf.setEncryptionKeyValue(m_encrypt[1]);
		}
		if (m_logLevel >= 0) {
			m_mcf.setLogLevel(m_logLevel);
		}
		if (m_logFile != null) {
			m_mcf.setLogFile(m_logFile);
		}
		for (int i = 0; i < m_properties.size(); i++) {
			// any other factory property of ra.xml, as a container sets it: Name=Value
			String property = (String) m_properties.get(i);
			// For --set Foo=bar this calls setFoo("bar"); the name must match a public setter
			// taking one String, else getMethod throws NoSuchMethodException, and a value without
			// = throws StringIndexOutOfBoundsException.
			m_mcf.getClass().getMethod("set" + property.substring(0, property.indexOf('=')), new Class[] { String.class })
					.invoke(m_mcf, new Object[] { property.substring(property.indexOf('=') + 1) });
		}
		m_mcf.setResourceAdapter(m_ra);
	}

	void stop() {
		if (m_ra != null) {
			m_ra.stop();
		}
	}

	void run() throws Exception {
		// No command words leaves an empty command, which falls through to the usage text.
		String command = m_command.isEmpty() ? "" : (String) m_command.get(0);
		if (command.equals("execute")) {
			execute();
		} else if (command.equals("ping")) {
			ConnectionFactory cf = (ConnectionFactory) m_mcf.createConnectionFactory();
			Connection con = cf.getConnection();
			System.out.println("ping: " + ((CoreConnection) con).ping());
			con.close();
		} else if (command.equals("serve")) {
			// serve and listen read their arguments by position; a missing one throws
			// IndexOutOfBoundsException.
			serve((String) m_command.get(1), Integer.parseInt((String) m_command.get(2)));
		} else if (command.equals("listen")) {
			listen(Integer.parseInt((String) m_command.get(1)));
		} else if (command.equals("metadata")) {
			metadata();
		} else if (command.equals("recover")) {
			recover();
		} else {
			System.out.println("commands: execute INTERACTION name=value ... [--pool N] [--spec USER PW] [--local commit|rollback]"
					+ " [--xa commit|rollback|prepare-only] | ping | recover commit|rollback [FORMATID:GTRID:BQUAL]"
					+ " | metadata [TYPE [NAME ...]] | listen SECONDS [--2pc] [--fail N]"
					+ " | serve SERVICE SECONDS [--eis GATEWAY]");
		}
	}

	private void execute() throws Exception {
		AttuConnectionPoolingManager pool = null;
		ConnectionFactory cf;
		// With --pool the connection factory draws from an AttuConnectionPoolingManager over the
		// same managed connection factory; otherwise the managed factory's own connection factory
		// is used.
		if (m_pool > 0) {
			pool = new AttuConnectionPoolingManager(new AttuConnectionPoolProperties(), m_mcf);
			cf = new AttuConnectionFactory(pool);
		} else {
			cf = (ConnectionFactory) m_mcf.createConnectionFactory();
		}
		// Collects the managed connection behind each handle; since each handle is closed before
		// the next is taken, a size below m_pool means handles shared a managed connection.
		Set physical = new HashSet();
		// Runs once without pooling and m_pool times with it.
		for (int i = 0; i < Math.max(1, m_pool); i++) {
			Connection con = (m_spec == null) ? cf.getConnection()
					: cf.getConnection(new AttuConnectionSpec(m_eisName, m_workspace, m_spec[0], m_spec[1], null));
			ManagedConnection mc = ((CoreConnection) con).getManagedCon();
			physical.add(mc);
			LocalTransaction local = (m_local == null) ? null : con.getLocalTransaction();
			XAResource xa = (m_xa == null) ? null : mc.getXAResource();
			// A fresh global transaction id per loop from nanoTime keeps the branches of separate
			// loops distinct.
			Xid xid = new HostXid(0x4d454c, ("tx-" + System.nanoTime()).getBytes(), new byte[] { 1 });
			// The local transaction begins before the XA branch starts, so both can be asked for
			// at once.
			if (local != null) {
				local.begin();
			}
			if (xa != null) {
				xa.start(xid, XAResource.TMNOFLAGS);
			}
			try {
				MappedRecord input = cf.getRecordFactory().createMappedRecord("record");
				// Arguments from index 2 on are name=value pairs for the input record; index 1 is
				// the interaction name.
				for (int j = 2; j < m_command.size(); j++) {
					String pair = (String) m_command.get(j);
					input.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
				}
				Record output = con.createInteraction().execute(new AttuInteractionSpec((String) m_command.get(1)), input);
				System.out.println(m_command.get(1) + ": " + toXml(output));
				if (local != null) {
					// Any word other than commit rolls back.
					if (m_local.equals("commit")) {
						local.commit();
					} else {
						local.rollback();
					}
					System.out.println("local transaction: " + m_local);
				}
				if (xa != null) {
					// The branch is ended before it is prepared or rolled back.
					xa.end(xid, XAResource.TMSUCCESS);
					// rollback skips prepare; commit and prepare-only both prepare, and
					// prepare-only leaves the branch prepared with no outcome.
					if (m_xa.equals("rollback")) {
						xa.rollback(xid);
					} else {
						int vote = xa.prepare(xid);
						// Any vote other than XA_OK is printed as XA_RDONLY.
						System.out.println("prepare: " + (vote == XAResource.XA_OK ? "XA_OK" : "XA_RDONLY"));
						// a read-only branch is already complete
						if (m_xa.equals("commit") && vote == XAResource.XA_OK) {
							xa.commit(xid, false);
						}
					}
					System.out.println("xa " + m_xa + ": " + HostXid.toString(xid));
				}
			} finally {
				// Closing in finally releases the handle even when the interaction or a
				// transaction call throws.
				con.close();
			}
		}
		if (pool != null) {
			System.out.println("physical connections opened: " + physical.size());
		}
	}

	/** Activates an endpoint for the demo adapter's events, as a container does for a message-driven bean. */
	private void listen(int seconds) throws Exception {
		AttuActivationSpec spec = activationSpec();
		EndpointFactory factory = new EndpointFactory(m_2pc, m_failures);
		m_ra.endpointActivation(factory, spec);
		// Multiplying by 1000L keeps the product a long, so a large number of seconds does not
		// overflow int.
		Thread.sleep(seconds * 1000L);
		m_ra.endpointDeactivation(factory, spec);
		// the work ends at its next check
		Thread.sleep(3000);
	}

	/** Offers a service to the callers of a gateway workspace (EisName, default gw). */
	private void serve(String service, int seconds) throws Exception {
		AttuGWActivationSpec spec = gatewaySpec(service);
		// Service calls are never delivered in a transaction here, whatever --2pc says.
		EndpointFactory factory = new EndpointFactory(false, m_failures);
		m_ra.endpointActivation(factory, spec);
		Thread.sleep(seconds * 1000L);
		m_ra.endpointDeactivation(factory, spec);
		Thread.sleep(3000);
	}

	AttuGWActivationSpec gatewaySpec(String service) throws Exception {
		AttuGWActivationSpec spec = new AttuGWActivationSpec();
		spec.setServerName("127.0.0.1");
		spec.setPortNumber(m_port);
		// demo is the default EisName, so an unchanged value means the gateway workspace gw.
		spec.setEisName(m_eisName.equals("demo") ? "gw" : m_eisName);
		spec.setServiceName(service);
		if (m_user != null) {
			spec.setUserName(m_user);
			spec.setPassword(m_password);
		}
		spec.setWaitTime("2");
		spec.setRetryInterval("1");
		spec.setResourceAdapter(m_ra);
		// validate runs before the spec reaches endpointActivation, so a bad property fails here.
		spec.validate();
		return spec;
	}

	AttuActivationSpec activationSpec() throws Exception {
		AttuActivationSpec spec = new AttuActivationSpec();
		spec.setServerName("127.0.0.1");
		spec.setPortNumber(m_port);
		spec.setEisName(m_eisName);
		spec.setWorkspace(m_workspace);
		if (m_user != null) {
			spec.setUserName(m_user);
			spec.setPassword(m_password);
		}
		spec.setWaitTime("2");
		spec.setRetryInterval("1");
		// --2pc both asks the adapter for two-phase support and makes the endpoint factory report
		// transacted delivery.
		spec.setSupport2PC(String.valueOf(m_2pc));
		spec.setResourceAdapter(m_ra);
		spec.validate();
		return spec;
	}

	/** The container's MessageEndpointFactory; with a transacted delivery it is the transaction manager too. */
	static class EndpointFactory implements MessageEndpointFactory {
		private final boolean m_transacted;
		private int m_failures;
		/**
		 * Each delivered record as XML text; a Vector because deliveries arrive on the work
		 * manager's threads.
		 */
		final List m_delivered = new Vector();

		EndpointFactory(boolean transacted, int failures) {
			m_transacted = transacted;
			m_failures = failures;
		}

		public MessageEndpoint createEndpoint(XAResource xaResource) {
			return new Endpoint(this, xaResource);
		}

		/**
		 * The timeout is ignored, and the endpoint is created at once.
		 */
		public MessageEndpoint createEndpoint(XAResource xaResource, long timeout) {
			return createEndpoint(xaResource);
		}

		/**
		 * The same answer for every method.
		 */
		public boolean isDeliveryTransacted(Method method) {
			return m_transacted;
		}

		public String getActivationName() {
			return "example";
		}

		public Class getEndpointClass() {
			return Endpoint.class;
		}

		/**
		 * Returns true for the first m_failures calls and false after: with 2 failures the calls
		 * give true, true, false, and the counter keeps falling below zero.
		 */
		synchronized boolean fail() {
			return m_failures-- > 0;
		}
	}

	/** A message endpoint that prints each record it receives. */
	public static class Endpoint implements MessageEndpoint, MessageListener {
		private final EndpointFactory m_factory;
		private final XAResource m_xaResource;
		private Xid m_xid = null;
		private boolean m_failed = false;

		Endpoint(EndpointFactory factory, XAResource xaResource) {
			m_factory = factory;
			m_xaResource = xaResource;
		}

		public Record onMessage(Record record) throws ResourceException {
			System.out.println("onMessage: " + toXml(record));
			// The record is noted before the failure check, so failed deliveries are listed too.
			m_factory.m_delivered.add(toXml(record));
			if (m_factory.fail()) {
				m_failed = true;
				System.out.println("onMessage: failing on purpose");
				throw new ResourceException("endpoint failure");
			}
			// Records that are not mapped, and events marked by an event key, get no reply.
			if (!(record instanceof MappedRecord) || ((MappedRecord) record).containsKey("event")) {
				return null;
			}
			// a service request: the reply holds the request's values
			MappedRecord reply = new AttuRecordFactory().createMappedRecord("reply");
			// A request holding a=1 is answered with a reply holding a=1 and servedBy=example.
			reply.putAll((MappedRecord) record);
			reply.put("servedBy", "example");
			return reply;
		}

		public void beforeDelivery(Method method) throws ResourceException {
			// Each delivery gets its own branch id, and m_failed is cleared so an earlier failed
			// delivery does not mark this one.
			m_xid = new HostXid(0x4d454c, ("ev-" + System.nanoTime()).getBytes(), new byte[] { 1 });
			m_failed = false;
			try {
				m_xaResource.start(m_xid, XAResource.TMNOFLAGS);
			} catch (XAException e) {
				throw new ResourceException(e);
			}
		}

		public void afterDelivery() throws ResourceException {
			try {
				// A failed delivery ends with TMFAIL and is rolled back; otherwise the branch is
				// prepared and committed in two phases.
				m_xaResource.end(m_xid, m_failed ? XAResource.TMFAIL : XAResource.TMSUCCESS);
				if (m_failed) {
					m_xaResource.rollback(m_xid);
					System.out.println("delivery rolled back: " + HostXid.toString(m_xid));
				} else {
					m_xaResource.prepare(m_xid);
					m_xaResource.commit(m_xid, false);
					System.out.println("delivery committed: " + HostXid.toString(m_xid));
				}
			} catch (XAException e) {
				// Codes from XA_RBBASE through XA_RBEND mean the branch was rolled back instead;
				// every XAException is printed, not thrown to the caller.
				System.out.println(e.errorCode >= XAException.XA_RBBASE && e.errorCode <= XAException.XA_RBEND
						? "delivery rolled back by the adapter: " + HostXid.toString(m_xid) : "delivery: XAException " + e.errorCode + ": " + e.getMessage());
			}
		}

		public void release() {
		}
	}

	/** The adapter's metadata and the connection's: no TYPE lists them, a TYPE prints its items. */
	private void metadata() throws Exception {
		ConnectionFactory cf = (ConnectionFactory) m_mcf.createConnectionFactory();
		Connection con = cf.getConnection();
		try {
			AttuConnectionMd md = (AttuConnectionMd) con.getMetaData();
			// The second command word picks the type and the rest become names, which stay null
			// when none are given.
			String type = (m_command.size() > 1) ? (String) m_command.get(1) : null;
			String[] names = (m_command.size() > 2) ? (String[]) m_command.subList(2, m_command.size()).toArray(new String[0]) : null;
			if (type == null) {
				ResourceAdapterMetaData ra = cf.getMetaData();
				System.out.println("adapter: " + ra.getAdapterName() + ", " + ra.getAdapterShortDescription() + ", vendor " + ra.getAdapterVendorName()
						+ ", version " + ra.getAdapterVersion() + ", spec " + ra.getSpecVersion() + ", interaction specs " + Arrays.asList(ra.getInteractionSpecsSupported()));
				System.out.println("EIS: " + md.getEISProductName() + " " + md.getEISProductVersion() + ", user " + md.getUserName() + ", genre " + md.getAdapterGenre());
				// Without a type, prints the names the connection reports for each of these four
				// kinds.
				String[] types = { "adapter", "interaction", "event", "record" };
				for (int i = 0; i < types.length; i++) {
					System.out.println(types[i] + "s: " + Arrays.asList(md.getMetadataList(types[i], null, 0, null)));
				}
			} else if (type.equals("records")) {
				CoreRecordMd[] records = md.getRecordsMd(names, new Vector());
				for (int i = 0; i < records.length; i++) {
					StringBuffer fields = new StringBuffer();
					CoreFieldMd[] fieldsMd = records[i].getFieldsMd();
					for (int j = 0; j < fieldsMd.length; j++) {
						fields.append(' ').append(fieldsMd[j].getName()).append(':').append(fieldsMd[j].getDataType());
					}
					System.out.println("record " + records[i].getName() + ":" + fields);
				}
			} else if (type.equals("resources") || type.equals("interactions")) {
				// Both kinds are printed from each item's DOM, so each item is cast to CoreDom.
				Object[] items = type.equals("resources") ? (Object[]) md.getResourcesMd(names) : md.getInteractionsMd(names, 2);
				for (int i = 0; i < items.length; i++) {
					System.out.println(type + ": " + new CoreDOMWriter(false).toXMLString(((CoreDom) items[i]).getDom()));
				}
			} else {
				// Any other type is fetched as one metadata item of that type and those names.
				System.out.println(type + ": " + new CoreDOMWriter(false).toXMLString(md.getMetadataItem(type, names).getDom()));
			}
		} finally {
			con.close();
		}
	}

	/** The transaction manager's recovery: the server's prepared branches, then commit or rollback. */
	private void recover() throws Exception {
		Connection con = ((ConnectionFactory) m_mcf.createConnectionFactory()).getConnection();
		try {
			XAResource xa = ((CoreConnection) con).getManagedCon().getXAResource();
			List xids = new ArrayList();
			// A given FORMATID:GTRID:BQUAL skips the scan and resolves that branch alone.
			if (m_command.size() > 2) {
				xids.add(HostXid.parse((String) m_command.get(2)));
			} else {
				xids.addAll(Arrays.asList(xa.recover(XAResource.TMSTARTRSCAN)));
				// The scan repeats with TMNOFLAGS until an empty array comes back, then closes
				// with TMENDRSCAN.
				for (Xid[] more = xa.recover(XAResource.TMNOFLAGS); more.length > 0; more = xa.recover(XAResource.TMNOFLAGS)) {
					xids.addAll(Arrays.asList(more));
				}
				xa.recover(XAResource.TMENDRSCAN);
			}
			for (int i = 0; i < xids.size(); i++) {
				Xid xid = (Xid) xids.get(i);
				// Any second word other than commit rolls back every listed branch.
				if (m_command.get(1).equals("commit")) {
					xa.commit(xid, false);
				} else {
					xa.rollback(xid);
				}
				System.out.println("recovered " + HostXid.toString(xid) + ": " + m_command.get(1));
			}
			System.out.println("recovered branches: " + xids.size());
		} catch (XAException e) {
			System.out.println("XAException " + e.errorCode + ": " + e.getMessage());
		} finally {
			con.close();
		}
	}

	/** The transaction manager's branch identifier. */
	static class HostXid implements Xid {
		private final int m_formatId;
		private final byte[] m_gtrid;
		private final byte[] m_bqual;

		HostXid(int formatId, byte[] gtrid, byte[] bqual) {
			m_formatId = formatId;
			m_gtrid = gtrid;
			m_bqual = bqual;
		}

		public int getFormatId() {
			return m_formatId;
		}

		public byte[] getGlobalTransactionId() {
			return m_gtrid;
		}

		public byte[] getBranchQualifier() {
			return m_bqual;
		}

		/**
		 * Equality holds with any Xid of the same format id and byte contents, not only a HostXid.
		 */
		public boolean equals(Object o) {
			return o instanceof Xid && ((Xid) o).getFormatId() == m_formatId
					&& Arrays.equals(((Xid) o).getGlobalTransactionId(), m_gtrid) && Arrays.equals(((Xid) o).getBranchQualifier(), m_bqual);
		}

		public int hashCode() {
			// Leaves out the branch qualifier; equal ids still hash alike, because equals compares
			// it as well.
			return m_formatId ^ Arrays.hashCode(m_gtrid);
		}

		/**
		 * Format id in decimal, then the two byte arrays in hexadecimal, joined by colons; parse
		 * reads this form back.
		 */
		static String toString(Xid xid) {
			return xid.getFormatId() + ":" + Utils.getHexadecimal(xid.getGlobalTransactionId()) + ":" + Utils.getHexadecimal(xid.getBranchQualifier());
		}

		static HostXid parse(String text) throws Exception {
			// Fewer than three parts throws ArrayIndexOutOfBoundsException.
			String[] parts = text.split(":");
			return new HostXid(Integer.parseInt(parts[0]), Utils.hexToByte(parts[1]), Utils.hexToByte(parts[2]));
		}
	}

	static String toXml(Record record) throws ResourceException {
		// A null record prints as (none); any other record must be a CoreDomRecord.
		return (record == null) ? "(none)" : new CoreDOMWriter(false).toXMLString(((CoreDomRecord) record).getDom());
	}

	/** The host's BootstrapContext: a WorkManager that runs each Work on a thread of its own, and a timer. */
	static class HostContext implements BootstrapContext {

		/**
		 * The same terminator is handed to the work manager, so transactions imported with work
		 * are the ones the terminator knows.
		 */
		final HostXATerminator m_xaTerminator = new HostXATerminator();
		private final WorkManager m_workManager = new HostWorkManager(m_xaTerminator);

		public WorkManager getWorkManager() {
			return m_workManager;
		}

		public XATerminator getXATerminator() {
			return m_xaTerminator;
		}

		public Timer createTimer() {
			// Each call makes a new daemon timer, which does not keep the JVM alive.
			return new Timer(true);
		}

		public boolean isContextSupported(Class workContextClass) {
			// Every work context class is refused.
			return false;
		}

		public TransactionSynchronizationRegistry getTransactionSynchronizationRegistry() {
			return null;
		}
	}

	/** The host's part of a transaction manager: the transactions imported with the work it ran, in their plainest form. */
	static class HostXATerminator implements XATerminator {
		final Map m_branches = new LinkedHashMap();   // xid text -> Xid; prepared ones are listed by recover
		/**
		 * Text keys of branches prepared and not yet completed; recover lists them.
		 */
		final Set m_prepared = new HashSet();
		final List m_calls = new Vector();

		/**
		 * Keyed by the text form, so Xid objects of different classes with equal contents count as
		 * one branch, and only the first import is logged.
		 */
		synchronized void imported(Xid xid) {
			if (m_branches.put(HostXid.toString(xid), xid) == null) {
				call("work in transaction", xid);
			}
		}

		private void call(String what, Xid xid) {
			System.out.println("XATerminator: " + what + " " + HostXid.toString(xid));
			m_calls.add(what);
		}

		/**
		 * A branch never imported, or already completed, gets XAER_NOTA.
		 */
		private String known(Xid xid) throws XAException {
			String key = HostXid.toString(xid);
			if (!m_branches.containsKey(key)) {
				throw new XAException(XAException.XAER_NOTA);
			}
			return key;
		}

		public synchronized int prepare(Xid xid) throws XAException {
			m_prepared.add(known(xid));
			call("prepare", xid);
			// Always votes XA_OK; the branch is only marked as prepared.
			return XAResource.XA_OK;
		}

		public synchronized void commit(Xid xid, boolean onePhase) throws XAException {
			String key = known(xid);
			// commit, rollback and forget each drop the branch from both tables, so a second call
			// on it fails in known.
			m_branches.remove(key);
			m_prepared.remove(key);
			call(onePhase ? "commit one-phase" : "commit", xid);
		}

		public synchronized void rollback(Xid xid) throws XAException {
			String key = known(xid);
			m_branches.remove(key);
			m_prepared.remove(key);
			call("rollback", xid);
		}

		public synchronized void forget(Xid xid) throws XAException {
			String key = known(xid);
			m_branches.remove(key);
			m_prepared.remove(key);
			call("forget", xid);
		}

		public synchronized Xid[] recover(int flag) {
			List xids = new ArrayList();
			// Only a call with TMSTARTRSCAN returns the prepared branches; other flags get an
			// empty array. The order comes from a HashSet and is not fixed.
			if ((flag & XAResource.TMSTARTRSCAN) != 0) {
				for (Iterator it = m_prepared.iterator(); it.hasNext();) {
					xids.add(m_branches.get(it.next()));
				}
			}
			return (Xid[]) xids.toArray(new Xid[0]);
		}
	}

	static class HostWorkManager implements WorkManager {

		private final HostXATerminator m_xaTerminator;

		HostWorkManager(HostXATerminator xaTerminator) {
			m_xaTerminator = xaTerminator;
		}

		public void doWork(Work work) throws WorkException {
			// Blocks until done: the work runs on the caller's thread.
			doWork(work, INDEFINITE, null, null);
		}

		public void doWork(Work work, long startTimeout, ExecutionContext context, WorkListener listener) throws WorkException {
			fire(listener, WorkEvent.WORK_ACCEPTED, work, null);
			fire(listener, WorkEvent.WORK_STARTED, work, null);
			try {
				work.run();
			} finally {
				// WORK_COMPLETED fires even when run throws, and the exception still propagates.
				fire(listener, WorkEvent.WORK_COMPLETED, work, null);
			}
		}

		public long startWork(Work work) throws WorkException {
			return startWork(work, INDEFINITE, null, null);
		}

		public long startWork(Work work, long startTimeout, ExecutionContext context, WorkListener listener) throws WorkException {
			scheduleWork(work, startTimeout, context, listener);
			// Returns 0 as the start delay, without waiting for the thread to start.
			return 0;
		}

		public void scheduleWork(Work work) throws WorkException {
			scheduleWork(work, INDEFINITE, null, null);
		}

		public void scheduleWork(final Work work, final long startTimeout, final ExecutionContext context, final WorkListener listener) throws WorkException {
			// The import is registered before acceptance, so the terminator knows the branch
			// before the work thread exists.
			if (context != null && context.getXid() != null) {
				// the work joins an imported transaction
				m_xaTerminator.imported(context.getXid());
			}
			fire(listener, WorkEvent.WORK_ACCEPTED, work, null);
			// A new daemon thread for each work item; startTimeout is not used.
			Thread thread = new Thread(new Runnable() {
				public void run() {
					fire(listener, WorkEvent.WORK_STARTED, work, null);
					try {
						work.run();
					} finally {
						fire(listener, WorkEvent.WORK_COMPLETED, work, null);
					}
				}
			}, "host-work");
			thread.setDaemon(true);
			thread.start();
		}

		private void fire(WorkListener listener, int type, Work work, WorkException e) {
			if (listener == null) {
				return;
			}
			// The exception passed is null at every call site here.
			WorkEvent event = new WorkEvent(this, type, work, e);
			switch (type) {
			case WorkEvent.WORK_ACCEPTED:
				listener.workAccepted(event);
				break;
			case WorkEvent.WORK_STARTED:
				listener.workStarted(event);
				break;
			// WORK_COMPLETED is the only other type passed here.
			default:
				listener.workCompleted(event);
			}
		}
	}
}
