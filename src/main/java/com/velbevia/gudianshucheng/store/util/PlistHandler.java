package com.velbevia.gudianshucheng.store.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for an XML property list. An array becomes a List, a dict a Map of key to value,
 * and every other value its text (true and false their element name).
 */
public class PlistHandler extends DefaultHandler {
	private final LinkedList<Object> containers = new LinkedList<Object>();
	private final StringBuilder text = new StringBuilder();
	private List<Object> arrayResult;
	private String key;

	/**
	 * Returns the items of the outermost array, or null when the list has no array.
	 */
	public List<Object> getArrayResult() {
		return arrayResult;
	}

	/**
	 * The property list's DTD is not fetched: the parser gets an empty one.
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
		if ("array".equals(qName)) {
			List<Object> list = new ArrayList<Object>();
			if (arrayResult == null) {
				arrayResult = list;
			}
			add(list);
			containers.push(list);
		} else if ("dict".equals(qName)) {
			Map<String, Object> map = new HashMap<String, Object>();
			add(map);
			containers.push(map);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if ("array".equals(qName) || "dict".equals(qName)) {
			containers.pop();
		} else if ("key".equals(qName)) {
			key = text.toString();
		} else if ("true".equals(qName) || "false".equals(qName)) {
			add(qName);
		} else if (!"plist".equals(qName)) {
			add(text.toString());
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@SuppressWarnings("unchecked")
	private void add(Object value) {
		Object container = containers.peek();
		if (container instanceof List) {
			((List<Object>) container).add(value);
		} else if (container instanceof Map) {
			((Map<String, Object>) container).put(key, value);
		}
	}
}
