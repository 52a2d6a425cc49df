/*
 * Decodes a compact binary XML stream into a W3C DOM Document. setStream checks a header byte of 1
 * and skips three bytes. readDocument then needs a version byte of 1, skips two strings, and hands
 * control to readChildren, which reads one flag byte per node and dispatches to element, text,
 * comment, CDATA and processing-instruction reads until a zero byte closes that level. Names,
 * attribute values and text may be sent once and later referenced by index; they live in
 * per-document tables that reset clears, so one converter can decode several documents one after
 * another. Adjacent text pieces are gathered in m_fullText and flushed as a single Text node
 * before the next node of another kind.
 */
package com.melvatra.adapter.core.acp;

import com.melvatra.adapter.core.CoreLogger;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * XML Streams NG input converter.
 */
public class AcpXmlsInputConverter implements AcpXmlsConstants
{

    // ================================================
    // Constants
    //

    /**
     * The default size of the input buffer, in bytes (2 KB).
     */
    public final static int DEFAULT_BUFFER_SIZE = 2048;

    /**
     * Short string limit.
     */
    public static final int SHORT_STRING_LIMIT = 5;

    /**
     * Initial string size for string buffer.
     */
    public static final int INITIAL_STRING_SIZE = 64;

    // ================================================
    // Instance variables
    //

    private boolean m_isReset;
    /**
     * Each dictionary maps an Integer index to a string, and the index is always the table's size
     * at insertion, so entries are numbered 0, 1, 2 in the order they arrive in the stream.
     */
    protected HashMap m_elementTable;
    protected HashMap m_attributeTable;
    protected HashMap m_textTable;
    protected HashMap m_attrValueTable;
    /**
     * Maps a prefix to its URI, filled from xmlns: attributes. Entries are only removed by reset,
     * so a declaration stays visible for the rest of the document, not just inside its own
     * subtree.
     */
    protected HashMap m_namespaceTable;
    private CoreLogger m_attuLogger = null;

    /**
     * The input stream.
     */
    private InputStream m_stream;

    /**
     * The input byte buffer.
     */
    private byte[] m_buffer;

    /**
     * The flag indicating whether the end of stream has been reached.
     */
    private boolean m_atEnd;

    /**
     * The input buffer end.
     */
    private int m_end;

    /**
     * The input buffer offset.
     */
    private int m_offset;

    /**
     * The input text.
     */
    private char[] m_text;

    /**
     * A new document is created by each readDocument call; every node and attribute this converter
     * creates belongs to it.
     */
    private Document m_doc;
    
    private String  m_eisName = "";
    
    private boolean m_useNamespace = false;
    
    /**
     * The node whose children are currently being read. It is set before each child is handled and
     * is used both as the target of flushed text and as the namespace source for unprefixed
     * elements.
     */
    private Object m_parent = null;
    
    /**
     * Holds text read but not yet attached; null means nothing is pending.
     */
    private String m_fullText = null;
    
    /**
     * Records whether the last readQuickValue took its value from the flag bits (true) or from a
     * following variable-length integer (false); readStringData uses this to size the trailing
     * part of a string.
     */
    private boolean m_isQuickValue = true;
    
    // ================================================
    // Constructors
    //
    /**
     * Creates a new <code>AcpXmlsInputConverter</code>.
     */
    public AcpXmlsInputConverter(boolean bUseNamespace, CoreLogger logger) {
        super();
        m_elementTable = new HashMap();
        m_attributeTable = new HashMap();
        m_namespaceTable  = new HashMap();
        m_textTable = new HashMap();
        m_attrValueTable = new HashMap();
        m_buffer = new byte[DEFAULT_BUFFER_SIZE];
        m_text = new char[INITIAL_STRING_SIZE];
        // initState does nothing in this class. m_isReset is set to true so that the first reset
        // call, made from setStream, skips clearing tables that are still empty.
        initState();
        m_isReset = true;
        m_useNamespace = bUseNamespace;
        m_attuLogger = logger;
    }

