/*
 * Frames messages in both directions over a non-blocking connection. On the inbound side, read()
 * feeds channel bytes through MessageBuffer, which uses a fresh MessageHeaderBuffer for each
 * message to parse a 6-byte legacy or 16-byte header (decrypting it if needed) and then fills a
 * payload buffer. Each finished message goes to addMessage, which either registers a dynamic class
 * or queues the raw item; when no packet is outstanding, it builds every queued item into the
 * single shared packet for the MessageQueue, and messagesHandled must follow before the next batch
 * can go out. On the outbound side, sendMessage serializes the body and may encrypt it, then
 * writes a list whose header slot stays empty until getDataBufferList fills it with the nonce, the
 * MAC and possibly encrypted header bytes. The Session set through setSession supplies the
 * factory, nonce managers, secrets and security provider, so it must be set before traffic flows.
 */
package com.renrilin.messaging.nio;

import com.renrilin.crypto.HashUtility;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageFactory;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.ISharedMemoryMessage;
import com.renrilin.messaging.MessageDiscardedException;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.ClassMessage;
import com.renrilin.messaging.message.IDiscardableMessage;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.messaging.security.ISecurityProvider;
import com.renrilin.nio.DataBuffer;
import com.renrilin.nio.DataBufferList;
import com.renrilin.nio.net.Connection;
import com.renrilin.nio.net.DisconnectedException;
import com.renrilin.nio.net.SendBufferQueue;
import com.renrilin.nio.shared.SharedMemoryBuffer;
import com.renrilin.protomover.MessageHeader;
import com.renrilin.protomover.MessageHeaderOptions;
import com.renrilin.protos.MessageIdMap;
import com.renrilin.protos.MessagingMessages;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;

public class MessageConnection extends Connection implements IMessageSender {

    /**
     * Shared body used when a message serializes to null, so a zero-length payload is still
     * written after its header.
     */
    private static final byte[] EMPTY = new byte[0];
    /**
     * Id after which the session switches to encrypted headers; it is checked both when this side
     * sends it and when an inbound header carrying it is parsed.
     */
    private static short SECURITY_PROVIDER_FINISHED_MSG_ID = MessageIdMap.getIdForClass(MessagingMessages.SecurityProviderFinished.class);
    /**
     * Threshold of 2,097,152 bytes above which an accepted inbound message is logged at info
     * level; it rejects nothing by itself.
     */
    private static int LARGE_MESSAGE_SIZE = 2048 * 1024;
    /**
     * A buffer that supports reading discrete messages from a channel.
     */
    private final MessageBuffer readBuffer;
    /**
     * Destination for packets built by enqueueMessages; must be set through setMessageQueue before
     * the first non-class message arrives.
     */
    private MessageQueue messageQueue;
    /**
     * One packet reused for every batch; its message list is cleared on each enqueue, so the
     * enqueued flag keeps at most one batch outstanding at a time.
     */
    private MessageQueuePacket packet;
    private Session session;
    /**
     * Cached from the session's message provider in setSession; when null, isMessageSecure is
     * always false and bodies are neither encrypted nor decrypted.
     */
    private ISecurityProvider securityProvider;
    /**
     * Inbound headers whose length exceeds this value are rejected in validateMessageLength before
     * any payload memory is allocated.
     */
    private int maxMessageSize = 20 * 1024 * 1024; // default max is 20mb.

    /**
     * A list of messages ready to be enqueued/handled
     */
    final ArrayList<MessageListItem> messageList = new ArrayList<MessageListItem>(75);

    /**
     * The max buffer size of data that can accumulate before messaging must block on read requests
     */
    private int maxBufferSize = 64 * 1024;

    /**
     * The current size of data, in bytes, that has been accumulated
     */
    private int currentSize;

    /**
     * Are we enqueued in the messaging framework?
     */
    private boolean enqueued;
    /**
     * Lock shared by read, messagesHandled and close, so parsing, batching and the enqueued flag
     * are never changed by two of them at once.
     */
    private final Object readMonitor[] = new Object[0];

    /**
     * When true, every message sent through the public sendMessage is treated as discardable, not
     * only IDiscardableMessage instances.
     */
    private boolean discardMessages = false;

    public MessageConnection() {
        readBuffer = new MessageBuffer();
        packet = new MessageQueuePacket(this);
    }

    void setDiscardMessages(boolean b) {
        discardMessages = b;
    }

    /**
     * True from the moment a packet from this connection is added to the queue until
     * messagesHandled is called.
     */
    public boolean isActive() {
        return enqueued;
    }

    /**
     * Counts only raw items waiting behind an outstanding packet, not messages already inside it.
     */
    public int getNumberPendingMessages() {
        return messageList.size();
    }

