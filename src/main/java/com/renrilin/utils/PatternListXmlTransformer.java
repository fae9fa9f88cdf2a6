/*
 * Converts pattern lists to and from a DOM tree. toXml writes a patternList element with one
 * pattern element per shared regex, plus a group element per OS named by XmlTool.getOsString.
 * fromXml builds a new list of the same kind as the given object, collects pattern elements in
 * strict or loose mode, resolves each pattern's OS, and then either adds the result into the given
 * object in publish mode or returns it in place of that object. Strict and publish flags come only
 * from ConfigProperties, and any other properties leave both off.
 */
package com.renrilin.utils;

import com.renrilin.config.ConfigProperties;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.xml.IXmlProperties;
import com.renrilin.xml.IXmlTransformerWithProperties;
import com.renrilin.xml.XmlTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PatternListXmlTransformer implements IXmlTransformerWithProperties {
    private static final Logger log = LoggerFactory.getLogger(PatternListXmlTransformer.class.getName());

    @Override
    public Object fromXml(Object object, Node parent) throws Exception {
        // With null properties, strict and publish mode are both off, so a new list is always
        // returned.
        return fromXml(object, parent, null);
    }

    @Override
    public Object fromXml(Object object, Node parentNode, IXmlProperties properties) throws Exception {
        Element parent = (Element) parentNode;
        boolean osList = object instanceof OsPatternList;

        boolean strict = isStrict(properties);
        IPatternList patternList = (IPatternList) object;
        // A null object is not an OsPatternList, so it yields a plain PatternList.
        IPatternList patternListNew = (osList ? new OsPatternList() : new PatternList());
        // With no patternList element, the new list stays empty and is what gets returned or
        // added.
        Element e = XmlTool.getElement(parent, Xml.PATTERN_LIST);

        if (e != null) {

            Iterable<Element> elements = findRegexPatternNodes(e, strict);
            for (Element patternElem : elements) {
                PatternFromXml p = patternFromXml(patternElem, strict);

                if (p.regex != null) {
                    try {
                        // OS patterns can be kept apart only in an OsPatternList. For a plain
                        // list, or when no OS was found, the pattern goes to the shared list and
                        // applies on every OS.
                        if (osList && p.os != null) {
                            ((OsPatternList) patternListNew).addPattern(p.regex, p.os);
                        } else {
                            patternListNew.addPattern(p.regex);
                        }
                    } catch (Exception ex) {
                        // A bad regex is logged and skipped, and the remaining patterns are still
                        // read.
                        log.warn("Exception adding pattern - regex=" + p.regex + ", " + ex, e);
                    }
                }
            }
        }

        // The locked flag is read from the node passed in, not from the patternList element
        // beneath it.
        boolean elementLocked = isLocked(parent);
        boolean publishMode = isPublishMode(properties);
        // In publish mode the existing object keeps its patterns and gains the new ones.
        // Otherwise, or when locked, the freshly read list replaces it.
        if (publishMode && !elementLocked) {
            patternList.addPatterns(patternListNew);
            return patternList;
        } else {
            return patternListNew;
        }

    }

    private boolean isPublishMode(IXmlProperties p) {
        return (p != null && p instanceof ConfigProperties) ? ((ConfigProperties) p).isPublishMode() : false;
    }

    private boolean isStrict(IXmlProperties p) {
        return (p != null && p instanceof ConfigProperties) ? ((ConfigProperties) p).isStrict() : false;
    }

    private boolean isLocked(Element e) {
        return XmlTool.getBoolean(e, Xml.LOCKED);
    }

    /**
     * Elements without a regex value yield a null regex, and fromXml skips them.
     */
    private PatternFromXml patternFromXml(Element patternElem, boolean strict) {
        PatternFromXml p = new PatternFromXml();
        p.regex = XmlTool.get(patternElem, Xml.REGEX);
        if (p.regex != null) {
            p.os = XmlTool.getOs(patternElem);
            // when not strict, the OS may be given on an enclosing element
            Node node = patternElem.getParentNode();
            // Loose mode climbs ancestors until one gives an OS, stopping at the patternList
            // element (name compared case-insensitively). This is how patterns inside the OS group
            // elements written by toXml get their OS.
            while (p.os == null && node != null && node instanceof Element && !node.getNodeName().equalsIgnoreCase(Xml.PATTERN_LIST) && !strict) {
                Element elem = (Element) node;
                p.os = XmlTool.getOs(elem);
                node = elem.getParentNode();
            }
        }
        return p;
    }

    /**
     * In strict mode, the elements XmlTool.getElements returns for the pattern name are used as
     * they are. Loose mode accepts any element carrying a regex value, whatever its name, and does
     * not search inside it. Other elements are searched recursively, so matches come back in
     * document order.
     */
    private Iterable<Element> findRegexPatternNodes(Element parent, boolean strict) {

        if (strict) {
            return XmlTool.getElements(parent, Xml.PATTERN);
        }

        List<Element> rv = new ArrayList<Element>();
        NodeList nl = parent.getChildNodes();

        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);

            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) n;
                String regex = XmlTool.get(e, Xml.REGEX);
                if (LangUtils.hasValue(regex)) {
                    rv.add(e);
                } else {
                    Iterable<Element> children = findRegexPatternNodes(e, strict);
                    for (Element c : children) {
                        rv.add(c);
                    }
                }
            }
        }
        return rv;
    }

    @Override
    public void toXml(Object object, Document doc, Node parent) throws Exception {
        toXml(object, doc, parent, null);
    }

    @Override
    public void toXml(Object object, Document doc, Node parent, IXmlProperties properties) throws Exception {
        IPatternList patternList = (IPatternList) object;
        // Shared patterns are written first, directly under patternList, followed by one group
        // element per OS.
        Element e = XmlTool.add(doc, parent, Xml.PATTERN_LIST);

        // add patterns that apply to all OSes
        for (String pattern : patternList.getPatternStrings()) {
            addPatternToXml(doc, e, pattern);
        }

        // add os specific patterns
        if (patternList instanceof OsPatternList) {
            OsPatternList ospl = (OsPatternList) patternList;
            Map<Os, PatternList> osPatternLists = ospl.getOsPatternLists();
            for (Os os : osPatternLists.keySet()) {
                String osString = XmlTool.getOsString(os);
                // An OS for which getOsString gives null is skipped, so its patterns are not
                // written.
                if (osString != null) {
                    PatternList osPatternList = osPatternLists.get(os);
                    addPatternsToXml(doc, e, osString, osPatternList.getPatternStrings());
                }
            }
        }
    }

    private void addPatternsToXml(Document doc, Element parent, String osString, List<String> patterns) {
        Element osGroup = XmlTool.add(doc, parent, osString);
        for (String pattern : patterns) {
            addPatternToXml(doc, osGroup, pattern);
        }
    }

    private void addPatternToXml(Document doc, Element parent, String pattern) {
        Element e = XmlTool.add(doc, parent, Xml.PATTERN);
        XmlTool.set(e, Xml.REGEX, pattern);
    }

    /**
     * The patternList name is also the stop point for the ancestor walk in patternFromXml.
     */
    private interface Xml {
        String PATTERN_LIST = "patternList";
        String PATTERN = "pattern";
        String REGEX = "regex";
        String LOCKED = "locked";
    }

    /**
     * Carries one pattern's regex and OS from patternFromXml to fromXml. The OS stays null when
     * none was found.
     */
    private static class PatternFromXml {
        String regex;
        Os os;
    }

}
