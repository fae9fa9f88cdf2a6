package com.renrilin.net;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * A simple utility to get content from the internet.
 * 
 */
public class WGet {

	// ********************************************************************************
	// Constants
	// ********************************************************************************

	/** Our log */
	private static final Logger log = LoggerFactory.getLogger(WGet.class.getName());

	// ********************************************************************************
	// Class Methods
	// ********************************************************************************

	public static File download(URL url, File outputPath) throws IOException {
		return download(url, outputPath, false);
	}

	public static File download(URL url, File outputPath, boolean nameOnly) throws IOException {
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			// If we are given an existing directory, then put the file in that
			// directory
			if (outputPath.exists() && outputPath.isDirectory()) {
				String file = url.getFile();

				// If nameOnly is true then strip off everything up to the
				// last '/' in the url file.
				if (nameOnly) {
					try {
						file = file.substring(file.lastIndexOf('/'));
					}
					catch (RuntimeException e) {
						log.info("Exception parsing filename only from url file=" + file + ", e=" + e, e);
					}
				}

				outputPath = new File(outputPath + "/" + file);
			}

			// ensure that there is a parent directory to download the file into
			FileUtility.ensurePath(outputPath);

			log.debug("Downloading " + url + " to " + outputPath + " ...");
			Stopwatch st = new Stopwatch();
			in = new BufferedInputStream(url.openStream());
			out = new BufferedOutputStream(new FileOutputStream(outputPath));
			int b;
			while ((b = in.read()) != -1) {
				out.write(b);
			}
			out.flush();
			log.debug("Done downloading - time(ms)=" + st.stop() + ": " + url + " to " + outputPath + "("
					+ outputPath.length() + ")");
		}
		finally {
			close(in);
			close(out);
		}
		return outputPath;
	}

	// ********************************************************************************
	// Helper Methods
	// ********************************************************************************

	/** Close the input stream */
	private static void close(InputStream is) {
		if (is != null) {
			try {
				is.close();
			}
			catch (IOException e) {
				// ignored
			}
		}
	}

	/** Close the output stream */
	private static void close(OutputStream os) {
		if (os != null) {
			try {
				os.close();
			}
			catch (IOException e) {
				// ignored
			}
		}
	}

}