    /**
     * Only affects elements created afterwards, through the Response check in createElement.
     */
    public void setUseNamespace(boolean bUseNamespace)
    {
        m_useNamespace = bUseNamespace;
    }
    

    
    /**
     * Set the input stream.
     */
    public void setStream(InputStream stream)
    throws IOException, Exception
    {
            // Clears the dictionaries and buffer positions left from any previous document before
            // the new stream is attached.
            reset();
            m_stream = stream;
            // The first byte must be 1; the next three bytes are consumed and discarded.
            if (readByte() == 1) {
                    readByte();
                    readByte();
                    readByte();
            } else {
                    throw new IOException(ErrorMessage.getErrorMessage("JCA0032E"));
            }
    }

    /**
     * Get the bytes remaining in the buffer.
     */
    public final int getBytesRemaining()
    {
            // Counts only the bytes already buffered, not what the stream still holds.
            return m_end - m_offset;
    }

    protected final boolean isEnd()
            throws IOException
    {        
            int nToRead = 0;
            // The buffer is refilled only once it is fully consumed; true is returned only when
            // the stream reports end of input with -1.
            if (m_offset >= m_end) {
                if (m_attuLogger.canLogDebug())
                    m_attuLogger.logDebug(this, "isEnd(): Adding " + m_buffer.length + " bytes to the beginning of the buffer");
                nToRead = m_buffer.length;
                m_end = m_stream.read(m_buffer, 0, nToRead);
                if (m_end < 0) {
                        return true;
                }
                m_offset = 0;
            }
            return false;
    }

    // ================================================
    // Data reading
    //

    /**
     * Read a byte from the input stream
     */
    protected final int readByte()
            throws IOException
    {
            // Bytes come back signed, so values 0x80 to 0xFF arrive as negatives; readValue relies
            // on this to spot continuation bytes.
            if (m_offset < m_end) {
                    return m_buffer[m_offset++];
            } else {
                    // When the buffer is used up and the stream reports nothing available, 0 is
                    // returned without reading. Callers treat 0 as an end marker, so the flag
                    // loops in readChildren and readElement stop here.
                    if (m_stream.available() == 0)
                          return 0; // In case no more bytes to read
                    m_buffer = new byte[DEFAULT_BUFFER_SIZE];
                    m_end = m_stream.read(m_buffer);
                    if (m_end < 0) {
                            throw new EOFException(ErrorMessage.getErrorMessage("JCA0033E"));
                    }
                    // Byte 0 of the fresh buffer is returned directly, so reading resumes at
                    // offset 1.
                    m_offset = 1;
                    return m_buffer[0];
            }
    }

    /**
     * Read a variable length integer value.
     */
    protected final int readValue()
            throws IOException
    {
            // This is a big-endian base-128 format where a negative (high-bit) byte means more
            // bytes follow. For example, bytes 0x81 0x05 give 1 from the first byte; then 5
            // arrives non-negative, so the result is (1 << 7) + 5 = 133.
            int value = readByte();
            if (value < 0) {
                    value &= 0x7F;
                    for (;;) {
                            int b = readByte();
                            value <<= 7;
                            if (b >= 0) {
                                    value += b;
                                    return value; 
                            }
                            // Each continuation byte contributes its low seven bits after the
                            // previous value has been shifted, and the loop runs until a byte
                            // without the high bit ends the number.
                            value |= (b & 0x7F);
                    }
            }
            return value;
    }

    /**
     * Read a value held in the masked flag bits, or a variable length
     * integer value when those bits are zero.
     */
    protected final int readQuickValue(int flags, int mask)
            throws IOException
    {
            // Both outcomes are one less than the raw number. For example, flags 0x43 with mask
            // 0x3F give 3 and return 2. Zero masked bits mean a full variable-length integer
            // follows instead, and the result is that integer minus 1.
            int value = flags & mask;
            if (value == 0) {
                    m_isQuickValue = false;
                    return readValue() - 1; 
            }
            m_isQuickValue = true;
            return value - 1; 
    }
    
