/*
 * Wraps one slice handed out by SharedMemory, keeping the slice start so it can be rewound and the
 * slice end so that freeing returns the space to the ring.
 */
package com.renrilin.nio.shared;

import com.renrilin.nio.DataBuffer;

import java.nio.ByteBuffer;

public final class SharedMemoryBuffer extends DataBuffer {
  private final SharedMemory sharedMemory;
  private final int originalPosition;
  private int freeIndex;

  public SharedMemoryBuffer(SharedMemory sharedMemory, ByteBuffer buffer, int freeIndex) {
    super(buffer);
    this.sharedMemory = sharedMemory;
    this.originalPosition = buffer.position();
    this.freeIndex = freeIndex;
    buffer.mark();
  }

  public final int getOriginalPosition() {
    return this.originalPosition;
  }

  public final void reset() {
    this.buffer.position(this.originalPosition);
    this.buffer.mark();
  }

  @Override
  public final synchronized void free() {
    if (freeIndex > -1) {
      sharedMemory.free(freeIndex);
      // Setting -1 turns later free calls into no-ops, so the shared freeIndex is moved at most
      // once per buffer.
      freeIndex = -1;
    }
  }

  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append(super.toString());
    b.append(", originalPosition = ").append(originalPosition);
    b.append(", freeIndex = ").append(freeIndex);
    b.append(", sharedMemory = ").append(sharedMemory);
    b.append("]");
    return b.toString();
  }



}
