package com.renrilin.crypto;

import com.renrilin.io.ReadBuffer;

import java.nio.ByteBuffer;

/**
 * <p>A rolling checksum implementation that computes 32-bit checksums in the style of the Adler32 algorithm
 * in constant time, as a "sliding window" (aka "rolling window") passes over bytes in a buffer.</p>
 * 
 * <p>The rolling checksum algorithm implemented in this class is designed to be used in a "sliding window" mode:
 * </p><p><pre>
 * 
 * // Create a rolling checksum implementation.
 * RollingChecksum rc = new RollingChecksum();
 * 
 * // Initialize the rolling checksum by calling one of the init() methods with the first
 * // window of data.
 * int off = 0;
 * int len = 10; // The window length.
 * rc.init(bytes, off, len);
 * 
 * // Print out the 32-bit rolling checksum.
 * System.out.println(Integer.toHexString(rc.getValue()));
 * 
 * while ((off + len) &lt; bytes.length) {
 *     // Roll the window forward by one byte.
 *     rc.roll(bytes[off + len]);
 *     off++;
 * 
 *     // Print out the updated 32-bit rolling checksum.
 *     System.out.println(Integer.toHexString(rc.getValue()));
 * }
 * </pre></p>
 */
public final class RollingChecksum {

  /** Value of the "r1" part of the checksum. */
  private int r1;

  /** Value of the "r2" part of the checksum. */
  private int r2;

  /** Current index into the "window", between zero and (windowLength - 1). */
  private int index;

  /** The fixed window length. */
  private int windowLength;

  /** The bytes currently in the window. */
  private byte[] window;

  /** Multiplier of the "r2" part in the checksum value. */
  private static final int BASE = 65536;

  /**
   * Updates the internal state of the rolling checksum when the window slides forward by one byte.
   * 
   * @param nextByte the next byte in the data stream.
   */
  public final void roll(byte nextByte) {
    r1 -= window[index];
    r1 += nextByte;
    r2 -= windowLength * window[index];
    r2 += r1;

    window[index] = nextByte;
    index++;
    if (index == windowLength) index = 0;
  }

  public final void init(byte[] buf) {
    init(buf, 0, buf.length);
  }

  /**
   * Initializes the rolling checksum to its position at the given offset of the buffer.
   * 
   * @param len the fixed window-length that conforms to calls to {@link #roll(byte)}.
   */
  public final void init(byte[] buf, int off, int len) {
    initInternals(buf.length, off, len);
    System.arraycopy(buf, off, window, 0, len);
    calculate();
  }

  public final void init(ByteBuffer buf, int off, int len) {
    initInternals(buf.capacity(), off, len);

    // Save the current position.
    final int savePos = buf.position();

    // Set the new position to the given offset, read the bytes, then restore
    // the saved position.
    buf.position(off);
    buf.get(window);
    buf.position(savePos);

    calculate();
  }

  public final void init(ByteBuffer buf, int len) {
    initInternals(buf.capacity(), buf.position(), len);
    buf.get(window);
    calculate();
  }

  public final void init(ReadBuffer buf, long off, int len) {
    initInternals(buf.capacity(), off, len);
    buf.position(off);
    buf.get(window);
    calculate();
  }

  public final void init(ReadBuffer buf, int len) {
    initInternals(buf.capacity(), buf.position(), len);
    buf.get(window);
    calculate();
  }

  /**
   * Calculates the internal state values for "r1" and "r2".
   */
  private final void calculate() {
    int r1sum = 0;
    int r2sum = 0;
    for (int i = 0; i < windowLength; i++) {
      r1sum += window[i];
      r2sum += (windowLength - i) * window[i];
    }

    r1 = r1sum;
    r2 = r2sum;
  }

  public final int getValue() {
    return (r1 & 0x0000FFFF) + (BASE * r2);
  }

  private final void initInternals(long bufferLen, long off, int len) {
    if (off < 0 || len < 0 || off > (bufferLen - len)) throw new ArrayIndexOutOfBoundsException();
    index = 0;
    r2 = r1 = 0;
    windowLength = len;
    if (window == null || window.length != len) window = new byte[len];
  }

  public final static int calculate(byte[] buf, int off, int len) {
    final int end = off + len;

    int r1 = 0;
    int r2 = 0;
    for (int i = off; i < end; i++) {
      r1 += buf[i];
      r2 += (end - i) * buf[i];
    }

    return (r1 & 0x0000FFFF) + (BASE * r2);
  }

  public final static int calculate(byte[] buf) {
    return calculate(buf, 0, buf.length);
  }

  public final static int calculate(ByteBuffer buf) {
    return calculate(buf.array(), buf.position(), buf.remaining());
  }
}
