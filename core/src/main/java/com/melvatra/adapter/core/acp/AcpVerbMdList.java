/*
 * Builds the getMetadataList request, which asks for the names of metadata items of one type,
 * optionally filtered by a name mask and paged by a maximum count and a starting item name. Its
 * response is decoded by AcpVerbMdListResponse, whose tag GetResponseTag reuses.
 */
package com.melvatra.adapter.core.acp;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;

/* ACP getMetadataList verb */
public class AcpVerbMdList extends AcpBase
{
	private static final long notInUseSerialVersionUID = -4911692022698267605L;
	
	int m_intType = 0;
	String m_strType = null;
	String m_mask;
	/**
	 * The default of -1 means no limit is sent. The two-argument constructors keep this default,
	 * and they also leave m_startItemName null.
	 */
	int m_maxResultItems = -1;
	String m_startItemName = null;
	
	/**
	 * There are only five types here, indexes 0 to 4, so an index that is valid for
	 * getMetadataItem's w3cSchema entry has no name in this table.
	 */
	private static final String[] mdTypeToStr =
		{"adapter",
		 "record",
		 "interaction",
		 "event",
		 "schema"};
		
	public AcpVerbMdList(int type, String mask, int maxResultItems, String startItemName) {
		m_intType = type;
		m_mask = mask;
		m_maxResultItems = maxResultItems;
		m_startItemName = startItemName;
	}
	
	public AcpVerbMdList(int type, String mask) {
		m_intType = type;
		m_mask = mask;
	}
	
	public AcpVerbMdList(String strType, String mask, int maxResultItems, String startItemName) {
		m_strType = strType;
		m_mask = mask;
		m_maxResultItems = maxResultItems;
		m_startItemName = startItemName;
	}
	
	public AcpVerbMdList(String strType, String mask) {
		m_strType = strType;
		m_mask = mask;
	}
	
	protected String GetResponseTag() {
		return AcpVerbMdListResponse.GetTagName();
	}
	
	protected static String GetTagName() {
		return "getMetadataList";
	}
	
	protected String getTagName() {
		return GetTagName();
	}
	
	protected void EncodeMyself(Element el)
		throws ResourceAdapterInternalException {
		if (m_strType != null) {
			// This verb capitalizes its attribute names as Type and Name, unlike getMetadataItem's
			// type attribute.
			el.setAttribute("Type", m_strType);
		} else {
			// Numeric type is mapped to its name
			AcpHelpers.SetAttr(el, "Type", m_intType, mdTypeToStr);
		}
		
		if (m_mask != null) {
			el.setAttribute("Name", m_mask);
		}
		
		// Only a positive count is written. Zero, or the -1 default, leaves maxResultItems off the
		// element.
		if (m_maxResultItems > 0) {
			AcpHelpers.SetAttr(el, "maxResultItems", m_maxResultItems);	
		}
		
		if (m_startItemName != null) {			
			el.setAttribute("startItemName", m_startItemName);
		}
	}
}
