package com.melvatra.adapter.core;

import com.melvatra.adapter.core.acp.AcpBase;
import com.melvatra.adapter.core.acp.AcpHelpers;
import com.melvatra.adapter.core.acp.AcpServer;
import com.melvatra.adapter.core.acp.AcpVerbExecResponse;
import com.melvatra.adapter.core.acp.AcpVerbExecute;
import com.melvatra.adapter.core.acp.AcpVerbInteraction;
import com.melvatra.adapter.core.acp.AcpVerbMd;
import com.melvatra.adapter.core.acp.AcpVerbMdList;
import com.melvatra.adapter.core.acp.AcpVerbMdListResponse;
import com.melvatra.adapter.core.acp.AcpVerbMdResponse;
import com.melvatra.adapter.core.acp.AcpVerbPing;
import com.melvatra.adapter.core.acp.AcpVerbPingResponse;
import com.melvatra.adapter.core.acp.AcpVerbResource;
import com.melvatra.adapter.core.acp.ErrorMessage;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Vector;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.InteractionSpec;
import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * generate metadata from the connection
 */
public class CoreConnectionMd implements ConnectionMetaData {
	/**
	 * schema metadata type
	 */
	static final int MD_SCHEMA = 4;

	/**
	 * W3C schema metadata type
	 */
	static final int MD_W3C_SCHEMA = 5;
	/**
	 * Suffix for CDC stream names. Example: interaction "Orders" has input "OrdersStream".
	 */
	final static public String CDCStreamSuffix = "Stream";

	/**
	 * the managed connection
	 */
	protected CoreManagedCon m_mc = null;

	/**
	 * the event connection
	 */
	protected CoreEventConnection m_eventCon = null;

	/**
	 * logging
	 */
	protected static CoreLogger m_attuLogger;
	
	/**
	 * adapter type 
	 */	
	protected String	m_adapterType = null;

	/**
	 * Null until ping() runs; ping() fills it once, together with the type, transaction level and
	 * WSIL genre.
	 */
	protected String[]	m_adapterGenreArray = null;

	protected String	m_adapterTranLevel = null;

	// genre values used internally for WSIL purposes
	protected String	m_adapterWSILGenre = null; // queue, service or gateway


	/**
	 * m_attuLogger is static, so each constructor replaces the logger for every instance of this
	 * class.
	 */
	public CoreConnectionMd(CoreManagedCon p_mc, CoreLogger attuLogger) {
		m_mc = p_mc;
		m_attuLogger = attuLogger;
	}

	/**
	 * Leaves m_mc null. The EIS getters then return "", and getMachineMap, getMachineWSIL and the
	 * event-stream checks need m_mc.
	 */
	public CoreConnectionMd(CoreEventConnection p_con, CoreLogger attuLogger) {
		m_eventCon = p_con;
		m_attuLogger = attuLogger;
	}