    /**
     * Calc the encoded length of a variable length integer value
     */
    private final int calcVariableIntLen(int value)
    {
        // Gives how many bytes readValue consumes for a value, at seven payload bits per byte. For
        // example, 200 exceeds 0x7F but not 0x3FFF, so it takes 2.
        if (value <=  0x7F) {
                return 1; 
        } else if (value <=  0x3FFF) {
            return 2; 
        } else if (value <=  0x1FFFFF) {
            return 3; 
        } else if (value <=  0xFFFFFFF) {
            return 4; 
        } else {
            return 5; 
        }
    }

    /**
     * Read a UTF-8 string with length 
     */
    protected final String readStringData(int length, boolean isQuick)
            throws IOException
    {
            byte b[] = new byte[length];
            String value = null;
            // Strings under 5 bytes are copied straight from the buffer when the buffer has room
            // past the offset; longer strings take the chunked path below.
            if (length < SHORT_STRING_LIMIT && 
                DEFAULT_BUFFER_SIZE - m_offset > length)
            {
                System.arraycopy(m_buffer, m_offset, b, 0, length);
                m_offset += length;
            } else {
                // set the trailer int val length
                int trailVal = 0;
                if (length > m_text.length) {
                    m_text = new char[length];
                }
                // The string's first trailVal bytes are sent after the rest. trailVal is the size
                // of length + 1 as a variable-length integer, less one except for a quick string
                // whose length came from a full integer. For example, readString with a length
                // field of 200 calls this with 199, so trailVal is 2 - 1 = 1: bytes 1 to 198 are
                // read first, then one byte fills b[0].
                trailVal = calcVariableIntLen(length + 1);
                if (!isQuick || m_isQuickValue)
                    trailVal--;
                int pos = trailVal;
                while (pos < length) {
                    int chunk;
                    // Each pass takes at most a third of the unread buffered bytes, capped at what
                    // the string still needs.
                    chunk = (m_end - m_offset) / 3;
                    int chunkLeft = length - pos;
                    if (chunk >= chunkLeft) {
                         chunk = chunkLeft;
                    } else if (m_atEnd) { 
                        // Once the stream has ended and the remaining bytes give no whole chunk,
                        // every remaining byte is read through readValue and stored truncated to a
                        // byte.
                        if (chunk == 0) {
                            // Buffer is exhausted; read the rest value by value
                            int b0;
                            while (pos < length) {
                                b0 = readValue();
                                b[pos++] = (byte)b0;
                            }
                        }    
                    } else if (chunk < m_buffer.length / 16) {
                        // No room for the next chunk; load up to the end.
                         int moved = m_end - m_offset;
                         System.arraycopy(m_buffer, m_offset, m_buffer, 0, moved);
                         m_offset = 0;
                         int read = m_stream.read(m_buffer, moved, 
                                                  m_buffer.length - moved);
                         if (read > 0) {
                                m_end = moved + read;
                                chunk = m_end / 3;
                                if (chunk > chunkLeft) {
                                        chunk = chunkLeft;
                                }
                         } else {
                                // Ran out of input
                                m_end = moved;
                                m_atEnd = true;
                         }
                    }
                    for (int k = 0; k < chunk; k++) {
                            b[pos++] = m_buffer[m_offset++];
                    }
                }
                // Copy the trailing bytes to the start of the string
                if (trailVal > 0) {
                    // These bytes follow the body in the stream and belong at the start of the
                    // string.
                    int idxEnd = 0;
                    for (int k = 0; k < trailVal; k++) {
                        b[idxEnd++] = m_buffer[m_offset++];
                    }
                }
            }
            // The assembled bytes are decoded as UTF-8 only after the trailing bytes have been
            // moved to the front.
            value = Utils.Utf8ToString(b, new StringBuffer(), 0, b.length);
       return value;
    }

