/*
 * Compares two files byte by byte in 512 KiB reads, printing each pair of read sizes and every
 * differing byte with its offset in each file.
 */
package com.renrilin.backup.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileComparer {
	private final int blockSize = 512 * 1024;

	public void compare(File file1, File file2) throws IOException {
		System.out.println("START: (" + file1.length() + ")" + file1 + ", (" + file2.length() + ")" + file2);

		byte[] buf1 = new byte[this.blockSize];
		byte[] buf2 = new byte[this.blockSize];

		try (FileInputStream io1 = new FileInputStream(file1);
				FileInputStream io2 = new FileInputStream(file2)) {

		int bytesRead1 = 0;
		int bytesRead2 = 0;
		long totalRead1 = 0;
		long totalRead2 = 0;
		int blockCount = 0;
		// The && short-circuits, so once file1 reaches end of stream file2 is not read again, and
		// the loop stops when either file ends.
		while ((bytesRead1 = io1.read(buf1)) > -1 && (bytesRead2 = io2.read(buf2)) > -1) {
			totalRead1 += bytesRead1;
			totalRead2 += bytesRead2;

			System.out.println("bytesRead1=" + bytesRead1 + ", bytesRead2=" + bytesRead2);
			blockCount++;

			if (bytesRead1 != bytesRead2) {
				System.out.println("WARNING: DIFFERENT BYTES READ!");
			}

			// The loop length comes from file1's read count, even when the warning above shows the
			// two reads differ.
			for (int i = 0; i < bytesRead1; i++) {
				byte b1 = buf1[i];
				byte b2 = buf2[i];

				if (b1 != b2) {
					// Offsets are rebuilt from the running totals: on the second read of 524288
					// bytes with i=10, position1 is 1048576-524288+10 = 524298.
					System.out.println("DIFF: " + blockCount + ": " + b1 + ", " + b2 + ", i=" + i + ", position1: " + (totalRead1 - bytesRead1 + i) + ", position2: " + (totalRead2 - bytesRead2 + i));
				}
			}
		}
		System.out.println("DONE: blockCount=" + blockCount);
		}
	}

	public static void main(String[] args) {
		if (args.length < 2) {
			System.out.println("Args: <file1> <file2>");
			System.exit(1);
		}

		File file1 = new File(args[0]);
		File file2 = new File(args[1]);

		try {
			new FileComparer().compare(file1, file2);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