	/** Returns product name of the underlying EIS instance connected
	 *  through the Connection that produced this ConnectionMetaData instance.
	 * 
	 *  @return     Product name of the EIS instance.
	 *  @exception  ResourceException Thrown if the function fails.
	 *  
	 */
	public String getEISProductName() throws ResourceException {
		m_attuLogger.logDebug(this, "getEISProductName(): Enter."); 
		String EISProductName;
		if (m_mc == null){
			EISProductName = "";
			m_attuLogger.logDebug(this, "getEISProductName(): Exit. EISProductName = empty string");
			return EISProductName;
		}
		// The managed connection's metadata must be a CoreManagedConMd.
		EISProductName = ((CoreManagedConMd)this.m_mc.getMetaData()).getEISProductName();
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, "getEISProductName(): Exit. EISProductName = " + EISProductName); 
		return EISProductName; 
	}
	
	/** Returns version of the underlying EIS instance connected
	 *  through the Connection that produced this ConnectionMetaData instance.
	 *  
	 *  @return     Product version of the EIS instance.
	 *  @exception  ResourceException Thrown if the function fails.
	 */
	public String getEISProductVersion() throws ResourceException {
		m_attuLogger.logDebug(this, "getEISProductVersion(): Enter."); 
		String EISProductVersion;
		if (m_mc == null){
			EISProductVersion = "";
			m_attuLogger.logDebug(this, "getEISProductVersion(): Exit. EISProductVersion = empty string");
			return EISProductVersion;
		}
		EISProductVersion = ((CoreManagedConMd)this.m_mc.getMetaData()).getEISProductVersion();
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, "getEISProductVersion(): Exit. EISProductVersion = " + EISProductVersion); 
		return EISProductVersion; 
	}
			
	/** Returns the user name for this EIS instance based on the
	 *  ManagedConnection instance associated with this MetaData instance.
	 * @return User name for this EIS instance.
	 *  @exception  ResourceException Thrown if the function fails.
	 */
	public String getUserName() throws ResourceException {
		m_attuLogger.logDebug(this, "getUserName(): Enter."); 
		String UserName;
		if (m_mc == null){
			UserName = "";
			m_attuLogger.logDebug(this, "getUserName(): Exit. UserName = empty string");
			return UserName;
		}
		UserName = ((CoreManagedConMd)this.m_mc.getMetaData()).getUserName();
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, "getUserName(): Exit. UserName = " + UserName); 
		return UserName;
	}
	
	/**
	 * List the names of the metadata items of a given type
	 * @param	p_startItemName	the first name to retrieve
	 * @return	list of item names
	 * @throws ResourceException thrown in case of an error
	 */
	public String[] getItemsList(int p_type, String p_nameFilter, int p_maxItems,String p_startItemName) throws ResourceException {
		m_attuLogger.logDebug(this, "getItemsList(): Enter.");
		String []items;
		
		// only the types 0..3 can be listed
		if (p_type < 0 || p_type > 3)
			throw new ResourceAdapterInternalException(ErrorMessage.getErrorMessage("JCA0069E",new Integer(p_type),"ConnectionMd::getItemsList"));
				
		// Unlike getMetadataList, no ping is sent first.
		AcpVerbMdList verb = new AcpVerbMdList(p_type,p_nameFilter,p_maxItems,p_startItemName);
		sendServerObject(verb);

		// parse the response
		AcpVerbMdListResponse resp = (AcpVerbMdListResponse)verb.getResponseObj();
		items = resp.getNames();
		 
		m_attuLogger.logDebug(this, "getItemsList(): Exit.");
		return items;
	}

	
	/**
	 * Retrieve the list of metadata items
	 * @param	p_type	the type of items to retrieve (e.g. event,interaction)
	 * @param 	p_nameFilter		retrieve only items whose name matches this mask
	 * @param 	p_maxItems max number of names to return
	 * @param 	p_startItemName first name to retrieve
	 * @return	the list of names
	 * @throws ResourceException thrown in case of an error
	 */
	public String[] getMetadataList(String p_type,String p_nameFilter,int p_maxItems, String p_startItemName) throws ResourceException {
		String[] items = null;
		
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, "getMetadataList(): Enter. type = " + p_type + ", mask = " + p_nameFilter + ", maxResultItems = " + p_maxItems + ", startItemName = " + p_startItemName);

		// validate the type argument 
		if (p_type == null) {
			// A null type is rejected before any server round trip.
			throw new ResourceAdapterInternalException(ErrorMessage.getErrorMessage("JCA0069E","null","ConnectionMd::getMetadataList"));
		}
		
		 // give a chance for lazy activation
		ping();

		// if the genre is CDC - return an interaction instead of an event stream
		// in other case, get the items normally
		String effectiveType = null;
		// Matching is case-insensitive. A CDC adapter's events are listed from the server as
		// interactions.
		if (p_type.equalsIgnoreCase("event") && this.isOfGenre("cdc")) 
			effectiveType = "interaction";
		else
			effectiveType = p_type;

		AcpVerbMdList verb = new AcpVerbMdList(effectiveType,p_nameFilter,p_maxItems,p_startItemName);
		sendServerObject(verb);

		// parse the response
		AcpVerbMdListResponse resp = (AcpVerbMdListResponse)verb.getResponseObj();
		items = resp.getNames();

		// if the requested type is an Event, the adapter is not CDC and the exposeEventStreamMetadata
		// property is set, return a single name ('eventStream')
		if (p_type.equalsIgnoreCase("event") && !this.isOfGenre("cdc") && m_mc != null && ((CoreManagedConFactory)m_mc.getManagedConFactory()).getExposeEventStreamMetadataBoolean()) {
			// An empty server list stays empty; a non-empty one collapses to the single name
			// "eventStream".
			if (items.length > 0)
				items = new String[]{"eventStream"};
		}
		 
		m_attuLogger.logDebug(this, "getMetadataList(): Exit.");
		return items;
	}

	/**
	 * Goes to the event connection when one was given, else to the managed connection, the same
	 * routing as the AcpBase overload.
	 */
	protected void sendServerObject(AcpVerbMdList verb) throws ResourceException{
		if (m_eventCon != null)
			m_eventCon.getServer().sendObject(verb);
		else
			m_mc.getServer().sendObject(verb);
	}

	/**
	 * Retrieve resource metadata
	 * @param	p_names	the names of the metadata items to retrieve
	 * @return	the metadata
	 * @throws ResourceException thrown in case of an error
	 */
	public CoreResourceMd[] getResourcesMd(String[] p_names) throws ResourceException  {
		CoreResourceMd [] mds = null;
		m_attuLogger.logDebug(this, "getResourcesMd(): Enter.");
		// Type 0 with null names is sent as one empty name by getItemsMd.
		CoreDom dom[] = getItemsMd(0,p_names);
		mds = new CoreResourceMd[dom.length];
		// Throws ArrayStoreException if any returned item is not a CoreResourceMd.
		System.arraycopy(dom, 0, mds, 0, dom.length);
		m_attuLogger.logDebug(this, "getResourcesMd(): Exit.");
		return mds;
	}
		
	/**
	 * Retrieve adapter metadata
	 * @param	p_names	the names of the metadata items to retrieve
	 * @return	the metadata
	 * @throws ResourceException thrown in case of an error
	 */
	public CoreResourceMd[] getAdaptersMd(String[] p_names) throws ResourceException  {
		m_attuLogger.logDebug(this, "getAdaptersMd(): Enter.");
		AcpVerbResource mds[] = null;
		// Same request as getResourcesMd; each item must be an AcpVerbResource.
		CoreDom dom[] = getItemsMd(0,p_names);
		mds = new AcpVerbResource[dom.length];
		for (int i=0;i<dom.length;i++)
			mds[i] = (AcpVerbResource)dom[i];
		m_attuLogger.logDebug(this, "getAdaptersMd(): Exit.");
		return mds;
	}

	/**
	 * Retrieve interaction metadata
	 * @param	p_names	the names of the metadata items to retrieve
	 * @return	the metadata
	 * @throws ResourceException thrown in case of an error
	 */
	public CoreInteractionMd[] getInteractionsMd(String[] p_names,int p_type) throws ResourceException {
		m_attuLogger.logDebug(this, "getInteractionsMd(): Enter.");
		AcpVerbInteraction mds[] = null;
		CoreDom dom[] = getItemsMd(p_type,p_names);
		mds = new AcpVerbInteraction[dom.length];
		for (int i=0;i<dom.length;i++)
			mds[i] = (AcpVerbInteraction)dom[i];
		m_attuLogger.logDebug(this, "getInteractionsMd(): Exit.");
		return mds;
	}
		
	/**
	 * Retrieve record metadata
	 * @param	p_names	the names of the metadata items to retrieve, null for the entire schema
	 * @return	the metadata
	 * @throws ResourceException thrown in case of an error
	 */
	public CoreRecordMd[] getRecordsMd(String[] p_names,Vector p_enums) throws ResourceException {
		CoreDom schemaDom;
		m_attuLogger.logDebug(this, "getRecordsMd(): Enter. Get by names");
		// Null names fetch the whole schema (type 4); otherwise type 1 is requested by name. Only
		// the first returned item is used.
		if (p_names == null) {
			// get the entire schema
			schemaDom = getItemsMd(MD_SCHEMA,null)[0];
		}
		else
			schemaDom = getItemsMd(1,p_names)[0];
		CoreRecordMd[] mds = getRecordsMd(schemaDom.getDom(),p_enums);
		m_attuLogger.logDebug(this, "getRecordsMd(): Exit.");
		return mds;
	}
	
	/**
	 * Retrieve and parse record metadata from schema DOM
	 * @param	p_schemaEl	the schema element
	 * @param	p_enums	the name enumerations, populated by this method
	 * @return	the metadata
	 * @throws ResourceException
	 */
	public CoreRecordMd[] getRecordsMd(Element p_schemaEl,Vector p_enums) throws ResourceException {
		// getElementsByTagName searches all descendants, so nested records are included too.
		NodeList recElems = p_schemaEl.getElementsByTagName("record");
		NodeList varRecElems = p_schemaEl.getElementsByTagName("variant");
		int regularLength = recElems.getLength();
		int variantLength = varRecElems.getLength();
		// Regular records come first, then variants. Example: 3 records and 2 variants give length
		// 5, with variants at indexes 3 and 4.
		CoreRecordMd[] mds = new CoreRecordMd[regularLength + variantLength];
		for (int i=0; i<recElems.getLength(); i++) {
			mds[i] = getEmptyRecordMd((Element)recElems.item(i), m_attuLogger);
		}
		for (int i=0; i<varRecElems.getLength(); i++) {
			mds[regularLength + i] = getEmptyRecordMd((Element)varRecElems.item(i), m_attuLogger);
			mds[regularLength + i].setVariantRecord();//marks the variant record
		}
		// get the enumerations
		NodeList enumElems = p_schemaEl.getElementsByTagName("enumeration");
		// Appends to p_enums without clearing it, so the caller's existing entries stay ahead.
		p_enums.ensureCapacity(enumElems.getLength());
		for (int i=0; i<enumElems.getLength(); i++) {
			p_enums.add(getEmptyEnumMd((Element)enumElems.item(i), m_attuLogger));
		}
		return mds;
	}

	/**
	 * placeholder, returns null
	 * @param p_el
	 * @return a MetaData object parsed from the schema
	 */
	protected CoreRecordMd getEmptyRecordMd(Element p_el, CoreLogger attuLogger) throws ResourceException {
		return null; 
	}

	/**
	 * placeholder, returns null
	 * @param p_el
	 * @return an Enumeration object parsed from the schema
	 */
	protected CoreEnumMd getEmptyEnumMd(Element p_el, CoreLogger attuLogger) throws ResourceException {
		return null; 
	}

	/**
	 * Retrieve schema metadata, regular schema, NOT W3C schema
	 * @return	the schema
	 * @throws ResourceException thrown in case of an error
	 */
	public CoreDom getSchema() throws ResourceException {
		m_attuLogger.logDebug(this, "getSchema(): Enter.");
		CoreDom schema;
		schema = getItemsMd(MD_SCHEMA,null)[0];
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, "getSchema(): Exit. schema = " + schema);
		return schema;
	}
	
	/**
	 * Retrieve W3C schema metadata
	 * @return	the schema
	 * @throws ResourceException thrown in case of an error
	 */
	public CoreDom getW3cSchema() throws ResourceException {
		m_attuLogger.logDebug(this, "getW3cSchema(): Enter.");
		CoreDom schema;

		// get the entire schema in W3C schema form
		schema = getItemsMd(MD_W3C_SCHEMA,null)[0];
		m_attuLogger.logDebug(this, "getW3cSchema(): Exit.");
		return schema;
	}
	
	protected CoreDom[] getItemsMd(int p_type,String[] p_names) throws ResourceException {
		CoreDom[] items = null;
		m_attuLogger.logDebug(this, "getItemsMd(): Enter.");
		// For types 0, 4 and 5, null names become a single empty name. Other types pass null
		// through.
		if ((p_names == null) && ((p_type == 0) || (p_type == MD_SCHEMA) || (p_type == MD_W3C_SCHEMA)))
			p_names = new String[]{""};

		AcpVerbMd verb = new AcpVerbMd(p_type,p_names);
		sendServerObject(verb);
		
		// parse the response
		AcpVerbMdResponse resp = (AcpVerbMdResponse)verb.getResponseObj();
		items = resp.getMdItems();
		m_attuLogger.logDebug(this, "getItemsMd(): Exit.");
		return items;
	}

	
	private boolean checkCdcOneInteractionRequest(String[] p_names){
		// True only for exactly one name that ends in "Stream" and is longer than it.
		// "OrdersStream" gives true; "Stream" gives false.
		if (p_names != null && p_names.length == 1 && p_names[0].length() > CDCStreamSuffix.length() && p_names[0].substring(p_names[0].length() - CDCStreamSuffix.length()).equals(CoreConnectionMd.CDCStreamSuffix)) 
			return true;
		else
			return false;
	}
	
	protected Element getMetadataItemElement(String p_type,String[] p_names) throws ResourceException	{
		Element itemsEl;
		String[] oldDomNames = null;
		String[] oldDomTypes = null;
		String eventHostSchema = null;
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this, "getMetadataItemElement(): Enter. type = " + p_type + ", names = " + p_names );
		
		if (p_type == null)
			throw new ResourceAdapterInternalException(ErrorMessage.getErrorMessage("JCA0069E","null","ConnectionMd::getMetadataItemElement"));

		// machineMap and wsil skip ping and the genre logic, and both use m_mc.
		if (p_type.equalsIgnoreCase("machineMap"))
			return getMachineMap(p_names);
		
		if (p_type.equalsIgnoreCase("wsil"))
			return getMachineWSIL(p_names);

		ping();//give a chance for a lazy activation

		// Applies only on a managed connection with exposeEventStreamMetadata set; event
		// connections skip this block.
		if (m_mc != null && ((CoreManagedConFactory)m_mc.getManagedConFactory()).getExposeEventStreamMetadataBoolean()) {
			if (p_type.equalsIgnoreCase("event")) {
				// return static metadata since there is no backend impact
				String response;
				// Built locally with no server request. p_names[0] is the interaction name; a CDC
				// adapter gets input "OrdersStream" for "Orders".
				if(isOfGenre("cdc"))
					response = "<getMetadataItemResponse>\n" +
							"<interaction name=\"" + p_names[0] + "\" description=\"\" mode=\"async-send\" input=\"" + p_names[0] + CDCStreamSuffix + "\" output=\"\"/>\n" +
							"</getMetadataItemResponse>";
				else
					response = "<getMetadataItemResponse>\n" +
							"<interaction name=\"" + p_names[0] + "\" description=\"\" mode=\"async-send\" input=\"" + p_names[0] + "\" output=\"\"/>\n" +
							"</getMetadataItemResponse>";
				return AcpHelpers.parse(new InputSource(new StringReader(response))).getDocumentElement();
			}
			// m_adapterWSILGenre was set by the ping just above.
			if (p_type.equalsIgnoreCase("w3cSchema") && m_adapterWSILGenre.equals("queue")) {
				//for CDC, just ask for this event. otherwise - ask for all enabled events and if there is an event with this name, use it.
				if(!isOfGenre("cdc")){
					// Lists all events, with no filter, start name or item limit.
					AcpVerbMdList verb = new AcpVerbMdList("event",null,0,null);
					sendServerObject(verb);
					String[] events = ((AcpVerbMdListResponse)verb.getResponseObj()).getNames();
					int i = 0;
					// Case-insensitive search for the requested name among existing events.
					while ( i < events.length && !events[i].equalsIgnoreCase(p_names[0]))
						i++;
					// When the name is not an existing event, every event's "input" attribute
					// becomes a choice under a new host element of that name.
					if ( i >= events.length){
						AcpVerbMd eventsVerb = new AcpVerbMd("event",events);
						sendServerObject(eventsVerb);
						AcpVerbMdResponse resp = (AcpVerbMdResponse)eventsVerb.getResponseObj();
						Element el = resp.getDom();
						Element[] elems = AcpHelpers.getChildElements(el);
						oldDomNames = new String[elems.length];
						for(int j=0; j<elems.length; j++)
							oldDomNames[j] = elems[j].getAttribute("input");
					}
					else 
						m_attuLogger.logDebug(this, "getMetadataItemElement():  '" + p_names[0] + "' event found in the adapter.");
					// If the event was found, oldDomNames stays null, so no host element is added,
					// but p_names is still cleared and the whole W3C schema is requested.
					oldDomTypes = oldDomNames;
					eventHostSchema = p_names[0];
					p_names = null;
				}
				else if (checkCdcOneInteractionRequest(p_names)){
					//if this is a CDC stream suffix, get the relevant schema's too
					oldDomNames = new String[1];
					oldDomTypes = new String[1];
					// Example: "OrdersStream" gives element "Orders" of type "OrdersOut".
					oldDomNames[0] = p_names[0].substring(0,p_names[0].length() - CDCStreamSuffix.length());
					oldDomTypes[0] = oldDomNames[0] + "Out";
					eventHostSchema = p_names[0];
					p_names = null;
				}
			}
		}
		
		//if no names were specified, request ''
		if (p_names == null && (p_type.equalsIgnoreCase("adapter") || p_type.equalsIgnoreCase("schema")|| p_type.equalsIgnoreCase("w3cSchema"))) {
			p_names = new String[1];
			p_names[0] = "";
		}
		
		AcpVerbMd verb = new AcpVerbMd(p_type,p_names);
		sendServerObject(verb);

		if (m_eventCon != null){
			// parse the response
			AcpVerbMdResponse mdresp = (AcpVerbMdResponse)verb.getResponseObj();
			itemsEl = mdresp.getDom();
		}
		else {
			AcpVerbMdResponse mdresp = (AcpVerbMdResponse)verb.getResponseObj();
			itemsEl = mdresp.getDom();
		}
		
		// Runs only when old event names were collected above.
		if (oldDomNames != null && oldDomNames.length > 0){ //this is for the W3C schema for an old event
			updateOldDom(itemsEl,oldDomNames, oldDomTypes, eventHostSchema);
			if (m_attuLogger.canLogDebug()){
				String str = new CoreDOMWriter(false).toXMLString(itemsEl);
				m_attuLogger.logDebug(this, "getMetadataItemElement(): event schema:" + str);
			}
		}
		
		m_attuLogger.logDebug(this, "getMetadataItemElement(): Exit.");
		return itemsEl;
	}

	
	private void updateOldDom(Element p_dom, String []p_oldNames, String []p_oldTypes, String p_eventHostSchema) throws ResourceException { 
		// Searches the whole owner document, not just p_dom, and uses the first element named
		// "schema" in any namespace. p_oldTypes must be at least as long as p_oldNames.
		Document rootDoc = p_dom.getOwnerDocument();
		NodeList schemaList = rootDoc.getElementsByTagNameNS("*", "schema");
		Node currNode = schemaList.item(0);
		// Created without a namespace, with the literal "xsd:" prefix in the name.
		Element child = rootDoc.createElement("xsd:element");
		child.setAttribute("name", p_eventHostSchema);
		// Example: host "Orders" gets element type "OrdersDescription", defined by the complexType
		// added next.
		child.setAttribute("type", p_eventHostSchema + "Description");
		currNode.appendChild(child);
		child = rootDoc.createElement("xsd:complexType"); 
		child.setAttribute("name", p_eventHostSchema + "Description");
		
		currNode.appendChild(child); 
		currNode = child;
		// Several names go into an unbounded choice; a single name becomes one element repeated
		// one or more times.
		if(p_oldNames.length > 1) {
			child = rootDoc.createElement("xsd:choice");
			child.setAttribute("minOccurs", "1");
			child.setAttribute("maxOccurs", "unbounded");
			currNode.appendChild(child); 
			currNode = child;
			for (int i=0; i<p_oldNames.length; i++) {
				child = rootDoc.createElement("xsd:element");
				child.setAttribute("name", p_oldNames[i]);
				child.setAttribute("type", p_oldTypes[i]);
				currNode.appendChild(child);
			}
		}
		else {
			child = rootDoc.createElement("xsd:sequence");
			currNode.appendChild(child); 
			currNode = child;
			child = rootDoc.createElement("xsd:element");
			child.setAttribute("name", p_oldNames[0]);
			child.setAttribute("type", p_oldTypes[0]);
			child.setAttribute("minOccurs", "1");
			child.setAttribute("maxOccurs", "unbounded");
			currNode.appendChild(child);
		}
	}

	protected void sendServerObject(AcpBase o) throws ResourceException {
		if (m_eventCon != null)
			m_eventCon.getServer().sendObject(o);
		else
			m_mc.getServer().sendObject(o);
	}

	/**
	 * p_names holds optional patterns: [0] genre, [1] type, [2] adapter name, [3] description, [4]
	 * disable. A null array, a short array, or a null or empty entry disables that filter.
	 */
	protected Element getMachineMap(String[] p_names) throws ResourceException {
		// the adapter's server connection and the acadmin workspace connection
		AcpServer acadminConnection,conn;
		// Always uses m_mc, even on an instance built for an event connection.
		conn = m_mc.getServer();

		// get the admin daemon name and the adapter version
		AcpVerbPing ping = new AcpVerbPing();
		conn.sendObject(ping);
		AcpVerbPingResponse pingResp = (AcpVerbPingResponse)ping.getResponseObj();
		// The ping's auxiliary info names the admin daemon.
		String adminDaemon = pingResp.getAuxiliaryInfo();
		String machineOS = pingResp.getOperatingSystem();
		String adapterVersion = pingResp.getAdapterVersion();

		// get a connection to the acadmin workspace
		acadminConnection = m_mc.cloneConnection("acadmin", "acadmin");

		// get the info via a simple Exec verb
		// send a get daemon command
		CoreManagedConFactory mcf = m_mc.getManagedConnectionFactory();
		Document doc = AcpHelpers.newDomDocument();
		Element inputEl = doc.createElement("input");
		doc.appendChild(inputEl);
		Element machEl = doc.createElement("machine");
		inputEl.appendChild(machEl);
		Element daemonsEl = doc.createElement("daemons");
		machEl.appendChild(daemonsEl);
		Element daemonEl = doc.createElement("daemon");
		daemonEl.setAttribute("action","get");
		daemonEl.setAttribute("name",adminDaemon);
		daemonsEl.appendChild(daemonEl);
		AcpVerbExecute verb = new AcpVerbExecute("admin",InteractionSpec.SYNC_SEND_RECEIVE,mcf.getConnectTimeoutInt(),doc.getDocumentElement());
		try {
			// The cloned connection is closed before rethrowing, so a failed first request leaves
			// it open no longer.
			acadminConnection.sendObject(verb);
		} catch (ResourceException e) {
			acadminConnection.close();
			throw e;
		}

		// parse the response
		AcpVerbExecResponse rec_resp = (AcpVerbExecResponse)verb.getResponseObj();
		Element const_appl_el = rec_resp.getRecordDom();

		// now get all the workspaces
		// build the machine map
		doc = AcpHelpers.newDomDocument();
		// create the machine element here (so we can use it sooner)
		machEl = doc.createElement("machine");
		// The machine element is created first so workspaces can be appended as they are found.
		machEl.setAttribute("address",mcf.getServerName());
		machEl.setAttribute("port",new Integer(conn.getServerPort()).toString());
		machEl.setAttribute("version",adapterVersion);
		machEl.setAttribute("operatingSystem",machineOS);
		machEl.setAttribute("daemonName",adminDaemon);
		doc.appendChild(machEl);
		Element wsEl;
		String disable,desc,wsName,binding;
		NodeList workspacesNl;
		// Any failure inside the loop ends it. The map keeps the workspaces built so far, and the
		// clone is still closed below.
		try {
			workspacesNl = const_appl_el.getElementsByTagName("workspace");
			for (int i=0;i<workspacesNl.getLength();i++) {
				// get the "disable" value
				wsEl = (Element)workspacesNl.item(i);
				wsName = wsEl.getAttribute("name");
				disable = wsEl.getAttribute("disable");
				// A missing or non-"true" disable attribute is normalized to "false", and filter
				// [4] matches against that value.
				if ((disable == null) || (!disable.equals("true")))
					disable = "false";
				desc = wsEl.getAttribute("description");
				if (desc == null)
					desc = "";
				// avoid workspace if description doesn't match
				if ((p_names != null) && (p_names.length >= 4) && p_names[3] != null && (!p_names[3].equals("")) &&
						!CorePattern.matches(p_names[3],desc))
					continue;
				// avoid workspace if the disable value doesn't match
				if ((p_names != null) && (p_names.length >= 5) && p_names[4] != null && (!p_names[4].equals("")) &&
						!CorePattern.matches(p_names[4],disable))
					continue;
				
				binding = wsEl.getAttribute("binding");
				// A workspace with no binding uses "NAV".
				if ((binding == null) || (binding.equals("")))
					binding = "NAV";
				
				// send a get binding command
				Document bindDoc = AcpHelpers.newDomDocument();
				inputEl = bindDoc.createElement("input");
				Element bindMachEl = bindDoc.createElement("machine");
				inputEl.appendChild(bindMachEl);
				daemonsEl = bindDoc.createElement("bindings");
				bindMachEl.appendChild(daemonsEl);
				daemonEl = bindDoc.createElement("binding");
				daemonEl.setAttribute("name",binding);
				daemonEl.setAttribute("action","get");
				daemonsEl.appendChild(daemonEl);
				verb = new AcpVerbExecute("admin",InteractionSpec.SYNC_SEND_RECEIVE,mcf.getConnectTimeoutInt(),inputEl);
				acadminConnection.sendObject(verb);

				// parse the response
				rec_resp = (AcpVerbExecResponse)verb.getResponseObj();
				const_appl_el = rec_resp.getRecordDom();
				NodeList adaptersNl = const_appl_el.getElementsByTagName("adapter");

				// ignore empty workspaces
				if (adaptersNl.getLength() == 0)
					continue;

				// The workspace element is created at its first matching adapter, so workspaces
				// without one are left out.
				boolean wsEleCreated = false;
				wsEl = null;
				for (int j=0; (j<adaptersNl.getLength()); j++) {
					Element adpEl = (Element)adaptersNl.item(j);
					String type = adpEl.getAttribute("type");
					String genre = getWSILAdapterGenre(type);
					String name = adpEl.getAttribute("name");
					if ((p_names == null) || (p_names.length < 1) || (p_names[0] == null) || (p_names[0].equals("")) ||
							CorePattern.matches(p_names[0],genre)) { 
						// adapter genre is ok
					}
					else {
						continue;
					}
					if ((p_names == null) || (p_names.length < 2) || (p_names[1] == null) || (p_names[1].equals("")) ||
							CorePattern.matches(p_names[1],type)) { 
						// adapter type is ok
					}
					else {
						continue;
					}
					if ((p_names == null) || (p_names.length < 3) || (p_names[2] == null) || (p_names[2].equals("")) ||
							CorePattern.matches(p_names[2],name)) { 
						// adapter name is ok
					}
					else {
						continue;
					}
					
					if (!wsEleCreated) {
						// create the workspace element
						wsEl = doc.createElement("workspace");
						wsEl.setAttribute("name",wsName);
						wsEl.setAttribute("description",desc);
						wsEl.setAttribute("disabled",disable);
						machEl.appendChild(wsEl);
						wsEleCreated = true;
					}

					Element resEl = doc.createElement("adapter");
					resEl.setAttribute("name",name);
					resEl.setAttribute("type",type);
					resEl.setAttribute("genre",genre);
					String transactionType = adpEl.getAttribute("transactionType");
					// transactionType is copied only when non-empty.
					if (transactionType != null && !transactionType.equals("")) 
						resEl.setAttribute("transactionType",transactionType);
					wsEl.appendChild(resEl);
				}
			}
		} catch (Exception e) {
			// the map keeps whatever was collected so far
		}

		acadminConnection.close();
		return machEl;
		}

	/**
	 * Same filters as getMachineMap, with [4] matched against the enabled value and [5] against
	 * the workspace name.
	 */
	protected Element getMachineWSIL(String[] p_names) throws ResourceException {
		// the adapter's server connection and the acadmin workspace connection
		AcpServer acadminConnection,conn;
		conn = m_mc.getServer();
		String port=new Integer(conn.getServerPort()).toString();

		// get the admin daemon name
		AcpVerbPing ping = new AcpVerbPing();
		conn.sendObject(ping);

		AcpVerbPingResponse pingResp = (AcpVerbPingResponse)ping.getResponseObj();
		String adminDaemon = pingResp.getAuxiliaryInfo();

		// get a connection to the acadmin workspace
		acadminConnection = m_mc.cloneConnection("acadmin", "acadmin");

		// get the info via a simple Exec verb
		// send a get daemon command
		CoreManagedConFactory mcf = m_mc.getManagedConnectionFactory();
		Document doc = AcpHelpers.newDomDocument();
		Element inputEl = doc.createElement("input");
		doc.appendChild(inputEl);
		Element machEl = doc.createElement("machine");
		inputEl.appendChild(machEl);
		Element daemonsEl = doc.createElement("daemons");
		machEl.appendChild(daemonsEl);
		Element daemonEl = doc.createElement("daemon");
		daemonEl.setAttribute("action","get");
		daemonEl.setAttribute("name",adminDaemon);
		daemonsEl.appendChild(daemonEl);
		AcpVerbExecute verb = new AcpVerbExecute("admin",InteractionSpec.SYNC_SEND_RECEIVE,mcf.getConnectTimeoutInt(),doc.getDocumentElement());
		acadminConnection.sendObject(verb);

		
		// parse the response
		AcpVerbExecResponse rec_resp = (AcpVerbExecResponse)verb.getResponseObj();
		Element const_appl_el = rec_resp.getRecordDom();

		Document wsilDoc = AcpHelpers.newDomDocument();
		
		// represent the inspection node
		Element inspectionElem = wsilDoc.createElement("inspection");
		// Declares the default namespace and the wsilacx prefix on the root element.
		inspectionElem.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns", "http://schemas.xmlsoap.org/ws/2001/10/inspection/");
		inspectionElem.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:wsilacx", "http://schemas.vendor.example/ais/wsilacx/");
		wsilDoc.appendChild(inspectionElem);
		
		// add the machine abstract (host:port)
		Element absElem = wsilDoc.createElement("abstract");
		Node n = wsilDoc.createTextNode("Integration services available for " + acadminConnection.getServerName() + ":" + port);
        absElem.appendChild(n);
        inspectionElem.appendChild(absElem);
		
		// now get all the workspaces in the machine
		Element wsEl,serviceEl,descriptionEl,referenceElem,nameElem,awsilAdapterElem;
		String strEnableAdaptersSettings, desc, binding;
		NodeList workspacesNl;
		NodeList wsName_adapterNl = null;
		// adapter lists already retrieved, by binding name
		HashMap bindingAdaptersNl = new HashMap();

		workspacesNl = const_appl_el.getElementsByTagName("workspace");
		
		for (int i=0; i<workspacesNl.getLength(); i++) {
			wsEl = (Element)workspacesNl.item(i);
			// The system workspaces ACURLSVC and ACADMIN are skipped by exact, case-sensitive
			// name.
			String strWorkspaceName = wsEl.getAttribute("name");
			// skip the system workspaces
			if (strWorkspaceName.equals("ACURLSVC") || strWorkspaceName.equals("ACADMIN"))
				continue;

			// get the "disable" value and turn it into an "enabled" value
			strEnableAdaptersSettings = wsEl.getAttribute("disable");
			// Inverts disable: "true" gives enabled "false"; anything else gives "true".
			if ((strEnableAdaptersSettings != null) && (strEnableAdaptersSettings.equals("true")))
				strEnableAdaptersSettings = "false";
			else
				strEnableAdaptersSettings = "true";
				
			desc = wsEl.getAttribute("description");
			if (desc == null)
				desc = "";
			
			// get the enable adapters filter
			if ( ( (p_names == null || p_names.length < 5) || (p_names[4] == null || p_names[4].equals("")) ||
						CorePattern.matches(p_names[4], strEnableAdaptersSettings) ) && 
						//description filter
						( (p_names == null || p_names.length < 4) || (p_names[3] == null || p_names[3].equals("")) ||
						CorePattern.matches(p_names[3],desc) ) &&  
						//workspace name filter
						( (p_names == null || p_names.length < 6) || (p_names[5] == null || p_names[5].equals("")) ||
						CorePattern.matches(p_names[5],strWorkspaceName) ) ) {
					
				binding = wsEl.getAttribute("binding");
				if ((binding == null) || (binding.equals("")))
					binding = "NAV";
			
				// Adapter lists are cached by binding, so workspaces sharing a binding cost one
				// request.
				wsName_adapterNl = (NodeList) bindingAdaptersNl.get(binding);
            
				if (wsName_adapterNl == null) {
					// send a get binding command
					doc = AcpHelpers.newDomDocument();
					inputEl = doc.createElement("input");
					machEl = doc.createElement("machine");
					inputEl.appendChild(machEl);
					daemonsEl = doc.createElement("bindings");
					machEl.appendChild(daemonsEl);
					daemonEl = doc.createElement("binding");
					daemonEl.setAttribute("name",binding);
					daemonEl.setAttribute("action","get");
					daemonsEl.appendChild(daemonEl);
			
					try {
						verb = new AcpVerbExecute("admin",InteractionSpec.SYNC_SEND_RECEIVE,mcf.getConnectTimeoutInt(),inputEl);
						acadminConnection.sendObject(verb);
						rec_resp = (AcpVerbExecResponse)verb.getResponseObj();
						wsName_adapterNl = rec_resp.getRecordDom().getElementsByTagName("adapter");
						bindingAdaptersNl.put(binding, wsName_adapterNl);
					}
					catch (Exception e) {
						// A failed binding request skips only this workspace. Nothing is cached,
						// so the next workspace with that binding retries.
						m_attuLogger.logError(this, "wsil error:", e);
						continue;
					}
				}
				
				// represent the service node which references this workspace's wsil document
				serviceEl = wsilDoc.createElement("service");
				
				nameElem = wsilDoc.createElement("name");
				nameElem.appendChild(wsilDoc.createTextNode(strWorkspaceName));
				serviceEl.appendChild(nameElem);
				
				//add an abstract element for descritpion (if description is not empty)
				if (desc != null && !desc.equals("")){
					Element descAbstract = wsilDoc.createElement("abstract");
					serviceEl.appendChild(descAbstract);
					descAbstract.appendChild(wsilDoc.createTextNode(desc));
				}
				
				//represent a description node
				descriptionEl = wsilDoc.createElement("description");
				descriptionEl.setAttribute("referencedNamespace", "http://schemas.vendor.example/wsil-acx/");
				descriptionEl.setAttribute("location", "acx://" + acadminConnection.getServerName() + ":" + port + "/" + strWorkspaceName);
				serviceEl.appendChild(descriptionEl);
				
				
				referenceElem = wsilDoc.createElementNS("http://schemas.vendor.example/ais/wsilacx/","wsilacx:reference");
				referenceElem.setAttribute("enabled", strEnableAdaptersSettings);
				descriptionEl.appendChild(referenceElem);
									
				
				int k = 0;
				boolean wsEleCreated = false;
				String adapterType = null;
				while (k < wsName_adapterNl.getLength()) {
					Element adpEl = (Element)wsName_adapterNl.item(k);
					adapterType = adpEl.getAttribute("type");
					String genre = getWSILAdapterGenre(adapterType);
					String name = adpEl.getAttribute("name");
				
					// check that all the filters match - if not skip this adapter
					if ((p_names == null) || (p_names.length < 1) || (p_names[0] == null) || (p_names[0].equals("")) ||
							CorePattern.matches(p_names[0],genre)) { 
						// adapter genre is ok
					}
					else {
						k++;
						continue;
					}
					if ((p_names == null) || (p_names.length < 2) || (p_names[1] == null) || (p_names[1].equals("")) ||
							CorePattern.matches(p_names[1],adapterType)) { 
						// adapter type is ok
					}
					else {
						k++;
						continue;
					}
					if ((p_names == null) || (p_names.length < 3) || (p_names[2] == null) || (p_names[2].equals("")) ||
							CorePattern.matches(p_names[2],name)) { 
						// adapter name is ok
					}
					else {
						k++;
						continue;
					}
				
					// Set only after all three adapter filters pass.
					wsEleCreated = true;
            
					//add all the adapters to the service element
					awsilAdapterElem = wsilDoc.createElementNS("http://schemas.vendor.example/ais/wsilacx/","wsilacx:adapter");
					awsilAdapterElem.setAttribute("name",name);
					awsilAdapterElem.setAttribute("type",adapterType);
					awsilAdapterElem.setAttribute("genre",genre);
	            
					String transactionType = adpEl.getAttribute("transactionType");
					if (transactionType != null && !transactionType.equals("")){
						awsilAdapterElem.setAttribute("transactionType",transactionType);
					}
					serviceEl.appendChild(awsilAdapterElem);
					k++;
					
					
				}// end while loop
				
				// the service is listed only if at least one adapter matched
				if (wsEleCreated){
					inspectionElem.appendChild(serviceEl);
					wsEleCreated = false;
				}
			
			}
		}

		acadminConnection.close();	
		return inspectionElem;
	}


	/**
	 * Sends at most one ping per instance once the genre array is non-null, and sets all four
	 * fields together.
	 */
	private void ping () throws ResourceException {
		
		// give a chance for a lazy activation
		if (m_adapterGenreArray != null)
			return;

		AcpVerbPing verb = new AcpVerbPing();
		sendServerObject(verb);

		// parse the response
		AcpVerbPingResponse resp = (AcpVerbPingResponse)verb.getResponseObj();
		m_adapterGenreArray = resp.getGenreArray();
		m_adapterType = resp.getAdapterType();
		m_adapterTranLevel = resp.getTransactionLevel();
		m_adapterWSILGenre = getWSILAdapterGenre(m_adapterType);

	}
	
	/**
	 * Suffix checks are case-sensitive, and the type must be longer than the suffix. "OrdersQueue"
	 * gives queue, "MyGW" gives gateway, and "Queue" alone gives service.
	 */
	private String getWSILAdapterGenre (String adapterType) {
		String wsilGenre;
		int l = adapterType.length();

		if (l > 5  && adapterType.substring(l-5,l).equals("Queue"))
			wsilGenre = "queue";
		else if (l > 2  &&  adapterType.substring(l-2,l).equals("GW"))
			wsilGenre = "gateway";
		// databaseevents adapter doesn't have 'Queue' in its type
		else if (adapterType.equalsIgnoreCase("DATABASEEVENTS"))
			wsilGenre = "queue";
		//not "queue" and not "*gw" => it's a service
		else
			wsilGenre = "service";

		return wsilGenre;
		
	}

	/**
	 * Exact, case-sensitive match. m_adapterGenreArray must already be filled by ping().
	 */
	public boolean isOfGenre(String p_genre) {
		for (int i = 0; i < m_adapterGenreArray.length; i++)
			if (m_adapterGenreArray[i].equals(p_genre))
				return true;
		return false;
	}

	public String getAdapterGenre() throws ResourceException{
		// Pings first, so this works before any other metadata call.
		ping();
		return m_adapterWSILGenre;
	}

}
