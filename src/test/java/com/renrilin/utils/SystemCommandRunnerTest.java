/*
 * Runs cat on a file through SystemCommandRunner and checks that the captured standard output
 * equals the file's bytes decoded in the platform charset.
 */
package com.renrilin.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemCommandRunnerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void keepsACharacterSplitBetweenTwoReads() throws Exception {
		File f = tmp.newFile("out.txt");
		// In UTF-8, é takes two bytes after 1023 ASCII bytes, so the character straddles the
		// 1024-byte mark.
		byte[] bytes = ("a".repeat(1023) + "\u00e9").getBytes();
		Files.write(f.toPath(), bytes);
		assertEquals(new String(bytes), SystemCommandRunner.runForResult(new String[] { "cat", f.getPath() }).getStdOut());
	}
}
