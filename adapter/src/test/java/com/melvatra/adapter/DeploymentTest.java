/*
 * Checks how the adapter is packaged. The deployment descriptor must name classes that load and
 * setters that fit each property. A serialized adapter, once read back, must start and stop. Every
 * message key used in the adapter and core sources must be in its resource bundle, with all
 * placeholders filled. Each of the three tests stands alone and needs no server.
 */
package com.melvatra.adapter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.resource.spi.BootstrapContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DeploymentTest {

	/**
	 * Returns the trimmed text of the first direct child element whose name ends with suffix, or
	 * null if there is none. Because the match is on the suffix, a namespace-prefixed name such as
	 * "x:config-property-type" also matches.
	 */
	private static String child(Element parent, String suffix) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().endsWith(suffix)) {
				return n.getTextContent().trim();
			}
		}
		return null;
	}

	@Test
	public void raXmlNamesLoadableClassesWithTheirSetters() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc = factory.newDocumentBuilder().parse(getClass().getResourceAsStream("/META-INF/ra.xml"));
		// "*" matches every element in document order, nested ones included, so properties are
		// found at any depth.
		NodeList all = doc.getElementsByTagName("*");
		int properties = 0;
		for (int i = 0; i < all.getLength(); i++) {
			Element el = (Element) all.item(i);
			String name = el.getNodeName();
			if (name.endsWith("-class") || name.endsWith("-interface") || name.equals("messagelistener-type")) {
				// Class.forName throws when the class cannot be loaded, and that fails the test.
				Class.forName(el.getTextContent().trim());
			}
			if (name.equals("config-property") || name.equals("required-config-property")) {
				Element owner = (Element) el.getParentNode();
				// The owner element's own "-class" child names the bean that receives the
				// property.
				Class cls = Class.forName(child(owner, "-class"));
				String type = child(el, "config-property-type");
				// A property with no declared type counts as String.
				Class declared = (type == null) ? String.class : Class.forName(type);
				// Only Integer gets a primitive alternative, so an Integer property accepts a
				// setter taking int or Integer. Other wrapper types must match exactly.
				Class primitive = declared == Integer.class ? int.class : declared;
				// The property name is appended as written, with its case unchanged, so a name
				// "ServerName" needs setServerName.
				String setter = "set" + child(el, "config-property-name");
				boolean found = false;
				for (java.lang.reflect.Method m : cls.getMethods()) {
					// found is ORed over all public methods, so any single overload with one
					// parameter of the accepted type is enough.
					found |= m.getName().equals(setter) && m.getParameterTypes().length == 1
							&& (m.getParameterTypes()[0] == declared || m.getParameterTypes()[0] == primitive);
				}
				assertTrue(cls.getName() + "." + setter + "(" + declared.getName() + ")", found);
				// Each owner class must also have a public no-argument constructor.
				cls.newInstance();
				properties++;
			}
		}
		// The test fails if fewer than 31 properties matched, so a descriptor whose element names
		// stop matching does not pass with nothing checked.
		assertTrue(properties > 30);
	}

	@Test
	public void deserializedAdapterStartsAndStops() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(new AttuResourceAdapter());
		// On deserialization the class's own constructor does not run, so start below works only
		// with the state rebuilt from the stream.
		AttuResourceAdapter ra = (AttuResourceAdapter) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// The context is a dynamic proxy that returns null from every method, so start must get by
		// without any service from the context.
		ra.start((BootstrapContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { BootstrapContext.class }, (proxy, method, args) -> null));
		ra.stop();
	}

	@Test
	public void everyMessageKeyOfTheSourcesIsInItsBundle() throws Exception {
		// Matches quoted literals made of "JCA", one or more digits and one capital letter; group
		// 1 is the key without its quotes.
		Pattern keyPattern = Pattern.compile("\"(JCA\\d+[A-Z])\"");
		TreeSet keys = new TreeSet();
		// These paths are relative to the working directory, so the test must run from the adapter
		// module with core as a sibling directory.
		for (String dir : new String[] { "src/main/java", "../core/src/main/java" }) {
			for (File f : (Iterable<File>) Files.walk(new File(dir).toPath()).map(p -> p.toFile()).filter(File::isFile)::iterator) {
				Matcher m = keyPattern.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
				while (m.find()) {
					keys.add(m.group(1));
				}
			}
		}
		// The TreeSet drops repeated keys and sorts them. Requiring more than 140 distinct keys
		// catches a scan that found the wrong directories.
		assertTrue(keys.size() > 140);
		ResourceBundle core = ResourceBundle.getBundle("com.melvatra.resources.CoreMessagesText");
		ResourceBundle adapter = ResourceBundle.getBundle("com.melvatra.resources.AdapterMessagesText");
		Object[] args = { "a", "b", "c", "d", "e" };
		for (Object key : keys) {
			// Keys starting with "JCA1" must be in the adapter bundle; every other key must be in
			// the core bundle.
			ResourceBundle bundle = key.toString().startsWith("JCA1") ? adapter : core;
			assertTrue(key + " missing", bundle.containsKey(key.toString()));
			// The five arguments fill placeholders {0} to {4}. A higher index such as {5} stays in
			// the output as literal text in braces, and the next check catches it.
			String text = new MessageFormat(bundle.getString(key.toString())).format(args);
			assertFalse(key + ": " + text, text.contains("{"));
		}
	}
}
