/*
 * Makes Publisher delivery asynchronous. send only enqueues the event, and the worker thread
 * started in the constructor has a handle method that passes each event to sendEvent. sendSynch
 * skips the queue and delivers on the caller's thread.
 */
package com.renrilin.event;

import com.renrilin.queue.Queue;
import com.renrilin.queue.QueueWorker;

public class QueuePublisher extends Publisher {
    private final Queue<IEvent> queue = new Queue<IEvent>();

    public QueuePublisher() {
        this(null);
    }

    public QueuePublisher(String workerName) {
        // With no name given, the thread is named from this publisher's hash code, for example
        // QPub-12345.
        if (workerName == null)
            workerName = "" + hashCode();

        new PublisherWorker("QPub-" + workerName, queue).start();
    }

    public void close() {
        queue.close();
    }

    @Override
    public void send(IEvent event) {
        queue.add(event);
    }

    public void sendSynch(IEvent event) {
        sendEvent(event);
    }

    private class PublisherWorker extends QueueWorker<IEvent> {

        public PublisherWorker(String threadName, Queue<IEvent> queue) {
            super(threadName, queue);
        }

        @Override
        protected void handle(IEvent event) {
            sendEvent(event);
        }
    }
}
