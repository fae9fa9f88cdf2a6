package com.renrilin.nio;

import com.renrilin.utils.LangUtils;

import java.nio.ByteBuffer;

/**
 * A simple data buffer class designed to be extended by implementation specific buffers. The basic mechanism is it wraps a ByteBuffer,
 * keeps track of the "original" limit (used for partial writes in a limited network buffer), and a
 * free() function intended to be used by pooled implementations to return themselves to the pool.
 */
public class DataBuffer {
	protected final ByteBuffer buffer;
	/**
	 * This is the limit captured at construction or by updateOriginalLimit. The buffer's own limit
	 * may be lowered for a partial write and restored with resetLimit.
	 */
	private int originalLimit;

	public DataBuffer(ByteBuffer buffer) {
		this.buffer = buffer;
		this.originalLimit = buffer.limit();
	}

	public final ByteBuffer getBuffer() {
		return buffer;
	}

	public final int getOriginalLimit() {
		return originalLimit;
	}

	public final void updateOriginalLimit() {
		originalLimit = buffer.limit();
	}

	public final void resetLimit() {
		buffer.limit(originalLimit);
	}

	/**
	 * This compares against the original limit, so it stays false while the current limit is
	 * lowered mid-write.
	 */
	public final boolean isEmpty() {
		return buffer.position() == originalLimit;
	}

	public void free() {
		//by default does nothing
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(LangUtils.getClassShortName(getClass()))
		 .append("@")
		 .append(hashCode())
		 .append("[ ");
		b.append("buffer = ").append(buffer);
		b.append(", originalLimit = ").append(originalLimit);
		b.append("]");
		return b.toString();
	}
}
