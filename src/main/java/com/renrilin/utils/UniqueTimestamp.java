package com.renrilin.utils;

/**
 * UniqueTimestamp - guarantees that you will always get a new timestamp if you ask for a new timestamp. That is,
 * UniqueTimestamp guarantees that any given timestamp is unique (that is to say, that the current timestamp won't
 * collide with any previous timestamp given).
 */

public class UniqueTimestamp {

  private long lastTimestamp = 0;

  public long getNextTimestamp() {
    long ts = System.currentTimeMillis();

    if (ts <= lastTimestamp) {
      ts = lastTimestamp + 1;
    }
    
    lastTimestamp = ts;

    return lastTimestamp;
  }

}