    /**
     * Read a UTF-8 string.
    */
    protected final String readString()
            throws IOException
    {
            int length = readValue();
            // A length field of 0 stands for null and 1 for the empty string; any other value n
            // gives a string of n - 1 bytes.
            if (length == 0) {
                return null;
            }  
            return readStringData(length - 1, false);
    }

    /**
     * Read a UTF-8 quick string.
     */
    protected final String readPlainText(int flags)
            throws IOException
    {
            // The low six bits of the flag byte carry the length plus one; when they are zero, the
            // length follows as a variable-length integer.
            int length = readQuickValue(flags, 0x3F);
            return readStringData(length, true);
    }

    /**
     * Read a UTF-8 quick string definition.
     */
    protected final String readTextDef(int flags)
            throws IOException
    {
        
            String value;
            // A reference number r from the low five bits (or a following integer) gives inUse = r
            // - 1. When r is 1, a new string is read and stored at the next index; when r is 2 or
            // more, the entry at index r - 2 is returned.
            int inUse = readQuickValue(flags, 31);
            if (inUse > 0) {
                Integer index =  new Integer(inUse - 1);
                value = (String)m_textTable.get(index);
            } else {
               if (m_textTable == null) {
                   m_textTable = new HashMap();
               }
               value = readString();
               Integer index =  new Integer(m_textTable.size());
               m_textTable.put(index, value);
            }
            return value;
    }
    
    /**
     * Read a quick name.
     */
    public final String readQuickName(int flags,
                                      int mask,
                                      HashMap table)
            throws IOException
    {
            String value;
            // This works the same way as readTextDef but with the caller's mask and table. For
            // example, masked flag bits of 3 give inUse 2, which returns the second name defined
            // (index 1).
            int inUse = readQuickValue(flags, mask);
            if (inUse > 0) {
                value = (String)table.get(
                                new Integer(inUse - 1));
            } else {
               value = readString();
               if (table != null)
                   table.put(new Integer(table.size()), value);
            }
            return value;
    }

    /**
     * Add a dictonary value.
     */
    public final void addDictonaryValue(HashMap table)
            throws IOException
    {
            // Entries defined this way produce no node; they only extend the table for later
            // references.
            String value = readString();
            if (table != null)
                table.put(new Integer(table.size()), value);
    }

    /**
     * Clear reset flag.
    */
    protected void clearReset()
    {
            m_isReset = false; 
    }

    /**
     * Get reset flag.
    */
    protected boolean isReset()
    {
            return m_isReset; 
    }

    /**
    * Reset the input.
    */
    public void reset()
    {
            // The flag makes repeated calls cheap; readDocument clears it, so the next setStream
            // really clears the tables.
            if (m_isReset == false) {
                m_elementTable.clear();
                m_attributeTable.clear();
                m_namespaceTable.clear();
                if (m_textTable != null)
                    m_textTable.clear();
                if (m_attrValueTable != null)
                    m_attrValueTable.clear();
                m_stream = null;
                m_atEnd = false;
                m_offset = 0;
                m_end = 0;
                initState();
                m_isReset = true;
            }
    }

    /**
     * Read document from a stream.
     */
    public Object readDocument(InputStream stream)
            throws IOException, ResourceAdapterInternalException, Exception
    {
            // The stream's header is checked before the document body is read.
            setStream(stream);
            return readDocument();
    }

    /**
     * Initialize parser state
     */
    protected void initState()
    {
    }

