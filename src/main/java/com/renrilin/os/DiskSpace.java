/*
 * Reports total, free and used space for the volume holding a file, asking the Windows FileSystem
 * API on Windows and statvfs elsewhere. A DiskSpace's fields start at UNKNOWN_VALUE and stay there
 * when statvfs returns nothing. On Windows the static single-value getters skip building the full
 * object.
 */
package com.renrilin.os;

import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.test.TestLibPath;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.win32.io.FileSystem;

import java.io.File;
import java.text.DecimalFormat;

import jtux.UFile;

public class DiskSpace {
  public static int UNKNOWN_VALUE = -1;

  private final File file;
  private long totalSpace = UNKNOWN_VALUE;
  private long freeSpace = UNKNOWN_VALUE;
  private long usedSpace = UNKNOWN_VALUE;

  private DiskSpace(File file) {
    super();
    this.file = file;
  }

  public long getFreeSpace() {
    return this.freeSpace;
  }

  public long getTotalSpace() {
    return this.totalSpace;
  }

  public long getUsedSpace() {
    return this.usedSpace;
  }

  public double getCapacityRatio() {
    // Either value unknown gives -1. Otherwise getRatio receives total minus free and total;
    // because statvfs free counts only blocks available to unprivileged users, reserved blocks
    // land on the used side here.
    if (totalSpace > -1 && freeSpace > -1) {
      return MathUtils.getRatio(totalSpace - freeSpace, totalSpace);
    }
    else {
      return -1.0;
    }
  }

  public static DiskSpace getDiskSpace(File file) {
    if (SystemProperties.isOs(Os.Windows)) {
      DiskSpace ds = new DiskSpace(file);
      ds.freeSpace = FileSystem.getDiskFreeSpace(file);
      ds.totalSpace = FileSystem.getDiskTotalSize(file);
      ds.usedSpace = ds.totalSpace - ds.freeSpace;
      return ds;
    }
    else {
      return getMacLinuxDiskSpace(file);
    }
  }

  public static long getFreeSpace(File file) {
    if (SystemProperties.isOs(Os.Windows)) {
      return FileSystem.getDiskFreeSpace(file);
    }
    else {
      return getMacLinuxDiskSpace(file).freeSpace;
    }
  }

  public static long getTotalSpace(File file) {
    if (SystemProperties.isOs(Os.Windows)) {
      return FileSystem.getDiskTotalSize(file);
    }
    else {
      return getMacLinuxDiskSpace(file).totalSpace;
    }
  }

  private static DiskSpace getMacLinuxDiskSpace(File file) {
    DiskSpace ds = new DiskSpace(file);
    UFile.s_statvfs statfs = PosixFileCommands.statvfs(file);
    if (statfs != null) {
      // Example: f_frsize 4096, f_blocks 1000, f_bfree 300 and f_bavail 250 give total 4096000,
      // free 1024000 from f_bavail and used 2867200 from f_blocks minus f_bfree; the 50 reserved
      // blocks appear in neither free nor used.
      long fBlock = statfs.f_frsize;
      long totalBlocks = statfs.f_blocks;
      long availBlocks = statfs.f_bavail;
      ds.totalSpace = fBlock * totalBlocks;
      ds.freeSpace = fBlock * availBlocks;
      ds.usedSpace = (statfs.f_blocks - statfs.f_bfree) * fBlock;
    }
    return ds;
  }

  /**
   * Manual check that prints the free space and the full DiskSpace for three fixed macOS volume
   * paths.
   */
  public static void main(String[] args) {
    try {
      TestLibPath.addTestDir();
      test("/Volumes");
      test("/Volumes/NO NAME");
      test("/Volumes/BLAH");
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void test(String path) {
    File test = new File(path);
    System.out.println("====== " + test);
    long freeSpace = getFreeSpace(test);
    System.out.println("freeSpace=" + freeSpace);
    DiskSpace ds = getDiskSpace(test);
    System.out.println("diskSpace=" + ds);
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("DiskSpace[");
    buffer.append("file = ").append(this.file);
    buffer.append(", totalSpace = ").append(Formatter.getFileSizeString(totalSpace));
    buffer.append(", freeSpace = ").append(Formatter.getFileSizeString(freeSpace));
    buffer.append(", usedSpace = ").append(Formatter.getFileSizeString(usedSpace));
    double capacity = getCapacityRatio();
    // Skipped when the ratio is -1, i.e. when a size is unknown.
    if (capacity > -1) {
      buffer.append(", capacity = ").append(new DecimalFormat("0.00%").format(capacity));
    }
    buffer.append("]");
    return buffer.toString();
  }

}
