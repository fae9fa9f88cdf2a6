/*
 * Round-trips values through CSVTokenizer: toCSV quotes a value holding a comma and writes null as
 * an empty field, and the tokenizer reads such fields back.
 */
package com.renrilin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CSVTokenizerTest {

	@Test
	public void quotedCommasAndQuotesSurviveARoundTrip() throws Exception {
		String csv = CSVTokenizer.toCSV(Arrays.asList("a,b", null, "c"));
		assertEquals("\"a,b\",,c", csv);
		// The newline ends the first record and reading goes on into the second, so x""y yields
		// x"y and "" yields an empty string.
		CSVTokenizer t = new CSVTokenizer(csv + "\nx\"\"y,\"\"");
		List<String> tokens = new ArrayList<String>();
		while (t.hasNext()) {
			tokens.add(t.next());
		}
		assertEquals(Arrays.asList("a,b", "", "c", "x\"y", ""), tokens);
		assertFalse(t.hasNext());
	}
}
