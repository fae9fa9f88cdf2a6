/*
 * Runs MessageProviders over loopback and checks that secured peers finish a handshake, get a
 * session cipher and exchange FindPeerMessages both ways. It also checks that a raw socket sending
 * a message of a class the receiver lacks ends the session and closes the connection, and that
 * proxy and relay messages read back only the peer message classes they carry. Listener registers
 * itself as receiver when a session is created, signals readiness and end through latches, and
 * queues incoming messages so the test thread can poll for them.
 */
package com.renrilin.messaging.nio;

import static com.renrilin.net.LoopbackPorts.freePort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.ClassMessage;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.message.FindPeerMessage;
import com.renrilin.peer.message.NATInviteMessage;
import com.renrilin.peer.message.NATSwapMessage;
import com.renrilin.peer.message.PeerProxyMessage;
import com.renrilin.peer.message.PeerRelayMessage;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Peer messaging over loopback: sessions between two MessageProviders, secured and not.
 */
public class MessageProviderTest {

    /**
     * Each latch is counted down once; the tests wait on them with timeouts instead of sleeping.
     */
    public static class Listener implements ISessionListener, IMessageReceiver {
        final CountDownLatch ready = new CountDownLatch(1);
        final CountDownLatch ended = new CountDownLatch(1);
        final BlockingQueue<FindPeerMessage> received = new LinkedBlockingQueue<FindPeerMessage>();
        /**
         * volatile because sessionReady sets it on a provider thread while the test thread reads
         * it once ready opens.
         */
        volatile Session session;

        public void sessionCreated(Session s) {
            // Only FindPeerMessage is routed to this receiver, which is why receiveMessage can
            // cast without a check.
            s.setMessageReceiver(this, FindPeerMessage.class);
        }

        public void sessionReady(Session s) {
            session = s;
            ready.countDown();
        }

        public void sessionEnded(Session s) {
            ended.countDown();
        }

        public void receiveMessage(IMessage message) {
            received.add((FindPeerMessage) message);
        }
    }

    @Test
    public void securedPeersOpenASessionAndDeliverMessagesBothWays() throws Exception {
        // Each side gets its own fresh RSA key pair from secureOptions.
        MessageProvider server = new MessageProvider(secureOptions("server"));
        MessageProvider client = new MessageProvider(secureOptions("client"));
        server.start();
        client.start();
        try {
            // A free loopback port; the server opens a local session on it and the client connects
            // to it.
            Location location = new Location("127.0.0.1", freePort());
            Listener serverSide = new Listener();
            Listener clientSide = new Listener();
            server.openLocalSession(serverSide, location);
            client.openRemoteSession(clientSide, location);

            // The client is awaited first because its session is read right after.
            assertTrue("client session not ready", clientSide.ready.await(20, TimeUnit.SECONDS));
            // the handshake gave the client a session cipher
            assertNotNull(clientSide.session.getSessionCipherPair());
            assertTrue("server session not ready", serverSide.ready.await(20, TimeUnit.SECONDS));

            clientSide.session.sendMessage(new FindPeerMessage(42));
            // poll with a timeout returns null instead of blocking forever, and the next assertion
            // reports that.
            FindPeerMessage atServer = serverSide.received.poll(10, TimeUnit.SECONDS);
            assertNotNull("server got nothing", atServer);
            assertEquals(42, atServer.getPeerId());
            // The incoming message carries its session, and that session must also hold a cipher
            // pair.
            assertNotNull(atServer.getSession().getSessionCipherPair());

            // the server answers on the session the message came in on
            atServer.getSession().sendMessage(new FindPeerMessage(7));
            FindPeerMessage atClient = clientSide.received.poll(10, TimeUnit.SECONDS);
            assertNotNull("client got nothing", atClient);
            assertEquals(7, atClient.getPeerId());
        } finally {
            client.stop();
            server.stop();
        }
    }

