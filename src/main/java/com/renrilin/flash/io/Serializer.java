/*
 * Writes an object graph to a compact JSON-like string with unquoted attribute names by reading
 * bean properties through getters. writeObject asks the shared MethodCache for the getters that
 * have a matching setter and an array, primitive, list or Serializable type, and writeAttribute
 * picks a printer per value, recursing into writeObject for nested beans and writeArray for arrays
 * and collections. Each attribute printer ends with a comma and format.removeLatestComma runs
 * before closing braces and brackets.
 */
package com.renrilin.flash.io;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

public class Serializer {

	/**
	 * The private constructor makes this the only instance; it keeps no per-call state since the
	 * buffer is passed along.
	 */
	private final static Serializer self = new Serializer();
	public final static int DEFAULT_BUFFER_SIZE = 8*1024;
	public final static String GET_PREFIX = "get";
	public final static String SET_PREFIX = "set";
	public final static String IS_PREFIX = "is";
	/**
	 * Static, so the getters of a class are looked up once and reused by all calls.
	 */
	private final static MethodCache METHOD_CACHE = new MethodCache();
	private final static Format format = new Format();

	private Serializer() {
		// DO NOTHING
	}

	public static Serializer getInstance() {
		return self;
	}

	public String writeToString(Object o) throws Exception {
		return writeToString(o, DEFAULT_BUFFER_SIZE);
	}

	public String writeToString(Object o, int bufferSize) throws Exception {
		StringBuffer buf = new StringBuffer(bufferSize);
		// The runtime class drives the getter lookup, so a null o fails here with a
		// NullPointerException.
		writeObject(null, o, o.getClass(), buf);
		return buf.toString();
	}

	public String writeToString(Object[] array) throws Exception {
		return writeToString(array, DEFAULT_BUFFER_SIZE);
	}

	public String writeToString(Object[] array, int bufferSize) throws Exception {
		StringBuffer buf = new StringBuffer(bufferSize);
		writeArray(null, array, buf);
		return buf.toString();
	}

	private void writeObject(String name, Object parent, Class<?> type, StringBuffer buf) throws Exception {
		printName(name, buf);
		buf.append("{");

		// Getters come back ordered by the name after their "is" or "get" prefix, so isActive is
		// written before getName.
		Method[] getMethods = METHOD_CACHE.findGetMethods(type);

		if (getMethods.length > 0) {
			for (Method m : getMethods) {
				// The getter's declared return type picks the printer, so a getter declared as
				// Object that returns a String takes the nested-object path and writes name:{}
				// since Object has no setters.
				type = m.getReturnType();
				try {
					String attributeName = format.parseAttributeNameFromMethodName(m.getName());
					Object value = m.invoke(parent);

					writeAttribute(attributeName, value, type, buf);
				} catch (Exception e) {
					// A failure already wrapped by a nested writeObject is wrapped again, giving
					// one cause per nesting level, each naming its class and getter.
					Exception ioe = new Exception("Unable to write value " +
												  "for "+parent.getClass()+"."+m.getName(),
												  e);
					throw ioe;
				}
			}
		}

		format.removeLatestComma(buf);
		buf.append("}");
	}

	private void writeAttribute(String name, Object value, Class<?> type, StringBuffer buf) throws Exception {
		// String, number and boolean/char checks use the declared type and come first, so a null
		// String or Integer is written as null by its own printer; Date and Collection are
		// recognised from the value, and a null array falls to printNullAttribute.
		if (type.equals(String.class)) {
			printStringAttribute(name, (String)value, buf);
		} else if (isPrimitiveNumber(type)) {
			printPrimitiveNumberAttribute(name, value, buf);
		} else if (isPrimitiveNonNumber(type)) {
			printPrimitiveNonNumberAttribute(name, value, buf);
		} else if (value instanceof Date) {
			printDateAttribute(name, (Date)value, buf);
		} else if ((type.isArray() && value != null) || value instanceof Collection) {
			printArrayAttribute(name, value, type, buf);
		} else if (value == null) {
			printNullAttribute(name, buf);
		} else {
			printObjectAttribute(name, value, type, buf);
		}
	}

