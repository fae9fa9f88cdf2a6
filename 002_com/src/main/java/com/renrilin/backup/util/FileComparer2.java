/*
 * Reads two files side by side in a sequence of block sizes given by the caller. For each block it
 * prints one comma-separated row: the block's lengths, a rolling checksum of the first file's
 * block, an MD5 of each file's block and whether those two match, followed by any differing bytes.
 * main splits the third argument on commas and compare makes at most one read per file for each
 * listed size. When the list is used up, compare prints MD5s over all bytes it consumed from each
 * file. The checksum objects are instance fields reused across blocks.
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
   * Reinitialized for every block by getWeakChecksum, so it never rolls across blocks.
   */
  private final RollingChecksum rolling = new RollingChecksum();
  private final MD5 md5 = new MD5();
  /**
   * Collects every byte read from the first file across all blocks and is never reset in compare,
   * so a second compare call on the same instance would keep adding to it.
   */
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
    // One entry means one block: sizes "100,200" make at most two reads per file, and entries that
    // LangUtils.hasValue rejects are skipped without reading.
    for (int block = 0; block < blocks.length; block++) {
      String val = blocks[block];
      if (LangUtils.hasValue(val)) {
        // A non-numeric entry makes Integer.valueOf throw NumberFormatException, which ends the
        // comparison.
        int blockSize = Integer.valueOf(val);

        byte buf1[] = new byte[(int) blockSize];
        byte buf2[] = new byte[(int) blockSize];

        // A read may return fewer bytes than blockSize. Once the first file is exhausted, the
        // second is not read for that entry, and later entries in the list do nothing.
        if ((bytesRead1 = io1.read(buf1)) > -1 && (bytesRead2 = io2.read(buf2)) > -1) {
          totalRead1 += bytesRead1;
          totalRead2 += bytesRead2;
          blockCount++;
          // The weak checksum is computed only for the first file's block.
          int weakChecksum = getWeakChecksum(buf1, 0, bytesRead1);
          MD5Value strongChecksum = getStrongChecksum(buf1, 0, bytesRead1);
          MD5Value strongChecksum2 = getStrongChecksum(buf2, 0, bytesRead2);
          overallMd5.update(buf1, 0, bytesRead1);
          overallMd5_2.update(buf2, 0, bytesRead2);

          System.out.println(blockCount + ", " + totalRead1 + ", " + totalRead2 + ", " + bytesRead1 + ", " + bytesRead2 + ", " + weakChecksum + ", " + strongChecksum + ", " + strongChecksum2 + " ("
                             + strongChecksum.equals(strongChecksum2) + ")");

          // Only the overlapping prefix is compared: with bytesRead1=1000 and bytesRead2=600,
          // indices 0 to 599 are checked.
          for (int i = 0; i < Math.min(bytesRead1, bytesRead2); i++) {
            byte b1 = buf1[i];
            byte b2 = buf2[i];
            if (b1 != b2) {
              System.out.println("DIFF: " + blockCount + ": " + b1 + ", " + b2 + ", i=" + i + ", position1: " + (totalRead1 - bytesRead1 + i) + ", position2: " + (totalRead2 - bytesRead2 + i));
            }
          }
        }
      }
    }
    // These digests cover only the bytes read in processed blocks, so sizes "100,200" on a
    // 1000-byte file hash just the first 300 bytes.
    MD5Value overallMd5Value = new MD5Value(overallMd5.getValue());
    MD5Value overallMd5Value2 = new MD5Value(overallMd5_2.getValue());
    System.out.println("DONE: blockCount=" + blockCount + ", overallMd5Value=" + overallMd5Value + ", overallMd5Value2=" + overallMd5Value2);
    }
  }

  private final int getWeakChecksum(byte[] buf, int offset, int len) {
    this.rolling.init(buf, offset, len);
    return this.rolling.getValue();
  }

  /**
   * Resetting the shared digest first makes each block's MD5 independent of earlier blocks.
   */
  private final MD5Value getStrongChecksum(byte[] buf, int offset, int len) {
    md5.init();
    md5.update(buf, offset, len);
    return new MD5Value(md5.getValue());
  }

  public static void main(String[] args) {
    if (args.length < 3) {
      System.out.println("Args: <file1> <file2> <blockSizes>");
      System.exit(1);
    }
    File file1 = new File(args[0]);
    File file2 = new File(args[1]);
    String blocksSizes[] = args[2].split(",");
    try {
      new FileComparer2().compare(file1, file2, blocksSizes);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
