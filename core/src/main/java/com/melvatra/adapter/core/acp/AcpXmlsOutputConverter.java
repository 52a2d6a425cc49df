package com.melvatra.adapter.core.acp;

import com.melvatra.adapter.core.CoreLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/** This class implements an xml stream based xml document builder. It allows the user to use
 * the XML as a performance optimized medium 
 */
public class AcpXmlsOutputConverter implements AcpXmlsConstants
{
	private CoreLogger m_attuLogger = null;
	private static final int STRING_ARRAY_SIZE = 64;
    
    private static final String NAMESPACE_SEPARATION_MARK = ":";
    
    private static final int NAMESPACE_SEPARATION_MARK_SIZE = 1;
    
    private static final String xmlnsSeparator = "xmlns:";    
    
    protected HashMap m_namespaceMap;

	private boolean m_isReset;
	private int m_sharedTextLimit;
	private HashMap m_textMap;
	private int m_sharedAttrLimit;
	private HashMap m_attrValueMap;

	private OutputStream m_stream;
	private byte[] m_buffer;
	private int m_offset;
	private int m_markOffset;
	private byte[] m_text;
	protected HashMap m_elementMap;
	protected HashMap m_attributeMap;	
	
	public AcpXmlsOutputConverter(int bufferSize, CoreLogger logger)
	{
		m_namespaceMap = new HashMap();
	    
		m_buffer = new byte[bufferSize];
		m_text = new byte[STRING_ARRAY_SIZE];
		m_markOffset = -1;
		initState();
		m_isReset = true;
		
		m_out = new ByteArrayOutputStream(bufferSize);
		m_elementMap = new HashMap();
		m_attributeMap = new HashMap();	
		
		setSharedContent(-1);
		setSharedAttributes(-1);
		
		m_attuLogger = logger;
	}

	protected final void setStream(OutputStream stream) throws IOException
	{
		this.reset();
		m_stream = stream;
	}
	
	/**
	 * indicate if an element's text children nodes can be shared
	 */
	public final void setSharedContent(int threshold)
	{
		m_sharedTextLimit = threshold;
		// A threshold of 0 or less disables sharing and drops all text handles; a positive one
		// keeps the existing map.
		if (threshold > 0)
		{
			if (m_textMap == null)
			{
				m_textMap = new HashMap();
			}
		}
		else
		{
			m_textMap = null;
		}
	}
	/**
	 * indicate if an element's attributes values can be shared
	 */
	public final void setSharedAttributes(int threshold)
	{
		m_sharedAttrLimit = threshold;
		if (threshold > 0)
		{
			if (m_attrValueMap == null)
			{
				m_attrValueMap = new HashMap();
			}
		}
		else
		{
			m_attrValueMap = null;
		}
	}


	private final int calcVariableIntLen(int n)
	{
		if (n <= 0x7f)
		{
			return 1;
		}
		if (n <= 0x3fff)
		{
			return 2;
		}
		if (n <= 0x1fffff)
		{
			return 3;
		}
		if (n <= 0xfffffff)
		{
			return 4;
		}
		return 5;
	}
	/**
	 * output a string to the stream
	 */
	protected final void writeString(String string) throws IOException
	{
		if (string == null)
		{
			writeByte(0);
		}
		else
		{
			// Reserves one byte for the length. The length is data bytes + 1, so 0 stays free for
			// null and an empty string encodes as 1.
			setMark();
			m_offset++;
			int len = writeStringData(string) + 1;
			writeEncodedLength(len, calcVariableIntLen(len) - 1, false);
			clearMark();
		}
	}

	protected void initState() {
	}

	protected int getAttributeHandle(String attrName) {
		Integer handle = (Integer)m_attributeMap.get(attrName);
        int attrHandle = 0;
        if (handle != null) {
            attrHandle = handle.intValue();
        }
		return attrHandle;
	}
    
