/*
 * Reformats a one-line serialized string by putting each brace or bracket on its own line and
 * breaking after each comma, indenting nested content one tab per level.
 */
package com.renrilin.flash.io;

public class DebugFormatter {
	public static String toPrettyString(String serializedSource) {
		StringBuffer dest = new StringBuffer(serializedSource.length());
		int indent = 0;
		int length = serializedSource.length();
		for (int i = 0; i < length; i++) {
			char c = serializedSource.charAt(i);
			switch (c) {
				case '{':
				case '[': {
					// For "{a:1,b:2}" the output is "\n{\n\ta:1,\n\tb:2\n}\n": an opener gets
					// newlines on both sides and what follows is indented one level deeper.
					dest.append("\n" + calcIndent(indent) + c + "\n");
					indent++;
					dest.append(calcIndent(indent));
				}
				break;
				case '}':
				case ']': {
					dest.append("\n");
					// Decrementing before printing lines a closer up with the indentation of its
					// opener.
					indent--;
					dest.append(calcIndent(indent) + c + "\n" + calcIndent(indent));
				}
				break;
				case ',': {
					dest.append(c + "\n" + calcIndent(indent));
					break;
				}
				default: {
					dest.append(c);
				}
				break;
			}
		}
		return dest.toString();
	}

	private static String calcIndent(int indent) {
		StringBuffer buf = new StringBuffer(indent);
		for (int i = 0; i < indent; i++) {
			buf.append("\t");
		}
		return buf.toString();
	}
}