    /**
     * Called by MessageBuffer once a full payload has been read. Class registration messages are
     * applied at once and never reach the queue; all others are buffered, counted toward
     * currentSize and then offered for batching.
     */
    private final void addMessage(MessageHeader messageHeader, ByteBuffer dataBuffer) {
        if (log.isTraceEnabled()) {
            log.trace("MessageConnection addingMessage: " + messageHeader.getMessageId());
        }

        short messageId = messageHeader.getMessageId();
        // class registration message
        if (messageId == -32669) {
            addClassMessage(messageHeader, dataBuffer);
        } else {
            MessageListItem item = new MessageListItem(messageHeader, dataBuffer);
            messageList.add(item);
            // currentSize sums the payload bytes of waiting items; hasRoom compares it with
            // maxBufferSize to decide whether read keeps pulling data.
            currentSize += item.dataBuffer.remaining();

            enqueueMessages();
        }
    }

    /**
     * Enqueue the messages if there are any.
     */
    private final void enqueueMessages() {
        // While a packet is outstanding nothing is built, so items keep accumulating in
        // messageList until messagesHandled clears the flag and calls this again.
        if (!enqueued) {
            packet.messages.clear();
            int numMessages = messageList.size();
            if (numMessages > 0) {
                IMessage msg;
                MessageListItem item;
                for (int i = 0; i < numMessages; i++) {
                    item = messageList.get(i);
                    // Each waiting item is deserialized only now, when it joins a batch, not when
                    // its bytes arrive.
                    msg = buildMessage(item.messageHeader, item.dataBuffer);
                    assert !(msg instanceof ClassMessage);
                    packet.messages.add(msg);
                }

                // The list and the byte count are reset together, only after every item has been
                // built into the packet.
                messageList.clear();
                currentSize = 0;

                packet.enqueuedTime = System.currentTimeMillis();
                messageQueue.add(packet);
                enqueued = true;
                if (log.isTraceEnabled()) {
                    log.trace("enqueueMessages() enqueing/handling messages " + packet.messages);
                }
            }
        }
    }

    /**
     * Binds a remote type id to a local class in the session's factory, so later messages can be
     * instantiated by that id; a class that cannot be loaded is only logged and the connection
     * stays open.
     */
    private final void addClassMessage(MessageHeader header, ByteBuffer dataBuffer) {
        ClassMessage message = (ClassMessage) buildMessage(header, dataBuffer);
        Session session = message.getSession();
        IMessageFactory factory = session.getMessageFactory();
        long remoteId = message.getTypeId();
        Class<?> type = message.getType();
        if (type == null) {
            log.warn("SessionId: " + session.getSessionId() + " Unable to load dynamic class for typeId " + remoteId);
            // do not throw exceptions, only log
        } else {
            factory.addType(remoteId, type);
        }
    }

    /**
     * Turns one received payload into a message: it instantiates the message by id from the
     * session factory, checks the nonce and MAC for new-format headers, decrypts if the message is
     * secure, then deserializes. Any failure, including the explicit checks, is rethrown as a
     * DebugRuntimeException whose text marks it as a disconnect.
     */
    private final IMessage buildMessage(MessageHeader messageHeader, ByteBuffer dataBuffer) {
        try {

            // loadPayloadBuffer allocates the payload at exactly the header length, so the backing
            // array is the whole payload used for the MAC check and for decoding.
            byte[] messageData = dataBuffer.array();
            IMessage message = session.getMessageFactory().newInstance(messageHeader.getMessageId());

            if (log.isTraceEnabled()) {
                log.trace("MessageConnection.buildMessage : " + messageHeader.toString());
            }

            if (message == null) {
                throw new DebugRuntimeException("buildMessage(): Disconnect! Unknown messageId=" + messageHeader.getMessageId() + ", session=" + session
                        + ", dataBuffer=" + dataBuffer);
            }

            // Wrappers keep the received header so that isMessageSecure can read its encryption
            // option below.
            if (message instanceof ProtoWrapper) {
                ProtoWrapper wrapper = (ProtoWrapper) message;
                wrapper.setMessageHeader(messageHeader);
            }

            message.setSession(session);

            // Legacy 6-byte headers carry no options, so the nonce and MAC checks apply only to
            // the 16-byte format.
            if (!messageHeader.isUsingOldHeaderFormat()) {

                if (messageHeader.getNonceOption()) {
                    // A nonce the receiving manager rejects ends the connection; an accepted nonce
                    // is then recorded through setNonce.
                    if (!session.getReceivingNonceManager().isValid(messageHeader.getNonce())) {
                        throw new DebugRuntimeException("buildMessage(): Disconnect! Message contained an invalid nonce.");
                    }
                    session.getReceivingNonceManager().setNonce(messageHeader.getNonce());
                }

                if (messageHeader.getMACOption()) {
                    byte[] expectedMac = messageHeader.getMAC();
                    // Incoming MACs are checked with the server-write secret over the payload as
                    // received, still encrypted, because decryption happens afterwards; outgoing
                    // MACs use the client-write secret.
                    if (!HashUtility.validateMAC(session.getServerWriteMacSecret(), messageData, expectedMac)) {
                        throw new DebugRuntimeException("buildMessage(): Disconnect! The MAC was not valid for the message sent.");
                    }
                }
            }

            if (isMessageSecure(message)) {
                messageData = securityProvider.decrypt(session, messageData);
            }

            message.fromBytes(messageData);

            if (log.isTraceEnabled()) {
                log.trace("buildMessage() message built - messageId=" + messageHeader.getMessageId() + ", sessionId="
                        + (session != null ? ("" + session.getSessionId()) : "NA") + ", message=" + message);
            }

            return message;
        } catch (Exception e) {
            log.warn("Error building message: " + e.getMessage());
            throw new DebugRuntimeException("buildMessage(): Disconnect! Exception! messageId=" + messageHeader.getMessageId() + ", session=" + session
                    + ", dataBuffer=" + dataBuffer, e);
        }
    }