    /**
     * output a new attribute name and register a handle for it
     */
    protected void defineAttribute(Object ids, String attrName)
        throws IOException
    {
        writeString(attrName);
        // Handles are 1-based, so getAttributeHandle returning 0 means the name is not yet
        // defined.
        Integer newAttrHandle = new Integer(m_attributeMap.size() + 1);
        m_attributeMap.put(attrName, newAttrHandle);
    }
    
    /**
     * This method output an attribute to the binary stream.
     */
    protected final void writeAttribute(Attr attribute)
        throws IOException
    {
        String namespace = attribute.getNamespaceURI();
        String content = attribute.getValue();
        String attrName;
        if (namespace != null) {
            attrName = attribute.getLocalName();
            String prefix = attribute.getPrefix();
            if (prefix != null) {
                if (prefix.equals("xmlns")) {
                    return;
                }
            }
            else {
                if (attrName.equals("xmlns")) {
                    return;
                }
            }
        }
        else {
            attrName = attribute.getName();
            if (attrName.equals("xmlns")) {
                return;
            }
            else {
                if (attrName.length() > 6) {
                    String nsAttributes = attrName.substring(0, 6);
                    if (nsAttributes.equals(xmlnsSeparator)) {
                        // namespace declarations are not written
                        return;
                    }
                }
            }
        }
        // 64: plain value, 128: shared value reference, 192: new shared value
        int event = 64;
        int attrValueVal = 0;
        // Values longer than the limit (in chars, not bytes) are always written inline. A value
        // handle is written as a plain variable int, without the +1 used for name handles.
        if (m_attrValueMap != null && content.length() <= m_sharedAttrLimit)
        {
			Integer handle = (Integer) m_attrValueMap.get(content);
			if (handle != null)
			{
				attrValueVal = handle.intValue();
			}
			if (attrValueVal > 0)
			{
				event = ATTRIBUTE_VALUEREF_FLAG;
			}
			else
			{
				event = ATTRIBUTE_VALUEREF_FLAG | ATTRIBUTE_NEWREF_FLAG;
			}
		}
        int attrKeyVal = this.getAttributeHandle(attrName);
        
        if (attrKeyVal > 0) {
            writeQuickValue(attrKeyVal, event, 63);
        }
 		else        
 		{
 			writeByte(event + 1);
            defineAttribute(attribute, attrName);
        }
        if ((event & ATTRIBUTE_VALUEREF_FLAG) != 0)
        {
        	if ((event & ATTRIBUTE_NEWREF_FLAG) != 0)
        	{
        		writeString(content);
            	Integer newHandle = new Integer(m_attrValueMap.size() + 1);
            	m_attrValueMap.put(content, newHandle);        		
        	}
			else
			{
				writeValue(attrValueVal);
			}
		}
		else
		{
			writeString(content);
		}
    }

    public void writeDocument(Object domObject, OutputStream stream) throws IOException, Exception {
        this.setStream(stream);
        this.setDocumentHeader();
        this.setDocumentNode();
        this.writeDocument(domObject);
    }
    
    public void writeDocument(Object domObject)
        throws java.io.IOException, Exception
    {
        this.clearReset();
        Node doc = (Node)domObject;
        NodeList nodes = doc.getChildNodes();
        // An element is wrapped as the single child, so it is written as the root.
        if (doc instanceof Element) {
            // an element is written as the document's root
            EmptyNodeList root = new EmptyNodeList();
            root.setElement((Element)doc);
            nodes = root;
        }
        writeChildren(nodes);
        this.flush();
    }
    
    public void writeElement(Object element)
        throws IOException
    {
        this.clearReset();
        writeElement((Element)element);
    }

    private EmptyNodeList list = null;
    /**
     * Used to get one element without traversing all subtree multiple times
     * @param elem the element which is not completed yet 
     * @param lastChild the last child of this element 
     * @throws IOException
     */
    public void writeElement(Element elem, Element lastChild)
        throws IOException    
    {
        if (list == null) {
            list = new EmptyNodeList(); 
        }
        list.setElement(lastChild);
        writeElement(elem, list);    
    }

