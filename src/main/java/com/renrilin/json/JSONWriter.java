package com.renrilin.json;

import java.io.Writer;

/**
 * Writes JSON text to a Writer; org.json's writer does the work.
 */
public class JSONWriter extends org.json.JSONWriter {

	public JSONWriter(Writer w) {
		super(w);
	}
}
