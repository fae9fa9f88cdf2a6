/*
 * Parses small XML snippets into a root element and feeds it to the config transformers, checking
 * which defaults a file-handler entry gets and how pattern lists sort patterns by operating
 * system, both strictly and loosely.
 */
package com.renrilin.xml;

import static org.junit.Assert.assertEquals;

import com.renrilin.config.ConfigProperties;
import com.renrilin.logging.FileHandlerParams;
import com.renrilin.logging.FileHandlerParamsXmlTransformer;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;
import com.renrilin.utils.PatternListXmlTransformer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.log4j.Level;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlToolTest {

	/** reads the document's root element the way a config item's element is handed on */
	private static Element parse(String xml) throws Exception {
		// A one-element array lets the anonymous transformer hand the root element out, since a
		// captured local must be effectively final.
		final Element[] root = new Element[1];
		XmlTool.fromXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null, new IXmlTransformer() {
			public Object fromXml(Object target, Node parent) {
				// XmlTool hands the parsed Document in as parent, so its document element is the
				// snippet's root.
				root[0] = ((Document) parent).getDocumentElement();
				return null;
			}

			// Left empty because only reading is exercised.
			public void toXml(Object source, Document doc, Node parent) {
			}
		});
		return root[0];
	}

	@Test
	public void missingAttributesReadAsDefaults() throws Exception {
		// Only pattern and limit are given; count, append and level are left out to test their
		// defaults.
		Element item = parse("<serviceLog><fileHandler pattern=\"log/service.log\" limit=\"1048576\"/></serviceLog>");
		FileHandlerParams params = (FileHandlerParams) new FileHandlerParamsXmlTransformer().fromXml(null, item);
		assertEquals("log/service.log", params.getPattern());
		assertEquals(1048576, params.getLimit());
		assertEquals(0, params.getCount());
		assertEquals(false, params.isAppend());
		assertEquals(Level.INFO, params.getLevel());
	}

	@Test
	public void patternOsComesFromItsAttributeOrFromItsGroup() throws Exception {
		// Pattern a has no os and is common to all, b names the win os, and c sits inside a linux
		// group.
		Element item = parse("<systemExcludes><patternList><pattern regex=\"a\"/><pattern os=\"win\" regex=\"b\"/>"
				+ "<linux><pattern regex=\"c\"/></linux></patternList></systemExcludes>");

		// With the default strict settings only the common pattern and the os attribute are
		// checked; the linux group is checked in the non-strict read below.
		OsPatternList strict = (OsPatternList) new PatternListXmlTransformer().fromXml(new OsPatternList(), item,
				new ConfigProperties());
		assertEquals(List.of("a"), strict.getPatternStrings());
		assertEquals(List.of("b"), strict.getOsPatternLists().get(Os.Windows).getPatternStrings());

		OsPatternList loose = (OsPatternList) new PatternListXmlTransformer().fromXml(new OsPatternList(), item,
				new ConfigProperties().setStrict(false));
		// With strict off, the pattern inside the linux element lands in the Linux list.
		assertEquals(List.of("c"), loose.getOsPatternLists().get(Os.Linux).getPatternStrings());
	}
}
