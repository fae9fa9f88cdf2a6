/*
 * Pairs a display name with a volume's root directory; volumes sort by name, then by root
 * directory when names are equal.
 */
package com.renrilin.os;

import java.io.File;

public class Volume implements Comparable<Volume> {
  private final String name;
  private final File rootDir;

  public Volume(String name, File rootDir) {
    super();
    this.name = name;
    this.rootDir = rootDir;
  }

  public String getName() {
    return this.name;
  }

  public File getRootDir() {
    return this.rootDir;
  }

  public int compareTo(Volume other) {
    // Example: Data at /a sorts before Data at /b, and both sort before Docs.
    int compare = this.name.compareTo(other.name);
    if (compare == 0) {
      compare = this.rootDir.compareTo(other.rootDir);
    }
    return compare;
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Volume[");
    buffer.append("name=").append(this.name);
    buffer.append(", rootDir=").append(this.rootDir);
    buffer.append("]");
    return buffer.toString();
  }
}
