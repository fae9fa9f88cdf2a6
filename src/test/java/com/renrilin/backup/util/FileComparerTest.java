/*
 * Checks that FileComparer.compare reports one changed byte at the same position in both files.
 * The files hold 1000 zero bytes, the second has byte 700 set to 5, and the printed output is
 * captured from System.out.
 */
package com.renrilin.backup.util;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileComparerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A differing byte is reported at its position in the files. */
	@Test
	public void reportsTheDifferingBytesPosition() throws Exception {
		byte[] bytes = new byte[1000];
		File f1 = tmp.newFile("a.bin");
		File f2 = tmp.newFile("b.bin");
		Files.write(f1.toPath(), bytes);
		// The first file is written before this change, so only the second file holds the 5, and
		// the DIFF line shows 0 then 5 as the two bytes.
		bytes[700] = 5;
		Files.write(f2.toPath(), bytes);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			new FileComparer().compare(f1, f2);
		} finally {
			System.setOut(old);
		}
		String text = out.toString("UTF-8");
		assertTrue(text, text.contains("DIFF: 1: 0, 5, i=700, position1: 700, position2: 700\n"));
	}
}
