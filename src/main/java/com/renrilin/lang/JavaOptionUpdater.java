package com.renrilin.lang;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and changes the JVM options (such as -Xmx1024m) kept in a launcher's options file. An
 * option is a whitespace or quote delimited word that starts with its name.
 */
public class JavaOptionUpdater {

	private static final Pattern MEMORY = Pattern.compile("(\\d+)([kKmMgG]?)");

	private final File file;
	private String text = "";

	public JavaOptionUpdater(File file) {
		this.file = file;
	}

	public void loadFile() throws IOException {
		text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public void writeFile() throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private Matcher find(String name) {
		return Pattern.compile("(?<=^|[\\s\"'])" + Pattern.quote(name) + "([^\\s\"']*)").matcher(text);
	}

	/** the value after the option's name, or null when the file does not hold it */
	public String getOption(String name) {
		Matcher m = find(name);
		return m.find() ? m.group(1) : null;
	}

	/** replaces the option's value, or adds the option on a line of its own */
	public void setOption(String name, String value) {
		Matcher m = find(name);
		if (m.find()) {
			text = text.substring(0, m.start()) + name + value + text.substring(m.end());
		} else {
			String sep = (text.length() == 0 || text.endsWith("\n")) ? "" : System.lineSeparator();
			text = text + sep + name + value + System.lineSeparator();
		}
	}

	/**
	 * A memory size such as "1024m" or "1g" in megabytes, or null when there is none.
	 */
	public static Integer getMemorySize(String size) {
		if (size == null) {
			return null;
		}
		Matcher m = MEMORY.matcher(size.trim());
		if (!m.matches()) {
			return null;
		}
		long n = Long.parseLong(m.group(1));
		switch (m.group(2).toLowerCase()) {
		case "g":
			return (int) (n * 1024);
		case "m":
			return (int) n;
		case "k":
			return (int) (n / 1024);
		default:
			return (int) (n / (1024 * 1024));
		}
	}
}
