package com.melvatra.adapter.core.acp;

import com.melvatra.adapter.core.CoreConRequestInfo;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class Utils
 *
 * Utility functions used by other ACP classes
 */

public class Utils {

	/**
	 * Given an array of bytes, return the string that corresponds to its
	 * hexadecimal representation; each byte is printed as two nibbles,
	 * the high nibble first
	 *
	 * @param val :
	 *            byte[] - the bytes to convert
	 * @return String
	 */
	public static String getHexadecimal(byte[] val) {
		// Example: {0x1F, (byte) 0xA0} gives "1FA0"; an empty array gives "" and null throws.
		String temp = new String();

		for (int i = 0; i < val.length; i++) {
			// Sign extension of a negative byte is cut off by & 0xf: 0xA0 >>> 4 & 0xf = 0xA.
			temp = temp.concat(byteToHex((byte) ((val[i] >>> 4) & 0xf))).concat(
					byteToHex((byte) (val[i] & 0xf)));
		}

		return temp;
	}

	/**
	 * Uppercase digit for 0..15; any other value gives "".
	 */
	public static String byteToHex(byte b) {
		if (b < 0 || b > 15)
			return "";
		if (b <= 9)
			return String.valueOf(b);

		if (b == 10)
			return "A";
		if (b == 11)
			return "B";
		if (b == 12)
			return "C";
		if (b == 13)
			return "D";
		if (b == 14)
			return "E";
		if (b == 15)
			return "F";

		return "";
	}

	/**
	 * 
	 * @param s
	 * @return byte[]
	 * @throws UnsupportedEncodingException
	 */
	public static byte[] hexToByte(String s) throws UnsupportedEncodingException 
	{
		// Case-insensitive; an empty string gives an empty array and any non-hex char throws with
		// JCA0025E. Example: "abc" gives {0xAB, 0xC0}.
		String temp = s.toUpperCase();

		// Rounds up: 3 digits need 2 bytes.
		byte ret[] = new byte[temp.length() / 2 + temp.length() % 2];
		boolean odd = true;
		int res = 0;
		
		for (int i = 0; i < temp.length(); ++i) {
		
			if ((temp.charAt(i) < '0') || 
				(temp.charAt(i) > '9' && temp.charAt(i) < 'A') || 
				(temp.charAt(i) > 'F')) {
				
				throw new UnsupportedEncodingException(ErrorMessage.getErrorMessage("JCA0025E"));
			}

			// odd is true when this char is the high digit of a pair.
			if (odd) {
				odd = false;
				int temp2 = 0;
				if (temp.charAt(i) >= 'A') temp2 = temp.charAt(i) - 'A' + 10;
				else temp2 = temp.charAt(i) - '0';
				res = temp2;
				// A trailing lone digit fills the high nibble; the low nibble stays 0.
				if ((i + 1) == temp.length()) {
					res <<= 4;
					ret[i / 2] |= res;
					ret[i / 2] |= 0;
				}
			} else {
				odd = true;
				int temp2 = 0;
				if (temp.charAt(i) >= 'A') temp2 = temp.charAt(i) - 'A' + 10;
				else temp2 = temp.charAt(i) - '0';
				// res still holds the pair's first digit: "1F" gives 1 << 4 | 15 = 0x1F.
				res <<= 4;
				ret[i / 2] |= res;
				ret[i / 2] |= temp2;
			}
		}
		return ret;
	}
	