    public void writeElement(Element elem, NodeList children)
        throws IOException
    {
        NamedNodeMap attributes = elem.getAttributes();
        String namespace = elem.getNamespaceURI();
        String elementName;
        if (namespace != null) {
            elementName = elem.getLocalName();
        }
        else {
            elementName = elem.getNodeName();
            // Without a namespace URI, only the part after the first ':' is kept: "a:b" becomes
            // "b".
            int x = elementName.indexOf(NAMESPACE_SEPARATION_MARK);
            if (x >= 0) {
                elementName = elementName.substring(x + NAMESPACE_SEPARATION_MARK_SIZE);
            }
        }
        // element event, flagged with 0x40 for attributes and 0x20 for children
        int markAdd = NODE_ELEMENT_FLAG;
        if (attributes.getLength() > 0)
        {
			markAdd |= ELEMENT_HASATTRIBUTES_FLAG;
		}
        if (children.getLength() > 0)
        {
			markAdd |= ELEMENT_HASCHILDREN_FLAG;
		}
        Integer elementHandle = (Integer)m_elementMap.get(elementName);
        int elemKeyVal = 0;
        if (elementHandle != null) {
            elemKeyVal = elementHandle.intValue();
        }        
        if (elemKeyVal > 0) {
            this.writeQuickValue(elemKeyVal, markAdd, 31);
        }
 		else        
 		{
 			writeByte(markAdd + 1);
            writeString(elementName);
            Integer newHandle = new Integer(m_elementMap.size() + 1);
            m_elementMap.put(elementName, newHandle);
        }
        if (attributes.getLength() > 0)
        {
        	// Write non-namespace attrs
            for (int i = 0 ; i < attributes.getLength() ; i++) {
            	Attr attribute = (Attr)attributes.item(i);
            	writeAttribute(attribute);
            }
            // The terminator is written even when every attribute was a skipped namespace
            // declaration.
            writeByte(0);
        }
        if (children.getLength() > 0)
        {
			writeChildren(children);
		}
    }

    public void writeElement(Element elem)
        throws IOException
    {
        writeElement(elem, elem.getChildNodes());
    }
    
    
    protected void writeChildren(NodeList children)
        throws IOException
    {
        for (int i = 0 ; i < children.getLength() ; i++) {
            Node node = children.item(i);
            // A null item comes from writeElement(elem, null). The element stays open without its
            // end marker, and later writes become its children.
            if (node == null) {
            	// element left open, no end marker is written
            	return;
            }
            if (node instanceof Element) {
                writeElement((Element)node);
            }
            else if (node instanceof CDATASection) {
                writeByte(NODE_TYPE_CDATA);
                writeString(((CDATASection)node).getData());
            }
            else if (node instanceof Comment) {
                writeByte(NODE_TYPE_COMMENT);
                writeString(((Comment)node).getData());
            }
            else if (node instanceof ProcessingInstruction) {
                writeByte(NODE_TYPE_PI);
                ProcessingInstruction InstructionNode = (ProcessingInstruction)node;
                writeString(InstructionNode.getTarget());
                writeString(InstructionNode.getData());
            }
            else if (node instanceof Text) {
            	String value = ((Text) node).getNodeValue();
                //If the Text node is reused more than 0 times, then write it as IDed Text node.
                writeText(value);
            }
            else if ((Object) node instanceof String) {
            	String value = node.toString();
            	writeText(value);            	
            }
            else if (node instanceof DocumentType) {
                writeByte(8);
                DocumentType dType = (DocumentType)node;
                writeString(dType.getPublicId());
                writeString(dType.getSystemId());
            }
            else {
                //raise an error here
                throw new IllegalArgumentException
					(ErrorMessage.getErrorMessage("JCA0031E",
                                                 node.getClass().getName()));
            }
        }
        // end of element
        writeByte(0);
    }

