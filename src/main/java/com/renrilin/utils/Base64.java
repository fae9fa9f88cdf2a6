package com.renrilin.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.regex.Pattern;

/**
 * Base64 text in the form the old JDK encoder wrote it (MIME lines with "\n").
 */
@SuppressWarnings("restriction")
public class Base64 implements Pool.Poolable {
	/**
	 * Keeps letters, digits, '+', '=', '/' and also '^', because the repeated carets inside the
	 * class are literal. Line breaks are removed.
	 */
	private static final Pattern	SCRUB_INVALID_BASE_64_CHARACTERS	= Pattern
																				.compile("[^a-z^A-Z^0-9^\\+^\\=^/]");
	/**
	 * Allows line breaks. Length and where '=' appears are not checked.
	 */
	private static final Pattern	VALID_BASE64						= Pattern.compile("[a-zA-Z0-9+=/\\n\\r]+");
	private static final Pattern	NEWLINE_PATTERN						= Pattern.compile("[\n\r]+");
	
	/** MIME lines of 76 chars ended by "\n", the text the old JDK encoder wrote. */
	private final java.util.Base64.Encoder	encoder						= java.util.Base64.getMimeEncoder(76, new byte[] { '\n' });
	private final java.util.Base64.Decoder	decoder						= java.util.Base64.getMimeDecoder();
	
	/**
	 * Synchronized because the encoder and decoder instances are shared. encodeBuffer output
	 * contains line breaks.
	 */
	public synchronized String encode(byte[] bytes) {
		// Every line ends with a line break, the last one too.
		return bytes.length > 0 ? encoder.encodeToString(bytes) + "\n" : "";
	}
	
	public String encodeWithoutNewlines(byte[] bytes) {
		String result = this.encode(bytes);
		if (result != null) {
			result = NEWLINE_PATTERN.matcher(result).replaceAll("");
		}
		return result;
	}
	
	public synchronized byte[] decode(String encoded) {
		try {
			return decoder.decode(dropShortLastUnit(encoded));
		} catch (IllegalArgumentException ioe) {
			// Wrapped unchecked, so callers need no throws clause.
			throw new RuntimeException("Exception base64 decoding!", ioe);
		}
	}

	/**
	 * A last unit of one letter holds no whole byte: the old JDK decoder stopped before it and returned what it had
	 * decoded, where java.util.Base64 throws. So it is cut off, with whatever follows it.
	 */
	private static String dropShortLastUnit(String encoded) {
		int letters = 0, last = -1;
		for (int i = 0; i < encoded.length() && encoded.charAt(i) != '='; i++) {
			char c = encoded.charAt(i);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/') {
				letters++;
				last = i;
			}
		}
		return letters % 4 == 1 ? encoded.substring(0, last) : encoded;
	}

	@Override
	public Object getCopy() {
		return new Base64();
	}
	
	public static String scrubString(String src) {
		if (src == null) {
			return null;
		}
		
		return SCRUB_INVALID_BASE_64_CHARACTERS.matcher(src).replaceAll("");
	}
	
	public static boolean isValid(String value) {
		if (!LangUtils.hasValue(value)) {
			return false;
		}
		
		return VALID_BASE64.matcher(value).matches();
	}
	
	public static void main(String[] args) throws java.io.IOException {
		long guid = UniqueId.generateId();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		// write(int) writes a single byte, the low eight bits of the id.
		dos.write((int) guid);
		dos.flush();
		String result = new Base64().encode(bos.toByteArray());
		System.out.println(result);
	}
}
