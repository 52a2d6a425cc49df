/*
 * Decodes an event metadata element into the CoreInteractionMd view: name, description,
 * interaction mode, input and output record names, plus a timestamp taken when decoding. The mode
 * text is looked up in the shared verbMap, which the static initializer fills once. A missing or
 * failed lookup leaves the default synchronous send-receive mode.
 */
package com.melvatra.adapter.core.acp;

import com.melvatra.adapter.core.CoreInteractionMd;
import com.melvatra.adapter.core.CoreInteractionSpec;

import java.util.GregorianCalendar;
import java.util.HashMap;

import javax.resource.cci.InteractionSpec;
import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;

public class AcpVerbEvent extends AcpBase implements CoreInteractionMd  {

	private static final long notInUseSerialVersionUID = 3367901880745052657L;
	/**
	 * Shared by every instance and filled only in the static block, mapping the four mode strings
	 * to interaction constants.
	 */
	private static HashMap verbMap = new HashMap(4);
	
 	private String m_name;
	private String m_descr;
	private int m_interactionVerb = InteractionSpec.SYNC_SEND_RECEIVE;
	private String m_inRecName;
	private String m_outRecName;
	private GregorianCalendar m_ts;
	
    public String getName()  { return m_name; }
    public int getType() {return 3;}
    public String getDescr(){ return m_descr;}
    public int getInteractionMode() {return m_interactionVerb;}
    public String getInRecName() {return m_inRecName;}
    public String getOutRecName() {return m_outRecName;}
    static protected String GetTagName() { return "event"; };
    protected String getTagName() { return GetTagName(); }
    public GregorianCalendar getTimestamp() {return m_ts;}

	protected void DecodeMyself(Element tag) throws ResourceAdapterInternalException
	{
		Integer i = null;

		m_name = AcpHelpers.ExtractAttr(tag, "name", true);
		m_descr = AcpHelpers.ExtractAttr(tag, "description", false);
		// Any exception from the mode lookup is dropped so the event still decodes;
		// AcpVerbInteraction lets the same failure propagate.
		try {
			 i = AcpHelpers.ExtractAttrMap(tag, "mode", false, verbMap);
		} catch ( Exception e ) {
		}
		if (i != null) m_interactionVerb = i.intValue();
		m_inRecName = AcpHelpers.ExtractAttr(tag, "input", false);
		m_outRecName = AcpHelpers.ExtractAttr(tag, "output", false);
		
		// The timestamp is the local time of decoding, not a value read from the element.
		m_ts = new GregorianCalendar();
	}

	static {
		 verbMap.put("sync-send-receive", new Integer(InteractionSpec.SYNC_SEND_RECEIVE) ); 
		 verbMap.put("sync-send", new Integer(InteractionSpec.SYNC_SEND) ); 
		 verbMap.put("sync-receive", new Integer(InteractionSpec.SYNC_RECEIVE) ); 
		 verbMap.put("async-send", new Integer(CoreInteractionSpec.ASYNC_SEND) ); 
	 }

}