    /**
     * Read an element.
     */
    public Element readElement(int flags)
            throws IOException
    {
            String name = null;
            Element element = null;
            // The element's name takes the low five bits of its flag byte as a quick reference
            // into the element dictionary.
            name = readQuickName(flags, 0x1F, m_elementTable);
            element = createElement(name);
            Vector attrs = new Vector();
            Vector attrNames = new Vector();
            Vector attrValues = new Vector();
            if ((flags & ELEMENT_HASATTRIBUTES_FLAG) != 0) {
                    for (;;) {
                            // Each attribute starts with its own flag byte, and a zero byte ends
                            // the list.
                            int attrFlags = readByte();
                            if (attrFlags == 0) {
                                    break;
                            }
                            String attrName = readQuickName(attrFlags, 
                                                 0x3F, m_attributeTable);
                            String value;
                            // A value is either an inline string, a new string appended to the
                            // attribute value table, or a variable-length index reference. Unlike
                            // quick names, a reference value n here looks up index n - 1, so 1
                            // gives entry 0.
                            if ((attrFlags & ATTRIBUTE_VALUEREF_FLAG) == 0) {
                                value = readString();
                            } else {
                              if ((attrFlags & ATTRIBUTE_NEWREF_FLAG) != 0) {
                                value = readString();
                                if (m_attrValueTable == null)
                                    m_attrValueTable = new HashMap();
                                Integer index =  new Integer(m_attrValueTable.size());
                                m_attrValueTable.put(index, value);
                               } else {
                                    Integer index =  new Integer(readValue() - 1);
                                    value = (String)m_attrValueTable.get(index);
                               }
                            }
                            // Only xmlns: declarations become attributes straight away and
                            // register their prefix. All other attributes are deferred, so a
                            // prefixed attribute can still resolve a prefix declared later on the
                            // same element.
                            Attr attr = createNSAttribute(attrName, value);
                            if (attr != null) {
                                attrs.addElement(attr);
                            } else {
                                attrNames.addElement(attrName);
                                attrValues.addElement(value);
                            }
                    }
                    // Process plains attr
                    int namesSize = attrNames.size();
                    for (int i = 0; i < namesSize; i++) {
                        Attr attr = createAttribute((String)attrNames.get(i), (String)attrValues.get(i));
                        attrs.addElement(attr);
                    }
                    // Elements processing
                    if (element == null) {
                        element = createElement(name);
                    }
                    
                    for (int i = 0; i < attrs.size(); i++) {
                        element.setAttributeNode((Attr)attrs.get(i));
                    }
            }
            if ((flags & ELEMENT_HASCHILDREN_FLAG) != 0) {
                    readChildren(element);
            }
            return element;
    }

    /**
     * Create new Element.
     */
    private Element createElement(String name)
    {
        Element element = null;
        // An unknown prefix yields null. An unprefixed name normally inherits the namespace URI of
        // m_parent, which is null for the document itself.
        int iPrefix = name.indexOf(":");
        String tName = null;
        String tURI = null;
        tName = name;
        if (iPrefix > 0) {
            tURI = getURI(name.substring(0, iPrefix)); 
            if (tURI != null) {
                element = m_doc.createElementNS(tURI, tName);                 
            }
        } else {
            // No namespace id attribute
            if (m_useNamespace && tName.endsWith("Response"))
            {
                    Attr a = addNoNamespace();
                    element = m_doc.createElementNS(a.getNodeValue(), tName);
                    element.setAttributeNode(a);
            } else {
                tURI = null;     
                if (m_parent != null) 
                    tURI = ((Node)m_parent).getNamespaceURI();
                element = m_doc.createElementNS(tURI, tName);           
            }
        }
        return element;
    }
    
    /**
     * Create new Attribute 
     * Add processed namespace to attribute list
     */
    private Attr createAttribute(String name, String value)
    {
        Attr attr = null;
        String prefix = null;
        int iPrefix = name.indexOf(":");
        String tName = null;
        // Prefixed names keep the full qualified name. When the prefix is unknown, a plain
        // non-namespaced attribute is created, and an xmlns: name yields null.
        if (iPrefix >= 0) {
            prefix = name.substring(0, iPrefix);
            tName = name; 
            if (name.indexOf("xmlns:") < 0) {
                String URI = getURI(prefix);
                attr = (URI == null) ? m_doc.createAttribute(tName) : m_doc.createAttributeNS(URI, 
                                               tName);
                attr.setValue(value);
            } 
        } else {
            String attrURI = null;
            tName = name; 
            // A bare xmlns attribute is placed in the XML namespace-declaration namespace, as DOM
            // requires for it.
            if (name.equals("xmlns")) {
                attrURI = "http://www.w3.org/2000/xmlns/";
                attr = m_doc.createAttributeNS(attrURI, tName);
                attr.setNodeValue(value);
            } else {
                attrURI = null;
                attr = m_doc.createAttributeNS(attrURI, tName);
                attr.setNodeValue(value);
            }
        }
        return attr;
    }
    
