/*
 * Zips one file and one folder holding a single file, then lists the archive's entry names. The
 * names must be relative to the zipped items themselves, a.txt and sub/b.txt, with no path of the
 * temporary folder in front of them.
 */
package com.renrilin.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void zipNamesEntriesRelativeToTheZippedFiles() throws Exception {
		File a = tmp.newFile("a.txt");
		Files.write(a.toPath(), "alpha".getBytes("UTF-8"));
		File sub = tmp.newFolder("sub");
		Files.write(new File(sub, "b.txt").toPath(), "bravo".getBytes("UTF-8"));

		File archive = FileUtility.zip(new File[] { a, sub }, new File(tmp.getRoot(), "out.zip"));
		List<String> names = new ArrayList<String>();
		try (ZipFile zip = new ZipFile(archive)) {
			for (ZipEntry e : Collections.list(zip.entries())) {
				names.add(e.getName());
			}
		}
		// Sorted because the order in which the archive lists its entries is not what is under
		// test.
		Collections.sort(names);
		assertEquals("[a.txt, sub/b.txt]", names.toString());
	}
}