	private void writeArray(String name, Object value, StringBuffer buf) throws Exception {
		Class<?> type = value.getClass();
		if (name != null) {
			buf.append(name+":");
		}
		buf.append("[");

		// String[] is matched before the generic Object[] branch so its elements are quoted
		// directly; Byte[] is absent from isPrimitiveNumberObjectArray and goes to the Object[]
		// branch.
		if (type.equals(String[].class)) {
			String[] values = (String[])value;
			String prefix = "";
			for (String element : values) {
				buf.append(prefix);
				printStringContent(element, buf);
				prefix = ",";
			}
		} else if (isPrimitiveNumberObjectArray(type)) {
			Object[] values = (Object[])value;
			String prefix = "";
			for (Object element : values) {
				buf.append(prefix);
				printPrimitiveNumberContent(element, buf);
				prefix = ",";
			}
		} else if (isPrimitiveNonNumberObjectArray(type)) {
			Object[] values = (Object[])value;
			String prefix = "";
			for (Object element : values) {
				buf.append(prefix);
				printPrimitiveNonNumberContent(element, buf);
				prefix = ",";
			}
		} else if (type.equals(int[].class)) {
			int[] values = (int[])value;
			String prefix = "";
			for (int element : values) {
				// Primitive arrays use string concatenation, not FormatSafeNumber, so
				// double[]{1.0} is written [1.0] while a double property of 1.0 is written 1.
				buf.append(prefix + "" + element);
				prefix = ",";
			}
		} else if (type.equals(byte[].class)) {
			byte[] values = (byte[])value;
			String prefix = "";
			for (byte element : values) {
				buf.append(prefix + "" + element);
				prefix = ",";
			}
		} else if (type.equals(short[].class)) {
			short[] values = (short[])value;
			String prefix = "";
			for (short element : values) {
				buf.append(prefix + "" + element);
				prefix = ",";
			}
		} else if (type.equals(float[].class)) {
			float[] values = (float[])value;
			String prefix = "";
			for (float element : values) {
				buf.append(prefix + "" + element);
				prefix = ",";
			}
		} else if (type.equals(double[].class)) {
			double[] values = (double[])value;
			String prefix = "";
			for (double element : values) {
				buf.append(prefix + "" + element);
				prefix = ",";
			}
		} else if (type.equals(long[].class)) {
			long[] values = (long[])value;
			String prefix = "";
			for (long element : values) {
				buf.append(prefix + "" + element);
				prefix = ",";
			}
		} else if (type.equals(boolean[].class)) {
			boolean[] values = (boolean[])value;
			String prefix = "";
			for (boolean element : values) {
				buf.append(prefix + "" + element);
				prefix = ",";
			}
		} else if (type.equals(char[].class)) {
			char[] values = (char[])value;
			String prefix = "";
			for (char element : values) {
				buf.append(prefix + "" + element);
				prefix = ",";
			}
		} else if (value instanceof Object[]) {
			Object[] values = (Object[])value;
			String prefix = "";
			for (Object element : values) {
				buf.append(prefix);
				if (element == null) {
					printNullContent(buf);
				} else {
					// With a null name writeAttribute writes only the value plus a trailing comma;
					// removeLatestComma follows and the prefix supplies the separator.
					writeAttribute(null, element, element.getClass(), buf);
					format.removeLatestComma(buf);
				}
				prefix = ",";
			}
		} else if (value instanceof Collection) {
			// Each element writer's trailing comma serves as the separator, with one
			// removeLatestComma after the loop; null elements print as null.
			Iterator<?> iterator = ((Collection<?>)value).iterator();
			while (iterator.hasNext()) {
				Object element = iterator.next();
				if (element == null) {
					printNullAttribute(null, buf);
				} else {
					writeAttribute(null, element, element.getClass(), buf);
				}
			}
			format.removeLatestComma(buf);
		}

		buf.append("]");
	}

	private void printStringAttribute(String name, String value, StringBuffer buf) {
		printName(name, buf);
		printStringContent(value, buf);
		buf.append(",");
	}