    /**
     * Before the first send of a non-wrapper type, sends a ClassMessage naming its class under the
     * remote id and records the id locally, so later sends of the same id skip this step.
     */
    private final void notifyMessageType(IMessage message, boolean discardable) throws MessagingClosed, MessageException {
        IMessageFactory factory = session.getMessageFactory();
        long remoteId = message.getRemoteId();
        if (!factory.hasType(remoteId)) {
            Class<?> type = message.getClass();
            // The private sendMessage skips notification for ClassMessage, so this call does not
            // recurse further; it inherits the caller's discardable flag.
            sendMessage(new ClassMessage(remoteId, type), discardable);
            factory.addType(remoteId, type);
        }
    }

    /**
     * Checks to see if a message should/can be encrypted.
     * 
     * @param message The message to test.
     * @return false if there is no security provider; otherwise, for a ProtoWrapper the encryption option of its message header, and for any other
     *         message whether it is an ISecureMessage.
     */
    private final boolean isMessageSecure(IMessage message) {
        if (securityProvider == null) {
            return false;
        }

        if (message instanceof ProtoWrapper) {
            return ((ProtoWrapper) message).getMessageHeader().getEncryptionOption();
        }
        return (message instanceof ISecureMessage);
    }

    /**
     * Turns end-of-stream into an IOException, so callers only ever see non-negative counts.
     */
    private static final int readIntoBuffer(ReadableByteChannel in, ByteBuffer buffer) throws IOException {
        int bytesRead = in.read(buffer);
        if (bytesRead == -1)
            throw new IOException("End-of-stream - in=" + in);
        return bytesRead;
    }

    /**
     * Reading continues while nothing is waiting or the waiting bytes stay under maxBufferSize.
     * With the default 65,536 and 70,000 bytes waiting behind an outstanding packet, read drops
     * read interest instead. A single message larger than the limit is still accepted while the
     * list is empty.
     */
    private final boolean hasRoom() {
        return messageList.isEmpty() || currentSize < maxBufferSize;
    }

    /**
     * Called by handlers once messages are handled.
     */
    void messagesHandled() {
        // Held so that a read cannot add to messageList between clearing the flag and rebuilding
        // the next batch.
        synchronized (readMonitor) {
            enqueued = false;
            enqueueMessages();
            // Restores the read interest that read() removes when hasRoom is false.
            getContext().addReadInterest();
        }
    }

    final void setMessageQueue(MessageQueue messageQueue) {
        this.messageQueue = messageQueue;
    }

    // maximum message size
    public void setMaxMessageSize(int maxMessageSize) {
        this.maxMessageSize = maxMessageSize;
    }

    /**
     * Sets the max number of bytes that can be read before the messaging must block on read requests.
     * 
     * @param sizeInBytes
     */
    void setInboundMessageBufferSize(int sizeInBytes) {
        this.maxBufferSize = sizeInBytes;
    }

    /**
     * @return The Session that this Connection is currently managing.
     */
    public final Session getSession() {
        return session;
    }

    /**
     * Used to send a message over this connection.
     * 
     * @param message
     * @throws MessagingClosed
     * @throws MessageException
     * @throws MessageDiscardedException
     */
    public void sendMessage(IMessage message) throws MessagingClosed, MessageException, MessageDiscardedException {

        // The connection-wide flag and the IDiscardableMessage marker are combined, so either one
        // makes the send discardable.
        boolean discardable = discardMessages;
        discardable |= message instanceof IDiscardableMessage;
        sendMessage(message, discardable);
    }