    /**
     * Create namespace attribute
     * Add processed namespace to attribute list
     */
    private Attr createNSAttribute(String name, String value)
    {
        Attr attr = null;
        int iPrefix = name.indexOf(":");
        String tName = null;
        if (iPrefix >= 0) {
            // For a name such as xmlns:soap, the local part soap is mapped to the attribute value.
            // Any name without xmlns: returns null so that readElement defers it.
            tName = name.substring(iPrefix + 1);
             if (name.indexOf("xmlns:") >= 0) {
                 String attrURI = "http://www.w3.org/2000/xmlns/";
                 attr = m_doc.createAttributeNS(attrURI, name);
                 attr.setValue(value);
                 if (m_namespaceTable != null)
                     m_namespaceTable.put(tName, value);
             }
        }
        return attr;
    }
    
    /**
     * Add noNamespace attribute
     */
    private Attr addNoNamespace()
    {
        String tURI = "http://www.w3.org/2000/xmlns/";
        Attr attr = m_doc.createAttributeNS(tURI, "xmlns");
        String value2Set = "noNamespace://" + m_eisName;
        attr.setValue(value2Set);
        return attr;
    }

    /**
     * Read element's children.
     */
    private void readChildren(Object parent)
            throws IOException
    {
            // Flag bits are tested first, then dictionary codes that must match every bit of their
            // constant, then whole-byte type codes. The order of these tests decides which meaning
            // a byte gets when its bits overlap, and an unmatched byte throws.
            for (;;) {
                    int flags = readByte();
                    if (flags == 0) {
                        break;
                    }
                    m_parent = parent;
                    if ((flags & NODE_ELEMENT_FLAG) != 0) {
                            // Pending text is flushed before the element so text and elements keep
                            // their document order.
                            m_fullText = setText(m_fullText);
                            Element child = readElement(flags);
                            // Text still pending when the child's own children end is flushed
                            // here. m_parent still points at that child after its readChildren, so
                            // the text lands inside it.
                            m_fullText = setText(m_fullText);
                            ((Node)parent).appendChild(child);
                            continue;
                    }
                    if ((flags & NODE_PLAINTEXT_FLAG) != 0) {
                        if (m_fullText == null) {
                            // Consecutive plain and referenced text pieces are concatenated rather
                            // than becoming separate nodes.
                            m_fullText = readPlainText(flags);
                        } else {
                            m_fullText = (m_fullText + readPlainText(flags));
                        }    
                        continue;
                    }
                    if ((flags & NODE_TEXTREF_FLAG) != 0) {
                        if (m_fullText == null) {
                            m_fullText = readTextDef(flags);
                        } else {
                            m_fullText = (m_fullText + readTextDef(flags));
                        }    
                        continue;
                    }
                    if ((flags & TEXT_VALUE_DICTIONARY_NODE) == TEXT_VALUE_DICTIONARY_NODE) {
                        // Dictionary entries produce no DOM node, but pending text is flushed so
                        // later text is not merged across them.
                        m_fullText = setText(m_fullText);
                        addDictonaryValue(m_textTable);
                        continue;
                    }
                    if ((flags & ATTRIBUTE_VALUE_DICTIONARY_NODE) == ATTRIBUTE_VALUE_DICTIONARY_NODE) {
                        m_fullText = setText(m_fullText);
                        addDictonaryValue(m_attrValueTable);
                        continue;
                    }
                    if ((flags & ELEMENT_DICTIONARY_NODE) == ELEMENT_DICTIONARY_NODE) {
                        m_fullText = setText(m_fullText);
                        addDictonaryValue(m_elementTable);
                        continue;
                    }
                    if ((flags & ATTRIBUTE_DICTIONARY_NODE) == ATTRIBUTE_DICTIONARY_NODE) {
                        m_fullText = setText(m_fullText);
                        addDictonaryValue(m_attributeTable);
                        continue;
                    }
                    switch (flags) {
                    
                    case NODE_TYPE_COMMENT:
                          // Pending text is attached before the comment, CDATA or processing
                          // instruction, so order is kept.
                          m_fullText = setText(m_fullText);
                            Comment comment = m_doc.createComment(
                                                        readString());
                            ((Node)parent).appendChild(comment);
                            break;
                    case NODE_TYPE_CDATA:
                          m_fullText = setText(m_fullText);
                            CDATASection cdata = m_doc.createCDATASection(
                                                        readString());
                            if (parent instanceof Document) {
                                ((Document)parent).appendChild(cdata);
                            } else {
                                ((Element)parent).appendChild(cdata);
                            }    
                            break;
                    case NODE_TYPE_PI:
                               m_fullText = setText(m_fullText);
                            String target = readString();
                            String data = readString();
                            ProcessingInstruction pi = m_doc.createProcessingInstruction(
                                        target, data);
                            if (parent instanceof Document) {
                                ((Document)parent).appendChild(pi);
                            } else {
                                ((Element)parent).appendChild(pi);
                            }    
                            break;
                    default:
                            throw new IllegalArgumentException(ErrorMessage.getErrorMessage("JCA0034E", new Integer(flags)));
                    }
            }
    }