    /**
     * output a text node, sharing it by handle when text sharing is enabled
     */
    protected final void writeText(String chars)
        throws IOException
    {
    	// The limit is compared to the char count, while the written length counts UTF-8 bytes.
    	if ((m_textMap == null) || (chars.length() > m_sharedTextLimit))
    	{
	    	if (chars != null)
	    	{
	    		setMark();
	    		m_offset++;
	    		int len = (writeStringData(chars)) + 1;	    		
	    		// The byte reserved after the mark is turned into the event byte, holding the
	    		// length when it fits in 6 bits.
	    		writeStringQuickValue(len, NODE_PLAINTEXT_FLAG, 63);  
	    		clearMark();
	    	}
    	}
		else
		{
			int handle = 0;
			Integer textHandle = (Integer) m_textMap.get(chars);
			if (textHandle != null)
				handle = textHandle.intValue();
			if (handle > 0)
			{
				writeQuickValue(handle, NODE_TEXTREF_FLAG, 31);
			}
			else
			{
				writeByte(NODE_TEXTREF_FLAG + 1);
				writeString(chars);
				Integer newHandle = new Integer(m_textMap.size() + 1);
				m_textMap.put(chars, newHandle);				
			}
		}
    }

   /**
    * clear the isReset flag
    */
    protected void clearReset()
	{
		m_isReset = false;
	}
	/**
	 * safely check if we need to reset the state
	 */
	protected boolean isReset()
	{
		return m_isReset;
	}
	/**
	 * safely call the reset method
	 */
	public void reset()
	{
		// Drops the handle tables and any unflushed buffered bytes, so flush before switching
		// streams. It runs only after clearReset, meaning after some writing.
		if (!m_isReset)
		{
			m_namespaceMap.clear();
			if (m_textMap != null)
			{
				m_textMap.clear();
			}
			if (m_attrValueMap != null)
			{
				m_attrValueMap.clear();
			}
			m_stream = null;
			m_offset = 0;
			initState();
			m_isReset = true;
			
			m_elementMap.clear();
			m_attributeMap.clear();
		}
	}

	/**
	 * output the document header
	 */
	private final void setDocumentHeader() throws IOException
	{
	 		writeByte(1);
			writeByte(2);
			writeByte(0);
			writeByte(0);	
	}

	/**
	 * output the document node with version and encoding
	 */
	private void setDocumentNode() throws Exception
	{
		writeByte(1);
		writeString("1.0");
		writeString("UTF-8");
	}

 	/**
   * make space for total more bytes
   */
	private final void makeSpace(int total) throws IOException
	{
		// While a mark is set, bytes from the mark on are never sent to the stream, so they can
		// still be patched. With the mark at 0 nothing can be flushed and the buffer only grows.
		if (m_markOffset < 0)
		{
			m_stream.write(m_buffer, 0, m_offset);
			m_offset = 0;
		}
		else
		{
			if (m_markOffset > 0)
			{
				m_stream.write(m_buffer, 0, m_markOffset);
				int size = m_offset - m_markOffset;
				System.arraycopy(m_buffer, m_markOffset, m_buffer, 0, size);
				m_markOffset = 0;
				m_offset = size;
			}
		}
		// Doubles until total fits: a 16-byte buffer holding 14 bytes grows to 32 when 5 more are
		// needed.
		while ((m_buffer.length - m_offset) < total)
		{
			byte[] temp = new byte[m_buffer.length * 2];
			System.arraycopy(m_buffer, 0, temp, 0, m_offset);
			m_buffer = temp;
		}
	}

