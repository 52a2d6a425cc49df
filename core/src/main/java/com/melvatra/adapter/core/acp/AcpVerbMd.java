/*
 * Builds the getMetadataItem request element, which names a metadata type and the items wanted of
 * that type. The type is given either as a string or as an index into mdTypeToStr, and each
 * requested name becomes a child element. GetResponseTag returns the same tag that
 * AcpVerbMdResponse reports as its own.
 */
package com.melvatra.adapter.core.acp;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AcpVerbMd extends AcpBase
{
	private static final long notInUseSerialVersionUID = -3420272181925259674L;
	
	int m_intType = 0;
	String m_strType = null;
	String[] m_names;
	
	/**
	 * Index order matters because the int constructor's type is used as a position here: 0 is
	 * adapter and 5 is w3cSchema. The last entry does not appear in AcpVerbMdList's table.
	 */
	private static final String[] mdTypeToStr =
		{"adapter",
		 "record",
		 "interaction",
		 "event",
		 "schema",
		 "w3cSchema"};
	
	public AcpVerbMd(int type,
	                 String[] names)
	{
		m_intType = type;
		m_names = names;
	}
	
	public AcpVerbMd(String strType,
    		         String[] names)
	{
		m_strType = strType;
		m_names = names;
	}
	
	protected static String GetTagName()
	{
		return "getMetadataItem";
	}

	protected String getTagName()
	{
		return GetTagName();
	}
	
	protected String GetResponseTag() {
		return "getMetadataItemResponse";
	}
	
	protected void EncodeMyself(Element el)
		throws ResourceAdapterInternalException
	{
		// The string constructor wins here because the int constructor leaves m_strType null, and
		// only then does the table lookup run.
		if (m_strType != null)
		{
			el.setAttribute("type", m_strType);
		}
		else
		{
			// Numeric type is mapped to its name
			AcpHelpers.SetAttr(el, "type", m_intType, mdTypeToStr);
		}
		el.setAttribute("notFoundException", "false");
		
		// DOM requires new children to be created by the document that owns el, or appending them
		// fails.
		Document doc = el.getOwnerDocument();
		
		// A null array adds no children. Otherwise each entry, in order, becomes one name element;
		// for example, {"A","B"} gives two name children holding A and B.
		if (m_names != null)
		{
			for (int i = 0; i < m_names.length; i++)
			{
				Element elName = doc.createElement("name");
				elName.appendChild(doc.createTextNode(m_names[i]));
				el.appendChild(elName);
			}
		}
	}
}
