package com.renrilin.xml;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.xml.annotation.XmlTransformer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML helpers. Values are kept in attributes of an element; child elements are looked up among
 * the direct children only.
 */
public class XmlTool {

	private static final Logger log = LoggerFactory.getLogger(XmlTool.class.getName());

	/** marks an element whose value is null */
	private static final String NIL = "nil";
	private static final String OS = "os";
	private static final String DATE_XML = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

	private static volatile boolean internalFactory = false;

	private XmlTool() {
	}

	/**
	 * Elements among the nodes of a NodeList; other nodes (text, comments) are skipped.
	 */
	public static class ElementList implements Iterable<Element> {

		private final List<Element> elements = new ArrayList<Element>();

		public ElementList(NodeList nodes) {
			for (int i = 0; i < nodes.getLength(); i++) {
				Node n = nodes.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					elements.add((Element) n);
				}
			}
		}

		public int size() {
			return elements.size();
		}

		public Iterator<Element> iterator() {
			return elements.iterator();
		}
	}

// factories

	/**
	 * From now on, documents are built with the JDK's own parser, whatever factory the class path
	 * offers.
	 */
	public static void useInternalDocumentBuilderFactory() {
		internalFactory = true;
	}

	private static DocumentBuilder newDocumentBuilder() throws Exception {
		DocumentBuilderFactory factory = internalFactory ? DocumentBuilderFactory.newDefaultInstance()
				: DocumentBuilderFactory.newInstance();
		return factory.newDocumentBuilder();
	}

	public static void log() {
		try {
			log.info("XML DocumentBuilder=" + newDocumentBuilder().getClass().getName() + ", Transformer="
					+ TransformerFactory.newInstance().newTransformer().getClass().getName());
		} catch (Exception e) {
			log.warn("XML factories unavailable, " + e, e);
		}
	}

// documents

	public static Document parseDocument(File file) throws Exception {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			return parseDocument(in);
		} finally {
			in.close();
		}
	}

	private static Document parseDocument(InputStream in) throws Exception {
		return newDocumentBuilder().parse(in);
	}

	/**
	 * Reads the file and hands the whole document to the transformer.
	 */
	public static Object fromXml(File file, Object target, IXmlTransformer transformer) throws Exception {
		return transformer.fromXml(target, parseDocument(file));
	}

	public static Object fromXml(InputStream in, Object target, IXmlTransformer transformer) throws Exception {
		return transformer.fromXml(target, parseDocument(in));
	}

	/**
	 * Writes the object through the transformer into a new document and that to the file; format
	 * indents the output.
	 */
	public static void toXml(File file, Object source, IXmlTransformer transformer, boolean format) throws Exception {
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		try {
			toXml(out, source, transformer, format);
		} finally {
			out.close();
		}
	}

	public static void toXml(OutputStream out, Object source, IXmlTransformer transformer, boolean format)
			throws Exception {
		Document doc = newDocumentBuilder().newDocument();
		transformer.toXml(source, doc, doc);
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		if (format) {
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		}
		t.transform(new DOMSource(doc), new StreamResult(out));
		out.flush();
	}

