package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.net.InetAddress;
import java.util.Random;

/**
 * UniqueId - generates a reasonably unique long based on time value, and the IP address of the current machine. We only
 * use the last 3 bytes of the IP address, assuming that our IP addresses are within the same subnet, so if for some
 * reason they aren't, no more than 1 in 16777216 would clash within the same 10ms interval. We use Base time here -
 * current millisecs - Base time / 10. Since we're only interested in multiple events within the same 10ms, plus some
 * random innaccuracies in NTPing, etc, the clock might jump forward/backwards, so we just increment the counter as
 * necessary...
 */

public class UniqueId {

  private final static Logger log = LoggerFactory.getLogger(UniqueId.class.getName());

  static int idCounter = 0;
  private final static long BASE_TIME = 1020747600139L;
  /**
   * This is a least significant time value, used to ensure that the system clock isn't corrupted.
   */
  private final static long MIN_TIME = 1080453600000L;

  // Lock object for lastTime
  private static Monitor lastTimeMonitor = new Monitor();

  private static long lastTime;

  private static int hostId;

  public final static long generateId() {
    long current = System.currentTimeMillis();
    // Check for time so far in the past we think the CMOS was corrupt
    if (current < MIN_TIME)
      current = MIN_TIME + (new Random()).nextInt(32767);
    long now = (current - BASE_TIME) / 10;
    long createTime;
    synchronized (lastTimeMonitor) {
      if (lastTime < now) {
        lastTime = now;
      } else {
        lastTime++;
      }
      createTime = lastTime;
    }
    return (createTime << 24) | getHostId();

  }

  private synchronized static int getHostId() {
    if (hostId == 0) {
      int id = 0;
      try {
        byte[] addr = InetAddress.getLocalHost().getAddress();
        for (int i = 0; i < 4; i++) {
          byte b = addr[i];
          id = (id << 8) | ((b < 0) ? 256 + b : b);
        }
      } catch (Exception e) {
        log.warn("critical error converting IP address into int");
        id = (int) System.currentTimeMillis();
      }
      hostId = (id & 0xFFFFFF);
    }
    return hostId;
  }

  private static class Monitor {

  }

  public static void main(String[] args) {
    System.out.println(UniqueId.generateId());
  }
}
