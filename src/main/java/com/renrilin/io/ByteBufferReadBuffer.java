/*
 * Adapts a ByteBuffer or wrapped byte array to ReadBuffer, giving its limit as the length.
 */
package com.renrilin.io;

import java.nio.ByteBuffer;

public class ByteBufferReadBuffer extends ReadBuffer {
  
  private final ByteBuffer byteBuffer;

  public ByteBufferReadBuffer(final byte[] array) {
    this(ByteBuffer.wrap(array));
  }
  
  public ByteBufferReadBuffer(final ByteBuffer byteBuffer) {
    super(byteBuffer.limit());
    this.byteBuffer = byteBuffer;
  }

  @Override
  public byte get(long position) {
    // The absolute get leaves the buffer's position unchanged. The long position is narrowed to
    // int.
    return byteBuffer.get((int)position);
  }

  @Override
  public String toString() {
    final StringBuffer buffer = new StringBuffer();
    buffer.append("ByteBufferReadBuffer[");
    buffer.append(super.toString());
    buffer.append(", byteBuffer = ").append(byteBuffer);
    buffer.append("]");
    return buffer.toString();
  }
}