	/**
	 * Builds a credential from the request info when no subject is given,
	 * otherwise returns the subject's credential for the given factory
	 * @param subject
	 * @param cxRequestInfo
	 * @param mcf
	 * @return the credential, or null if none
	 * @throws ResourceException
	 */
	public static PasswordCredential createPasswordCredential(Subject subject, ConnectionRequestInfo cxRequestInfo, ManagedConnectionFactory mcf) throws ResourceException
	{	
		// Without a subject, cxRequestInfo must be a CoreConRequestInfo (else ClassCastException)
		// and a null user or password gives null. With a subject the request info is ignored and
		// the first PasswordCredential bound to an equal mcf is returned, or null.
		PasswordCredential pc = null;

		if (subject == null) {

			if (cxRequestInfo == null) 
				return null; 

			CoreConRequestInfo cri = (CoreConRequestInfo) cxRequestInfo;
			if(cri.getUser() == null || cri.getPassword() == null)
				return null; 

			pc = new PasswordCredential(cri.getUser(), cri.getPassword().toCharArray());
			pc.setManagedConnectionFactory(mcf);
		}
		else {

			pc = null;

			Iterator iterator = subject.getPrivateCredentials().iterator();

			while (iterator.hasNext()) {

				Object object = iterator.next();

				if (object instanceof PasswordCredential) {

					PasswordCredential temp = (PasswordCredential) object;

					if (((temp.getManagedConnectionFactory() != null) && (temp
							.getManagedConnectionFactory().equals(mcf)))) {
						pc = temp;
						break;
					} // if
				} // if

			} // while
		}// else

		return pc;
	}

	/**
	 * check if two PasswordCredential are identical
	 * @param passwordCredential1
	 * @param passwordCredential2
	 * @return boolean - true if equal 
	 */									
	public static boolean checkIfEqual(PasswordCredential passwordCredential1, PasswordCredential passwordCredential2)
	{
		// Two nulls count as equal; one null as different. Names and passwords compare
		// case-sensitively.
		boolean sameUserName = false, samePassword = false;

		if (passwordCredential1 == null) 
			if (passwordCredential2 == null)
				return true; // both are null
			else
				return false; // only 1st is null
		else 
			if (passwordCredential2 == null)
				return false; // only 2st is null
		
		// both are not null
		
		String userName1 = passwordCredential1.getUserName();
		String userName2 = passwordCredential2.getUserName();
		
		String password1 = new String(passwordCredential1.getPassword());
		String password2 = new String(passwordCredential2.getPassword());

		if (userName1 == null) {
			if (userName2 == null)
				sameUserName = true;
			else
				sameUserName = false;
		} else if (userName2 == null)
			sameUserName = false;
		else
			sameUserName = userName1.equals(userName2);

		if (password1 == null) {
			if (password2 == null)
				samePassword = true;
			else
				samePassword = false;
		} else if (password2 == null)
			samePassword = false;
		else
			samePassword = (password1.equals(password2));

		return (sameUserName && samePassword);
	}