    /**
     * Serializes one message into a header slot plus a body, hands both to the base Connection's
     * write, and maps failures: DisconnectedException becomes MessagingClosed, a send-queue
     * discard becomes MessageDiscardedException carrying the body size, and anything else becomes
     * MessageException.
     */
    private void sendMessage(IMessage message, boolean discardable) throws MessagingClosed, MessageException, MessageDiscardedException {

        // Only plain messages need type registration; wrappers carry a protocol id, and a
        // ClassMessage is itself the registration.
        if (!(message instanceof ProtoWrapper)) {
            if (!(message instanceof ClassMessage)) {
                notifyMessageType(message, discardable);
            }
        }

        try {
            final DataBuffer messageData;
            if (message instanceof ISharedMemoryMessage) {
                // Shared memory bodies are written as they are, without body encryption.
                assert !isMessageSecure(message);
                // Shared Memory Message

                ISharedMemoryMessage sharedMemMsg = (ISharedMemoryMessage) message;

                // prepare() works on the shared buffer first, which is why the buffer is reset
                // before it is used as the body.
                sharedMemMsg.prepare();

                SharedMemoryBuffer sharedMemoryBuffer = sharedMemMsg.getSharedMemoryBuffer();

                // we are resetting because we have done something with the buffer before, such as prepare()...
                sharedMemoryBuffer.reset();

                messageData = sharedMemoryBuffer;
            } else {
                // Normal message
                byte[] bytes;
                // isMessageSecure is evaluated again for the header below, so the header's
                // encryption option matches the choice made here.
                if (isMessageSecure(message)) {
                    bytes = securityProvider.encrypt(session, message.toBytes());
                } else {
                    bytes = message.toBytes();
                }

                // allow NULL message body
                if (bytes == null) {
                    bytes = EMPTY;
                }

                // wrap the bytes in a ByteBuffer
                messageData = new DataBuffer(ByteBuffer.wrap(bytes));
            }

            // Check for priority.
            final boolean priority;
            // Wrappers carry priority in their own header; other messages are given priority by
            // implementing IPriorityMessage.
            if (message instanceof ProtoWrapper) {
                priority = ((ProtoWrapper) message).getHighPriority();
            } else {
                priority = message instanceof IPriorityMessage;
            }

            // init the header for this message
            MessageHeader header = initMessageHeader(message, messageData, isMessageSecure(message));

            // The header is not serialized yet; only an empty slot is reserved, and the header
            // object travels inside the list.
            DataBufferList dataList = prepareDataBuffer(message, header, messageData, priority, discardable);

            // pass to Connection for writing

            try {

                super //
                        .write(dataList);

                // Once the Security Provider Finished message has been sent with security enabled,
                // the session switches to encrypted headers.
                if (header.getMessageId() == SECURITY_PROVIDER_FINISHED_MSG_ID && session.getMessageProvider().isSecurityEnabled()) {
                    // This message's header already took its encryptHeader value in
                    // initMessageHeader, so the switch affects only messages initialized
                    // afterwards.
                    session.setHasEncryptedHeaders(true);
                }

            } catch (SendBufferQueue.DiscardedException e) {
                // Reports the body size only, without the header.
                throw new MessageDiscardedException(messageData.getBuffer().remaining());
            }

            if (log.isTraceEnabled()) {
                log.trace("sendMessage() message=" + message + ", messageId=" + message.getRemoteId() + ", dataLength=" + messageData.getBuffer().remaining()
                        + ", priority=" + priority + ", dataList=" + dataList);
            }

        } catch (DisconnectedException e) {
            log.warn("MessageConnection caught " + e);
            throw new MessagingClosed();
        } catch (MessageDiscardedException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageException("Exception writing message=" + message + ", e=" + e + ", " + this, e);
        }
    }

    /**
     * Wrappers reuse the header they already carry, updating only the encryption option; other
     * messages get a fresh header whose format follows the session's proto-mover setting. Both
     * kinds then take the session's header-encryption flag and the body length.
     */
    private MessageHeader initMessageHeader(IMessage message, DataBuffer messageData, boolean messageSecure) {

        MessageHeader header = null;

        if (message instanceof ProtoWrapper) {
            ProtoWrapper protoWrapper = (ProtoWrapper) message;
            header = protoWrapper.getMessageHeader();
            header.setEncryptionOption(messageSecure);
        } else {

            header = MessageHeader.headerForOutgoingMessage(!session.isUsingProtoMoverHeaders());

            // The cast keeps only the low 16 bits of the remote id.
            header.setMessageId((short) message.getRemoteId());
        }

        header.setEncryptHeader(session.hasEncryptedHeaders());

        // The length is the body as written, after any encryption, so the receiver allocates
        // exactly this many payload bytes.
        header.setLength(messageData.getBuffer().remaining());

        if (log.isTraceEnabled()) {
            log.trace("Initialized Prelim Header: " + header.toString());
        }

        return header;
    }

    private DataBufferList prepareDataBuffer(IMessage message, MessageHeader header, DataBuffer messageData, boolean priority, boolean discardable) {

        // 6 bytes hold the legacy id and length; 16 hold the id, two option bytes, the length, a
        // 4-byte nonce and a 4-byte MAC, matching what MessageHeaderBuffer parses.
        int headerLength = header.isUsingOldHeaderFormat() ? 6 : 16;

        final DataBuffer[] data = new DataBuffer[] { new DataBuffer(ByteBuffer.allocate(headerLength)), messageData };

        DataBufferList dataList = new MessageDataBufferList(data, header, priority, discardable);

        return dataList;
    }

