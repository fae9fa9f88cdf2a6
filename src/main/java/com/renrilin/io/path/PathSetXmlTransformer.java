/*
 * Converts a PathSet to and from a DOM tree as a "paths" element holding one "path" element per
 * entry, each with an include or an exclude value. Reading always parses into a fresh PathSet
 * built from the os, cleared and path values. When the properties are a ConfigProperties, they
 * decide how leniently elements are located (strict) and whether the result replaces or is merged
 * into the PathSet passed in (publish mode). Writing emits only flags that differ from the
 * reader's defaults.
 */
package com.renrilin.io.path;

import com.renrilin.config.ConfigProperties;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.xml.IXmlProperties;
import com.renrilin.xml.IXmlTransformerWithProperties;
import com.renrilin.xml.XmlTool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PathSetXmlTransformer implements IXmlTransformerWithProperties {

    private static final Logger log = LoggerFactory.getLogger(PathSetXmlTransformer.class.getName());

    /**
     * Reads without properties, i.e. in non-strict mode
     */
    public Object fromXml(Object object, Node parent) throws Exception {
        // With no properties, reading is non-strict and never in publish mode.
        return fromXml(object, parent, null);
    }

    public Object fromXml(Object object, Node parentNode, IXmlProperties properties) throws Exception {
        Element parent = (Element) parentNode;
        boolean strict = isStrict(properties);
        PathSet pathSet = (PathSet) object;
        // The object passed in is only touched by the publish-mode merge; otherwise a new set is
        // returned.
        PathSet pathSetNew = new PathSet();

        Element pathsElem = findPathsElement(parent, strict);
        if (pathsElem != null) {
            String osString = XmlTool.get(pathsElem, Xml.OS);
            if (LangUtils.hasValue(osString)) {
                try {
                    // Os.valueOf needs the exact enum constant name; any failure is logged and the
                    // new set's OS is left as it was.
                    Os os = Os.valueOf(osString);
                    pathSetNew.setOs(os);
                } catch (Exception e) {
                    log.warn("Invalid PathSet Os value - osString=" + osString + ", " + e);
                }
            }
            if (XmlTool.getBoolean(pathsElem, Xml.CLEARED)) {
                pathSetNew.setCleared(true);
            }
            for (Element pathElem : findPathNodes(pathsElem, strict)) {
                // The OS is read before the paths so relative includes are resolved for that OS.
                Path path = pathFromXml(pathElem, pathSetNew.getOs());
                if (path != null) {
                    pathSetNew.addPath(path);
                }
            }
        }
        boolean elementLocked = isLocked(parent);
        boolean publishMode = isPublishMode(properties);
        // A merge carries over only the parsed paths; the parsed OS and cleared flag are not
        // copied. A locked flag on the parent element forces replacement even in publish mode.
        if (publishMode && !elementLocked) {
            // in publish mode the listed paths are added to the existing paths
            pathSet.addPaths(pathSetNew.getAllPaths());
            return pathSet;
        } else {
            return pathSetNew;
        }
    }

    /**
     * If strict, enforce path/paths element, otherwise assume this element is under it's parent
     */
    private Element findPathsElement(Element parent, boolean strict) {
        Element paths = XmlTool.getElement(parent, Xml.PATHS);
        if (paths != null) {
            return paths;
        }
        // In non-strict mode a missing "paths" element is replaced by the parent's first child
        // element, whatever its name; with no element children the result is null and the set
        // stays empty.
        if (!strict) {
            NodeList nl = parent.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                Node n = nl.item(i);
                if (n.getNodeType() == Element.ELEMENT_NODE) {
                    return (Element) n;
                }
            }
        }
        return null;
    }

    /**
     * Strict mode accepts only "path" elements under the paths element. Non-strict mode takes any
     * element carrying include or exclude at any depth, searching through elements that carry
     * neither.
     */
    private Iterable<Element> findPathNodes(Element parent, boolean strict) {
        if (strict) {
            return XmlTool.getElements(parent, Xml.PATH);
        } else {
            // collect elements with an include or exclude value, descending into all others
            List<Element> rv = new ArrayList<Element>();
            NodeList nl = parent.getChildNodes();           
            for (int i = 0; i < nl.getLength(); i++) {               
                Node n = nl.item(i);                
                if (n.getNodeType() == Element.ELEMENT_NODE) {                   
                    Element e = (Element) n;                    
                    String include = XmlTool.get(e, Xml.PATH_INCLUDE);
                    String exclude = XmlTool.get(e, Xml.PATH_EXCLUDE); 
                                       // For example, a wrapper element with no include or exclude
                                       // is searched recursively, and its matching descendants are
                                       // added in document order.
                                       if(LangUtils.hasValue(include) || LangUtils.hasValue(exclude)) {                      
                        rv.add(e);                                              
                    }else {
						Iterable<Element> children = findPathNodes(e, strict);						
						for(Element c : children) {
	                        rv.add(c);
						}
                    }                    
                }                
            }            
            return rv;
        }
    }
    
    private boolean isLocked(Element e) {
        return XmlTool.getBoolean(e, Xml.LOCKED);
    }  

    private boolean isPublishMode(IXmlProperties p) {
        return p != null && p instanceof ConfigProperties ? ((ConfigProperties) p).isPublishMode() : false;
    }

    private boolean isStrict(IXmlProperties p) {
        return p != null && p instanceof ConfigProperties ? ((ConfigProperties) p).isStrict() : false;
    }

    public void toXml(Object object, Document doc, Node parent) throws Exception {
        toXml(object, doc, parent, null);
    }

    public void toXml(Object object, Document doc, Node parent, IXmlProperties properties) throws Exception {
        // non-strict save, using paths element with os and cleared attributes, containing includes and excludes 
        PathSet pathSet = (PathSet) object;
        Element pathsElem = XmlTool.add(doc, parent, Xml.PATHS);
        Os os = pathSet.getOs();
        XmlTool.set(pathsElem, Xml.OS, os.toString());
        if (pathSet.isCleared()) {
            XmlTool.setBoolean(pathsElem, Xml.CLEARED, true); // only if cleared
        }
        for (Path path : pathSet.getAllPaths()) {
            pathToXml(doc, pathsElem, path);
        }
    }

    /**
     * Include is checked first, so an element carrying both is read as an include. An element with
     * neither is logged and yields null, which the caller skips.
     */
    private Path pathFromXml(Element pathElem, Os os) {
        Path path = null;
        String include = XmlTool.get(pathElem, Xml.PATH_INCLUDE);
        if (include != null) {
        	include = include.trim();
            String type = XmlTool.get(pathElem, Xml.PATH_TYPE);
            boolean watch = false;
            if (type == null || Xml.PATH_TYPE_WATCH.equals(type)) {
                watch = true; // watch type or legacy w/o type defaults to watch
            }
            // A relative include is resolved against the working directory, and its directory flag
            // is taken from the file on disk.
            if (XmlTool.getBoolean(pathElem, Xml.RELATIVE)) {
                File file = new File(include).getAbsoluteFile();
                include = Path.getComparePath(FileUtility.getSafePath(file, os), file.isDirectory());
            }
            // Otherwise the trailing "/" alone decides whether the path is a directory.
            path = new Path(include, include.endsWith("/"));
            path.setWatch(watch);
        } else {
            String exclude = XmlTool.get(pathElem, Xml.PATH_EXCLUDE);
            if (exclude != null) {
                exclude = exclude.trim();
                path = new Path(exclude, exclude.endsWith("/"));
                path.setSelected(false).setWatch(false); // exclude paths override watch
            } else {
                log.warn("fromXml: 'path' element w/o valid include or exclude value - path=" + pathElem);
            }
        }
        if (path != null) {
            // Undetermined is only ever set to true here, never cleared.
            boolean undetermined = XmlTool.getBoolean(pathElem, Xml.PATH_UNDETERMINED);
            if (undetermined) {
                path.setUndetermined(true);
            }
        }
        return path;
    }

    private void pathToXml(Document doc, Element parent, Path path) {
        Element e = XmlTool.add(doc, parent, Xml.PATH);
        // The selection flag picks the attribute: selected entries are written as include, all
        // others as exclude.
        XmlTool.set(e, path.isSelected() ? Xml.PATH_INCLUDE : Xml.PATH_EXCLUDE, path.getComparePath());
        if (path.isUndetermined()) {
            // only if true
            XmlTool.setBoolean(e, Xml.PATH_UNDETERMINED, true);
        }
        // watch type only written if selected and not watched
        if (!path.isWatch() && path.isSelected()) {
            // A missing type reads back as watch and an exclude reads back unwatched, so writing
            // the type only for selected, unwatched paths keeps a write-then-read round trip
            // unchanged.
            XmlTool.set(e, Xml.PATH_TYPE, path.getType());
        }
    }

    private interface Xml {
        String PATHS = "paths";
        String OS = "os";
        String CLEARED = "cleared";
        String PATH = "path";
        String PATH_INCLUDE = "include";
        String PATH_EXCLUDE = "exclude";
        String PATH_UNDETERMINED = "und";
        String PATH_TYPE = "type";
        String PATH_TYPE_WATCH = "w";
        String RELATIVE = "relative";
        String LOCKED = "locked";
    }

}
