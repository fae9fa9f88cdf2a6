package com.renrilin.utils;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Command-line and flat-string forms of a Properties table.
 */
public class AppUtil {

	/** separates the name=value pairs of the flat form */
	private static final String SEP = ";";

	private AppUtil() {
	}

	/**
	 * Each argument of the form name=value becomes a property; other arguments are skipped.
	 */
	public static Properties getCommandLineProperties(String[] args) {
		Properties props = new Properties();
		if (args != null) {
			for (String arg : args) {
				putPair(props, arg);
			}
		}
		return props;
	}

	/**
	 * Flat form, name=value pairs joined by ';' in key order, read back by fromString.
	 */
	public static String toString(Properties props) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Object, Object> e : new TreeMap<Object, Object>(props).entrySet()) {
			if (sb.length() > 0) {
				sb.append(SEP);
			}
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	/**
	 * Reads the flat form; null or an empty string gives empty properties.
	 */
	public static Properties fromString(String value) {
		Properties props = new Properties();
		if (value != null) {
			for (String pair : value.split(SEP)) {
				putPair(props, pair);
			}
		}
		return props;
	}

	private static void putPair(Properties props, String pair) {
		int index = pair.indexOf('=');
		if (index > 0) {
			props.setProperty(pair.substring(0, index).trim(), pair.substring(index + 1));
		}
	}
}
