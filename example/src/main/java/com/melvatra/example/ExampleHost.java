package com.melvatra.example;

import com.melvatra.adapter.AttuConnectionFactory;
import com.melvatra.adapter.AttuConnectionPoolProperties;
import com.melvatra.adapter.AttuConnectionPoolingManager;
import com.melvatra.adapter.AttuConnectionSpec;
import com.melvatra.adapter.AttuInteractionSpec;
import com.melvatra.adapter.AttuManagedConFactory;
import com.melvatra.adapter.AttuResourceAdapter;
import com.melvatra.adapter.core.CoreConnection;
import com.melvatra.adapter.core.CoreDOMWriter;
import com.melvatra.adapter.core.CoreDomRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.XATerminator;
import javax.resource.spi.work.ExecutionContext;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkEvent;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkListener;
import javax.resource.spi.work.WorkManager;
import javax.transaction.TransactionSynchronizationRegistry;

/**
 * An example host for the Melvatra resource adapter: it does what an application server
 * does (creates the adapter's classes, sets their properties as ra.xml declares them,
 * starts the adapter with a BootstrapContext) and calls it as an application does.
 *
 * java -cp example/target/classes:example/target/lib/* com.melvatra.example.ExampleHost
 *      --port P [--user U --password PW] COMMAND ...
 */
public class ExampleHost {

	private String m_port = "2551";
	private String m_eisName = "demo";
	private String m_workspace = "Navigator";
	private String m_user = null;
	private String m_password = null;
	private String[] m_encrypt = null;
	private int m_logLevel = -1;
	private String m_logFile = null;
	private String m_logProperties = null;
	private final List m_properties = new ArrayList();
	private int m_pool = 0;
	private String[] m_spec = null;
	private final List m_command = new ArrayList();

	private AttuResourceAdapter m_ra;
	private AttuManagedConFactory m_mcf;

	public static void main(String[] args) throws Exception {
		ExampleHost host = new ExampleHost();
		host.parse(args);
		try {
			host.start();
			host.run();
		} catch (ResourceException e) {
			System.out.println("error: " + e.getMessage());
		} finally {
			host.stop();
		}
		System.exit(0);
	}

	private void parse(String[] args) {
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.equals("--port")) {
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
			} else if (arg.equals("--pool")) {
				m_pool = Integer.parseInt(args[++i]);
			} else if (arg.equals("--spec")) {
				m_spec = new String[] { args[++i], args[++i] };
			} else {
				m_command.add(arg);
			}
		}
	}

	/** The container's part: create, configure and start the adapter and the factory. */
	private void start() throws Exception {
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
		m_ra.start(new HostContext());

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
			m_mcf.getClass().getMethod("set" + property.substring(0, property.indexOf('=')), new Class[] { String.class })
					.invoke(m_mcf, new Object[] { property.substring(property.indexOf('=') + 1) });
		}
		m_mcf.setResourceAdapter(m_ra);
	}

	private void stop() {
		if (m_ra != null) {
			m_ra.stop();
		}
	}

	private void run() throws Exception {
		String command = m_command.isEmpty() ? "" : (String) m_command.get(0);
		if (command.equals("execute")) {
			execute();
		} else if (command.equals("ping")) {
			ConnectionFactory cf = (ConnectionFactory) m_mcf.createConnectionFactory();
			Connection con = cf.getConnection();
			System.out.println("ping: " + ((CoreConnection) con).ping());
			con.close();
		} else {
			System.out.println("commands: execute INTERACTION name=value ... [--pool N] [--spec USER PW] | ping");
		}
	}

	private void execute() throws Exception {
		AttuConnectionPoolingManager pool = null;
		ConnectionFactory cf;
		if (m_pool > 0) {
			pool = new AttuConnectionPoolingManager(new AttuConnectionPoolProperties(), m_mcf);
			cf = new AttuConnectionFactory(pool);
		} else {
			cf = (ConnectionFactory) m_mcf.createConnectionFactory();
		}
		Set physical = new HashSet();
		for (int i = 0; i < Math.max(1, m_pool); i++) {
			Connection con = (m_spec == null) ? cf.getConnection()
					: cf.getConnection(new AttuConnectionSpec(m_eisName, m_workspace, m_spec[0], m_spec[1], null));
			physical.add(((CoreConnection) con).getManagedCon());
			try {
				MappedRecord input = cf.getRecordFactory().createMappedRecord("record");
				for (int j = 2; j < m_command.size(); j++) {
					String pair = (String) m_command.get(j);
					input.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
				}
				Record output = con.createInteraction().execute(new AttuInteractionSpec((String) m_command.get(1)), input);
				System.out.println(m_command.get(1) + ": " + toXml(output));
			} finally {
				con.close();
			}
		}
		if (pool != null) {
			System.out.println("physical connections opened: " + physical.size());
		}
	}

	static String toXml(Record record) throws ResourceException {
		return (record == null) ? "(none)" : new CoreDOMWriter(false).toXMLString(((CoreDomRecord) record).getDom());
	}

	/** The host's BootstrapContext: a WorkManager that runs each Work on a thread of its own, and a timer. */
	static class HostContext implements BootstrapContext {

		private final WorkManager m_workManager = new HostWorkManager();
		private XATerminator m_xaTerminator = null;

		void setXATerminator(XATerminator xaTerminator) {
			m_xaTerminator = xaTerminator;
		}

		public WorkManager getWorkManager() {
			return m_workManager;
		}

		public XATerminator getXATerminator() {
			return m_xaTerminator;
		}

		public Timer createTimer() {
			return new Timer(true);
		}

		public boolean isContextSupported(Class workContextClass) {
			return false;
		}

		public TransactionSynchronizationRegistry getTransactionSynchronizationRegistry() {
			return null;
		}
	}

	static class HostWorkManager implements WorkManager {

		public void doWork(Work work) throws WorkException {
			doWork(work, INDEFINITE, null, null);
		}

		public void doWork(Work work, long startTimeout, ExecutionContext context, WorkListener listener) throws WorkException {
			fire(listener, WorkEvent.WORK_ACCEPTED, work, null);
			fire(listener, WorkEvent.WORK_STARTED, work, null);
			try {
				work.run();
			} finally {
				fire(listener, WorkEvent.WORK_COMPLETED, work, null);
			}
		}

		public long startWork(Work work) throws WorkException {
			return startWork(work, INDEFINITE, null, null);
		}

		public long startWork(Work work, long startTimeout, ExecutionContext context, WorkListener listener) throws WorkException {
			scheduleWork(work, startTimeout, context, listener);
			return 0;
		}

		public void scheduleWork(Work work) throws WorkException {
			scheduleWork(work, INDEFINITE, null, null);
		}

		public void scheduleWork(final Work work, final long startTimeout, final ExecutionContext context, final WorkListener listener) throws WorkException {
			fire(listener, WorkEvent.WORK_ACCEPTED, work, null);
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
			WorkEvent event = new WorkEvent(this, type, work, e);
			switch (type) {
			case WorkEvent.WORK_ACCEPTED:
				listener.workAccepted(event);
				break;
			case WorkEvent.WORK_STARTED:
				listener.workStarted(event);
				break;
			default:
				listener.workCompleted(event);
			}
		}
	}
}
