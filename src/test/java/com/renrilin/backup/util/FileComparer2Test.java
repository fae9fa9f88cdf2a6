/*
 * Checks FileComparer2.compare on two 22-byte files that differ in one byte. It captures
 * System.out and looks in it for the summary line, the DIFF line and an equal pair of chunk MD5s.
 */
package com.renrilin.backup.util;

import static org.junit.Assert.assertTrue;

import com.renrilin.crypto.MD5Value;
import com.renrilin.utils.ByteArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileComparer2Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void reportsTheDifferingByteAndTheMd5OfEachFile() throws Exception {
		byte[] bytes1 = "hello world, block two".getBytes("UTF-8");
		byte[] bytes2 = bytes1.clone();
		// Index 13 is the 'b' of "block". "hello world," fills bytes 0 to 11, so this is the
		// second byte of the second 12-byte piece, matching the 2 and i=1 expected in the DIFF
		// line.
		bytes2[13] = 'B';
		File f1 = tmp.newFile("a.bin");
		File f2 = tmp.newFile("b.bin");
		Files.write(f1.toPath(), bytes1);
		Files.write(f2.toPath(), bytes2);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			// "12,,12".split(",") yields {"12", "", "12"}, because split drops only trailing empty
			// strings, and the array is passed as it stands.
			new FileComparer2().compare(f1, f2, "12,,12".split(","));
		} finally {
			System.setOut(old);
		}
		String text = out.toString("UTF-8");

		String md5a = ByteArray.asHex(MessageDigest.getInstance("MD5").digest(bytes1));
		String md5b = ByteArray.asHex(MessageDigest.getInstance("MD5").digest(bytes2));
		assertTrue(text, text.contains("DONE: blockCount=2, overallMd5Value=" + md5a + ", overallMd5Value2=" + md5b));
		assertTrue(text, text.contains("DIFF: 2: " + (int) 'b' + ", " + (int) 'B' + ", i=1"));
		// the first chunks are equal, and their MD5s print as equal MD5Values
		MD5Value first = new MD5Value(MessageDigest.getInstance("MD5").digest("hello world,".getBytes("UTF-8")));
		assertTrue(text, text.contains(first + ", " + first + " (true)"));
	}
}
