/*
 * Moves messages from sending threads to one daemon receive thread through a bounded, in-memory
 * FIFO list. sendMessage appends under the monitor and adds the message length to currentSize.
 * When the queue is full, it either throws for discardable messages or waits. The worker removes
 * the head under the same lock, updates the sender's read counters and wakes a waiter. It then
 * delivers the message to the sender's session outside the lock. Both loops run until the owning
 * sender reports closed.
 */
package com.renrilin.messaging.direct;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISharedMemoryMessage;
import com.renrilin.messaging.MessageDiscardedException;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.message.ResponseMessage;
import com.renrilin.net.IOCounter;

import java.util.LinkedList;

/**
 * DirectMessageQueue is a queuing and dispatching mechanism for linking sending threads to receiving threads by a shared in memory LinkedList.
 * 
 * 
 */
public class DirectMessageQueue {

	private static final Logger log = LoggerFactory.getLogger(DirectMessageQueue.class.getName());

	private final DirectMessageSender sender;
	private final LinkedList<IMessage> messageList = new LinkedList<IMessage>();
	/**
	 * This is a byte budget of 2,097,152, and it is soft: a message is accepted whenever
	 * currentSize is below it. For example, 2,000,000 queued bytes plus a 500,000-byte message
	 * gives 2,500,000. An empty list accepts a message of any size.
	 */
	private int maxSize = (1024 * 1024 * 2);
	/**
	 * The sum of length() over queued messages. Messages that report 0 add nothing here, so they
	 * never fill the queue.
	 */
	private int currentSize;
	/**
	 * Guards messageList and currentSize, and is the object that senders and the worker wait on
	 * and notify.
	 */
	private final Object[] monitor = new Object[0];

	// @preconditions sender!=null
	DirectMessageQueue(DirectMessageSender sender, String workerName) {
		this.sender = sender;

		// The worker thread starts as soon as the queue is constructed.
		new ReceiveWorker(workerName).start();
	}

	/**
	 * notifyAll wakes blocked senders and the worker so they recheck sender.isClosed. The sender's
	 * closed flag must already be set, as DirectMessageSender.close does, or they simply wait
	 * again.
	 */
	void close() {
		synchronized (monitor) {
			messageList.clear();
			monitor.notifyAll();
		}
	}

	// @precondition message!=null
	void sendMessage(IMessage message, boolean discardable) throws MessageDiscardedException, MessagingClosed, MessageException {
		synchronized (monitor) {
			int len = message.length();
			// Once the sender is closed, the loop exits and the method returns without enqueueing
			// and without throwing.
			while (!sender.isClosed()) {
				long now = System.currentTimeMillis();
				if (messageList.isEmpty() || currentSize < maxSize) {
					// Something is able to get sent...
					sender.getIoCounter().addWrite(len, now);
					sender.setLastWriteTime(now);
					messageList.add(message);
					currentSize += len;
					// Wakes a thread waiting on the monitor, normally the worker waiting on an
					// empty list.
					monitor.notify();
					return;
				}

				// Else queue is full, discard or wait for room...
				if (discardable) {
					if (log.isTraceEnabled()) {
						log.trace("DIRECT send...full but discardable so return: message=" + message);
					}
					// A full queue and a discardable message drop the message at once instead of
					// blocking the caller.
					throw new MessageDiscardedException(len);
				}

				try {
					// Released by the worker's notify after a dequeue, or by close, and then the
					// room check runs again.
					monitor.wait();
					if (log.isTraceEnabled()) {
						log.trace("DIRECT After waiting to enqueue. waited(ms)=" + (System.currentTimeMillis() - now));
					}
				} catch (InterruptedException e) {
					// Clears the interrupt status and retries, so an interrupt never aborts a
					// blocking send.
					Thread.interrupted();

				}

			}
		}

	}

	/**
	 * Loops until the sender closes. Each pass either takes one message from the head or waits
	 * while the list is empty. Delivery happens after the lock is released, so a slow session does
	 * not stop senders from enqueueing.
	 */
	private final void receiveMessages() {
		while (!sender.isClosed()) {

			IMessage message = null;
			// Wait for Message...
			synchronized (monitor) {
				// Get next message...
				message = (messageList.size() > 0) ? messageList.removeFirst() : null;
				if (message != null) {
					long now = System.currentTimeMillis();
					int len = message.length();
					IOCounter io = sender.getIoCounter();
					if (io != null) {
						io.addRead(len, now);
					}
					sender.setLastReadTime(now);
					currentSize -= len;
					// Frees room, so it wakes one sender that may be waiting for the byte budget.
					monitor.notify();

				} else {
					// Else wait for next message...
					long startTime = System.currentTimeMillis();
					try {
						monitor.wait();
					} catch (InterruptedException e) {
						Thread.interrupted();
					}

					if (log.isTraceEnabled()) {
						log.trace("DIRECT After waiting to dequeue. waited(ms)=" + (System.currentTimeMillis() - startTime));
					}
				}
			}

			// Send message...
			if (message != null) {
				// Response messages get their request context loaded before delivery so receivers
				// can read it. Shared-memory buffers are freed in finally even when delivery
				// fails. Every Throwable is logged rather than rethrown so the worker thread keeps
				// running.
				try {
					try {
						// Load Message Context...
						if (message instanceof ResponseMessage) {
							((ResponseMessage) message).loadMessageContext();
						}

						// Receive message...
						sender.getSession().receiveMessage(message);
					} finally {
						// If shared memory, free buffer...
						if (message instanceof ISharedMemoryMessage) {
							((ISharedMemoryMessage) message).getSharedMemoryBuffer().free();
						}
					}

				} catch (Throwable e) {
					DebugException d = new DebugException("DIRECT Exception receiving message for session=" + sender.getSession() + ", " + e, e);
					log.warn(d.getMessage(), d);
				}
			}

		}

	}

	/**
	 * Reflects queued bytes, not count, so a queue holding only zero-length messages reports
	 * inactive.
	 */
	boolean isActive() {
		return currentSize > 0;
	}

	int getNumberPendingMessages() {
		return messageList.size();
	}

	private class ReceiveWorker extends Thread {

		public ReceiveWorker(String threadName) {
			super(threadName);
			// A daemon thread, so an open queue does not keep the JVM alive.
			setDaemon(true);
		}

		public void run() {
			DirectMessageQueue.this.receiveMessages();
		}

	}

}