// elements

	public static Element create(Document doc, String name) {
		return doc.createElement(name);
	}

	public static void append(Node parent, Element child) {
		parent.appendChild(child);
	}

	/**
	 * Creates a new element and appends it to parent.
	 */
	public static Element add(Document doc, Node parent, String name) {
		Element e = create(doc, name);
		append(parent, e);
		return e;
	}

	/**
	 * The first child element of parent with the name, or null.
	 */
	public static Element getElement(Element parent, String name) {
		for (Element e : new ElementList(parent.getChildNodes())) {
			if (e.getTagName().equals(name)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * The child elements of parent with the name.
	 */
	public static ElementList getElements(Element parent, String name) {
		ElementList list = new ElementList(parent.getChildNodes());
		Iterator<Element> it = list.iterator();
		while (it.hasNext()) {
			if (!it.next().getTagName().equals(name)) {
				it.remove();
			}
		}
		return list;
	}

	public static void setNull(Element e) {
		e.setAttribute(NIL, "true");
	}

	public static boolean isNull(Element e) {
		return getBoolean(e, NIL);
	}

// attribute values

	/**
	 * The attribute's value, or null when the element does not carry it.
	 */
	public static String get(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	/**
	 * Sets the attribute; a null value removes it.
	 */
	public static void set(Element e, String name, String value) {
		if (value != null) {
			e.setAttribute(name, value);
		} else {
			e.removeAttribute(name);
		}
	}

	public static boolean getBoolean(Element e, String name) {
		return Boolean.parseBoolean(get(e, name));
	}

	public static void setBoolean(Element e, String name, boolean value) {
		set(e, name, String.valueOf(value));
	}

	/** A missing attribute reads as 0. */
	public static int getInt(Element e, String name) {
		Integer value = getIntOptional(e, name);
		return value != null ? value.intValue() : 0;
	}

	public static Integer getIntOptional(Element e, String name) {
		String value = get(e, name);
		return (value != null && value.trim().length() > 0) ? Integer.valueOf(value.trim()) : null;
	}

	public static void setInt(Element e, String name, Integer value) {
		set(e, name, value != null ? value.toString() : null);
	}

	/** A missing attribute reads as 0. */
	public static long getLong(Element e, String name) {
		Long value = getLongOptional(e, name);
		return value != null ? value.longValue() : 0L;
	}

	public static Long getLongOptional(Element e, String name) {
		String value = get(e, name);
		return (value != null && value.trim().length() > 0) ? Long.valueOf(value.trim()) : null;
	}

	public static void setLong(Element e, String name, Long value) {
		set(e, name, value != null ? value.toString() : null);
	}

	public static void setDate(Element e, String name, Date date) {
		set(e, name, date != null ? toDateXml(date) : null);
	}

	public static String toDateXml(Date date) {
		return new SimpleDateFormat(DATE_XML).format(date);
	}

	public static Date fromDateXml(String text) throws ParseException {
		return new SimpleDateFormat(DATE_XML).parse(text.trim());
	}

// operating systems

	/**
	 * The element name used for an OS in XML; Os.Other has none.
	 */
	public static String getOsString(Os os) {
		return (os == null || os == Os.Other) ? null : os.getCode();
	}

	/**
	 * The OS an element is for: the one its os attribute names, else the one its own name stands
	 * for (the groups that PatternListXmlTransformer writes), else null.
	 */
	public static Os getOs(Element e) {
		String name = e.hasAttribute(OS) ? e.getAttribute(OS) : e.getNodeName();
		for (Os os : Os.values()) {
			String osString = getOsString(os);
			if (osString != null && (osString.equalsIgnoreCase(name) || os.name().equalsIgnoreCase(name))) {
				return os;
			}
		}
		return null;
	}

// custom field transformers

	public static boolean hasCustomTransformer(Field field) {
		return field.isAnnotationPresent(XmlTransformer.class);
	}

	private static IXmlTransformer getTransformer(Field field) throws Exception {
		return field.getAnnotation(XmlTransformer.class).value().getDeclaredConstructor().newInstance();
	}

	/**
	 * Writes the value with the field's own transformer under e.
	 */
	public static void transformFieldToXml(Document doc, Field field, Element e, Object value,
			IXmlProperties properties) throws Exception {
		IXmlTransformer transformer = getTransformer(field);
		if (transformer instanceof IXmlTransformerWithProperties) {
			((IXmlTransformerWithProperties) transformer).toXml(value, doc, e, properties);
		} else {
			transformer.toXml(value, doc, e);
		}
	}

	/**
	 * Reads the field's value from e with its own transformer; current is the value held now.
	 */
	public static Object transformFieldFromXml(Field field, Element e, Object current, IXmlProperties properties)
			throws Exception {
		IXmlTransformer transformer = getTransformer(field);
		if (transformer instanceof IXmlTransformerWithProperties) {
			return ((IXmlTransformerWithProperties) transformer).fromXml(current, e, properties);
		}
		return transformer.fromXml(current, e);
	}
}
