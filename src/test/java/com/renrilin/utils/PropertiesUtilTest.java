/*
 * Exercises PropertiesUtil's typed getters and date setters against a plain Properties, and checks
 * that BundleSorter rewrites a properties file sorted by key that still loads with its values
 * intact.
 */
package com.renrilin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.renrilin.i18n.BundleSorter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void bundleSorterRewritesTheBundleInKeyOrder() throws Exception {
		File bundle = tmp.newFile("txt.properties");
		Files.write(bundle.toPath(), "zeta=last\nalpha=first\nmid=a b\\u00e9\n".getBytes(StandardCharsets.ISO_8859_1));

		// BundleSorter rewrites the file in place; lines starting with # are skipped and each key
		// is taken up to the first '='.
		BundleSorter.main(new String[] { bundle.getPath() });

		List<String> keys = new ArrayList<String>();
		for (String line : Files.readAllLines(bundle.toPath(), StandardCharsets.ISO_8859_1)) {
			if (!line.startsWith("#")) {
				keys.add(line.substring(0, line.indexOf('=')));
			}
		}
		assertEquals(List.of("alpha", "mid", "zeta"), keys);
		PropertiesUtil props = new PropertiesUtil(new Properties());
		props.load(bundle);
		// Loading the sorted file must turn the escape back into é, showing the rewrite kept the
		// value.
		assertEquals("a b\u00e9", props.getRequired("mid"));
	}

	@Test
	public void typedValuesParseTrimmedAndFallBackOnlyWhenMissing() {
		Properties p = new Properties();
		p.setProperty("keep", " 5 ");
		p.setProperty("toVersion", "1234567890123");
		p.setProperty("flag", "TRUE");
		p.setProperty("bad", "x");
		PropertiesUtil props = new PropertiesUtil(p);

		// The stored value has spaces around 5, so the int read trims it; the default 2 is used
		// only when the key is absent.
		assertEquals(5, props.getOptionalInt("keep", 2));
		assertEquals(2, props.getOptionalInt("missing", 2));
		// Thirteen digits are beyond int range, so the value must be read as a long.
		assertEquals(1234567890123L, props.getRequiredLong("toVersion"));
		assertEquals(Boolean.TRUE, props.getOptionalBoolean("flag"));
		assertEquals(null, props.getOptionalLong("missing"));
		// A value that is present but not a number must throw instead of falling back to the
		// default.
		try {
			props.getOptionalInt("bad", 2);
			fail("a value that is not a number is an error, not the default");
		} catch (RuntimeException expected) {
		}
		try {
			props.getRequired("command");
			fail("a missing required property is an error");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void timestampsRoundTripAsDatesAndNoneStaysNone() {
		PropertiesUtil props = new PropertiesUtil(new Properties());
		assertEquals(-1, props.getTimeFromDate("lastBackupTimestamp", -1));

		// 1700000000123 carries a millisecond part, so an exact round trip shows the stored date
		// keeps milliseconds.
		props.setDateFromTime("lastBackupTimestamp", 1700000000123L);
		assertEquals(1700000000123L, props.getTimeFromDate("lastBackupTimestamp", -1));

		props.setDateFromTime("lastBackupTimestamp", -1);
		// With default 0, getting -1 back shows that storing -1 is read as -1 and not as a missing
		// key.
		assertEquals(-1, props.getTimeFromDate("lastBackupTimestamp", 0));
	}
}