	/**
	 * output a single byte to the stream
	 */
	public final void writeByte(int output) throws IOException
	{
		if (m_offset >= m_buffer.length)
		{
			makeSpace(1);
		}
		m_buffer[m_offset++] = (byte) output;
	}
	/**
	 * write package lead bytes to the buffer
	 */
	private int writeLeadBytes(int n, int offset) throws IOException
	{
		// Writes the high 7-bit groups, most significant first, each with 0x80 set; the caller
		// writes the last group without it. For 300 this gives 0x82, then the caller writes 0x2C.
		// m_offset only advances when the bytes extend past it, so patching at the mark leaves it
		// alone.
		int x = offset;
		if (n > 0x3fff)
		{
			if (n > 0x1fffff)
			{
				if (n > 0xfffffff)
				{
					m_buffer[offset++] = (byte) ((0x80 | (n >> 28)));
				}
				m_buffer[offset++] = (byte) (0x80 | ((n >> 21) & 0x7f));
			}
			m_buffer[offset++] = (byte) (0x80 | ((n >> 14) & 0x7f));
		}
		m_buffer[offset++] = (byte) (0x80 | ((n >> 7) & 0x7f));
		int len = offset - x;
		if ((x + len) > m_offset)
		{
			m_offset += len;
		}
		return len;
	}
	/**
	 * write a value (variable format) to the the stream
	 */
	protected void writeValue(int n) throws IOException
	{
		if ((m_offset + 5) > m_buffer.length)
		{
			// 5 bytes is the longest variable encoding of an int.
			makeSpace(5); 		// max size of value
		}
		if (n > 0x7f)
		{
			writeLeadBytes(n, m_offset);
			n = 0x7f & n;
		}
		m_buffer[m_offset++] = (byte) n;
	}
	/**
	 * writes a string length in the place previously marked
	 */
	protected void writeEncodedLength(int n, int estimate, boolean noShift)
		throws IOException
	{
		// output a variable int length, followed by string data
		if ((m_offset + 5) > m_buffer.length)
		{
			makeSpace(5); 	// max makeSpace needed
		}
		// copy the first string bytes to the end, making room for the length bytes
		for (int i = 0; i < estimate; i++)
		{
			writeByte(readRelativeToMarked(i + 1));
		}
		// write length bytes 
		int add = 0;
		int x = m_markOffset;
		if (noShift)
		{
			x++;
		}
		if (n > 0x7f)
		{
			add = writeLeadBytes(n, x);
			n = 0x7f & n;
		}
		m_buffer[x + add] = (byte) n;
	}
	/**
	 * mark the stream at the current position
	 */
	protected final void setMark() throws IOException
	{
		if (m_markOffset >= 0)
		{
			throw new IllegalStateException(ErrorMessage.getErrorMessage("JCA0027E"));
		}
		// Flushes early so the marked region starts low and leaves room to grow before a patch.
		// Only one mark may exist at a time.
		if (m_offset >= (m_buffer.length / 2))
		{
			m_stream.write(m_buffer, 0, m_offset);
			m_offset = 0;
		}
		m_markOffset = m_offset;
	}
	/**
	 * return the byte read at the relative place to the marked byte
	 */
	protected final int readRelativeToMarked(int offset)
	{
		if (m_markOffset < 0)
		{
			throw new IllegalStateException(ErrorMessage.getErrorMessage("JCA0028E"));
		}
		// At least one byte must follow the mark before it is read or patched.
		if (m_markOffset >= m_offset)
		{
			throw new IllegalStateException(ErrorMessage.getErrorMessage("JCA0029E"));
		}
		return m_buffer[m_markOffset + offset];
	}
	/**
	 * read the mark byte
	 */
	protected final int readMarked()
	{
		return readRelativeToMarked(0);
	}
	/**
	 * write a value to a previously marked byte
	 */
	protected final void writeMarked(int n)
	{
		if (m_markOffset < 0)
		{
			throw new IllegalStateException(ErrorMessage.getErrorMessage("JCA0028E"));
		}
		if (m_markOffset >= m_offset)
		{
			throw new IllegalStateException(ErrorMessage.getErrorMessage("JCA0029E"));
		}
		m_buffer[m_markOffset] = (byte) n;
	}
	/**
	 * clear the previously set mark
	 */
	protected final void clearMark()
	{
		if (m_markOffset < 0)
		{
			throw new IllegalArgumentException(ErrorMessage.getErrorMessage("JCA0028E"));
		}
		m_markOffset = -1;
	}
	/**
	 * output stream data, note, you cannot flush while data is marked (i.e. untill
	 * mark is cleared)
	 */
	public void flush() throws IOException
	{
		if (m_offset > 0)
		{
			// Marked bytes may still be patched, so they must not reach the stream.
			if (m_markOffset >= 0)
			{
				throw new IllegalStateException(ErrorMessage.getErrorMessage("JCA0030E"));
			}
			m_stream.write(m_buffer, 0, m_offset);
			m_offset = 0;
		}
	}
	/**
	 * output a quick value (i.e. string and namespace references)
	 */
	protected final void writeQuickValue(int n, int event, int quickmask)
		throws IOException
	{
		// Handles start at 1, so n + 1 is at least 2. Low bits of 1 (event + 1) therefore mean a
		// new name follows, and low bits of 0 mean a variable int follows. With mask 31, handle 5
		// becomes one byte, event | 6; handle 40 becomes event followed by 41.
		n += 1; 		// add one since zero is invalid
		if ((n & quickmask) == n)
		{
			writeByte(event | n);
		}
		else
		{
			writeByte(event);
			writeValue(n);
		}
	}
	/**
	 * output a short string length followed by data (must mark after lead byte)
	 */
	protected final void writeStringQuickValue(int val, int event, int quickmask)
		throws IOException
	{
		if ((val & quickmask) == val)
		{
			writeMarked(event | val);
		}
		else
		{
			// This runs when the length does not fit in the event byte. The full length goes after
			// the event byte (noShift), so every length byte displaces a data byte; the event byte
			// with zero low bits then signals that a length follows. For 100 data bytes the length
			// is 101, which is over 63, so it becomes event, one length byte, the data, and the
			// moved byte.
			writeEncodedLength(val, calcVariableIntLen(val) - 0, true);
			writeMarked(event | 0);
		}
	}
	/**
	 * writes string data
	 */
	protected final int writeStringData(String chars)
		throws IOException
	{
		// Returns the UTF-8 byte count, not the char count. Data is copied in chunks of m_text's
		// size, and makeSpace may flush bytes before the mark in between.
		byte[] mybuf = chars.getBytes("UTF8");
		int offset = 0;
		int len = mybuf.length;
		while (offset < len)
		{
			int ulen = len - offset;
			if (ulen > m_text.length)
				ulen = m_text.length;
			
			System.arraycopy(mybuf, offset, m_text, 0, ulen);
			offset += ulen;
			
			if ((m_offset + ulen) > m_buffer.length)
			{
				makeSpace(ulen);
			}
			System.arraycopy(m_text, 0, m_buffer, m_offset, ulen);
			m_offset += ulen;
		}		
		return len;
	}
	
