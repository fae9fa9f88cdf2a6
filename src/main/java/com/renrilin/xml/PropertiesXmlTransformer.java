package com.renrilin.xml;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Maps a Properties table to a properties child element holding one property element per entry.
 */
public class PropertiesXmlTransformer implements IXmlTransformer {

	private interface Xml {
		String PROPERTIES = "properties";
		String PROPERTY = "property";
		String NAME = "name";
		String VALUE = "value";
	}

	/**
	 * Adds the entries found under parent to the target Properties; without a properties element
	 * the target is left as it is.
	 */
	public Object fromXml(Object target, Node parent) throws Exception {
		Properties props = (Properties) target;
		Element e = XmlTool.getElement((Element) parent, Xml.PROPERTIES);
		if (e != null) {
			for (Element p : XmlTool.getElements(e, Xml.PROPERTY)) {
				String name = XmlTool.get(p, Xml.NAME);
				String value = XmlTool.get(p, Xml.VALUE);
				if (name != null && value != null) {
					props.setProperty(name, value);
				}
			}
		}
		return props;
	}

	public void toXml(Object source, Document doc, Node parent) throws Exception {
		Properties props = (Properties) source;
		Element e = XmlTool.add(doc, parent, Xml.PROPERTIES);
		for (Map.Entry<Object, Object> entry : new TreeMap<Object, Object>(props).entrySet()) {
			Element p = XmlTool.add(doc, e, Xml.PROPERTY);
			XmlTool.set(p, Xml.NAME, String.valueOf(entry.getKey()));
			XmlTool.set(p, Xml.VALUE, String.valueOf(entry.getValue()));
		}
	}
}
