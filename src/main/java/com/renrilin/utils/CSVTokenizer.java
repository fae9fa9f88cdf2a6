package com.renrilin.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Iterator;

/**
 * Reads one token ahead: next holds what next() will return, and it is null once input is
 * exhausted.
 */
public class CSVTokenizer {

	private boolean isNextLine = false;

	private final BufferedReader reader;

	private String next = null;

	private String line = null;

	private int currentIndex = 0;
	/**
	 * Starts at -2 because the constructor's read-ahead and the first next() each add one, so it
	 * reads 0 once the first token is returned.
	 */
	private int columnNumber = -2;
	private int lineNumber = 0;

	/**
	 * Construct a CSV tokenizer by reading a single line
	 */
	public CSVTokenizer(BufferedReader r) throws IOException {
		this.reader = r;
		this.line = this.reader.readLine();
		this.readNextToken();
	}

	/**
	 * Construct an CSV tokenizer from a string.
	 *
	 * @param r	String to parse as csv
	 */
	public CSVTokenizer(String r) throws IOException {
		this.reader = new BufferedReader(new StringReader(r));
		this.line = this.reader.readLine();
		this.readNextToken();
	}

	/**
	 * Answers whether there are more tokens to return.
	 */
	public final boolean hasNext() {
		return this.next != null;
	}

	/**
	 * Answers the current column number
	 */
	public final int columnNumber() {
		return this.columnNumber;
	}

	/**
	 * Answers the current line number starting from zero
	 */
	public final int lineNumber() {
		return this.lineNumber;
	}

	/**
	 * Returns the next token, or null if there are no more tokens.
	 */
	public final String next() throws IOException {
		String result = next;
		readNextToken();
		return result;
	}

	/**
	 * Answers true if the token that next() will return starts a new line.
	 */
	public final boolean isNextLine() {
		return this.isNextLine;
	}

	private void readNextToken() throws IOException {
		this.next = nextToken();
		this.columnNumber++;
		if (isNextLine) {
			this.isNextLine = false;
			this.lineNumber++;
			this.columnNumber = 0;
		}

		// A new line is read only when the current one runs out, so an empty line yields a single
		// empty token.
		if (this.next == null) {
			this.line = this.reader.readLine();
			this.currentIndex = 0;
			this.isNextLine = true;
			this.next = nextToken();
		}
	}

	/**
	 * Skips to the next line.
	 */
	public void nextLine() throws IOException {
		// Also stops at end of input, where isNextLine is set as well.
		while ((!this.isNextLine())) {
			next();
		}
	}

	private String nextToken() {
		// Uses > rather than >= so a trailing comma yields a final empty token: "a," gives "a" and
		// "".
		if (this.line == null || this.currentIndex > this.line.length())
			return null;
		// Find the next token and strip unnecessary data from it.
		int separatorIndex = nextSeparatorIndex();
		StringBuffer buf = new StringBuffer(separatorIndex - this.currentIndex);
		for (int i = this.currentIndex; i < separatorIndex; i++) {
			char c = this.line.charAt(i);
			// Quotes are dropped, and a quote right after another, but not right after the
			// field's first character, becomes one literal quote: "a""b" gives a"b, "" an empty token.
			if (c == '"') {
				if (i > this.currentIndex + 1 && this.line.charAt(i - 1) == '"')
					buf.append('"');
			} else {
				buf.append(c);
			}

		}

		this.currentIndex = separatorIndex + 1;
		return new String(buf);
	}

	/**
	 * Commas inside quotes do not split. Quote state does not carry over to the next line.
	 */
	private int nextSeparatorIndex() {
		boolean inquote = false;
		for (int i = this.currentIndex; i < this.line.length(); i++) {
			char c = this.line.charAt(i);
			if (!inquote && c == ',') {
				return i;
			}
			if (c == '"') {
				inquote = !inquote;
			}
		}
		return this.line.length();
	}

	/**
	 * Null values become empty fields, and values containing a comma or quote are wrapped in
	 * quotes, with inner quotes doubled.
	 */
	public static String toCSV(Collection values) {
		Iterator i = values.iterator();
		StringBuffer csv = new StringBuffer();

		while (i.hasNext()) {
			Object item = i.next();
			String value = item != null ? item.toString() : null;
			if (value != null) {
				boolean quote = value.indexOf(',') > -1 || value.indexOf('"') > -1;
				value = value.replace("\"", "\"\"");
				csv.append(quote ? "\"" + value + "\"" : value);
			}
			csv.append(',');
		}

		if (csv.length() > 0 && csv.charAt(csv.length() - 1) == ',')
			csv.deleteCharAt(csv.length() - 1);

		return csv.toString();
	}

	public static void main(String[] args) throws Exception {
		FileReader f = new FileReader(args[0]);
		BufferedReader r = new BufferedReader(f);
		CSVTokenizer t = new CSVTokenizer(r);
		while (t.hasNext()) {
			System.out.println("Found token " + t.next());
		}
	}
}
