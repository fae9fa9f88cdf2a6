/*
 * Reads a file in fixed-size blocks and computes a rolling checksum and an MD5 for each block. The
 * bytes of each block MD5 are fed, in order, into a digest of digests, which is returned. Time
 * spent in read() is added to a Duration and printed at the end. main runs one pass with a row
 * logged per block. The checksum objects are instance fields that every call on the instance
 * reuses.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.save.Duration;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.RollingChecksum;
import com.renrilin.io.IOUtil;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ChecksumReader {

  private final RollingChecksum rolling = new RollingChecksum();
  private final MD5 md5 = new MD5();
  /**
   * This digest is reinitialized at the start of each calcChecksums call, so each result covers
   * only the blocks of that call's file.
   */
  private final MD5 sourceBlocksmd5 = new MD5();

  public MD5Value calcChecksums(File file, int blockSize, boolean log) throws IOException {
    byte buf[] = new byte[blockSize];
    FileInputStream io = null;
    try {
      Duration readDuration = new Duration();
      sourceBlocksmd5.init();
      io = new FileInputStream(file);
      int bytesRead = 0;
      // start is reset only after the checksums are done, so each measured interval covers the
      // read() call alone, not the hashing.
      long start = System.currentTimeMillis();
      // An empty file makes no passes, so the result is the digest over no block digests.
      while ((bytesRead = io.read(buf)) > -1) {
        readDuration.addTimeAndBytes(System.currentTimeMillis() - start, bytesRead);
        int weakChecksum = getWeakChecksum(buf, 0, bytesRead);
        MD5Value strongChecksum = getStrongChecksum(buf, 0, bytesRead);
        // The returned value hashes block digests rather than file bytes, so it depends on
        // blockSize: the same file read in 4096-byte and 8192-byte blocks gives different results.
        sourceBlocksmd5.update(strongChecksum.array());
        if (log) {
          System.out.println(bytesRead + ", " + weakChecksum + ", " + strongChecksum);
        }
        start = System.currentTimeMillis();
      }
      MD5Value sourceBlocksChecksum = new MD5Value(sourceBlocksmd5.getValue());
      System.out.println("DONE: " + readDuration + ", " + "sourceBlocksChecksum=" + sourceBlocksChecksum);
      return sourceBlocksChecksum;
    } finally {
      // The stream is closed whether the loop finishes or a read throws.
      IOUtil.close(io);
    }
  }

  private final int getWeakChecksum(byte[] buf, int offset, int len) {
    this.rolling.init(buf, offset, len);
    return this.rolling.getValue();
  }

  private final MD5Value getStrongChecksum(byte[] buf, int offset, int len) {
    md5.init();
    md5.update(buf, offset, len);
    return new MD5Value(md5.getValue());
  }

  public static void main(String[] args) {
    if (args.length != 2) {
      System.out.println("Args: < file> <blockSize>");
      System.exit(1);
    }
    File file = new File(args[0]);
    // A non-numeric size throws NumberFormatException here, before anything is printed.
    int blockSize = Integer.parseInt(args[1]);
    try {
      System.out.println("START: " + file + ", blockSize=" + blockSize);
      new ChecksumReader().calcChecksums(file, blockSize, true);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
