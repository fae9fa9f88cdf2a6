/*
 * Hands out slices of one fixed byte array as a ring: allocate carves the next free run, blocking
 * until space appears, and wraps it in a SharedMemoryBuffer that remembers where its slice ends.
 * Freeing that buffer moves freeIndex up to that end, and once freeIndex catches up with
 * allocIndex the ring is marked empty again. All index state is guarded by monitor, and close
 * wakes every waiter so that blocked allocations end with SharedMemoryClosedException.
 */
package com.renrilin.nio.shared;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SharedMemory {
  private static final Logger log = LoggerFactory.getLogger(SharedMemory.class.getName());

  private final byte[] b;
  /**
   * -1 means nothing is allocated; the next allocate restarts both indexes at 0.
   */
  private int allocIndex = -1;
  private int freeIndex;
  private boolean closed;
  private final Object[] monitor = new Object[0];
  private int waitingAllocLength;

  public SharedMemory(int size) {
    this.b = new byte[size];
  }

  public final void close() {
    closed = true;
    synchronized (monitor) {
      monitor.notifyAll();
    }
  }

  public final SharedMemoryBuffer allocate(int length) throws SharedMemoryClosedException {
    assert length <= b.length : "Internal buffer too small for requested length=" + length + ", " + this;

    synchronized (monitor) {
      while (!closed) {
        // Example with a 10-byte array: allocate(4) takes 0..4 and allocate(3) takes 4..7.
        // allocate(5) then waits, since 3 bytes remain at the end and freeIndex 0 leaves none at
        // the start, until both buffers are freed and the ring resets to empty.
        if (freeIndex < allocIndex) {

          // Fits between alloc and end of buffer?
          if (b.length - allocIndex >= length) {
            return wrap(length);
          }
          // Fits between start of buffer and free?
          if (freeIndex >= length) {
            // Wrapping to the start leaves the unused tail after the old allocIndex behind.
            allocIndex = 0;
            return wrap(length);
          }

        }
        else if (allocIndex < freeIndex) {

          if (allocIndex == -1) {
            allocIndex = 0;
            freeIndex = 0;
            return wrap(length);
          }

          // Fits between alloc and free
          if (freeIndex - allocIndex >= length) {
            return wrap(length);
          }

        }

        // Nothing fits, including when allocIndex equals freeIndex on a non-empty buffer. Wait for
        // free() or for close(), both of which wake all waiters.
        try {
          long start = System.currentTimeMillis();
          waitingAllocLength = length;
          monitor.wait();
          if (log.isTraceEnabled()) {
            log.trace("SHARED MEM After waiting to allocate. waited(ms)=" + (System.currentTimeMillis() - start) + ", " + this);
          }
        }
        catch (InterruptedException e) {
          // An interrupt does not abort the wait; the loop simply rechecks for space and for
          // closed.
          Thread.interrupted();
        }
        finally {
          waitingAllocLength = 0;
        }
      }
      throw new SharedMemoryClosedException();
    }
  }

  private final SharedMemoryBuffer wrap(int length) {
    ByteBuffer b = ByteBuffer.wrap(SharedMemory.this.b, allocIndex, length);
    allocIndex += length;
    return new SharedMemoryBuffer(this, b, allocIndex);
  }

  final void free(int freeIndex) {
    synchronized (monitor) {
      this.freeIndex = freeIndex;

      if (allocIndex == this.freeIndex) {
        allocIndex = -1;
      }

      monitor.notifyAll();

    }
  }

  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("SharedMemory[");
    b.append("b.length = ").append(this.b.length);
    b.append(", allocIndex = ").append(allocIndex);
    b.append(", freeIndex = ").append(freeIndex);
    b.append(", closed = ").append(closed);
    b.append(", waitingAllocLength = ").append(waitingAllocLength);
    b.append("]");
    return b.toString();
  }

  public static final class SharedMemoryClosedException extends IOException {
    private static final long serialVersionUID = -8381291340300874691L;
  }
  
}
