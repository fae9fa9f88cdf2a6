package com.renrilin.flash.io;

/**
 * Text helpers of the Serializer.
 */
public class Format {

	/**
	 * The property name of a getter: "getFileName" and "isFileName" give "fileName".
	 */
	public String parseAttributeNameFromMethodName(String methodName) {
		String name = methodName;
		if (name.startsWith(Serializer.GET_PREFIX)) {
			name = name.substring(Serializer.GET_PREFIX.length());
		} else if (name.startsWith(Serializer.IS_PREFIX)) {
			name = name.substring(Serializer.IS_PREFIX.length());
		}
		return name.length() > 0 ? Character.toLowerCase(name.charAt(0)) + name.substring(1) : name;
	}

	/** drops a comma that ends the buffer */
	public void removeLatestComma(StringBuffer buf) {
		int last = buf.length() - 1;
		if (last >= 0 && buf.charAt(last) == ',') {
			buf.setLength(last);
		}
	}

	public String escapeDoubleQuotes(String value) {
		return value.replace("\"", "\\\"");
	}
}
