package com.ixlatra.common.peer;

import com.renrilin.concurrent.WaitLock;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.message.ResponseMessage;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;

import java.util.concurrent.TimeUnit;

/**
 * A blocking requester is used to block the current thread while a requested message is sent to a remote peer and awaits a response message.
 * <p>
 * An example of use might be an Agent retrieving a remote file tree before starting a backup. It uses a BlockingRequester to make a call to the remote
 * client asking for the remote file tree and it waits on the response before it proceeds.
 * <p>
 * Simply create an instance of this class, initiate sendAndBlock, and do something with the response.
 * 
 */
public class BlockingRequester<Request extends RequestMessage, Response extends ResponseMessage> implements IMessageReceiverProxyTarget, Runnable {
    private static final Logger log = LoggerFactory.getLogger(BlockingRequester.class.getName());

    /**
     * 60 * 1000 = 60000 ms; the value is read as milliseconds by await().
     */
    private static final long DEFAULT_WAIT_TIME = 60L * 1000L; // 60 seconds
    protected final RemotePeer recipient;
    protected final Request requestMessage;
    private Response responseMessage;
    protected long waitTime = DEFAULT_WAIT_TIME;
    protected final WaitLock lock = new WaitLock();

    public BlockingRequester(RemotePeer recipient, Request request) {
        this.recipient = recipient;
        this.requestMessage = request;
    }

    /**
     * Set the amount of time to wait for a response before returning.
     * 
     * @param delay
     * @return
     */
    public BlockingRequester setWaitTime(long delay) {
        // The delay is in milliseconds and must be positive, or the assertion in sendAndBlock
        // fails when assertions are enabled. Returns this so calls can be chained.
        this.waitTime = delay;
        return this;
    }

    @Override
    public void run() {
        // finishRun receives null when the send failed, the wait timed out, the thread was
        // interrupted, or stop() was called.
        Response response = sendAndBlock();
        finishRun(response);
    }

    /**
     * Override to define behavior when this requester is run as a runnable.
     * 
     * @param response
     */
    public void finishRun(Response response) {
    }

    public Response sendAndBlock() {
        assert waitTime > 0;
        long start = System.currentTimeMillis();
        boolean signaled = false;
        try {
            // The lock is taken before the request goes out and is released in the finally block
            // on every path, including the early return after a failed send.
            lock.lock();
            if (log.isTraceEnabled()) {
                log.trace("BLOCKING REQUEST:: SEND & WAIT " + requestMessage + " to " + recipient + ", waitTime=" + waitTime);
            }
            boolean sent = false;
            try {
                recipient.sendRequest(requestMessage, this);
                sent = true;
            } catch (PeerUnavailableException e) {
                // Connection is not up yet.
                // Prolly should got log this somewhere as the send fails and thus we never hear back...
                log
                        .debug("BLOCKING REQUEST:: Peer unavailable while sending message to peer=" + recipient + ", message="
                                + requestMessage.getClass().getName());
            } catch (PeerException e) {
                // Unable to send.
                // Prolly should got log this somewhere as the send fails and thus we never hear back...
                log.warn("BLOCKING REQUEST:: Unable to send message to peer=" + recipient + ", message="
                        + requestMessage.getClass().getName() + " : " + e, e);
            }
            // A failed send returns null at once without waiting; cleanup() still runs through the
            // finally block.
            if (!sent) { // may be off line???
                log.debug("BLOCKING REQUEST:: Unable to send, probably not connected to recipient=" + recipient);
                return null;
            }
            // An interrupt while waiting leaves signaled false, so it is reported below the same
            // way as a timeout.
            signaled = await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            lock.unlock();
            cleanup();
        }
        long duration = System.currentTimeMillis() - start;
        if (!signaled) { // tells us whether we definitely have a response or not...
            log.debug("BLOCKING REQUEST:: No response, done waiting for response. duration(ms)=" + duration + ", " + this + ", peer="
                    + recipient);
            return null;
        }
        // stop() signals without setting a response, so a signal with no response means the
        // requester was stopped.
        if (responseMessage == null) {
            log.debug("BLOCKING REQUEST:: No response, stopped. duration(ms)=" + duration + ", " + this + ", peer="
                    + recipient);
            return null;
        } else {
            return responseMessage;
        }
    }

    /**
     * Provide ability for a blocked requester to stop early
     */
    public void stop() {
        log.info("BLOCKING REQUEST:: STOP CALLED. " + this + ", peer=" + recipient);
        WaitLock.signalAll(lock);
    }

    /**
     * Protected so subclasses can change how the wait is done; true means a signal came before
     * waitTime ran out.
     */
    protected boolean await() throws InterruptedException {
        return lock.await(waitTime, TimeUnit.MILLISECONDS);
    }

    protected void cleanup() {
    }

    public void receiveMessage(Response responseMessage) {
        // The response is stored before the signal, so the woken thread can read it.
        this.responseMessage = responseMessage;
        if (log.isTraceEnabled()) {
            log.trace("BLOCKING REQUEST:: RECEIVE " + responseMessage + " for " + requestMessage + " to " + recipient);
        }
        WaitLock.signalAll(lock);
    }

    public Response getResponseMessage() {
        return responseMessage;
    }

}
