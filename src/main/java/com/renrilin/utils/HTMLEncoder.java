package com.renrilin.utils;

/**
 * Replaces the characters reserved in HTML with their entities.
 */
public class HTMLEncoder {

	private HTMLEncoder() {
	}

	public static String encode(String text) {
		return encode(text, false);
	}

	/**
	 * @param replaceNewLines also turns each new line into a br tag
	 */
	public static String encode(String text, boolean replaceNewLines) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			case '\n':
				sb.append(replaceNewLines ? "<br>" : "\n");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
