package com.renrilin.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Maps an object to and from XML under a parent node.
 */
public interface IXmlTransformer {

	/**
	 * Reads the object from the XML under parent; returns the object read (target or a new one).
	 */
	public Object fromXml(Object target, Node parent) throws Exception;

	/**
	 * Writes the object as XML under parent.
	 */
	public void toXml(Object source, Document doc, Node parent) throws Exception;
}
