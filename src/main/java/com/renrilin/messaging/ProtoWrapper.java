package com.renrilin.messaging;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressionIOException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protomover.MessageHeader;
import com.renrilin.protos.ProtomoverOptions;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.lang.reflect.Method;

/**
 * Wraps an inner Protocol Buffer message.
 */
public class ProtoWrapper implements IMessage {
    static final long serialVersionUID = -3222601530960049729L;

    public static final short REMOTE_ID = 2495;

    private static final Logger log = LoggerFactory.getLogger(Message.class.getName());

    private Session session;
    private com.google.protobuf.Message message;
    private MessageHeader messageHeader;
    private boolean highPriority;
    private ProtomoverOptions.ProtoMoverMessageOptions messageOptions;

    /**
     * Every wrapper starts with a new-format outgoing header, which setMessageHeader can replace.
     */
    protected ProtoWrapper() {
        boolean useOldHeaderFormat = false;
        messageHeader = MessageHeader.headerForOutgoingMessage(useOldHeaderFormat);
    }

    protected ProtoWrapper(ProtomoverOptions.ProtoMoverMessageOptions options) {
        this();
        setMessageOptions(options);
    }

    @Override
    public long getRemoteId() {
        // Returns 0 when there is no header. Request wrappers return their own fixed id instead.
        return messageHeader == null ? 0 : messageHeader.getMessageId();
    }

    /**
     * @param value the highPriority to set
     */
    public void setHighPriority(boolean value) {
        highPriority = value;
    }

    /**
     * @return the highPriority
     */
    public boolean getHighPriority() {
        return highPriority;
    }

    /**
     * @return true if the message was defined with is_request == true
     */
    public boolean getIsRequest() {
        // These asserts only run with assertions enabled. Without them, null options give a
        // NullPointerException.
        assert (messageOptions != null);
        return messageOptions.getIsRequest();
    }

    /**
     * @return true if the message was defined with is_response == true
     */
    public boolean getIsResponse() {
        assert (messageOptions != null);
        return messageOptions.getIsResponse();
    }

    public ProtomoverOptions.CompressionType getCompressionType() {
        assert (messageOptions != null);
        return messageOptions.getCompressionType();
    }

    /**
     * @return the request id of the inner message, or 0 if it cannot be read.
     */
    public long getRequestId() {
        // Let's use reflection to get the request id from the inner message.

        // The method below assumes that the generated code will have a getRequestId method in the
        // generated code.
        Class<?> innerMessage = getMessage().getClass();
        try {
            // The generated getter returns long, which invoke boxes to Long. Any failure yields 0,
            // so 0 also means the id could not be read.
            Method m = innerMessage.getMethod("getRequestId", (Class[]) null);
            Long lng = (Long) m.invoke(getMessage(), (Object[]) null);
            return lng.longValue();
        } catch (Exception e) {
            System.out.println("could not getRequestId dynamically!");
            return 0;
        }
    }

    /**
     * Sets the requestId of the underlying message by rebuilding it. Only allowed on request and response wrappers.
     *
     * @param requestId
     */
    protected void setRequestId(long requestId) {
        // Let's use reflection to set the request id on the inner message.

        // The method below assumes that the generated code will have a setRequestId method in the
        // generated code.
        if (!(this instanceof RequestProtoWrapper || this instanceof ResponseProtoWrapper)) {
            throw new DebugRuntimeException(
                    "Could not set the request ID. The message is not a request or response message");
        }
        if (getMessage() == null) {
            throw new DebugRuntimeException("Could not set the request ID. The underlying message is null.");
        }

        // Protobuf messages are immutable, so the id is set on a builder and the rebuilt message
        // replaces the current one.
        Message.Builder myBuilder = getMessage().toBuilder();
        try {
            Method mSetRequestId = myBuilder.getClass().getMethod("setRequestId", long.class);
            if (mSetRequestId != null) {
                mSetRequestId.invoke(myBuilder, new Long(requestId));
                // Now also Re-set the message
                Method buildMethod = myBuilder.getClass().getMethod("build", (Class[]) null);
                Object finalMessage = buildMethod.invoke(myBuilder, (Object[]) null);
                this.setMessage((Message) finalMessage);
            }
        } catch (Exception e) {
            // On failure the message keeps its previous id and an exception is thrown.
            log.warn("Could not setRequestId on the message with requestId: " + requestId);
            throw new DebugRuntimeException("Could not set the request ID " + requestId + " on the message.", e);
        }
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session messageSession) {
        this.session = messageSession;
    }

    private void setMessageOptions(ProtomoverOptions.ProtoMoverMessageOptions messageOptions) {
        this.messageOptions = messageOptions;
    }

    /**
     * @return the messageOptions
     */
    public ProtomoverOptions.ProtoMoverMessageOptions getMessageOptions() {
        return messageOptions;
    }

    /**
     * Returns the inner Protocol Buffer message that's been wrapped by this protowrapper.
     */
    public Message getMessage() {
        return message;
    }

    /**
     * Sets the inner Protocol Buffer message to be wrapped.
     *
     * @param message
     */
    public void setMessage(Message message) {
        this.message = message;
    }

    /**
     * Returns a reference to the MessageHeader object in effect for this message.
     */
    public MessageHeader getMessageHeader() {
        return messageHeader;
    }

    public void setMessageHeader(MessageHeader newHeader) {
        messageHeader = newHeader;
    }

    public byte[] toBytes() {
        // Returns null when no message is set.
        if (message == null) {
            return null;
        }

        byte[] bytes = null;

        bytes = message.toByteArray();
        // Compression follows the header flag. GZIP is used whatever compression type the options
        // name.
        if ((bytes != null) && getMessageHeader().getCompressionOption()) {
            // did we specify the right compression type?
            if (getMessageOptions().getCompressionType() != ProtomoverOptions.CompressionType.GZIP) {
                log.info("Warning : only GZIP compression is currently supported. Using GZIP");
            }

            try {
                int len = bytes.length;
                bytes = CompressUtility.compress(bytes);
                // Compressed output that is not smaller than the input is still returned; it is
                // only logged.
                if (len <= bytes.length) {
                    log.info("Warning : Compressed message is larger than original message. You may want to disable compression for the message : "
                            + getMessage().getClass().getCanonicalName());
                }
            } catch (CompressionIOException ex) {
                log.warn("unable to compress message.");
            }
        }
        return bytes;

    }

    public void fromBytes(byte[] bytes) {
        if (bytes == null) {
            // Null bytes clear the message.
            message = null;
        } else {
            try {
                // Decompression follows this wrapper's own header flag, so sender and receiver
                // must agree on it.
                if (getMessageHeader().getCompressionOption()) {

                    try {
                        bytes = CompressUtility.uncompress(bytes);
                    } catch (CompressionIOException ex) {
                        throw new DebugRuntimeException("Unable to decompress message.");
                    }
                }
                // The current message supplies the type to parse into, so one of the right type
                // must be set first. A parse failure throws and keeps the previous message.
                message = message.newBuilderForType().mergeFrom(bytes).build();

            } catch (InvalidProtocolBufferException e) {
                log.warn("Could not build protobuf type with protoId : " + getRemoteId());
                e.printStackTrace();
                throw new DebugRuntimeException("Could not build protobuf type with protoId : " + getRemoteId(), e);
            }
        }
    }

    public int length() {
        // Serializes, and compresses if flagged, just to measure, so it costs as much as toBytes.
        return this.toBytes().length;
    }
}
