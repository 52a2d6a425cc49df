package com.melvatra.stubs;

/*
 * Replacement for the Melvatra data server, for running the adapter here:
 * the verbs. Connections, a keyed in-memory store per data adapter of the
 * workspace file (put/get), its events (getEvents), local and XA transactions,
 * metadata from the workspace file, the daemon's admin interaction, and the
 * gateway: service requests of callers handed to the gateway's servers
 * (getWorkspaceStatusUpdates, getMessages, putMessages), with their transactions.
 */

import com.melvatra.adapter.core.CoreLogger;
import com.melvatra.adapter.core.acp.AcpHelpers;
import com.melvatra.adapter.core.acp.AcpXmlsInputConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DataEngine {

	private final Element m_daemon;
	private final String m_user;
	private final String m_password;
	private String m_redirectAddress = null;
	private String m_location = null;

	private int m_nextConnectionId = 1;
	private final Map m_connections = new HashMap();        // id -> Connection
	private final Map m_stores = new HashMap();             // adapter -> (key -> record)
	private final Map m_events = new HashMap();             // adapter -> LinkedList of event elements
	private final Map m_branches = new LinkedHashMap();     // xid -> Transaction
	private int m_nextMessageId = 1;
	private final Map m_requests = new HashMap();           // gateway -> LinkedList of serviceRequest elements
	private final Map m_replies = new HashMap();            // messageId -> serviceResponse or serviceException
	private final Map m_gatewayServers = new HashMap();     // gateway -> number of connections taking its requests

	DataEngine(String workspaceFile, String user, String password) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setIgnoringComments(true);
		m_daemon = factory.newDocumentBuilder().parse(new File(workspaceFile)).getDocumentElement();
		stripWhitespace(m_daemon);
		m_user = user;
		m_password = password;
	}

	void setRedirectAddress(String address) {
		m_redirectAddress = address;
	}

	/** host:port of the server that does the work: gateway requests are taken there. */
	void setLocation(String location) {
		m_location = location;
	}

	private static void stripWhitespace(Node node) {
		for (Node child = node.getFirstChild(); child != null;) {
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0) {
				node.removeChild(child);
			} else {
				stripWhitespace(child);
			}
			child = next;
		}
	}

	/** A failure answered with an exception element. */
	static class StubException extends Exception {
		final String m_name;

		StubException(String name, String text) {
			super(text);
			m_name = name;
		}
	}

	/** Work done under one local transaction or XA branch. */
	class Transaction {
		final List m_puts = new ArrayList();     // {adapter, record}
		final List m_taken = new ArrayList();    // {adapter, event}
		final List m_gateways = new ArrayList(); // gateways that took part
		boolean m_prepared = false;

		void commit() {
			for (Iterator it = m_puts.iterator(); it.hasNext();) {
				Object[] put = (Object[]) it.next();
				store((String) put[0], (Element) put[1]);
			}
			DataEngine.this.notifyAll();
		}

		void rollback() {
			for (int i = m_taken.size() - 1; i >= 0; i--) {
				Object[] taken = (Object[]) m_taken.get(i);
				events((String) taken[0]).addFirst(taken[1]);
			}
			DataEngine.this.notifyAll();
		}
	}

	/** One server connection (connectionId). */
	class Connection {
		final String m_id;
		final String m_workspace;
		final Element m_adapter;
		Transaction m_local = null;
		String m_xid = null;
		List m_recoverList = null;
		boolean m_statusSent = false;
		boolean m_gatewayServer = false;

		Connection(String workspace, Element adapter) {
			m_id = String.valueOf(m_nextConnectionId++);
			m_workspace = workspace;
			m_adapter = adapter;
		}

		String adapterName() {
			return m_adapter.getAttribute("name");
		}

		Transaction transaction() {
			return (m_xid != null) ? (Transaction) m_branches.get(m_xid) : m_local;
		}

		void close() {
			if (m_local != null) {
				m_local.rollback();
				m_local = null;
			}
			Transaction branch = (m_xid == null) ? null : (Transaction) m_branches.get(m_xid);
			if (branch != null && !branch.m_prepared) {
				branch.rollback();
				m_branches.remove(m_xid);
			}
			if (m_gatewayServer) {
				m_gatewayServers.put(adapterName(), new Integer(((Integer) m_gatewayServers.get(adapterName())).intValue() - 1));
			}
			m_connections.remove(m_id);
		}
	}

	Client newClient() {
		return new Client();
	}

	/** The state of one socket: its current connection. */
	class Client {
		private Connection m_current = null;
		private boolean m_closed = false;

		boolean isClosed() {
			return m_closed;
		}

		void close() {
			m_closed = true;
		}

		byte[] process(byte[] xmls, boolean redirectPort) throws Exception {
			// the request may end open (end of data closes everything): pad with end markers
			Document request = new AcpXmlsInputConverter(false, new CoreLogger()).binaryToDom(Arrays.copyOf(xmls, xmls.length + 32));
			Document response = AcpHelpers.newDomDocument();
			Element root = response.createElement("acx");
			root.setAttribute("type", "response");
			response.appendChild(root);
			synchronized (DataEngine.this) {
				for (Node verb = request.getDocumentElement().getFirstChild(); verb != null; verb = verb.getNextSibling()) {
					if (!(verb instanceof Element)) {
						continue;
					}
					try {
						Element answer = handle((Element) verb, response, redirectPort);
						if (answer != null) {
							root.appendChild(answer);
						}
					} catch (StubException e) {
						Element exception = response.createElement("exception");
						exception.setAttribute("name", e.m_name);
						exception.setAttribute("origin", verb.getNodeName());
						Element info = response.createElement("info");
						info.appendChild(response.createTextNode(e.getMessage()));
						exception.appendChild(info);
						root.appendChild(exception);
						break;
					}
				}
			}
			return new XmlsWriter().domToBinary(response);
		}

		private Element handle(Element verb, Document doc, boolean redirectPort) throws Exception {
			String name = verb.getNodeName();
			if (name.equals("connect")) {
				if (redirectPort && m_redirectAddress != null) {
					throw new StubException("server.redirect", m_redirectAddress);
				}
				m_current = connect(verb);
				Element answer = doc.createElement("connectResponse");
				answer.setAttribute("connectionId", m_current.m_id);
				return answer;
			}
			if (name.equals("setConnection")) {
				m_current = (Connection) m_connections.get(verb.getAttribute("connectionId"));
				if (m_current == null) {
					throw new StubException("client.noSuchConnection", "No connection " + verb.getAttribute("connectionId"));
				}
				return null;
			}
			if (m_current == null) {
				throw new StubException("client.noActiveConnection", "No active connection");
			}
			Connection con = m_current;
			if (name.equals("disconnect")) {
				con.close();
				m_current = null;
				m_closed = true;
			} else if (name.equals("cleanConnection")) {
				if (con.m_local != null) {
					con.m_local.rollback();
					con.m_local = null;
				}
			} else if (name.equals("ping")) {
				return ping(doc, con);
			} else if (name.equals("setAutoCommit")) {
				// nothing to keep: a put outside a transaction takes effect at once
			} else if (name.startsWith("transaction")) {
				return transaction(name, verb, doc, con);
			} else if (name.equals("execute")) {
				Element answer = doc.createElement("executeResponse");
				Element output = execute(con, verb.getAttribute("interactionName"), firstChild(verb), doc);
				if (output != null) {
					answer.appendChild(output);
				}
				return answer;
			} else if (name.equals("getMetadataList")) {
				return metadataList(verb, doc, con);
			} else if (name.equals("getMetadataItem")) {
				return metadataItem(verb, doc, con);
			} else {
				throw new StubException("client.requestError", "Unknown verb " + name);
			}
			return null;
		}
	}

	private Connection connect(Element verb) throws StubException {
		Element auth = firstChild(verb);
		if (m_user != null) {
			if (auth == null || !m_user.equals(auth.getAttribute("username")) || !m_password.equals(auth.getAttribute("password"))) {
				throw new StubException("client.authenticationError", "Invalid user name or password");
			}
		}
		String adapterName = verb.getAttribute("adapter");
		String workspace = adapterName.indexOf('/') < 0 ? "" : adapterName.substring(0, adapterName.indexOf('/'));
		Element adapter = findAdapter(adapterName.substring(adapterName.indexOf('/') + 1));
		if (adapter == null) {
			throw new StubException("client.noSuchResource", "No adapter " + adapterName);
		}
		Connection con = new Connection(workspace, adapter);
		m_connections.put(con.m_id, con);
		return con;
	}

	private Element findAdapter(String name) {
		for (Node ws = m_daemon.getFirstChild(); ws != null; ws = ws.getNextSibling()) {
			for (Node ad = ws.getFirstChild(); ad != null; ad = ad.getNextSibling()) {
				if (ad.getNodeName().equals("adapter") && ((Element) ad).getAttribute("name").equals(name)) {
					return (Element) ad;
				}
			}
		}
		return null;
	}

	private Element ping(Document doc, Connection con) {
		Element answer = doc.createElement("pingResponse");
		Element adapter = con.m_adapter;
		String[] attributes = { "name", "type", "version", "description", "operatingSystem", "vendor" };
		for (int i = 0; i < attributes.length; i++) {
			answer.setAttribute(attributes[i], adapter.getAttribute(attributes[i]));
		}
		answer.setAttribute("auxiliaryInfo", m_daemon.getAttribute("name"));
		answer.setAttribute("productVersionLabel", adapter.getAttribute("version"));
		answer.setAttribute("genre", adapter.getAttribute("genre") + "," + adapter.getAttribute("transactionLevelSupport"));
		return answer;
	}

	private Element transaction(String name, Element verb, Document doc, Connection con) throws Exception {
		Element xidElement = child(verb, "xid");
		String xid = (xidElement == null) ? null : xidElement.getAttribute("formatID") + ":"
				+ xidElement.getAttribute("globalTransactionID").toUpperCase() + ":" + xidElement.getAttribute("branchQualifier").toUpperCase();
		Transaction branch = (xid == null) ? null : (Transaction) m_branches.get(xid);
		if (name.equals("transactionStart")) {
			if (xid == null) {
				con.m_local = new Transaction();
			} else if (verb.getAttribute("startOption").equals("new") || verb.getAttribute("startOption").equals("")) {
				if (branch != null) {
					throw new StubException("server.xaDuplicateXID", "Transaction " + xid + " exists");
				}
				m_branches.put(xid, new Transaction());
				con.m_xid = xid;
			} else if (branch == null) {
				throw new StubException("server.xaUnknownXID", "Unknown transaction " + xid);
			} else {
				con.m_xid = xid;
			}
			return null;
		}
		if (name.equals("transactionRecover")) {
			if (verb.getAttribute("scanOption").equals("end")) {
				con.m_recoverList = null;
				return doc.createElement("transactionRecoverResponse");
			}
			if (verb.getAttribute("scanOption").equals("start") || con.m_recoverList == null) {
				con.m_recoverList = new ArrayList();
				for (Iterator it = m_branches.entrySet().iterator(); it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					if (((Transaction) entry.getValue()).m_prepared) {
						con.m_recoverList.add(entry.getKey());
					}
				}
			}
			Element answer = doc.createElement("transactionRecoverResponse");
			int max = verb.getAttribute("maxResultItems").equals("") ? 10 : Integer.parseInt(verb.getAttribute("maxResultItems"));
			while (max-- > 0 && !con.m_recoverList.isEmpty()) {
				String[] parts = ((String) con.m_recoverList.remove(0)).split(":");
				Element x = doc.createElement("xid");
				x.setAttribute("formatID", parts[0]);
				x.setAttribute("globalTransactionID", parts[1]);
				x.setAttribute("branchQualifier", parts[2]);
				answer.appendChild(x);
			}
			return answer;
		}
		if (xid == null) {
			// local transaction
			if (name.equals("transactionCommit") && con.m_local != null) {
				con.m_local.commit();
			} else if (name.equals("transactionRollback") && con.m_local != null) {
				con.m_local.rollback();
			}
			con.m_local = null;
			return null;
		}
		if (name.equals("transactionEnd") || name.equals("transactionForget")) {
			if (xid.equals(con.m_xid)) {
				con.m_xid = null;
			}
			if (name.equals("transactionForget")) {
				m_branches.remove(xid);
			}
			return null;
		}
		if (branch == null) {
			throw new StubException("server.xaUnknownXID", "Unknown transaction " + xid);
		}
		if (xid.equals(con.m_xid)) {
			con.m_xid = null;
		}
		for (int i = 0; i < branch.m_gateways.size(); i++) {
			String service = name.equals("transactionPrepare") ? "xa_prepare" : name.equals("transactionRollback") ? "xa_rollback"
					: (!branch.m_prepared && verb.getAttribute("onePhase").equals("1")) ? "xa_commit1PC" : "xa_commit";
			Element reply = callGateway((String) branch.m_gateways.get(i), service, null, xid, false);
			Element xaResponse = child(reply, "xaResponse");
			String rc = (xaResponse == null) ? "XAER_RMERR" : xaResponse.getAttribute("xaReturnCode");
			if (!rc.equals("XA_OK") && !rc.equals("XA_RDONLY")) {
				throw new StubException("server.xaProtocolError", service + " of gateway " + branch.m_gateways.get(i) + ": " + rc);
			}
		}
		if (name.equals("transactionPrepare")) {
			branch.m_prepared = true;
		} else if (name.equals("transactionCommit")) {
			m_branches.remove(xid);
			branch.commit();
		} else if (name.equals("transactionRollback")) {
			m_branches.remove(xid);
			branch.rollback();
		}
		return null;
	}

	private Element execute(Connection con, String interaction, Element input, Document doc) throws Exception {
		String adapter = con.adapterName();
		Transaction tx = con.transaction();
		if (interaction.equals("put") || interaction.equals("get")) {
			if (input == null || !input.hasAttribute("key")) {
				throw new StubException("client.requestError", "The input record has no key");
			}
			String key = input.getAttribute("key");
			if (interaction.equals("put")) {
				if (tx != null) {
					tx.m_puts.add(new Object[] { adapter, input });
				} else {
					store(adapter, input);
					notifyAll();
				}
				return (Element) doc.importNode(input, true);
			}
			Element found = (Element) store(adapter).get(key);
			for (int i = 0; tx != null && i < tx.m_puts.size(); i++) {
				Object[] put = (Object[]) tx.m_puts.get(i);
				if (put[0].equals(adapter) && ((Element) put[1]).getAttribute("key").equals(key)) {
					found = (Element) put[1];
				}
			}
			if (found == null) {
				throw new StubException("client.requestError", "No record stored under key " + key);
			}
			return (Element) doc.importNode(found, true);
		}
		if (interaction.equals("getEvents")) {
			LinkedList queue = events(adapter);
			int max = intAttribute(input, "maxEvents", 1);
			long deadline = System.currentTimeMillis() + 1000L * intAttribute(input, "wait", 0);
			while (queue.isEmpty() && System.currentTimeMillis() < deadline) {
				wait(Math.max(1, deadline - System.currentTimeMillis()));
			}
			Element answer = doc.createElement("getEventsResponse");
			while (max-- > 0 && !queue.isEmpty()) {
				Element event = (Element) queue.removeFirst();
				if (tx != null) {
					tx.m_taken.add(new Object[] { adapter, event });
				}
				answer.appendChild(doc.importNode(event, true));
			}
			return answer;
		}
		if (interaction.equals("resetContext")) {
			return null;
		}
		if (interaction.equals("admin") && input != null) {
			return admin(input, doc);
		}
		if (interaction.equals("getWorkspaceStatusUpdates")) {
			return statusUpdates(con, intAttribute(input, "wait", 0), doc);
		}
		if (con.m_adapter.getAttribute("type").endsWith("GW")) {
			return gateway(con, interaction, input, doc);
		}
		throw new StubException("client.noSuchInteraction", "No interaction " + interaction + " in adapter " + adapter);
	}

	/** The gateways' server locations: at once on the first call of a connection, then after waiting. */
	private Element statusUpdates(Connection con, int wait, Document doc) throws InterruptedException {
		if (con.m_statusSent) {
			wait(1000L * Math.max(1, wait));
		}
		con.m_statusSent = true;
		Element answer = doc.createElement("getWorkspaceStatusUpdatesResponse");
		answer.setAttribute("fullUpdate", "true");
		for (Node ws = m_daemon.getFirstChild(); ws != null; ws = ws.getNextSibling()) {
			for (Node ad = ws.getFirstChild(); ad != null; ad = ad.getNextSibling()) {
				if (((Element) ad).getAttribute("type").endsWith("GW")) {
					Element update = doc.createElement("workspaceStatusUpdate");
					update.setAttribute("workspaceName", ((Element) ad).getAttribute("name"));
					Element server = doc.createElement("server");
					server.setAttribute("location", m_location + ":1");
					server.setAttribute("status", "active");
					update.appendChild(server);
					answer.appendChild(update);
				}
			}
		}
		return answer;
	}

	/** A gateway: its servers take requests and put answers, any other interaction is a caller's request. */
	private Element gateway(Connection con, String interaction, Element input, Document doc) throws Exception {
		String gateway = con.adapterName();
		if (interaction.equals("getMessages")) {
			if (!con.m_gatewayServer) {
				con.m_gatewayServer = true;
				Integer servers = (Integer) m_gatewayServers.get(gateway);
				m_gatewayServers.put(gateway, new Integer(servers == null ? 1 : servers.intValue() + 1));
			}
			LinkedList queue = requests(gateway);
			long deadline = System.currentTimeMillis() + 5000;
			while (queue.isEmpty() && System.currentTimeMillis() < deadline) {
				wait(Math.max(1, deadline - System.currentTimeMillis()));
			}
			Element answer = doc.createElement("getMessagesResponse");
			while (!queue.isEmpty()) {
				answer.appendChild(doc.importNode((Element) queue.removeFirst(), true));
			}
			return answer;
		}
		if (interaction.equals("putMessages")) {
			for (Node reply = input.getFirstChild(); reply != null; reply = reply.getNextSibling()) {
				if (reply instanceof Element) {
					m_replies.put(((Element) reply).getAttribute("messageId"), reply);
				}
			}
			notifyAll();
			return doc.createElement("putMessagesResponse");
		}
		Transaction tx = con.transaction();
		boolean begin = con.m_xid != null && !tx.m_gateways.contains(gateway);
		if (begin) {
			tx.m_gateways.add(gateway);
		}
		Element reply = callGateway(gateway, interaction, input, con.m_xid, begin);
		if (reply.getNodeName().equals("serviceException")) {
			throw new StubException(reply.getAttribute("errorType").equals("unavailable") ? "server.resourceNotAvailable" : "server.internalError",
					reply.getAttribute("errorType") + ": " + reply.getAttribute("errorMessage"));
		}
		Element output = firstChild(reply);
		return (output == null) ? null : (Element) doc.importNode(output, true);
	}

	/** Queues a service request for the gateway's servers and waits for its answer. */
	private Element callGateway(String gateway, String service, Element input, String xid, boolean begin) throws Exception {
		Integer servers = (Integer) m_gatewayServers.get(gateway);
		if (servers == null || servers.intValue() == 0) {
			throw new StubException("server.resourceNotAvailable", "No server takes the requests of gateway " + gateway);
		}
		Document doc = AcpHelpers.newDomDocument();
		Element request = doc.createElement("serviceRequest");
		String messageId = String.valueOf(m_nextMessageId++);
		request.setAttribute("serviceName", service);
		request.setAttribute("callerId", "caller");
		request.setAttribute("messageId", messageId);
		if (input != null) {
			Element serviceInput = doc.createElement("serviceInput");
			serviceInput.appendChild(doc.importNode(input, true));
			request.appendChild(serviceInput);
		}
		if (xid != null) {
			String[] parts = xid.split(":");
			Element callerXid = doc.createElement("callerXid");
			callerXid.setAttribute("formatID", parts[0]);
			callerXid.setAttribute("globalTransactionID", parts[1]);
			callerXid.setAttribute("branchQualifier", parts[2]);
			if (begin) {
				callerXid.setAttribute("beginTransaction", "true");
			}
			request.appendChild(callerXid);
		}
		requests(gateway).addLast(request);
		notifyAll();
		long deadline = System.currentTimeMillis() + 60000;
		while (!m_replies.containsKey(messageId) && System.currentTimeMillis() < deadline) {
			wait(Math.max(1, deadline - System.currentTimeMillis()));
		}
		Element reply = (Element) m_replies.remove(messageId);
		if (reply == null) {
			requests(gateway).remove(request);
			throw new StubException("server.resourceNotAvailable", "No answer from gateway " + gateway);
		}
		return reply;
	}

	private LinkedList requests(String gateway) {
		LinkedList queue = (LinkedList) m_requests.get(gateway);
		if (queue == null) {
			queue = new LinkedList();
			m_requests.put(gateway, queue);
		}
		return queue;
	}

	/** The daemon's admin interaction: its workspaces, and the adapters of a workspace (binding). */
	private Element admin(Element input, Document doc) {
		Element binding = (Element) input.getElementsByTagName("binding").item(0);
		Element answer = doc.createElement(binding == null ? "daemon" : "binding");
		answer.setAttribute("name", binding == null ? m_daemon.getAttribute("name") : binding.getAttribute("name"));
		Element list = doc.createElement(binding == null ? "workspaces" : "adapters");
		answer.appendChild(list);
		for (Node ws = m_daemon.getFirstChild(); ws != null; ws = ws.getNextSibling()) {
			Element workspace = (Element) ws;
			if (binding == null) {
				Element copy = doc.createElement("workspace");
				copy.setAttribute("name", workspace.getAttribute("name"));
				copy.setAttribute("description", workspace.getAttribute("description"));
				copy.setAttribute("disable", String.valueOf(workspace.getAttribute("disable").equals("true")));
				copy.setAttribute("binding", workspace.getAttribute("name"));
				list.appendChild(copy);
			} else if (workspace.getAttribute("name").equals(binding.getAttribute("name"))) {
				for (Node ad = workspace.getFirstChild(); ad != null; ad = ad.getNextSibling()) {
					Element adapter = doc.createElement("adapter");
					adapter.setAttribute("name", ((Element) ad).getAttribute("name"));
					adapter.setAttribute("type", ((Element) ad).getAttribute("type"));
					list.appendChild(adapter);
				}
			}
		}
		return answer;
	}

	private static int intAttribute(Element element, String name, int defaultValue) {
		return (element == null || element.getAttribute(name).equals("")) ? defaultValue : Integer.parseInt(element.getAttribute(name));
	}

	private Map store(String adapter) {
		Map store = (Map) m_stores.get(adapter);
		if (store == null) {
			store = new LinkedHashMap();
			m_stores.put(adapter, store);
		}
		return store;
	}

	/** Stores a committed record and queues its event. */
	private void store(String adapter, Element record) {
		Document events = AcpHelpers.newDomDocument();
		Element event = events.createElement("event");
		event.setAttribute("name", "stored");
		event.appendChild(events.importNode(record, true));
		store(adapter).put(record.getAttribute("key"), event.getFirstChild());
		events(adapter).addLast(event);
	}

	private LinkedList events(String adapter) {
		LinkedList queue = (LinkedList) m_events.get(adapter);
		if (queue == null) {
			queue = new LinkedList();
			m_events.put(adapter, queue);
		}
		return queue;
	}

	private Element metadataList(Element verb, Document doc, Connection con) {
		String type = verb.getAttribute("Type");
		String mask = verb.getAttribute("Name").replace("*", ".*").replace("%", ".*");
		Element answer = doc.createElement("getMetadataListResponse");
		List items = items(type, con);
		for (Iterator it = items.iterator(); it.hasNext();) {
			String itemName = ((Element) it.next()).getAttribute("name");
			if (mask.equals("") || itemName.matches(mask)) {
				Element name = doc.createElement("name");
				name.appendChild(doc.createTextNode(itemName));
				answer.appendChild(name);
			}
		}
		return answer;
	}

	/** The metadata items of a type: adapters of the connection's workspace, or the adapter's interactions, events and records. */
	private List items(String type, Connection con) {
		List items = new ArrayList();
		Element parent = type.equals("adapter") ? (Element) con.m_adapter.getParentNode() : con.m_adapter;
		String tag = type.equals("schema") ? "record" : type;
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeName().equals(tag)) {
				items.add(node);
			} else if (node.getNodeName().equals("schema") && tag.equals("record")) {
				for (Node record = node.getFirstChild(); record != null; record = record.getNextSibling()) {
					items.add(record);
				}
			}
		}
		return items;
	}

	private Element metadataItem(Element verb, Document doc, Connection con) throws StubException {
		String type = verb.getAttribute("type");
		List names = new ArrayList();
		for (Node node = verb.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeName().equals("name") && node.getTextContent().length() > 0) {
				names.add(node.getTextContent());
			}
		}
		Element answer = doc.createElement("getMetadataItemResponse");
		if (type.equals("w3cSchema") || type.equals("wsdl")) {
			answer.appendChild(type.equals("wsdl") ? wsdl(doc, con) : xsd(doc, con));
			return answer;
		}
		// records are answered inside one schema element
		Element parent = answer;
		if (type.equals("record") || type.equals("schema")) {
			parent = (Element) answer.appendChild(doc.createElement("schema"));
		}
		// the adapter without a name is the connection's own
		List items = (type.equals("adapter") && names.isEmpty()) ? Arrays.asList(new Object[] { con.m_adapter }) : items(type, con);
		int found = 0;
		for (Iterator it = items.iterator(); it.hasNext();) {
			Element item = (Element) it.next();
			if (!names.isEmpty() && !names.contains(item.getAttribute("name"))) {
				continue;
			}
			found++;
			Element copy = (Element) doc.importNode(item, !type.equals("adapter"));
			if (type.equals("event")) {
				copy = (Element) doc.renameNode(copy, null, "interaction");
			}
			if (type.equals("adapter")) {
				copy.removeAttribute("genre");
			}
			parent.appendChild(copy);
		}
		if (found < names.size() || (found == 0 && !type.equals("record") && !type.equals("schema"))) {
			throw new StubException("client.noSuchResource", "No " + type + " " + names + " in adapter " + con.adapterName());
		}
		return answer;
	}

	/** The records of the adapter as a W3C schema: one element and one complex type per record. */
	private Element xsd(Document doc, Connection con) {
		Element schema = doc.createElement("xsd:schema");
		schema.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
		for (Iterator it = items("record", con).iterator(); it.hasNext();) {
			Element record = (Element) it.next();
			Element element = doc.createElement("xsd:element");
			element.setAttribute("name", record.getAttribute("name"));
			element.setAttribute("type", record.getAttribute("name"));
			schema.appendChild(element);
			Element type = doc.createElement("xsd:complexType");
			type.setAttribute("name", record.getAttribute("name"));
			for (Node field = record.getFirstChild(); field != null; field = field.getNextSibling()) {
				Element attribute = doc.createElement("xsd:attribute");
				attribute.setAttribute("name", ((Element) field).getAttribute("name"));
				attribute.setAttribute("type", "xsd:" + ((Element) field).getAttribute("type"));
				if (((Element) field).getAttribute("required").equals("true")) {
					attribute.setAttribute("use", "required");
				}
				type.appendChild(attribute);
			}
			schema.appendChild(type);
		}
		return schema;
	}

	/** The interactions of the adapter as the operations of a WSDL port type. */
	private Element wsdl(Document doc, Connection con) {
		Element definitions = doc.createElement("wsdl:definitions");
		definitions.setAttribute("xmlns:wsdl", "http://schemas.xmlsoap.org/wsdl/");
		definitions.setAttribute("name", con.adapterName());
		Element portType = doc.createElement("wsdl:portType");
		portType.setAttribute("name", con.adapterName());
		definitions.appendChild(portType);
		for (Iterator it = items("interaction", con).iterator(); it.hasNext();) {
			Element operation = doc.createElement("wsdl:operation");
			operation.setAttribute("name", ((Element) it.next()).getAttribute("name"));
			portType.appendChild(operation);
		}
		return definitions;
	}

	static Element firstChild(Element element) {
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				return (Element) node;
			}
		}
		return null;
	}

	static Element child(Element element, String name) {
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeName().equals(name)) {
				return (Element) node;
			}
		}
		return null;
	}
}
