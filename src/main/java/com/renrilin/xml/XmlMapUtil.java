package com.renrilin.xml;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Builds nested maps from an XML tree: an element with child elements becomes a map under its
 * tag name, any other element its trimmed text.
 */
public class XmlMapUtil {

	private XmlMapUtil() {
	}

	/**
	 * Puts the children of e into map. Nested maps already in the map are merged into, so a second
	 * document overrides the first key by key.
	 */
	@SuppressWarnings("unchecked")
	public static void buildMap(Map map, Element e) {
		for (Element child : new XmlTool.ElementList(e.getChildNodes())) {
			String key = child.getTagName();
			if (new XmlTool.ElementList(child.getChildNodes()).size() > 0) {
				Object existing = map.get(key);
				Map childMap = (existing instanceof Map) ? (Map) existing : new LinkedHashMap();
				buildMap(childMap, child);
				map.put(key, childMap);
			} else {
				map.put(key, child.getTextContent().trim());
			}
		}
	}
}
