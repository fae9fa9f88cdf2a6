/*
 * Acts as the IMessageSender of a direct session. It owns an outbound and an inbound
 * DirectMessageQueue, each with its own delivery thread, and routes every message to one of them
 * by type. Both queues deliver to the same Session and share this object's IOCounter and last
 * read/write times, which they update on each enqueue and dequeue. setSession must run before
 * sendMessage, close, isActive or getNumberPendingMessages, since it creates the queues.
 */
package com.renrilin.messaging.direct;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IDiscardableMessage;
import com.renrilin.net.IOCounter;
import com.renrilin.utils.Formatter;

/**
 * IMessageSender
 * 
 * 
 */
public class DirectMessageSender implements IMessageSender {

	private final IOCounter ioCounter = new IOCounter();
	private Session session;
	private boolean closed;
	private long lastReadTime = System.currentTimeMillis();
	private long lastWriteTime = System.currentTimeMillis();

	private DirectMessageQueue outboundQueue;
	private DirectMessageQueue inboundQueue;

	void setSession(Session session) {
		this.session = session;
		// The session id is trimmed to four characters by Formatter.leftTrim and used only in the
		// worker thread names.
		String sid = Formatter.leftTrim("" + session.getSessionId(), 4);
		outboundQueue = new DirectMessageQueue(this, "DMORcvW-sId" + sid);
		inboundQueue = new DirectMessageQueue(this, "DMIRcvW-sId" + sid);
	}

	Session getSession() {
		return session;
	}

	/**
	 * Setting the flag and closing both queues happen under this object's lock. Only the first
	 * call goes on to close the session, which is done outside the lock.
	 */
	public void close() {
		boolean alreadyClosed;
		synchronized (this) {
			alreadyClosed = closed;
			closed = true;
			outboundQueue.close();
			inboundQueue.close();
		}

		if (!alreadyClosed) {
			session.close();
		}
	}

	boolean isClosed() {
		return closed;
	}

	// @precondition message!=null
	public void sendMessage(IMessage message) throws MessagingClosed, MessageException {
		// Check if discardable...
		boolean discardable = message instanceof IDiscardableMessage;
		boolean inbound = message instanceof IInboundDirectMessage;
		if (inbound) {
			inboundQueue.sendMessage(message, discardable);
		} else {
			outboundQueue.sendMessage(message, discardable);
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

	public IOCounter getIoCounter() {
		return ioCounter;
	}

	public double getReadRateInBytesPerSec() {
		return ioCounter.getReadCounter().getRate();
	}

	public double getAverageReadRateInBytesPerSec() {
		return ioCounter.getReadCounter().getAverageRate();
	}

	public double getWriteRateInBytesPerSec() {
		return ioCounter.getWriteCounter().getRate();
	}

	public double getAverageWriteRateInBytesPerSec() {
		return ioCounter.getWriteCounter().getAverageRate();
	}

	public boolean isActive() {
		// True while either queue still holds bytes counted by length().
		return outboundQueue.isActive() || inboundQueue.isActive();
	}

	public int getNumberPendingMessages() {
		return outboundQueue.getNumberPendingMessages() + inboundQueue.getNumberPendingMessages();
	}

}
