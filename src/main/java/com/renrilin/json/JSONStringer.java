package com.renrilin.json;

import java.io.StringWriter;

public class JSONStringer extends JSONWriter {
	public JSONStringer() {
		super(new StringWriter());
	}

	/**
	 * Return the JSON text. This method is used to obtain the product of the JSONStringer instance.
	 * 
	 * @return The JSON text.
	 */
	@Override
	public String toString() {
		return mode == 'd' ? this.writer.toString() : null;
	}
}
