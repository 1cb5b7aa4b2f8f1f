package com.norlabex.common.util;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML helpers: DOM parsing, attribute reading and escaping of text written into XML.
 */
public final class XML {

	private XML() {
	}

	/**
	 * Parses the whole input into a DOM, without validation, namespaces or loading of an external DTD.
	 */
	public static Document parse(InputSource in, EntityResolver resolver)
			throws ParserConfigurationException, SAXException, IOException, InvocationTargetException {
		// The factory keeps its defaults: it does not validate and is not namespace aware, so
		// elements match by qualified name.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// The JDK's Xerces-based parser reads this feature; a parser without it throws
		// ParserConfigurationException here. With the DTD left unloaded, entities it would define
		// stay unknown.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(in);
	}

	/**
	 * Returns the attribute's value, "" when it is present but empty, and null when it is absent or
	 * the element is null.
	 */
	public static String getAttributeValue(Element e, String name) {
		// hasAttribute is checked first because getAttribute returns "" for an absent attribute,
		// which would make absent and empty look alike.
		return e != null && e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	/**
	 * Escapes &amp; &lt; &gt; and &quot;, writes a carriage return as &amp;#13; and drops the
	 * characters XML 1.0 forbids. Tab and line feed stay as they are; null gives null.
	 */
	public static String escapeCtrlChars(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			// Apostrophes are left as they are, so the result fits element text and double-quoted
			// attributes.
			case '"':
				sb.append("&quot;");
				break;
			// Parsers turn a literal CR or CRLF into LF; the character reference keeps the CR
			// through a round trip.
			case '\r':
				sb.append("&#13;");
				break;
			case '\t':
			case '\n':
				sb.append(c);
				break;
			default:
				// The other characters below 0x20, and U+FFFE and U+FFFF, are dropped without
				// notice. Surrogates pass through, so pairs stay intact.
				if (c >= 0x20 && c != '\uFFFE' && c != '\uFFFF') {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
}
