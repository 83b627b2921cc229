package com.cs.base.xml;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * XML處理
 */
public class XMLManager {

	public static Document xmlStrToDom(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Returns the text of parent's child element name. When there is none, throws if required,
	 * and returns null if not.
	 */
	public static String getChildNodeValue(Element parent, String name, boolean required) throws Exception {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
				return n.getTextContent();
			}
		}
		if (required) {
			throw new Exception("Missing element <" + name + "> in <" + parent.getNodeName() + ">");
		}
		return null;
	}
}
