package com.renrilin.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A transformer that also takes the caller's IXmlProperties.
 */
public interface IXmlTransformerWithProperties extends IXmlTransformer {

	public Object fromXml(Object target, Node parent, IXmlProperties properties) throws Exception;

	public void toXml(Object source, Document doc, Node parent, IXmlProperties properties) throws Exception;
}
