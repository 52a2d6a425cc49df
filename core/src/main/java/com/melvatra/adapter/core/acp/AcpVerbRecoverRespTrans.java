/*
 * Decodes a transactionRecoverResponse element into an array of CoreXid values, one for each xid
 * element it contains. Each xid element is first decoded into a fresh AcpVerbXid, then converted
 * with AcpVerbXidToXid.
 */
package com.melvatra.adapter.core.acp;

import com.melvatra.adapter.core.CoreXid;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/* ACP transactionRecoverResponse verb
 * Response for recover command */
public class AcpVerbRecoverRespTrans extends AcpBase
{
	private static final long notInUseSerialVersionUID = 418972656554554703L;
	
	/**
	 * The array stays null until DecodeMyself runs. A response with no xid elements gives an empty
	 * array.
	 */
	CoreXid[] m_xids = null;
	
	public AcpVerbRecoverRespTrans() throws ResourceAdapterInternalException {
	}
	
	public CoreXid[] getXids() {
		return m_xids;
	}
	
	protected static String GetTagName() {
		return "transactionRecoverResponse";
	}
	
	protected void DecodeMyself(Element el)
		throws ResourceAdapterInternalException {
		// xid elements are matched at any depth under el, in document order.
		NodeList nl = el.getElementsByTagName("xid");
		int cnt = nl.getLength();
		
		m_xids = new CoreXid[cnt];
		
		for (int i = 0; i < cnt; i++) {
			Element xid = (Element)nl.item(i);
			
			AcpVerbXid acpXid = new AcpVerbXid();
			acpXid.Decode(xid);
			
			m_xids[i] = AcpVerbXid.AcpVerbXidToXid(acpXid);
		}
	}
}
