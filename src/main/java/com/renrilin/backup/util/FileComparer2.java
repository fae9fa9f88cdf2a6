/*
 * Compares two files in consecutive chunks whose sizes come from a comma-separated list, printing
 * one CSV line per chunk. Each line holds running totals, the rolling checksum of file1's chunk
 * and the MD5 of each file's chunk, followed by any differing bytes. At the end it prints an MD5
 * over all bytes read from each file. Both streams advance together, so the list describes the
 * layout from the start of the files.
 */
package com.renrilin.backup.util;

import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.RollingChecksum;
import com.renrilin.utils.LangUtils;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class FileComparer2 {

	/**
	 * One shared instance per checksum; each helper reinitializes it per chunk, while the two
	 * overall digests keep accumulating for the whole run.
	 */
	private final RollingChecksum rolling = new RollingChecksum();
	private final MD5 md5 = new MD5();
	private final MD5 overallMd5 = new MD5();
	private final MD5 overallMd5_2 = new MD5();

	public void compare(File file1, File file2, String[] blocks) throws IOException {
		System.out.println("START: (" + file1.length() + ")" + file1 + ", (" + file2.length() + ")" + file2);
		System.out.println("blocksSizes" + Arrays.asList(blocks));

		try (FileInputStream io1 = new FileInputStream(file1);
				FileInputStream io2 = new FileInputStream(file2)) {

		int bytesRead1 = 0;
		int bytesRead2 = 0;
		long totalRead1 = 0;
		long totalRead2 = 0;
		int blockCount = 0;
		System.out.println("blockCount, totalRead1, totalRead2, bytesRead1, bytesRead2, weakChecksum1, strongChecksum1, strongChecksum2");
		for (int block = 0; block < blocks.length; block++) {
			String val = blocks[block];
			// Entries for which LangUtils.hasValue is false are skipped without reading, and a
			// non-numeric entry makes Integer.valueOf throw NumberFormatException.
			if (LangUtils.hasValue(val)) {
				int blockSize = Integer.valueOf(val);
				byte[] buf1 = new byte[blockSize];
				byte[] buf2 = new byte[blockSize];

				// Fresh buffers are sized from each list entry; if either file is already at its
				// end that chunk prints nothing, but later entries are still tried.
				if ((bytesRead1 = io1.read(buf1)) > -1 && (bytesRead2 = io2.read(buf2)) > -1) {
					totalRead1 += bytesRead1;
					totalRead2 += bytesRead2;
					blockCount++;

					int weakChecksum = this.getWeakChecksum(buf1, 0, bytesRead1);
					MD5Value strongChecksum = this.getStrongChecksum(buf1, 0, bytesRead1);
					MD5Value strongChecksum2 = this.getStrongChecksum(buf2, 0, bytesRead2);

					// The overall digests cover only the bytes the listed chunks consumed, so
					// sizes summing to less than the file length hash just that prefix.
					overallMd5.update(buf1, 0, bytesRead1);
					overallMd5_2.update(buf2, 0, bytesRead2);

					System.out.println(blockCount + ", " + totalRead1 + ", " + totalRead2 + ", " + bytesRead1 + ", " + bytesRead2 + ", " + weakChecksum + ", "
							+ strongChecksum + ", " + strongChecksum2 + " (" + strongChecksum.equals(strongChecksum2) + ")");

					// Only the overlap of the two reads is compared: with reads of 100 and 60
					// bytes, bytes 0 to 59 are checked.
					for (int i = 0; i < Math.min(bytesRead1, bytesRead2); i++) {
						byte b1 = buf1[i];
						byte b2 = buf2[i];

						if (b1 != b2) {
							System.out.println("DIFF: " + blockCount + ": " + b1 + ", " + b2 + ", i=" + i + ", position1: " + (totalRead1 - bytesRead1 + i) + ", position2: "
									+ (totalRead2 - bytesRead2 + i));
						}
					}
				}
			}
		}
		MD5Value overallMd5Value = new MD5Value(overallMd5.getValue());
		MD5Value overallMd5Value2 = new MD5Value(overallMd5_2.getValue());
		System.out.println("DONE: blockCount=" + blockCount + ", overallMd5Value=" + overallMd5Value + ", overallMd5Value2=" + overallMd5Value2);
		}
	}

	/**
	 * The rolling checksum is computed fresh over the range each time rather than rolled forward
	 * from the previous chunk.
	 */
	private final int getWeakChecksum(final byte buf[], final int offset, final int len) {
		this.rolling.init(buf, offset, len);
		return this.rolling.getValue();
	}

	private final MD5Value getStrongChecksum(final byte buf[], final int offset, final int len) {
		this.md5.init();
		this.md5.update(buf, offset, len);
		return new MD5Value(this.md5.getValue());
	}

	public static void main(String[] args) {
		if (args.length < 3) {
			System.out.println("Args: <file1> <file2> <blockSizes>");
			System.exit(1);
		}

		File file1 = new File(args[0]);
		File file2 = new File(args[1]);
		// "4096,8192" becomes two chunk sizes.
		String[] blocksSizes = args[2].split(",");

		try {
			new FileComparer2().compare(file1, file2, blocksSizes);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
