/*
 * Starts a PingServer on a free loopback port and a UIClient that reports to a Receiver. It checks
 * that the client connects for the IServiceMessage type, that the server records the client as
 * taking PingResponseMessage, and that a PingRequestMessage comes back as a response with the
 * request text after "pong:". Both sides dispatch by overloads of receiveMessage, and each
 * catch-all Message overload ignores every other message.
 */
package com.renrilin.messaging.ui;

import static com.renrilin.net.LoopbackPorts.freePort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.PingRequestMessage;
import com.ixlatra.service.ui.message.PingResponseMessage;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The UI channel over loopback: a UIClient, as the console and the desktop use it, connects to a
 * UIServer, sets its message type and gets the answer to a request.
 */
public class UIClientServerTest {

    /** Answers pings the way UIController does. */
    public static class PingServer extends UIServer implements IServerReceiver {
        /**
         * Only the location is given; the first two arguments are null.
         */
        public PingServer(Location location) {
            super(null, null, location);
        }

        public void receiveMessage(PingRequestMessage msg) {
            // For a request of "hello" this answers "pong:hello" to the request's sender.
            sendResponse(msg, new PingResponseMessage("pong:" + msg.getMessage()));
        }

        /**
         * Catch-all for every other message, left empty.
         */
        public void receiveMessage(Message msg) {
        }
    }

    public static class Receiver implements IClientReceiver {
        /**
         * Counted down once the client reports that it is connected.
         */
        final CountDownLatch connected = new CountDownLatch(1);
        /**
         * Responses are queued so the test thread can poll for them with a timeout.
         */
        final BlockingQueue<PingResponseMessage> responses = new LinkedBlockingQueue<PingResponseMessage>();

        public void connected() {
            connected.countDown();
        }

        public void disconnected() {
        }

        public void receiveMessage(PingResponseMessage msg) {
            responses.add(msg);
        }

        public void receiveMessage(Message msg) {
        }
    }

    @Test
    public void clientSetsItsMessageTypeAndGetsTheAnswerToARequest() throws Exception {
        Location location = new Location("127.0.0.1", freePort());
        PingServer server = new PingServer(location);
        server.start();
        Receiver receiver = new Receiver();
        UIClient client = new UIClient("TEST", receiver, location);
        try {
            // Asks for IServiceMessage, the type whose PingResponseMessage the server is checked
            // to send to this client.
            client.connect(IServiceMessage.class);
            assertTrue("not connected", receiver.connected.await(10, TimeUnit.SECONDS));
            assertTrue(client.isConnected());
            // the server keeps the type the client asked for and sends it only such messages
            assertTrue(server.isConnected(PingResponseMessage.class));

            client.sendRequest(new PingRequestMessage("hello"));
            PingResponseMessage response = receiver.responses.poll(10, TimeUnit.SECONDS);
            assertNotNull("no answer", response);
            assertEquals("pong:hello", response.getMessage());
        } finally {
            // The client is stopped before the server it is connected to.
            client.stop();
            server.stop();
        }
    }

}
