/*
 * Round-trips DOM documents through the binary XML writer and reader, and checks exception text
 * decoding, RC4 keystream continuity across calls, the live mapped record and whole-value pattern
 * matching. Each test builds its input inline and compares the result with what it put in.
 */
package com.melvatra.adapter.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvatra.adapter.core.acp.AcpHelpers;
import com.melvatra.adapter.core.acp.AcpVerbException;
import com.melvatra.adapter.core.acp.AcpXmlsInputConverter;
import com.melvatra.adapter.core.acp.AcpXmlsOutputConverter;
import com.melvatra.adapter.core.encrypt.XmsgEnc;

import java.security.NoSuchAlgorithmException;

import javax.resource.ResourceException;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CoreTypesTest {

	@Test
	public void binaryXmlRoundTrip() throws Exception {
		Document doc = AcpHelpers.newDomDocument();
		Element root = doc.createElement("rec");
		root.setAttribute("a", "1");
		// A two-byte character, a surrogate pair and a prefixed attribute name check that
		// multi-byte text and xml: names survive the format.
		root.setAttribute("name", "caf\u00e9");
		root.setAttribute("smile", "\uD83D\uDE00");
		root.setAttribute("xml:lang", "fr");
		root.appendChild(doc.createTextNode("lead"));
		Element sub = doc.createElement("sub");
		sub.setAttribute("x", "y");
		sub.appendChild(doc.createTextNode("text \u00fc"));
		root.appendChild(sub);
		// A second sub with no attributes and no children checks a repeated element name and an
		// element with nothing inside.
		root.appendChild(doc.createElement("sub"));
		doc.appendChild(root);

		byte[] bytes = new AcpXmlsOutputConverter(2048, new CoreLogger()).domToBinary(doc);
		Document back = new AcpXmlsInputConverter(false, new CoreLogger()).binaryToDom(bytes);

		CoreDOMWriter writer = new CoreDOMWriter(false);
		// Both sides go through the same writer, so the test compares serialized text rather than
		// DOM node identity.
		assertEquals(writer.toXMLString(root), writer.toXMLString(back.getDocumentElement()));
		// an element alone is written as a document of its own
		Document part = new AcpXmlsInputConverter(false, new CoreLogger()).binaryToDom(new AcpXmlsOutputConverter(2048, new CoreLogger()).domToBinary(sub));
		assertEquals(writer.toXMLString(sub), writer.toXMLString(part.getDocumentElement()));
	}

	@Test
	public void sharedValuesInALongDocumentRoundTrip() throws Exception {
		Document doc = AcpHelpers.newDomDocument();
		Element root = doc.createElement("rows");
		doc.appendChild(root);
		for (int i = 0; i < 400; i++) {
			Element row = doc.createElement("row");
			// Alternating states and every third text being the same give repeated values that the
			// shared tables can refer back to.
			row.setAttribute("state", (i % 2 == 0) ? "open" : "closed");
			row.appendChild(doc.createTextNode((i % 3 == 0) ? "same text" : "row " + i));
			root.appendChild(row);
		}
		// short elements with no strings between them fill the buffer past its end
		for (int i = 0; i < 3000; i++) {
			root.appendChild(doc.createElement("row"));
		}
		AcpXmlsOutputConverter out = new AcpXmlsOutputConverter(2048, new CoreLogger());
		// Turns on sharing of text content and attribute values, so the reader has to resolve the
		// references.
		out.setSharedContent(64);
		out.setSharedAttributes(64);
		Document back = new AcpXmlsInputConverter(false, new CoreLogger()).binaryToDom(out.domToBinary(doc));

		CoreDOMWriter writer = new CoreDOMWriter(false);
		assertEquals(writer.toXMLString(root), writer.toXMLString(back.getDocumentElement()));
	}

	@Test
	public void exceptionTextKeepsItsInfosAroundAnEmptyOne() throws Exception {
		Document doc = AcpHelpers.newDomDocument();
		Element exception = doc.createElement("exception");
		exception.setAttribute("name", "server.internalError");
		exception.setAttribute("origin", "execute");
		// The first info is empty and the second holds the text, so the check fails if decoding
		// stops at an empty info or drops what follows it.
		exception.appendChild(doc.createElement("info"));
		exception.appendChild(doc.createElement("info")).appendChild(doc.createTextNode("Disk full"));
		AcpVerbException reply = new AcpVerbException();
		reply.Decode(exception);
		assertTrue(reply.getText().contains("Disk full"));
	}

	@Test
	public void rc4KeepsStateAcrossCallsAndCloneRestarts() throws Exception {
		XmsgEnc enc = new XmsgEnc("RC4");
		enc.setBinaryKey(new byte[16]);
		byte[] plain = "0123456789abcdefXYZ".getBytes("UTF-8");
		// Five plus fourteen bytes split the 19-byte plaintext across two calls; the second call
		// must continue the keystream where the first left off.
		byte[] first = enc.encDec(plain, 5);
		// The String round trip yields a fresh array holding bytes 5 to 18 of plain.
		byte[] rest = enc.encDec(new String(plain, 5, 14, "UTF-8").getBytes("UTF-8"), 14);
		// RC4 keystream of 16 zero bytes starts de 18 89 41
		assertEquals((byte) ('0' ^ 0xde), first[0]);
		assertEquals((byte) ('1' ^ 0x18), first[1]);

		// The clone restarts from the key, so deciphering the joined 19 bytes in one call retraces
		// the keystream both calls used, and the XOR gives back plain.
		XmsgEnc dec = (XmsgEnc) enc.clone();
		byte[] cipher = new byte[19];
		System.arraycopy(first, 0, cipher, 0, 5);
		System.arraycopy(rest, 0, cipher, 5, 14);
		assertArrayEquals(plain, dec.encDec(cipher, 19));
	}

	@Test(expected = NoSuchAlgorithmException.class)
	public void cipherWithoutProtocolIsRefused() throws Exception {
		new XmsgEnc(null);
	}

	@Test
	public void mappedRecordIsLiveViewOfItsElement() throws Exception {
		CoreMappedRecord record = new CoreMappedRecord("inRec");
		record.put("key", "k1");
		CoreMappedRecord child = new CoreMappedRecord("whatever");
		// The child's element is named whatever; put stores it under item, which
		// getElementsByTagName below confirms.
		child.put("v", "2");
		record.put("item", child);

		Element dom = record.getDom();
		assertEquals("k1", dom.getAttribute("key"));
		assertEquals("2", ((Element) dom.getElementsByTagName("item").item(0)).getAttribute("v"));
		assertEquals("2", ((CoreMappedRecord) record.get("item")).get("v"));
		// One attribute and one child element make two keys.
		assertEquals(2, record.size());

		record.remove("key");
		assertFalse(dom.hasAttribute("key"));
		assertNull(record.get("key"));
	}

	@Test
	public void patternMatchesWholeValue() throws Exception {
		assertTrue(CorePattern.matches("de.*", "demo"));
		// em occurs inside demo but does not match the whole value.
		assertFalse(CorePattern.matches("em", "demo"));
	}

	@Test(expected = ResourceException.class)
	public void badPatternRaises() throws Exception {
		// The unclosed group makes Pattern throw PatternSyntaxException, which matches turns into
		// ResourceException.
		CorePattern.matches("de(mo", "demo");
	}
}
