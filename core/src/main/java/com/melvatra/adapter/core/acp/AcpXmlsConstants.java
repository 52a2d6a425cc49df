package com.melvatra.adapter.core.acp;

/**
 * Flags and node types of the binary XML (XMLS) format, shared by
 * AcpXmlsOutputConverter (writer) and AcpXmlsInputConverter (reader).
 */
public interface AcpXmlsConstants {

	/**
	 * Element flag bits. 0x40 and 0x20 also serve as text flags; which meaning applies depends on
	 * whether 0x80 is set, so the reader tests the element bit first.
	 */
	int NODE_ELEMENT_FLAG = 0x80;
	int ELEMENT_HASATTRIBUTES_FLAG = 0x40;
	int ELEMENT_HASCHILDREN_FLAG = 0x20;

	int NODE_PLAINTEXT_FLAG = 0x40;
	int NODE_TEXTREF_FLAG = 0x20;

	int ATTRIBUTE_VALUEREF_FLAG = 0x80;
	int ATTRIBUTE_NEWREF_FLAG = 0x40;

	int NODE_TYPE_COMMENT = 2;
	int NODE_TYPE_CDATA = 3;
	int NODE_TYPE_PI = 4;

	/**
	 * Dictionary definition codes; the reader tests them as bit masks, after the element and text
	 * bits.
	 */
	int ELEMENT_DICTIONARY_NODE = 0x11;
	int ATTRIBUTE_DICTIONARY_NODE = 0x12;
	int TEXT_VALUE_DICTIONARY_NODE = 0x14;
	int ATTRIBUTE_VALUE_DICTIONARY_NODE = 0x18;
}
