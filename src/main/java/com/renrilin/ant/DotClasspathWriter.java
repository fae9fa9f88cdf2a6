package com.renrilin.ant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * This will take a list of paths and turn it into an eclipse .classpath file.
 * An existing destination file is only accepted when both overwrite and append are set.
 * <p/>
 * Example:
 * <p/>
 * outputFile: ./test/dist/.testclasspath
 * baseFile: ./.testclasspath
 * paths: testjar/lib/somefile.jar testjar/lib/otherfile.jar
 * <p/>
 * <pre>{@code
 * <dotClasspathWriter destination="${outputFile}" paths="testjar/lib/somefile.jar testjar/lib/otherfile.jar"/>
 *
 * <dotClasspathWriter destination="${outputFile}" paths="testjar/lib/somefile.jar testjar/lib/otherfile.jar"
 * baseFile="./.testclasspath"/>
 * }</pre>
 */
public class DotClasspathWriter extends Task {

	private String destination;
	private String baseFile;
	private String paths;
	private String delimiter = " ";
	private String prePend = "";
	private boolean overwrite = false;
	private boolean append = false;

	protected void validate() {
		if (destination == null) {
			throw new BuildException(".classpath destination not set.");
		}

		// An existing destination is rejected unless overwrite and append are both true; setting
		// only one of them still fails here.
		if ((!overwrite || !append) && new File(destination).exists()) {
			throw new BuildException("Destination file already exists.");
		}

		if (paths == null) {
			throw new BuildException("Must specify a set of paths to write to the classpath.");
		}

		if (baseFile != null) {
			if (!new File(baseFile).isFile()) {
				throw new BuildException("Base classpath file must exist if specified.");
			}
		}
	}

	public void setDestination(final String destination) {
		this.destination = destination;
	}

	public void setDelimiter(final String delimiter) {
		this.delimiter = delimiter;
	}

	public void setPrePend(final String prepend) {
		this.prePend = prepend;
	}

	public void setBaseFile(final String baseFile) {
		this.baseFile = baseFile;
	}

	public void setPaths(final String paths) {
		this.paths = paths;
	}

	public void setOverwrite(final boolean overwrite) {
		this.overwrite = overwrite;
	}

	public void setAppend(final boolean append) {
		this.append = append;
	}

	@Override
	public void execute() {
		this.validate();

		try {
			// The closing tag sits on its own line so that the search below finds it in this
			// default text as well.
			String baseText = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<classpath>\n</classpath>";
			// A base file takes precedence over append, so the existing destination is read only
			// when no base file is given.
			if (baseFile != null) {
				baseText = this.readFile(baseFile);
			} else if (append && new File(destination).isFile()) {
				baseText = this.readFile(destination);
			}

			// The first "\n</classpath>" marks the insertion point. If it is absent, indexOf gives
			// -1, substring throws, and the catch reports it as a read or write failure.
			final int closingTagIndex = baseText.indexOf("\n</classpath>");
			final StringBuilder returnText = new StringBuilder(baseText.substring(0, closingTagIndex));

			// The delimiter is matched literally. With the default " ", "a  b" gives ["a", "", "b"],
			// and the empty item becomes an entry with an empty path.
			final String[] paths = this.paths.split(Pattern.quote(this.delimiter));
			for (int i = 0; i < paths.length; i++) {
				returnText.append("\n<classpathentry exported=\"true\" kind=\"lib\" path=\"");
				// The prefix is joined with no separator: "lib/" + "x.jar" gives "lib/x.jar".
				returnText.append(this.prePend + paths[i]);
				returnText.append("\"/>");
			}

			returnText.append(baseText.substring(closingTagIndex));

			this.writeFile(destination, returnText.toString());
		} catch (final Exception e) {
			throw new BuildException("An issue was encountered reading or writing to the filesystem. Check permissions.", e);
		}
	}

	private String readFile(final String path) throws Exception {
		final File f = new File(path);
		final StringBuilder builder = new StringBuilder();

		final BufferedReader reader = new BufferedReader(new FileReader(f));
		try {
			String line = reader.readLine();
			while (line != null) {
				// readLine drops line terminators, so every line, including the last, ends with
				// "\n". This is what keeps "\n</classpath>" findable in a read file.
				builder.append(line).append("\n");
				line = reader.readLine();
			}
		}
		finally {
			reader.close();
		}
		return builder.toString();
	}

	private void writeFile(final String path, final String content) throws Exception {
		final FileWriter writer = new FileWriter(path);

		try {
			writer.write(content);
		}
		finally {
			writer.close();
		}
	}
}