    private String setText(String fullText)
            throws IOException
    {
        // The text always goes to m_parent. Returning null lets each caller clear its accumulator
        // in the same assignment.
        if (fullText != null) {
            Text text = m_doc.createTextNode(fullText);
            ((Node)m_parent).appendChild(text);
        }
        return null;
    }
    
    /**
     * Read the DOM document.
     */
    public Object readDocument()
            throws IOException, ResourceAdapterInternalException
    {
            // This lets a following setStream or reset clear the dictionaries filled while
            // decoding this document.
            clearReset();
            int ver = readByte();
            // A version byte of 1 is the only one accepted; anything else fails before any
            // document is created.
            if (ver  == 1) {
                readString(); // catalog
                readString();  // schema
                m_doc = AcpHelpers.newDomDocument(); 
                readChildren(m_doc);
            } else {
                throw new IOException(ErrorMessage.getErrorMessage("JCA0035E"));
            }
            return m_doc;
    }

    /**
     * Convert the input XML byte stream to document.
     */
    public Document binaryToDom(byte a_binarySerializedContainer[])
            throws Exception
    {
        return (Document)readDocument(new ByteArrayInputStream(a_binarySerializedContainer));
    }

    /**
     * Convert the input XML byte stream to document.
     */
    public Document binaryToDom(byte a_binarySerializedContainer[], int size)
            throws Exception
    {
            // Only the first size bytes of the array are decoded.
            return (Document)readDocument(new ByteArrayInputStream(
                                      a_binarySerializedContainer, 0, size));
    }

    /**
     * Handle namespace.
     */
    private String getURI(String prefix)
    {
        String URI = null;
        // Returns null for any prefix not yet declared through an xmlns: attribute.
        if (m_namespaceTable != null) {
            URI = (String)m_namespaceTable.get(prefix);
        }
        return URI;
    }

    /**
     * Which EIS to convert
     *
     */
    public void setEisName(String eisName)
    {
          // The default is empty, which gives a noNamespace URI with nothing after the scheme.
          m_eisName = eisName;
    }
}