	private void printStringContent(String value, StringBuffer buf) {
		if (value == null) {
			buf.append("null");
		} else {
			buf.append("\"" + format.escapeDoubleQuotes(value) + "\"");
		}
	}

	private void printPrimitiveNumberAttribute(String name, Object value, StringBuffer buf) {
		printName(name, buf);
		printPrimitiveNumberContent(value, buf);
		buf.append(",");
	}

	private void printPrimitiveNumberContent(Object value, StringBuffer buf) {
		if (value == null) {
			buf.append("null");
		} else {
			// Boxed or primitive numbers go through FormatSafeNumber, so 2.50 becomes 2.5 and
			// 1/3.0 becomes 0.33333.
			buf.append(FormatSafeNumber.format(value));
		}
	}

	private void printPrimitiveNonNumberAttribute(String name, Object value, StringBuffer buf) {
		printName(name, buf);
		printPrimitiveNonNumberContent(value, buf);
		buf.append(",");
	}

	private void printPrimitiveNonNumberContent(Object value, StringBuffer buf) {
		if (value == null) {
			buf.append("null");
		} else {
			// Booleans and chars are appended unquoted: true stays true and 'x' becomes x.
			buf.append(value);
		}
	}

	private void printDateAttribute(String name, Date value, StringBuffer buf) {
		printName(name, buf);
		printDateContent(value, buf);
		buf.append(",");
	}

	private void printDateContent(Date value, StringBuffer buf) {
		if (value == null) {
			buf.append("null");
		} else {
			buf.append(""+value.getTime());
		}
	}

	private void printNullAttribute(String name, StringBuffer buf) {
		printName(name, buf);
		printNullContent(buf);
		buf.append(",");
	}

	private void printNullContent(StringBuffer buf) {
		buf.append("null");
	}

	private void printName(String name, StringBuffer buf) {
		// Names are null for top-level values and array or collection elements, which are written
		// without a label.
		if (name != null) {
			buf.append(name+":");
		}
	}

	private void printObjectAttribute(String name, Object value, Class<?> type, StringBuffer buf) throws Exception {
		writeObject(name, value, type, buf);
		buf.append(",");
	}

	private void printArrayAttribute(String name, Object value, Class<?> type, StringBuffer buf) throws Exception {
		writeArray(name, value, buf);
		buf.append(",");
	}

	/**
	 * Covers int, short, byte, float, double and long, in both primitive and boxed forms.
	 */
	private boolean isPrimitiveNumber(Class<?> type) {
		if (type.equals(Integer.TYPE) || type.equals(Integer.class)) {
			return true;
		} else if (type.equals(Short.TYPE) || type.equals(Short.class)) {
			return true;
		} else if (type.equals(Byte.TYPE) || type.equals(Byte.class)) {
			return true;
		} else if (type.equals(Float.TYPE) || type.equals(Float.class)) {
			return true;
		} else if (type.equals(Double.TYPE) || type.equals(Double.class)) {
			return true;
		} else if (type.equals(Long.TYPE) || type.equals(Long.class)) {
			return true;
		}

		return false;
	}

	private boolean isPrimitiveNonNumber(Class<?> type) {
		if (type.equals(Boolean.TYPE) || type.equals(Boolean.class)) {
			return true;
		} else if (type.equals(Character.TYPE) || type.equals(Character.class)) {
			return true;
		}

		return false;
	}

	private boolean isPrimitiveNumberObjectArray(Class<?> type) {
		if (type.equals(Integer[].class)) {
			return true;
		} else if (type.equals(Short[].class)) {
			return true;
		} else if (type.equals(Float[].class)) {
			return true;
		} else if (type.equals(Double[].class)) {
			return true;
		} else if (type.equals(Long[].class)) {
			return true;
		}

		return false;
	}

	private boolean isPrimitiveNonNumberObjectArray(Class<?> type) {
		if (type.equals(Boolean[].class)) {
			return true;
		} else if (type.equals(Character[].class)) {
			return true;
		}

		return false;
	}

}