    /**
     * A peer announces a message class the receiver doesn't have, then sends a message of it: the
     * receiver can't build the type, refuses the message and drops the connection.
     */
    @Test
    public void messageOfAClassTheReceiverLacksClosesTheSession() throws Exception {
        // Options stay at their defaults apart from the name; the raw socket below talks to this
        // provider directly.
        MessageProviderOptions options = new MessageProviderOptions();
        options.name = "refuse";
        MessageProvider server = new MessageProvider(options);
        server.start();
        try {
            Location location = new Location("127.0.0.1", freePort());
            Listener serverSide = new Listener();
            server.openLocalSession(serverSide, location);

            // connect retries until the server is listening on the port.
            try (Socket socket = connect(location)) {
                assertTrue(serverSide.ready.await(10, TimeUnit.SECONDS));
                // An id the receiver has no class for, announced together with a class name it
                // cannot load.
                short typeId = 4711;
                byte[] body = (typeId + "|com.example.NoSuchMessage").getBytes(StandardCharsets.UTF_8);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                // legacy header: type id, then body length
                out.writeShort(ClassMessage.REMOTE_ID);
                out.writeInt(body.length);
                out.write(body);
                // Then a message of the announced type with an empty body, which the receiver
                // cannot build.
                out.writeShort(typeId);
                out.writeInt(0);
                out.flush();

                assertTrue("session not ended", serverSide.ended.await(10, TimeUnit.SECONDS));
                // The read timeout keeps a connection left open from hanging the test.
                socket.setSoTimeout(10000);
                InputStream in = socket.getInputStream();
                // A read of -1 is end of stream, so the server has closed its side.
                assertEquals("connection not closed", -1, in.read());
                // poll without a timeout returns at once; null shows that nothing was delivered to
                // the receiver.
                assertNull(serverSide.received.poll());
            }
        } finally {
            server.stop();
        }
    }

    /**
     * A proxy message reads back a peer message a SuperPeer routes, and refuses one of a class it
     * doesn't carry.
     */
    @Test
    public void proxyMessageReadsOnlyTheClassesItCarries() {
        PeerProxyMessage proxy = new PeerProxyMessage();
        // A round trip through bytes; the NATInviteMessage carries a PeerLocation with peer id 5,
        // which is checked after the read.
        proxy.fromBytes(new PeerProxyMessage(9, 8, new NATInviteMessage(1, 2, new PeerLocation(5, "127.0.0.1", 4242))).toBytes());
        assertEquals(5, ((NATInviteMessage) proxy.getMessage()).getPublicLocation().getPeerId());
        try {
            // FindPeerMessage is not among the classes a proxy carries, so fromBytes must throw
            // IllegalArgumentException.
            proxy.fromBytes(new PeerProxyMessage(9, 8, new FindPeerMessage(42)).toBytes());
            fail("a proxied FindPeerMessage was read");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * A relay message reads back a peer message a SuperPeer relays, and refuses one of a class it
     * doesn't carry.
     */
    @Test
    public void relayMessageReadsOnlyTheClassesItCarries() {
        PeerRelayMessage relay = new PeerRelayMessage();
        // Of the NATSwapMessage arguments 1, 2 and 3, getSourceId must return 2 after the round
        // trip.
        relay.fromBytes(new PeerRelayMessage(9, 8, new NATSwapMessage(1, 2, 3)).toBytes());
        assertEquals(2, ((NATSwapMessage) relay.getMessage()).getSourceId());
        try {
            // The relay reports the same refusal as an UncheckedIOException instead.
            relay.fromBytes(new PeerRelayMessage(9, 8, new FindPeerMessage(42)).toBytes());
            fail("a relayed FindPeerMessage was read");
        } catch (UncheckedIOException expected) {
        }
    }

    /**
     * Each call generates a new 2048-bit RSA key pair, so the two providers never share keys.
     */
    private static MessageProviderOptions secureOptions(String name) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        MessageProviderOptions options = new MessageProviderOptions();
        options.name = name;
        options.securityEnabled = true;
        options.keyPair = generator.generateKeyPair();
        return options;
    }

    private static Socket connect(Location location) throws Exception {
        // Retries a refused connection every 100 ms for up to 10 seconds, then rethrows the last
        // ConnectException; other errors leave the loop at once.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                return new Socket(location.getAddress(), location.getPort());
            } catch (java.net.ConnectException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

}