	private class EmptyNodeList implements NodeList {

        private Element el;

        void setElement(Element el) {
            this.el = el;
        }
        
        /**
         * The length is always 1 and index is ignored. A null element makes writeChildren stop
         * without an end marker.
         */
        public int getLength() {
            return 1;
        }

        public Node item(int index) {
            return el;
        }
        
    }
		
	
	/*******************
	 * Write into byte buffer support 
	 *******************/
	private ByteArrayOutputStream m_out;

	/**
	 * This method prepares byte[] to be converted to binary xml, it writes all preliminary nodes.
	 * This method must be called prior any other xml method call 
	 * 
	 * @param elem
	 * @throws Exception
	 */
	public void prepareStream(Element elem)
	    throws Exception
	{
		// This empties m_out; setStream then clears all handle tables for the new document.
		resetStream();
		setStream(m_out);
	
		//write header
    	setDocumentHeader();
    	setDocumentNode();
    	
		// writeElement(Element, Element) does not clear the flag itself, so the next reset would
		// otherwise skip clearing the handle tables.
		clearReset();		
		writeElement(elem, (Element)null);
	}

	/**
	 * This method finalize all writes and return byte[] of written xml binary records
	 */
	public byte[] arrayToBinary()
		throws Exception
	{
		//end doc
		writeByte(0);
    	writeByte(0);
    	
    	//flush
    	flush();
    	
		return m_out.toByteArray();
	}	
    
	/**
	 * It writes document to binary buffer converting any node
	 * 
	 * @param node
	 */
	public byte[] domToBinary(Node node)
		throws Exception
	{
		resetStream();
		writeDocument(node, m_out);
		
		return m_out.toByteArray();
	}

	/*****************
	 * Generic
	 ****************/	
	private void resetStream() {
		m_out.reset();
	}
}
