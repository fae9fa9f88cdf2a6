package com.renrilin.logging;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Layout;
import org.apache.log4j.RollingFileAppender;

/**
 * A log4j rolling file appender that makes the folder of its file first.
 */
public class C42RollingFileAppender extends RollingFileAppender {

	public C42RollingFileAppender(Layout layout, String filename, boolean append) throws IOException {
		super(layout, mkdirs(filename), append);
	}

	private static String mkdirs(String filename) {
		File parent = new File(filename).getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		return filename;
	}
}