	/**
	 * Change the structure of xsd:any for AIS repository
	 * 
	 * @param Element element 
	 * @throws ResourceException 
	 */
	public static void fixXsdAny(org.w3c.dom.Element element) throws ResourceException
	{
		// Walks element > xsd:complexType > xsd:sequence > children, matching tag names ignoring
		// case. The first child per sequence typed xsd:any is swapped for a bare xsd:any element
		// that keeps only minOccurs and maxOccurs.
		Element[] children = AcpHelpers.getChildElements(element);

		try {

			for (int j = 0; j < children.length; j++) {

				Element xsdComplexType = children[j];

				if (xsdComplexType.getTagName().equalsIgnoreCase("xsd:complexType")) {

					Element[] xsdRestrictions = AcpHelpers.getChildElements(xsdComplexType);

					for (int i = 0; i < xsdRestrictions.length; i++) {

						Element xsdSequence = xsdRestrictions[i];

						if (xsdSequence.getTagName().equalsIgnoreCase("xsd:sequence")) {

							Element[] elements = AcpHelpers.getChildElements(xsdSequence);

							for (int index = 0; index < elements.length; index++) {

								Element e = elements[index];

								String type = e.getAttribute("type");

								if (type != null) {

									if (type.equalsIgnoreCase("xsd:any")) {

										String min = e.getAttribute("minOccurs");
										String max = e.getAttribute("maxOccurs");
										Node node = e.getParentNode();
										// children is a snapshot array, so removing from the DOM
										// does not shift the loop's index.
										node.removeChild(e);

										Element newElement = node
												.getOwnerDocument()
												.createElement("xsd:any");
										
										// DOM getAttribute returns "" for an absent attribute, so
										// only present bounds are copied.
										if (min.length() > 0) newElement.setAttribute("minOccurs", min);
										if (max.length() > 0) newElement.setAttribute("maxOccurs", max);

										// The replacement goes to the end of the sequence, not the
										// removed child's position.
										node.appendChild(newElement);
										
										// At most one replacement per sequence.
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		catch (DOMException dom) {
			// DOM failures surface as ResourceException with the DOMException as cause.
			throw new ResourceException(dom);
		}
	}

	/**
	 * Check if given data type is in the list of basic data types
	 * 
	 * @param dtname String - name of Data type
	 * @return resylt - boolean
	 */
	public static boolean IsBasicDt(String dtname) {

		if (dtname == null) return false;

		// An optional "xsd:" prefix is stripped; names match case-sensitively, so "xsd:dateTime"
		// is basic and "DateTime" is not.
		if (dtname.startsWith("xsd:")) 
			dtname = dtname.substring(4);
		
		return dtname.equals("int") ||
			   dtname.equals("i2") ||
			   dtname.equals("i1") ||
			   dtname.equals("ui1") ||
			   dtname.equals("string") ||
			   dtname.equals("short") ||
			   dtname.equals("float") ||
			   dtname.equals("boolean") ||
			   dtname.equals("double") ||
			   dtname.equals("date") ||
			   dtname.equals("byte") ||
			   dtname.equals("long") ||
			   dtname.equals("time") ||
			   dtname.equals("dateTime") ||
			   dtname.equals("timestamp") ||
			   dtname.equals("binary") ||
			   dtname.equals("decimal") ||
			   dtname.equals("number") ||
			   dtname.equals("base64Binary") ||
			   dtname.equals("numeric");
	}

	/**
	 * ACX trace message format
	 * 
	 * @param msg1
	 * @param rid
	 * @return String
	 */
	public static String getAcxLogMessage(String msg1, int rid) {
		// Example: ("open", 7) gives ">>>> open [7 @ n]", n being Thread.activeCount() for the
		// current thread group.
		return ">>>> " + msg1 + " [" + rid + " @ " + Thread.activeCount() + "]";
	}

	/**
	 * 
	 * @param s - input
	 * @return substring with "password" field replaced by '*'
	 */
	public static String togglePassword(String s) {

		// Masks only the first password="..." value with five asterisks, whatever its length: a
		// password="abc" b becomes a password="*****" b. A null s throws.
		String subStrStart = null, subStrEnd = null, password = null;

		String check = "password=\"";

		int index = s.indexOf(check);

		if (index >= 0) {
			int len = check.length();

			index += len;
			subStrStart = s.substring(0, index);
			subStrEnd = s.substring(index);

			index = subStrEnd.indexOf("\"");
			// An empty value or a missing closing quote leaves s unchanged.
			if (index <= 0)
				return s;

			// Keeps the closing quote and everything after it.
			subStrEnd = subStrEnd.substring(index);

			password = "*****";

			return subStrStart + password + subStrEnd;
		}
		
		return s; //no ("password=\"") found
	}

	/**
	 * conversion of string to byte
	 * @param TargetString
	 * @param Buffer
	 * @param Offset
	 * @return number of operated bytes
	 * @throws UnsupportedEncodingException
	 */
	public static int StringToUtf8(String TargetString,
			                                 byte[] Buffer,
			                                 int Offset) throws UnsupportedEncodingException
	{	
		// Writes each char at Offset onward and returns the byte count; Buffer needs up to 3 bytes
		// per char or it throws ArrayIndexOutOfBoundsException. A surrogate pair is two chars,
		// each written as its own 3-byte sequence.
		int offset = Offset;
		long codePoint;

		for (int pos=0; pos<TargetString.length(); pos++) {
			//UTF32 value of current symbol 
			codePoint = (long)TargetString.charAt(pos);

			if (codePoint < (long)0x80) {//1-byte UTF8
				Buffer[offset++] = (byte)codePoint;
				continue;
			} 

			if (codePoint < (long)0x800) {//2-byte UTF8
				// Example: 'é' (0xE9) becomes 0xC3 0xA9.
				Buffer[offset++] = (byte)((0x80L) | (0x80L >> 1) | (codePoint >> 6));//first byte
				Buffer[offset++] = (byte)((0x80L)|(codePoint & 0x3FL));//second byte
				continue;
			} 

			if (codePoint >= (long)0x10000) {//4-byte UTF8

				throw new UnsupportedEncodingException(ErrorMessage.getErrorMessage("JCA0026E", TargetString));

			}

			if (codePoint < (long)0x10000) {//3-byte UTF8
				// Example: '€' (0x20AC) becomes 0xE2 0x82 0xAC.
				Buffer[offset++] = (byte)((0x80L) | (0x80L >> 1) | (0x80L >> 2) | (codePoint >> 12));//first byte
				Buffer[offset++] = (byte)((0x80L)|((codePoint >> 6 ) & 0x3FL));//second byte
				Buffer[offset++] = (byte)((0x80L)|(codePoint & 0x3FL));//third byte
				continue;
			} 
		}

		return offset - Offset;
	}
	
	/**
	 * 
	 * Conversion from byte array to the proper String of Utf8 encoding
	 * 
	 * @param Buffer
	 * @param Target
	 * @param offset
	 * @param length
	 * @return String
	 */
	public static String Utf8ToString(byte[] Buffer, StringBuffer Target, int offset, int length) {

		// Appends to Target and returns all of Target, including what it already held. Each
		// multi-byte sequence must end within the buffer. A lead byte matching no branch, such as
		// a stray continuation byte, is skipped.
		int end = offset + length;

		for (int pos=offset;pos<end;pos++) {

			byte first = Buffer[pos];

			if ((first & (byte)0x80) ==(byte)0) {
				Target.append((char)first);
				continue;
			}

			if ((first & ((byte)0xE0)) == ((byte)0xC0)) {//2byte sequence
				long codePoint = first & 0x1F;
				codePoint<<=6;
				codePoint|=(Buffer[++pos] & 0x3F);// second byte
				Target.append((char)codePoint);
				continue;
			}

			if ((first&((byte)0xF0))==((byte)0xE0)) {// 3byte sequence
				long codePoint = first & 0xF;
				codePoint<<=6;
				codePoint|=(Buffer[++pos] & 0x3F);//second byte
				codePoint<<=6;
				codePoint|=(Buffer[++pos] & 0x3F);//third byte
				Target.append((char)codePoint);
				continue;
			}

			if ((first&((byte)0xF8))==((byte)0xF0)) {// 4byte sequence
				long codePoint = first & 0x7;
				codePoint<<=6;
				codePoint|=(Buffer[++pos] & 0x3F);// second byte
				codePoint<<=6;
				codePoint|=(Buffer[++pos] & 0x3F);// third byte
				codePoint<<=6;
				codePoint|=(Buffer[++pos] & 0x3F);// 4th byte
				// Above 0xFFFF this appends a surrogate pair: F0 9F 98 80 gives U+1F600.
				Target.appendCodePoint((int)codePoint);
				continue;
			}

			if ((first&((byte)0xFC))==((byte)0xF8)) {// 5byte sequence
				long codePoint = first & 0x3;
				codePoint<<=6;
				codePoint|=(Buffer[++pos] & 0x3F);// second byte
				codePoint<<=6;
				codePoint|=(Buffer[++pos] & 0x3F);// third byte
				codePoint<<=6;
				codePoint|=(Buffer[++pos] & 0x3F);// 4th byte
				codePoint<<=6;
				codePoint|=(Buffer[++pos] & 0x3F);// 5th byte
				Target.append(codePoint);
				continue;
			}

			if ((first&((byte)0xFE))==((byte)0xFC)) {// 6byte sequence
				long codePoint = first & 0x1;
				codePoint<<=6;
				codePoint|=(Buffer[++pos] & 0x3F);// second byte
				codePoint<<=6;
				codePoint|=(Buffer[++pos] & 0x3F);// third byte
				codePoint<<=6;
				codePoint|=(Buffer[++pos] & 0x3F);// 4th byte
				codePoint<<=6;
				codePoint|=(Buffer[++pos] & 0x3F);// 5th byte
				codePoint<<=6;
				codePoint|=(Buffer[++pos] & 0x3F);// 6th byte
				Target.append(codePoint);
				continue;
			}
		}
		
		return Target.toString();
	}
}
