/*
 * Contract for turning a raw Map into CSV text and naming its parameter keys.
 */
package com.renrilin.csv;

import java.util.Map;

public interface ICSVGenerator {
	public abstract String[] getParameterKeys();

	public abstract String generate(Map data);
}
