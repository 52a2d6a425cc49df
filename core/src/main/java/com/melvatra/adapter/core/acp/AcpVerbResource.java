/*
 * Decodes an adapter metadata element into the values that CoreResourceMd exposes. Text attributes
 * for the transaction level and the authentication mechanism are mapped to integer codes through
 * two static tables. Absent optional values keep their field defaults. The time of decoding is
 * recorded as a timestamp.
 */
package com.melvatra.adapter.core.acp;

import com.melvatra.adapter.core.CoreResourceMd;

import java.util.GregorianCalendar;
import java.util.HashMap;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;

/* ACP adapter verb - adapter meta data */
public class AcpVerbResource extends AcpBase implements CoreResourceMd
{
	private static final long notInUseSerialVersionUID = -7323632287008480260L;

	/**
	 * These tables are filled once in the static block and are only read afterwards.
	 */
	private static HashMap trnLevelMap = new HashMap(3);
	private static HashMap authMechMap;
	
		
	static {
		// Transaction level map
		trnLevelMap.put("0PC", new Integer(0));
		trnLevelMap.put("1PC", new Integer(1));
		trnLevelMap.put("2PC", new Integer(2));
		
		// Authentication mechanism map
		authMechMap = new HashMap(2);
		// The codes are basic-password 0, kerbv5 1 and none 2.
		authMechMap.put("basic-password", new Integer(0));
		authMechMap.put("kerbv5", new Integer(1));
		authMechMap.put("none", new Integer(2));
	}
	
	private String m_name;		// adapter name
	private String m_descr;		// adapter description
	/**
	 * The defaults stand when the attribute is absent: transaction level 1 (1PC), authentication 0
	 * (basic-password) and max connections -1.
	 */
	private int m_transLevelSupp = 1;
	private int m_authMech = 0;
	private int m_maxActiveCon = -1;
	
	// Additional properties:
	private String m_adapterType;
	private String m_adapterOs;
	private String m_adapterVendor;
	private String m_adapterVersion;
	
	// Timestamp
	private GregorianCalendar m_ts;
		
	protected static String GetTagName()
	{
		return "adapter";
	}

	protected String getTagName()
	{
		return GetTagName();
	}
	
	public String getName()
	{
		return m_name;
	}
	
	/**
	 * The fixed 0 matches the adapter entry at index 0 of the metadata type tables.
	 */
	public int getType()
	{
		return 0;
	}
	
	public String getDescr()
	{
		return m_descr;
	}
	
	public int getTransLevelSupp()
	{
		return m_transLevelSupp;
	}
	
	public int getAuthMech()
	{
		return m_authMech;
	}
	
	public int getMaxActiveCon()
	{
		return m_maxActiveCon;
	}
	
	public String getAdapterOs()
	{
		return m_adapterOs;
	}	
	
	public String getAdapterType()
	{
		return m_adapterType;
	}
	
	public String getAdapterVersion()
	{
		return m_adapterVersion;
	}
	
	public String getAdapterVendor()
	{
		return m_adapterVendor;
	}
	
	public GregorianCalendar getTimestamp()
	{
		return m_ts;
	}
	
	protected void DecodeMyself(Element el)
		throws ResourceAdapterInternalException
	{
		// The name attribute is the only one extracted with the required flag set.
		m_name = AcpHelpers.ExtractAttr(el, "name", true);
		m_descr = AcpHelpers.ExtractAttr(el, "description", false);		
			
		// A null result leaves the default in place.
		Integer transLevel = AcpHelpers.ExtractAttrMap(el, "transactionLevelSupport", false, trnLevelMap);
		if (transLevel != null) {
			m_transLevelSupp = transLevel.intValue();	 
		}
		
		Integer authMech = AcpHelpers.ExtractAttrMap(el, "authenticationMechanism", false, authMechMap);
		if (authMech != null) {
			m_authMech = authMech.intValue();
		}
		
		Integer maxActiveCon = AcpHelpers.ExtractAttrInt(el, "maxActiveConnections", false);
		if (maxActiveCon != null) {
			m_maxActiveCon = maxActiveCon.intValue();
		}
		
		// Additional properties		
		m_adapterType = AcpHelpers.ExtractAttr(el, "type", false);		
		m_adapterOs = AcpHelpers.ExtractAttr(el, "operatingSystem", false);
		m_adapterVendor = AcpHelpers.ExtractAttr(el, "vendor", false);		
		m_adapterVersion = AcpHelpers.ExtractAttr(el, "version", false);
		
		// The timestamp records when decoding ran, in the default time zone, and not any value
		// from the element.
		m_ts = new GregorianCalendar();
	}
	
}
