/*
 * Checks ChecksumReader.calcChecksums against MD5s computed directly with MessageDigest. The test
 * writes a 25-byte file, captures what the reader prints on System.out, and then compares each
 * printed block line and the returned value.
 */
package com.renrilin.backup.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrilin.crypto.MD5Value;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChecksumReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each block's MD5 is the MD5Value of its bytes; the result is the MD5 of those block MD5s.
	 */
	@Test
	public void blockMd5sAreThoseOfTheBytesAndTheResultHashesThem() throws Exception {
		// "the first block!" is 16 bytes and "short end" is 9, so a block size of 16 gives one
		// full block and a 9-byte tail, which match the "16, " and "9, " prefixes checked below.
		byte[] bytes = "the first block!short end".getBytes("UTF-8");
		File file = tmp.newFile("f.bin");
		Files.write(file.toPath(), bytes);
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		MD5Value first = new MD5Value(md5.digest(Arrays.copyOfRange(bytes, 0, 16)));
		MD5Value last = new MD5Value(md5.digest(Arrays.copyOfRange(bytes, 16, bytes.length)));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// The finally restores System.out even if calcChecksums throws, so later tests print
		// normally.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		MD5Value result;
		try {
			result = new ChecksumReader().calcChecksums(file, 16, true);
		} finally {
			System.setOut(old);
		}
		String[] lines = out.toString("UTF-8").split("\n");
		assertTrue(lines[0], lines[0].startsWith("16, ") && lines[0].endsWith(", " + first));
		assertTrue(lines[1], lines[1].startsWith("9, ") && lines[1].endsWith(", " + last));
		// Each digest() call above reset the digest, so these updates start fresh and hash the two
		// block MD5s in file order.
		md5.update(first.array());
		md5.update(last.array());
		assertEquals(new MD5Value(md5.digest()), result);
	}
}