    /**
     * Serializes the header into the list's reserved slot. The complete flag turns repeat calls
     * into no-ops, so a nonce is drawn and a MAC computed at most once per message.
     */
    private void completeHeaderBuffer(MessageDataBufferList bufferList) {
        MessageHeader header = bufferList.getHeader();

        if (bufferList.isHeaderBufferComplete()) {
            return;
        }

        DataBuffer headerBuffer = bufferList.array()[0];
        DataBuffer msgBuffer = bufferList.array()[1];

        // Legacy headers must already be fully set; new-format headers get their nonce and MAC
        // here, so nonces follow the order in which lists are completed.
        if (!header.isInitialized()) {

            if (header.isUsingOldHeaderFormat()) {
                throw new DebugRuntimeException("Unexpected state of headerbuffer, using legacy format, should have been initialized at this point" + header);
            }

            // Nonces
            if (header.getNonceOption()) {
                header.setNonce(session.getSendingNonceManager().next());
            }

            // MAC
            if (header.getMACOption()) {
                byte[] msgBytes = new byte[msgBuffer.getBuffer().remaining()];
                // mark and reset leave the body's position unchanged, so the full body is still
                // written after being copied for the MAC.
                msgBuffer.getBuffer().mark();
                msgBuffer.getBuffer().get(msgBytes);
                msgBuffer.getBuffer().reset();
                header.setMAC(HashUtility.generateMAC(session.getClientWriteMacSecret(), msgBytes));
            }
        }

        try {

            byte[] headerBytes = header.toBytes();

            if (log.isTraceEnabled()) {
                log.trace("Initialized Final Header: " + header.toString());
            }

            if (header.encryptHeader()) {
                // Headers are encrypted with the session's header cipher pair, not with the
                // session argument used for bodies.
                headerBytes = securityProvider.encrypt(session.getHeaderCipherPair(), headerBytes);
            }

            headerBuffer.getBuffer().put(headerBytes);
            // The flip makes the header bytes just written readable for the write that follows.
            headerBuffer.getBuffer().flip();

            bufferList.setHeaderBufferComplete(true);
        } catch (MessageHeader.HeaderNotInitialized e) {
            throw new DebugRuntimeException("Unexpected state of headerbuffer, should have been initialized at this point" + header);
        } catch (Exception e) {
            throw new DebugRuntimeException("Exception while completeing MessageHeader buffer:", e);
        }
    }

    /**
     * Completes the header of the list the base class returns before handing it on; if the base
     * call or the cast throws, the base implementation's list is returned without header work.
     */
    @Override
    public DataBufferList getDataBufferList() throws IOException {
        MessageDataBufferList buffer = null;

        try {
            buffer = (MessageDataBufferList) super.getDataBufferList();
        } catch (Exception e) {
            return super.getDataBufferList();
        }

        if (buffer != null) {
            completeHeaderBuffer(buffer);
        }

        return buffer;
    }

    /**
     * Also caches the security provider, so the session's message provider must already hold it; a
     * later change there is not seen by this connection.
     */
    public final void setSession(Session session) {
        this.session = session;
        this.securityProvider = session.getMessageProvider().getSecurityProvider();
    }

    @Override
    public void close() {
        // Waiting inbound items are dropped under readMonitor, so a concurrent read cannot add to
        // the list while it is being cleared.
        super.close();
        synchronized (readMonitor) {
            messageList.clear();
            currentSize = 0;
        }
    }

