/*
 * Wraps a Properties table given by the caller and changed in place, with loading from and saving
 * to files and typed reads. Every typed getter goes through getOptional, which applies the trim
 * and allowEmpty settings, and then parses the text. Required getters check presence with
 * getRequired first, so a missing key reports its name. File and parse failures become
 * RuntimeException naming the file or key, so no method declares a checked exception. Dates are
 * written through Time and read back as milliseconds.
 */
package com.renrilin.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Typed access to a Properties table. Optional getters give null (or the default) for a missing
 * key; required getters throw. A value that is set but does not parse throws too.
 */
public class PropertiesUtil {

	private static final Logger log = Logger.getLogger(PropertiesUtil.class.getName());

	/**
	 * Written in place of the value of each sensitive name in dumpProperties.
	 */
	private static final String PRIVATE = "********";

	private final Properties props;
	/** values are returned trimmed */
	private final boolean trim;
	/** an empty value is read as a value rather than as missing */
	private final boolean allowEmpty;

	public PropertiesUtil(Properties props) {
		// By default values are not trimmed and an empty value counts as a value.
		this(props, false, true);
	}

	public PropertiesUtil(Properties props, boolean trim, boolean allowEmpty) {
		this.props = props;
		this.trim = trim;
		this.allowEmpty = allowEmpty;
	}

	/**
	 * Loads the file into props; a missing or unreadable file throws.
	 */
	public static void load(String filename, Properties props) {
		load(new File(filename), props, true);
	}

	public static void load(String filename, Properties props, boolean required) {
		load(new File(filename), props, required);
	}

	/**
	 * Loads the file into props. When it is not required, a missing file leaves props as they are.
	 */
	public static void load(File file, Properties props, boolean required) {
		// A file that does not exist is either an error or, when not required, leaves props as
		// they were.
		if (!file.exists()) {
			if (required) {
				throw new RuntimeException("Missing required properties file, file=" + file.getAbsolutePath());
			}
			return;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			props.load(in);
		} catch (IOException e) {
			throw new RuntimeException("Unable to load properties, file=" + file.getAbsolutePath() + ", " + e, e);
		} finally {
			// The stream is closed even when loading fails; an error on closing is dropped.
			close(in);
		}
	}

	public void load(File file) {
		load(file, props, true);
	}

	public void load(File file, boolean required) {
		load(file, props, required);
	}

	public void load(String filename, boolean required) {
		load(new File(filename), props, required);
	}

	/**
	 * Writes the properties to the file, in key order when sorted is true.
	 */
	public void save(String filename, boolean sorted, String comment) {
		Properties out = props;
		if (sorted) {
			// The TreeMap copy sorts by the keys' natural order, so every key must be comparable
			// with the others.
			final Map<Object, Object> map = new TreeMap<Object, Object>(props);
			out = new Properties() {
				private static final long serialVersionUID = 1L;

				@Override
				public Set<Map.Entry<Object, Object>> entrySet() {
					// entrySet gives the entries in key order, so a store that walks entrySet
					// writes them sorted.
					return Collections.synchronizedSet(new LinkedHashSet<Map.Entry<Object, Object>>(map.entrySet()));
				}
			};
			// The table itself also holds the values, so lookups on out keep working alongside the
			// sorted entrySet.
			out.putAll(map);
		}
		OutputStream os = null;
		try {
			os = new FileOutputStream(filename);
			out.store(os, comment);
		} catch (IOException e) {
			throw new RuntimeException("Unable to save properties, file=" + filename + ", " + e, e);
		} finally {
			close(os);
		}
	}

	public Properties getProperties() {
		return props;
	}

	public Set<Object> keySet() {
		return props.keySet();
	}

	public void setFromAnother(Properties other) {
		// Keys in other overwrite the same keys here; all other keys stay.
		props.putAll(other);
	}

	public Object setProperty(String key, String value) {
		return props.setProperty(key, value);
	}

	public Object removeProperty(String key) {
		return props.remove(key);
	}

	public String getOptional(String key) {
		// With trim off and allowEmpty off, " a " comes back as " a " and "  " gives null; with
		// trim on, " a " gives "a".
		String value = props.getProperty(key);
		if (value != null) {
			if (trim) {
				value = value.trim();
			}
			if (!allowEmpty && value.trim().length() == 0) {
				value = null;
			}
		}
		return value;
	}

	public String getOptional(String key, String defaultValue) {
		String value = getOptional(key);
		return value != null ? value : defaultValue;
	}

	public String getRequired(String key) {
		String value = getOptional(key);
		if (value == null) {
			throw new RuntimeException("Missing required property, name=" + key);
		}
		return value;
	}

