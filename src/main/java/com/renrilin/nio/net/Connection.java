/*
 * Abstract connection: write() queues outbound DataBufferList objects on a bounded
 * SendBufferQueue, and getDataBufferList() hands them back out one at a time for sending, keeping
 * the current list until it is drained. The state and the Context decide whether writes are
 * accepted; close() closes the queue and drops the current list. The rate getters read the
 * Context's IO counter and report 0.0 when no context is set.
 */
package com.renrilin.nio.net;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.IOCounter;
import com.renrilin.nio.DataBufferList;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public abstract class Connection implements IConnection {
	public static final Logger log = LoggerFactory.getLogger(Connection.class.getName());

	/**
	 * Zero means not open for writes; write() rejects buffers until a caller sets a nonzero state.
	 */
	private byte state = 0;
	private Context context;

	private final SendBufferQueue bufferQueue; //instantiated in the ctor

	private DataBufferList dataBufferList;
	private boolean closed;

	private long lastReadTime = System.currentTimeMillis();
	private long lastWriteTime = System.currentTimeMillis();

	/**
	 * Starts at 0, so the first nothing-to-write trace always logs; after that those lines are
	 * limited to one per 10 ms.
	 */
	private long lastNothingToWrite;

	public Connection() {
		// The regular-priority limit is 1280 * 1024 = 1,310,720 bytes, and
		// setOutboundMessageBufferSize can change it later.
		bufferQueue = new SendBufferQueue(this, 1280 * 1024); // 1.25MB
	}

	/**
	 * Size in bytes for regular priority buffers.
	 */
	public final void setOutboundMessageBufferSize(int sizeInBytes) {
		bufferQueue.setMaxSize(sizeInBytes);
	}

	public final void setOutboundMessageBufferPriorityOverflow(int overflowInBytes) {
		bufferQueue.setPriorityOverflow(overflowInBytes);
	}

	public final byte getState() {
		return state;
	}

	public final void setState(byte state) {
		this.state = state;
	}

	public final Context getContext() {
		return this.context;
	}

	public final void setContext(Context context) {
		this.context = context;
	}

	private final boolean isChannelOpen() {
		if (context != null) {
			SocketChannel channel = context.getChannel();
			return channel != null && channel.isOpen();
		} else {
			return false;
		}
	}

	public long getLastReadTime() {
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime) {
		this.lastReadTime = lastReadTime;
	}

	public long getLastWriteTime() {
		return lastWriteTime;
	}

	public void setLastWriteTime(long lastWriteTime) {
		this.lastWriteTime = lastWriteTime;
	}

	public void write(DataBufferList buffer) throws SendBufferQueue.DiscardedException, IOException {
		if (state != 0 && isChannelOpen()) {
			try {
				bufferQueue.enqueue(buffer);
			} catch (SendBufferQueue.ClosedException e) {
				// A closed queue reaches callers as DisconnectedException, the same type thrown
				// when the connection itself is closed.
				throw new DisconnectedException("write(): Send buffer queue is closed - " + e);
			}
		} else {
			throw new DisconnectedException("The connection is closed! Ignoring outbound buffer request! " + this);
		}
	}

	/**
	 * Override this if you need to be notified when the connection this object
	 * represents is closed.
	 */
	@Override
	public void close() {
		// The closed flag is set first, so getDataBufferList() returns null from then on.
		this.closed = true;
		bufferQueue.close();
		this.dataBufferList = null;
		if (log.isTraceEnabled()) {
			log.trace("Connection closed - " + this);
		}
	}

	public final IOCounter getIoCounter() {
		return context != null ? context.getIoCounter() : null;
	}

	public DataBufferList getDataBufferList() throws IOException {
		if (closed) {
			return null;
		}

		// A new list is pulled only when none is held or the held one reports no bytes left, so a
		// partly sent list comes back on every call until it is drained.
		if (dataBufferList == null || !dataBufferList.hasRemaining()) {
			dataBufferList = bufferQueue.getNext();
			if (dataBufferList == null && log.isTraceEnabled()) {
				long now = System.currentTimeMillis();
				long duration = now - lastNothingToWrite;
				if (duration > 10) { // log no more than every 10 millis
					lastNothingToWrite = now;
					log.trace("---------------- Nothing to write dur=" + duration + "," + context);
				}
			}
		}

		return dataBufferList;
	}

	public final double getReadRateInBytesPerSec() {
		// The context check guards getIoCounter(), which returns null without a context.
		return context != null ? getIoCounter().getReadCounter().getRate() : 0.0;
	}

	public final double getAverageReadRateInBytesPerSec() {
		return context != null ? getIoCounter().getReadCounter().getAverageRate() : 0.0;
	}

	public final double getWriteRateInBytesPerSec() {
		return context != null ? getIoCounter().getWriteCounter().getRate() : 0.0;
	}

	public final double getAverageWriteRateInBytesPerSec() {
		return context != null ? getIoCounter().getWriteCounter().getAverageRate() : 0.0;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Connection[");
		buffer.append(super.hashCode());
		buffer.append(", state=" + state);
		buffer.append(", context = ").append(context);
		buffer.append(", ").append(bufferQueue);
		buffer.append("]");
		return buffer.toString();
	}

}