    /**
     * Pulls available bytes into the current message when hasRoom allows. Otherwise it reads
     * nothing, returns 0 and removes read interest until messagesHandled restores it.
     */
    public int read() throws IOException {
        synchronized (readMonitor) {
            int bytesRead = 0;

            if (hasRoom()) {
                ReadableByteChannel in = getContext().getChannel();
                if (in == null) {
                    throw new IOException(getContext() + " read() Channel is NULL, closed");
                }

                bytesRead = readBuffer.read(in, session);

            } else
                getContext().removeReadInterest();

            if (bytesRead == -1)
                throw new IOException(getContext() + " read() Remote socket closed");

            return bytesRead;
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MessageConnection[ sessionId=");

        if (session != null) {
            b.append(session.getSessionId());
        }

        b.append(", readBuffer=").append(readBuffer);
        b.append(", maxBufferSize = ").append(maxBufferSize);
        b.append(", currentSize = ").append(currentSize);
        b.append(", enqueued = ").append(isActive());
        b.append(", #items = ").append(messageList.size());
        b.append(", ");
        b.append(super.toString());
        b.append("]");
        return b.toString();
    }

    /**
     * A class that attempts to build MessageHeaders and ByteBuffers for the messages that they describe.
     */
    final class MessageBuffer {
        /*
         * ########## Fields ##########
         */

        MessageHeaderBuffer headerBuffer;
        /**
         * Allocated once the header is known, at exactly the payload length; null until then.
         */
        ByteBuffer payloadBuffer;
        /**
         * Null while the header is still being parsed; once set, read() switches to filling the
         * payload.
         */
        MessageHeader messageHeader;

        /*
         * ########## Utility Methods ##########
         */

        /**
         * Resets the fields of this object.
         */
        final void clear() {
            // Nulling headerBuffer makes the next message create a fresh MessageHeaderBuffer,
            // which picks up the session's current header format and encryption state.
            headerBuffer = null;
            messageHeader = null;
            payloadBuffer = null;
        }

        /**
         * One call can finish the header and start the payload, since the second check sees the
         * header built by the first. A zero-length payload gets an empty buffer with nothing
         * remaining, so its message is handed on in the same pass.
         */
        final int read(ReadableByteChannel in, Session session) throws IOException {
            int bytesRead = 0;

            if (messageHeader == null) {
                bytesRead += loadMessageHeader(in, session);
            }

            if (messageHeader != null) {
                bytesRead += loadPayloadBuffer(in);

                // check if we are done.
                if (!payloadBuffer.hasRemaining()) {
                    payloadBuffer.flip();
                    // addMessage may build and enqueue a batch right here, still inside read.
                    addMessage(messageHeader, payloadBuffer);
                    // we can reset this object now
                    clear();
                }
            }

            return bytesRead;
        }

        /**
         * A header that arrives in pieces stays in the same MessageHeaderBuffer across calls until
         * the buffer is full. Only then is the header built, checked for a known type and an
         * allowed length, and checked for the id that turns on encrypted headers.
         */
        private int loadMessageHeader(ReadableByteChannel in, Session session) throws IOException {

            if (headerBuffer == null) {
                headerBuffer = new MessageHeaderBuffer(session);
            }

            int bytesRead = headerBuffer.read(in);

            if (headerBuffer.isFull()) {
                try {
                    messageHeader = headerBuffer.buildMessageHeader();

                    validateMessageType();
                    validateMessageLength();

                    // Uses the outer connection's session; the header buffer created after clear()
                    // will then expect encrypted headers.
                    if (MessageConnection.this.session.getMessageProvider().isSecurityEnabled()) {
                        if (messageHeader.getMessageId() == SECURITY_PROVIDER_FINISHED_MSG_ID) {
                            MessageConnection.this.session.setHasEncryptedHeaders(true);
                        }
                    }

                } catch (DebugRuntimeException e) {
                    // Rewraps the error with the header, the header buffer state and the session
                    // appended.
                    throw new DebugRuntimeException(e.getMessage() + ": " + messageHeader + ", " //
                            + headerBuffer + ", " + getSession(), e);
                } catch (Exception e) {
                    throw new DebugRuntimeException("Failed to build MessageHeader: " + messageHeader + ", "//
                            + headerBuffer + ", " + getSession(), e);
                }
            }

            return bytesRead;
        }

        private int loadPayloadBuffer(ReadableByteChannel in) throws IOException {
            if (payloadBuffer == null) {
                // Checked again right before allocation, so the allocated buffer never exceeds
                // maxMessageSize.
                validateMessageLength();
                payloadBuffer = ByteBuffer.allocate(messageHeader.getLength());
            }
            return readIntoBuffer(in, payloadBuffer);
        }

        /**
         * Rejects lengths above maxMessageSize (default 20,971,520) or below zero, and logs
         * accepted lengths above 2,097,152. For example, 3,000,000 passes with an info log, while
         * 25,000,000 throws.
         */
        private void validateMessageLength() {
            if (messageHeader.getLength() > maxMessageSize) {
                throw new DebugRuntimeException("Invalid message size! -" + " maxMessageSize=" + maxMessageSize + ", dataLength=" + messageHeader.getLength());
            }
            if (messageHeader.getLength() < 0) {
                throw new DebugRuntimeException("Invalid message size!" + ", dataLength=" + messageHeader.getLength());
            }

            if (messageHeader.getLength() > LARGE_MESSAGE_SIZE) {
                log.info("Received very large message - dataLength=" + messageHeader.getLength() + ", " + messageHeader + ", " //
                        + headerBuffer + ", " + "session=" + getSession());
            }
        }

        private void validateMessageType() {
            // The id must already be known to the session's message factory, or the header is
            // refused before any payload is read.
            if (!getSession().getMessageFactory().hasType(messageHeader.getMessageId())) {
                throw new DebugRuntimeException("Invalid message type! - typeId=" + messageHeader.getMessageId());
            }
        }
    }

    /**
     * Incremental parser for one inbound header. It first reads the 2-byte id, which decides
     * between the 6-byte legacy and the 16-byte format, then reads the rest of the header. With
     * encrypted headers it reads one 16-byte block and decrypts it before parsing. Fields stay
     * null until their bytes arrive, which is how populateHeaderFields knows what comes next.
     */
    final class MessageHeaderBuffer {
        /**
         * Receiving this id forces the 16-byte format for the rest of this header.
         */
        private final short SERIALIZATION_SCHEME_MESSAGE_ID = MessageIdMap.getIdForClass(MessagingMessages.MessageSerializationScheme.class);
        /**
         * Receiving this id also forces the 16-byte format.
         */
        private final short PROTO_SECURITY_PROVIDER_READY_MESSAGE_ID = MessageIdMap.getIdForClass(MessagingMessages.SecurityProviderReady.class);
        /**
         * Receiving this id forces the legacy 6-byte format.
         */
        private final short LEGACY_SECURITY_PROVIDER_READY_MESSAGE_ID = -18782;

        /**
         * Holds only the current segment; its limit is the number of bytes that segment needs. It
         * starts drained so that the first read sizes the segment.
         */
        private ByteBuffer headerBuffer;
        private Short messageId;
        private Integer payloadLength;
        private byte[] nonce;
        private byte[] mac;
        private MessageHeaderOptions options;
        private ISecurityProvider secProvider;
        private boolean useOldHeaderFormat;
        private boolean useEncryptedHeaders;
        /**
         * Stays 0 until the segment that completes the header is sized; isFull compares
         * bytesProcessed with it.
         */
        private int finalHeaderLength;
        /**
         * Counts raw bytes before any decryption, so with encrypted headers it jumps from 0 to 16
         * in one step.
         */
        private int bytesProcessed;
        private Session session;

        MessageHeaderBuffer(Session session) {
            // initialize the vars
            this.headerBuffer = ByteBuffer.allocate(16);
            this.messageId = null;
            this.payloadLength = null;
            this.nonce = null;
            this.mac = null;
            this.options = null;
            this.useEncryptedHeaders = false;
            this.finalHeaderLength = 0;
            this.bytesProcessed = 0;
            this.session = session;

            // The initial format comes from the session, but processMagicMessages may override it
            // once the id is read.
            this.useOldHeaderFormat = !this.session.isUsingProtoMoverHeaders();

            // Checked once at construction, so a header already being parsed keeps its mode even
            // if the session switches while it is read.
            if (this.session.hasEncryptedHeaders()) {
                this.secProvider = session.getMessageProvider().getSecurityProvider();

                if (secProvider == null) {
                    throw new DebugRuntimeException("buildMessage(): Disconnect!  Message header needs to be decrypted, but security provider is null. session="
                            + this.session);
                }

                this.useEncryptedHeaders = true;
            }
            // Buffer starts in drained state
            headerBuffer.limit(0);
        }

        /**
         * Tries to read as much of the Message header as possible in a single space. Returns once enough information is available to build the finalized
         * MessageHeader or there is no more data in the Channel to be read.
         * 
         * @param in The readable channel
         * 
         * @return The number of bytes read.
         * 
         * @throws IOException
         */
        public int read(ReadableByteChannel in) throws IOException {
            // For the new format, the first pass sizes a 2-byte segment; once the id is parsed, it
            // recurses and sizes a 14-byte segment (16 - 2), or 4 bytes (6 - 2) for legacy. If the
            // channel delivers fewer bytes, the partial segment stays and the next call keeps
            // filling it.
            int bytesRead = 0;

            if (this.isFull()) {
                throw new RuntimeException("Invalid read request, MessageHeaderBuffer is already full!");
            }

            // grab any more data that may be available in the channel
            initBufferForNextHeaderSegment();
            bytesRead = in.read(headerBuffer);

            if (bytesRead == -1) {
                throw new IOException("End-of-stream - in=" + in);
            }

            // try to process the data that was read by this pass
            if (!headerBuffer.hasRemaining()) {
                headerBuffer.flip();
                processBuffer();

                // After the id segment, finalHeaderLength is still 0, so another read tries for
                // the rest of the header right away.
                if (finalHeaderLength == 0) {
                    // we still need more data, so recurse!
                    read(in);
                }
            }

            return bytesRead;
        }

        /**
         * Builds a MessageHeader using the information that has been gathered by this object through read(ReadableByteChannel).
         * 
         * @return The MessageHeader described by the data that has been read by this MessagHeaderBuffer.
         * 
         * @throws IllegalStateException
         */
        public MessageHeader buildMessageHeader() throws IllegalStateException {
            if (!isFull()) {
                throw new IllegalStateException("MessageHeaderBuffer is not yet full and cannot build a MessageHeader!");
            }

            // In the 16-byte format the nonce and MAC bytes are always parsed, but they are copied
            // into the header only when option bits 2 and 3 are set.
            MessageHeader header = new MessageHeader();
            header.setMessageId(messageId);
            header.setLength(payloadLength);
            header.setIsUsingOldHeaderFormat(useOldHeaderFormat);

            if (!useOldHeaderFormat) {
                header.setEncryptionOption(options.get(0));
                header.setCompressionOption(options.get(1));
                header.setNonceOption(options.get(2));
                if (header.getNonceOption()) {
                    assert nonce != null && nonce.length == 4;
                    header.setNonce(nonce);
                }
                header.setMACOption(options.get(3));
                if (header.getMACOption()) {
                    assert mac != null && mac.length == 4;
                    header.setMAC(mac);
                }
            }

            return header;
        }

        /**
         * Indicates if this MessageHeaderBuffer is full. A MessageHeaderBuffer is said to be full once the final header length is known and that many
         * bytes have been processed.
         * 
         * @return True if no more data is expected to be gathered, false otherwise.
         */
        public boolean isFull() {
            // bytesProcessed counts only whole processed segments, so a partly filled segment
            // never counts toward fullness.
            if (bytesProcessed == 0 || finalHeaderLength == 0) {
                return false;
            }

            // are we done reading?
            return (bytesProcessed == finalHeaderLength);
        }

        private void initBufferForNextHeaderSegment() {

            // A partly filled segment keeps its limit, so the next read continues it.
            if (headerBuffer.hasRemaining()) {
                return;
            }

            // try to grab the maximum number of bytes possible at this time.
            int limit = 0;
            if (useEncryptedHeaders) {
                // encrypted headers have the same length as the new header format
                limit = 16;
                finalHeaderLength = limit;
            } else if (messageId == null) {
                // we still need the messageId
                limit = 2;
            } else {
                if (useOldHeaderFormat) {
                    // the messageId is already filled, we now just need the length!
                    limit = 6;
                    finalHeaderLength = limit;
                } else {
                    limit = 16; // the length of the new header format.
                    finalHeaderLength = limit;
                }
            }

            // Limits are totals measured from the header start, so bytes already processed are
            // subtracted; for example, 16 - 2 = 14 after the id.
            headerBuffer.limit(limit - bytesProcessed);
        }

        private void processBuffer() throws IOException {
            // After the flip, the limit equals the segment size, so exactly one segment is copied.
            byte[] headerBytes = new byte[headerBuffer.limit()];
            headerBuffer.mark();
            headerBuffer.get(headerBytes);
            headerBuffer.reset();

            if (useEncryptedHeaders) {
                try {
                    headerBuffer.clear();
                    // The decrypted bytes replace the buffer contents and are parsed in place of
                    // the raw ones.
                    headerBuffer.put(secProvider.decrypt(session.getHeaderCipherPair(), headerBytes));
                    headerBuffer.flip();
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new DebugRuntimeException("Unable to decrypt message header", e);
                }
            }

            populateHeaderFields();

            // update the bytes processed and reset/flush the buffer
            bytesProcessed += headerBytes.length;
            headerBuffer.clear();
            // clear followed by flip leaves the limit at 0, the drained state that
            // initBufferForNextHeaderSegment expects.
            headerBuffer.flip();
        }

        /**
         * Fills fields in wire order, taking each as soon as bytes remain: id, options, length,
         * nonce and MAC for the new format, or id then length for legacy. A single segment can
         * therefore complete several fields in one pass.
         */
        private void populateHeaderFields() throws IOException {
            while (headerBuffer.hasRemaining()) {

                if (messageId == null) {
                    messageId = new Short(headerBuffer.getShort());
                    // Runs immediately, so a format switch governs the remaining bytes of this
                    // pass and the size of the next segment.
                    processMagicMessages();
                    continue;
                }

                if (useOldHeaderFormat) {
                    if (payloadLength == null) {
                        payloadLength = new Integer(headerBuffer.getInt());
                        continue;
                    } else {
                        if (headerBuffer.hasRemaining()) {
                            throw new DebugRuntimeException("Received additional bytes, but this message is fully initialized!" + this);
                        }
                    }
                } else {

                    // we know MessageId is set, so we must be onto MessageHeaderOptions
                    if (options == null) {
                        byte[] optionBytes = new byte[2];
                        headerBuffer.get(optionBytes);
                        options = new MessageHeaderOptions(optionBytes);
                        continue;
                    }

                    if (payloadLength == null) {
                        payloadLength = new Integer(headerBuffer.getInt());
                        continue;
                    }

                    if (nonce == null) {
                        nonce = new byte[4];
                        headerBuffer.get(nonce);
                        continue;
                    }

                    // Any bytes left once the MAC is set exceed the 16-byte layout.
                    if (mac != null) {
                        throw new DebugRuntimeException("Received additional bytes, but this message is fully initialized!" + this);
                    }

                    mac = new byte[4];
                    headerBuffer.get(mac);
                    continue;
                }
            }
        }

        private void processMagicMessages() {

            // Check for serialization scheme message, and change useOldHeaderFormat
            if (messageId == SERIALIZATION_SCHEME_MESSAGE_ID) {
                useOldHeaderFormat = false;
            }

            // Check for security provider message, and change useOldHeaderFormat
            if (messageId == PROTO_SECURITY_PROVIDER_READY_MESSAGE_ID) {
                useOldHeaderFormat = false;
            }
            if (messageId == LEGACY_SECURITY_PROVIDER_READY_MESSAGE_ID) {
                useOldHeaderFormat = true;
            }
        }

        @Override
        public String toString() {
            return "MessageHeaderBuffer [messageId=" + messageId + ", payloadLength=" + payloadLength + ", nonce=" + Arrays.toString(nonce) + ", mac="
                    + Arrays.toString(mac) + ", options=" + options + ", useOldHeaderFormat=" + useOldHeaderFormat + ", useEncryptedHeaders="
                    + useEncryptedHeaders + "]";
        }

    }

    /**
     * Container of MessageHeader and a ByteBuffer
     */
    static final class MessageListItem {
        /**
         * The parsed header, kept until its payload is deserialized in enqueueMessages.
         */
        final MessageHeader messageHeader;
        /**
         * The flipped payload; its remaining() is what addMessage adds to currentSize.
         */
        final ByteBuffer dataBuffer;

        /**
         * Constructor.
         * 
         * @param header
         * @param dataBuffer
         */
        MessageListItem(MessageHeader header, ByteBuffer dataBuffer) {
            super();
            this.messageHeader = header;
            this.dataBuffer = dataBuffer;
        }
    }

}
