// Stand-in for the reader library's text resources: a tree of named texts read from /zlresource.xml.
package org.geometerplus.zlibrary.core.resources;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ZLResource {
	private static ZLResource ourRoot;

	private final String myName;
	private final String myValue;
	private final Map<String, ZLResource> myChildren = new HashMap<String, ZLResource>();

	private ZLResource(String name, String value) {
		myName = name;
		myValue = value;
	}

	public static synchronized ZLResource resource(String name) {
		if (ourRoot == null) {
			ourRoot = new ZLResource("", null);
			try {
				InputStream stream = ZLResource.class.getResourceAsStream("/zlresource.xml");
				try {
					ourRoot.load(DocumentBuilderFactory.newInstance().newDocumentBuilder()
							.parse(stream).getDocumentElement());
				} finally {
					stream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ourRoot.getResource(name);
	}

	private void load(Element element) {
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element child = (Element) nodes.item(i);
				String name = child.getAttribute("name");
				ZLResource resource = new ZLResource(name,
						child.hasAttribute("value") ? child.getAttribute("value") : null);
				resource.load(child);
				myChildren.put(name, resource);
			}
		}
	}

	/** A missing child is an empty node whose value is its name. */
	public ZLResource getResource(String name) {
		ZLResource child = myChildren.get(name);
		return child != null ? child : new ZLResource(name, null);
	}

	/**
	 * Unlike the reader library, where a missing resource reads as a row of question marks, a
	 * missing key here yields the key's own name.
	 */
	public String getValue() {
		return myValue != null ? myValue : myName;
	}
}
