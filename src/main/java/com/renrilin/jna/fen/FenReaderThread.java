package com.renrilin.jna.fen;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.concurrent.BlockingQueue;

/**
 * Moves events from the FenContext into the shared queue, where the handler thread takes them from
 * the other end.
 */
public class FenReaderThread extends Thread {

	private static final Logger log = LoggerFactory.getLogger(FenReaderThread.class.getName());

	private final BlockingQueue<FenEvent> queue;
	private final FenContext context;
	private volatile boolean running = true;

	public FenReaderThread(BlockingQueue<FenEvent> queue, FenContext context) {
		this.queue = queue;
		this.context = context;
	}

	@Override
	public void run() {
		while (running) {
			try {
				// This is a bounded wait. kill does not cut it short, so the loop ends once this
				// call returns.
				FenEvent event = context.get(5);
				if (event.isTimeout()) {
					log.trace("Observed timeout while waiting for FEN event");
				} else {
					// This blocks while the queue is full, which holds back reading until the
					// consumer drains it or kill interrupts it.
					queue.put(event);
				}
			} catch (FenTimeoutException fte) {
				log.trace("Timeout occurred while waiting for events");
			} catch (FenNoEntryException fnee) {
				log.info("FEN re-registration failed while waiting for events");
			} catch (FenException fe) {
				log.warn("Error occured while waiting for FEN events", fe);
			} catch (InterruptedException ie) {
				// An interruption does not end the loop; only kill does.
				log.info("Interruption while waiting on event queue");
			}
		}
	}

	public void kill() {
		log.info("Invoking kill on reader thread");
		running = false;
		this.interrupt();
	}

	public boolean isRunning() {
		return running;
	}
}
