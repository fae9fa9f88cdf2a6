/*
 * Converts FileHandlerParams to and from a fileHandler XML element. fromXml reads the pattern,
 * limit, count, append and level children found under the given parent. toXml writes the same five
 * children under a new element added to the parent. Both directions share the tag names held in
 * the Xml constants.
 */
package com.renrilin.logging;

import com.renrilin.utils.LangUtils;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FileHandlerParamsXmlTransformer implements IXmlTransformer {

  @Override
  public Object fromXml(Object target, Node parent) throws Exception {
    // The target argument is not used, and a fresh params object is always returned. It comes back
    // untouched when the parent has no fileHandler element.
    final FileHandlerParams params = new FileHandlerParams();
    final Element e = XmlTool.getElement((Element) parent, Xml.FILE_HANDLER);
    if (e != null) {
      params.setPattern(XmlTool.get(e, Xml.PATTERN));
      params.setLimit(XmlTool.getInt(e, Xml.LIMIT));
      params.setCount(XmlTool.getInt(e, Xml.COUNT));
      params.setAppend(XmlTool.getBoolean(e, Xml.APPEND));

      // Level is set only when its text is non-empty, so a missing level leaves the params
      // object's own value in place. log4j's Level.toLevel maps unrecognized text to DEBUG.
      final String levelValue = XmlTool.get(e, Xml.LEVEL);
      if (LangUtils.hasValue(levelValue))
        params.setLevel(Level.toLevel(levelValue));
    }
    return params;
  }

  @Override
  public void toXml(Object source, Document doc, Node parent) throws Exception {
    final FileHandlerParams params = (FileHandlerParams) source;
    final Element e = XmlTool.add(doc, parent, Xml.FILE_HANDLER);
    XmlTool.set(e, Xml.PATTERN, params.getPattern());
    XmlTool.setInt(e, Xml.LIMIT, params.getLimit());
    XmlTool.setInt(e, Xml.COUNT, params.getCount());
    XmlTool.setBoolean(e, Xml.APPEND, params.isAppend());
    XmlTool.set(e, Xml.LEVEL, params.getLevel().toString());
  }

  // /////////////////////////////////////////////////////////////////////////////////////////////////
  // XML ///////////////////////////////////////////////////////////////////////////////////////////
  // ////////////////////////////////////////////////////////////////////////////////////////////////

  private static interface Xml {
    static final String FILE_HANDLER = "fileHandler";
    static final String PATTERN = "pattern";
    static final String LIMIT = "limit";
    static final String COUNT = "count";
    static final String APPEND = "append";
    static final String LEVEL = "level";
  }

}