	public File getOptionalFile(String key) {
		String value = getOptional(key);
		// The path is trimmed even when the trim setting is off.
		return value != null ? new File(value.trim()) : null;
	}

	public Integer getOptionalInt(String key) {
		String value = getOptional(key);
		try {
			// "12 " parses as 12 since the text is trimmed; "1.5" throws with the key in the
			// message.
			return value != null ? Integer.valueOf(value.trim()) : null;
		} catch (NumberFormatException e) {
			throw new RuntimeException("Failed to parse '" + value + "' as an int, name=" + key, e);
		}
	}

	public int getOptionalInt(String key, int defaultValue) {
		Integer value = getOptionalInt(key);
		return value != null ? value.intValue() : defaultValue;
	}

	public int getRequiredInt(String key) {
		// Checking first makes a missing key throw the missing-property error rather than a
		// NullPointerException on intValue.
		getRequired(key);
		return getOptionalInt(key).intValue();
	}

	public Long getOptionalLong(String key) {
		String value = getOptional(key);
		try {
			return value != null ? Long.valueOf(value.trim()) : null;
		} catch (NumberFormatException e) {
			throw new RuntimeException("Failed to parse '" + value + "' as a long, name=" + key, e);
		}
	}

	public long getOptionalLong(String key, long defaultValue) {
		Long value = getOptionalLong(key);
		return value != null ? value.longValue() : defaultValue;
	}

	public long getRequiredLong(String key) {
		getRequired(key);
		return getOptionalLong(key).longValue();
	}

	public double getOptionalDouble(String key, double defaultValue) {
		String value = getOptional(key);
		try {
			// A missing key returns the default without any parsing.
			return value != null ? Double.parseDouble(value.trim()) : defaultValue;
		} catch (NumberFormatException e) {
			throw new RuntimeException("Failed to parse '" + value + "' as a double, name=" + key, e);
		}
	}

	public float getRequiredFloat(String key) {
		String value = getRequired(key);
		try {
			return Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			throw new RuntimeException("Failed to parse '" + value + "' as a float, name=" + key, e);
		}
	}

	public Boolean getOptionalBoolean(String key) {
		String value = getOptional(key);
		// Boolean.valueOf gives true only for "true" in any case and false for any other text, so
		// this never throws.
		return value != null ? Boolean.valueOf(value.trim()) : null;
	}

	public boolean getOptionalBoolean(String key, boolean defaultValue) {
		Boolean value = getOptionalBoolean(key);
		return value != null ? value.booleanValue() : defaultValue;
	}

	public boolean getRequiredBoolean(String key) {
		getRequired(key);
		return getOptionalBoolean(key).booleanValue();
	}

	/**
	 * Reads a date written by setDateFromTime as milliseconds; a missing key gives defaultValue.
	 */
	public long getTimeFromDate(String key, long defaultValue) {
		String value = getOptional(key);
		if (value == null) {
			return defaultValue;
		}
		value = value.trim();
		try {
			// Time.getTimeString writes zero and negative times as the plain number
			if (value.matches("-?\\d+")) {
				// For example "0" or "-1" is returned as that number of milliseconds; any other
				// text goes to Time.parseDateFromString.
				return Long.parseLong(value);
			}
			return Time.parseDateFromString(value).getTime();
		} catch (java.text.ParseException e) {
			throw new RuntimeException("Failed to parse '" + value + "' as a date, name=" + key, e);
		}
	}

	public void setDateFromTime(String key, long time) {
		props.setProperty(key, Time.getTimeString(time));
	}

	public void dumpProperties() {
		// Uses this class's logger at INFO with nothing masked.
		dumpProperties(log.getName(), Level.INFO);
	}

	public void dumpProperties(String loggerName, Level level) {
		dumpProperties(loggerName, level, new String[] {});
	}

	/**
	 * Logs every property in key order; the values of the sensitive names are masked.
	 */
	public void dumpProperties(String loggerName, Level level, String[] sensitivePropertyNames) {
		Logger logger = Logger.getLogger(loggerName);
		// contains compares with equals, so only String keys can match a sensitive name.
		List<String> sensitive = new ArrayList<String>(Arrays.asList(sensitivePropertyNames));
		for (Map.Entry<Object, Object> e : new TreeMap<Object, Object>(props).entrySet()) {
			Object value = sensitive.contains(e.getKey()) ? PRIVATE : e.getValue();
			// One line per property, indented by two spaces, as "  name=value".
			logger.log(level, "  " + e.getKey() + "=" + value);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				// A failure on close is ignored, so it never hides the result or the exception of
				// the caller.
				c.close();
			} catch (IOException e) {
				// nothing more to do
			}
		}
	}
}
