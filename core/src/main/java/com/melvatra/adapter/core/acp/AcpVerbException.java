/*
 * Decodes an exception element sent back for a request, holding the originating verb, the
 * exception name and the text of each info child. getText joins those texts. Each text that begins
 * with a message identifier is turned into a localized message through ErrorMessage, with
 * arguments taken from the "<:" ... ":>" markers inside the text. LocalizeMessage drives that
 * path, using IsMessageIdentifier to recognise the identifier and StripMessage to pull out the
 * arguments.
 */
package com.melvatra.adapter.core.acp;

import java.util.ArrayList;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class AcpVerbException extends AcpBase {

	private static final long notInUseSerialVersionUID = 3049510117452673595L;
	String m_originatorVerb = "";
	String m_exceptionName = "";
    /**
     * One slot per info descendant, in document order; a slot stays null when its info element has
     * no child node. The array itself is null until DecodeMyself runs.
     */
    String[] m_rgExceptionText;
    
    public String getOriginator() { return m_originatorVerb; }
    public String getName() { return m_exceptionName; }
    
    // Removes "<:" / ":>" argument markers from src and collects the marked arguments into args
    private String StripMessage(String src, ArrayList args)
    {
    	int limit; 
    	int i;
    	
    	String retStr = "";

    	int beginArg = 0;
    	int argStartIdx = 0;
        int endArg = 0;
    	
        limit = src.length();

    	// Trace of "ABC1234E: file <:x:> missing". The open marker copies "ABC1234E: file " and
    	// records index 15. The close marker copies "x" and sets endArg to 16, so args gets "x"
    	// and the result is "ABC1234E: file x missing". A doubled marker such as "<:<:" is written
    	// as a literal "<:" and opens no argument.
    	for (i = 0; i < limit; i++)
    	{
    		boolean beginArgEncountered = false;
    		int openTags = 0;
    		int beginArgIdx = 0;
    		
    		while ((i < limit - 1) && (src.charAt(i) == '<') && (src.charAt(i + 1) == ':')) 
    		{
    			retStr = new StringBuffer().append(retStr).append(src.substring(beginArg, i)).toString();    			
    			i += 2;
    			
    			if(!beginArgEncountered)
    			{    				
    				beginArgIdx = retStr.length();
    			}
    			beginArgEncountered = true;
    			
    			if((openTags % 2) != 0 )
    			{
    				retStr = new StringBuffer().append(retStr).append("<:").toString();
    			}
    			
    			beginArg = i;
    			openTags++;
    		}

    		if( beginArgEncountered && ((openTags % 2) != 0))
    		{
    			argStartIdx = beginArgIdx;    		
    		}
    		
    		boolean endArgEncountered = false;
    		int closeTags = 0;
    		
    		while ((i < limit - 1) && (src.charAt(i) == ':') && (src.charAt(i + 1) == '>')) 
    		{
    			retStr = new StringBuffer().append(retStr).append(src.substring(beginArg, i)).toString();
    			endArgEncountered = true;
    			endArg = retStr.length();
    			i += 2;
    			
    			if((closeTags % 2) != 0 )
    			{
    				retStr = new StringBuffer().append(retStr).append(":>").toString();
    			}

    			beginArg = i;
    			closeTags++;
    		}
    		
    		if(endArgEncountered)
    		{
    			// The for loop's own increment follows, so stepping back keeps the character right
    			// after the close marker from being skipped.
    			i--;
    		}
    		
    		if(args != null)
    		{
    			if ((endArgEncountered) && ((closeTags % 2) != 0))
    				if( (argStartIdx >= 0 ) && (argStartIdx <= endArg) && (endArg <= limit ))
    					args.add(retStr.substring(argStartIdx,endArg));
    		}
    	}
    		    		
    	// Copies whatever follows the last marker.
    	retStr = new StringBuffer().append(retStr).append(src.substring(beginArg, limit)).toString();

    	return retStr;
    }

    /**
     * Returns 1 for three letters, four digits, one of E, W, I, T or D, then ':' at position 8.
     * Returns 0 when position 7 is 'X' and the rest matches, and -1 otherwise. The caller
     * guarantees at least nine characters. Example: "ABC1234E:" gives 1, "ABC1234X:" gives 0.
     */
    private int IsMessageIdentifier(String s)
    {
    	boolean fx = false;
    	int i;
    	

    	for (i = 0; i < 3; i++) {
    		if (!Character.isLetter(s.charAt(i))) {
    			return -1;
    		}
    	}

    	for (i = 3; i < 7; i++) {
    		if (!Character.isDigit(s.charAt(i))) {
    			return -1;
    		}
    	}

    	if (s.charAt(7) == 'X') {
    		fx = true;
    	} else if ((s.charAt(7) != 'E') && (s.charAt(7) != 'W') &&
    			(s.charAt(7) != 'I') && (s.charAt(7) != 'T') &&
    			(s.charAt(7) != 'D')) {
    		return -1;
    	}
    	
    	if (s.charAt(8) != ':') {
    		return -1;
    	}

    	if (fx) {
    		return 0;
    	} else {
    		return 1;
    	}
    }

    private String LocalizeMessage(String msg)
	{
		if (msg == null || msg.length() == 0)
		{
			return null;
		}

		String retStr;
		int verify = -1;

		if (msg.length() > 8)
		{
			verify = IsMessageIdentifier(msg);
		}

		// Only result 1 triggers localization; an 'X' identifier or plain text is returned as
		// received.
		if (verify > 0)
		{
			String messageId = msg.substring(0, 8);
			ArrayList args = new ArrayList();
			String nonLocalizedMessage = StripMessage(msg, args);
			// The identifier is the first eight characters, and the arguments are the marker
			// contents in order of appearance.
			retStr = ErrorMessage.getAisErrorMessage(messageId, args.toArray());
			// When no localized text exists, the marker-free text is used, so markers never reach
			// the caller.
			if (null == retStr)
			{ // message not found
				retStr = nonLocalizedMessage;
			}
		}
		else
		{ // no messageID
			retStr = msg;
		}
		return retStr;
	}
    
    
    /**
     * Each entry is preceded by the line separator, entries after the first also by a space before
     * it, and one separator ends the result. For example, two entries A and B give sep A space sep
     * B sep. Expects DecodeMyself to have run.
     */
    public String getText()
    {
    	String str = "";
    	
    	for (int i = 0; i < m_rgExceptionText.length; i++)
    	{
    		if (i != 0)
    		{
    			str = new StringBuffer().append(str).append(" ").toString();
    		}
    		str = new StringBuffer().append(str).append(System.getProperty("line.separator")).toString();
    		str = new StringBuffer().append(str).append(LocalizeMessage(m_rgExceptionText[i])).toString();
    	}
    	
    	str = new StringBuffer().append(str).append(System.getProperty("line.separator")).toString();
    	
    	return str;
    }
    
    /**
     * Gives the raw, unlocalized text, or null for an index out of range.
     */
    public String getInfo(int i)
    {
    	if (i >= 0 && i < m_rgExceptionText.length) {
    		return m_rgExceptionText[i];
    	} else {
    		return null;
    	}
    }
    
    public String[] getInfos() { return m_rgExceptionText; }
    static protected String GetTagName() { return "exception"; }
    protected String getTagName() { return GetTagName(); }
	protected boolean isException() { return true; }

	
	protected void DecodeMyself(Element tag) throws ResourceAdapterInternalException
	{
		m_originatorVerb = AcpHelpers.ExtractAttr(tag, "origin", true);
		m_exceptionName = AcpHelpers.ExtractAttr(tag, "name", true);
		NodeList childs = tag.getElementsByTagName("info");
		
		m_rgExceptionText = new String[childs.getLength()];
		
		for (int j=0; j<childs.getLength(); j++) {
			Element ee = (Element)childs.item(j);
			// Only the first child node is read and cast to Text, so text split across several
			// nodes yields its first part.
			Text txt = (Text) ee.getFirstChild();
			if (txt != null) {
				m_rgExceptionText[j] = txt.getNodeValue();
			}
		}
	}

}
