/*
 * Holds an ordered array of DataBuffer objects that travel as one unit, marked as priority or
 * discardable. The byte total is taken once at construction from each buffer's remaining bytes,
 * while remaining() sums the live counts, so the difference shows how much has been consumed
 * since.
 */
package com.renrilin.nio;

import com.renrilin.utils.LangUtils;

import java.util.Arrays;

public class DataBufferList {
	private final DataBuffer[] buffers;
	//priority buffers are ones that, when queued, go at the top of the queue
	private final boolean priority;
	//discardable data is ok to lose without corruption
	private final boolean discardable;
	private final int originalTotalBytes;

	public DataBufferList(DataBuffer[] buffers, boolean priority, boolean discardable) {
		// Needs a non-null, non-empty array; the array itself is kept, and array() returns that
		// same instance.
		assert buffers != null && buffers.length > 0;
		this.buffers = buffers;
		this.priority = priority;
		this.discardable = discardable;
		int total = 0;
		int len = this.buffers.length;
		for (int i = 0; i < len; i++) {
			total += this.buffers[i].getBuffer().remaining();
		}
		originalTotalBytes = total;
	}

	public final boolean isPriority() {
		return priority;
	}

	public boolean isDiscardable() {
		return discardable;
	}

	public final int getOriginalTotalBytes() {
		return originalTotalBytes;
	}

	public final DataBuffer[] array() {
		return this.buffers;
	}

	public final int remaining() {
		int remaining = 0;
		int len = buffers.length;
		for (int i = 0; i < len; i++) {
			remaining += buffers[i].getBuffer().remaining();
		}
		return remaining;
	}

	public final boolean hasRemaining() {
		// Checks only the last buffer in the array, so the result is true while that buffer has
		// bytes left, whatever the state of the earlier ones.
		return buffers[buffers.length - 1].getBuffer().hasRemaining();
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(LangUtils.getClassShortName(getClass()))
				.append("@")
				.append(hashCode())
				.append("[ ");
		buffer.append("priority = ").append(priority);
		if (discardable) {
			buffer.append(", discardable = ").append(true);
		}
		buffer.append(", originalTotalBytes = ").append(originalTotalBytes);
		buffer.append(", buffers = ").append(Arrays.asList(buffers).toString());
		buffer.append("]");
		return buffer.toString();
	}

}
