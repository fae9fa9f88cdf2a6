package com.renrilin.os;

import java.io.File;

/**
 * Reads how much of a disk is used, for limits that are checked against it.
 */
public class DiskSpaceInformationProvider {

  public long getUsedSpaceInBytes(File mountPoint) {
    return DiskSpace.getDiskSpace(mountPoint).getUsedSpace();
  }
}
