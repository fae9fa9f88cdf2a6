/*
 * Reads and writes a group of computers as repeated computer elements under one parent. Each
 * element is delegated to the single-computer transformer, and the results are collected in a
 * HashMap keyed by guid.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.Computer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.xml.XmlTool;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ComputersXmlTransformer extends ComputerXmlTransformer {
    private static final Logger log = LoggerFactory.getLogger(ComputersXmlTransformer.class.getName());

    @Override
    public Object fromXml(Object target, Node parent) throws Exception {
        Map<Long, Computer> computers = new HashMap<Long, Computer> ();
        target = computers;

        for (Element compElem : XmlTool.getElements((Element)parent, Xml.COMPUTER)) {
            Computer computer = (Computer) super.fromXml(null, compElem);
            computers.put(computer.getGuid(), computer);
        }

        return target;
    }

    @Override
    public void toXml(Object source, Document doc, Node parent) throws Exception {
        if (source instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<Long, Computer> computers = (Map<Long, Computer>) source;
            for (Computer computer : computers.values()) {
                super.toXml(computer, doc, parent);
            }
        } else {
            log.warn("toXml: INVALID source object type. source="+source);
        }
    }


}
