package com.renrilin.protomover;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.PrettyPrinter;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Header that goes in front of a message payload. It has two wire layouts: the legacy one holds
 * only the id and the payload length, and the proto one adds options, nonce and MAC.
 */
public class MessageHeader {
    static final Logger log = LoggerFactory.getLogger(MessageHeader.class.getName());
    
    public static final int ID_LENGTH = 2;
    public static final int OPTIONS_LENGTH = 2;
    public static final int PAYLOAD_LENGTH_LENGTH = 4;
    public static final int NONCE_LENGTH = 4;
    public static final int MAC_LENGTH = 4;
    
    /**
     * Legacy layout is 2 + 4 = 6 bytes.
     */
    public static final int LEGACY_HEADER_LENGTH = ID_LENGTH + PAYLOAD_LENGTH_LENGTH;
    /**
     * Proto layout is 2 + 2 + 4 + 4 + 4 = 16 bytes, in the order toBytes writes them.
     */
    public static final int PROTO_HEADER_LENGTH = ID_LENGTH + OPTIONS_LENGTH + PAYLOAD_LENGTH_LENGTH + NONCE_LENGTH + MAC_LENGTH;
    
    public static final int MAX_HEADER_LENGTH = PROTO_HEADER_LENGTH;
    
    /**
     * Boxed so that null can mean "not set yet", which isInitialized checks.
     */
    private Short messageId;
    private MessageHeaderOptions options = new MessageHeaderOptions(new byte[2]);
    /**
     * -1 means "not set yet". setLength rejects negative values, so -1 only appears before the
     * first call.
     */
    private int payloadLength = -1;
    private byte[] nonce = new byte[4];
    private byte[] mac = new byte[4];
    /**
     * isInitialized compares nonce and mac against this pattern, but only when their option bits
     * are set.
     */
    private ByteArray EMPTY_NONCE_OR_MAC = new ByteArray(new byte[4]);
    private boolean usingOldHeaderFormat;
    private boolean encrpytHeader;
    
    /**
     * Static factory method to create headers for new messages
     * 
     * @param useOldHeaderFormat set to true to create a header in the legacy (id and length only) format
     * 
     * @return
     */
    public static MessageHeader headerForOutgoingMessage(boolean useOldHeaderFormat) {
        return new MessageHeader(useOldHeaderFormat);
    }
    
    /**
     * Create a new empty proto packet header
     */
    public MessageHeader() {
    }
    
    private MessageHeader(boolean useOldHeaderFormat) {
        this.usingOldHeaderFormat = useOldHeaderFormat;
    }
    
    public byte[] getOptionBytes() {
        return options.getBytes();
    }
 
    /**
     * The id and length are always required. In the proto layout the options must also exist, and
     * a nonce or MAC whose option bit is on must differ from the empty pattern. The legacy layout
     * ignores options, nonce and MAC.
     */
    public boolean isInitialized() {
        if (messageId == null) {
            return false;
        }
        
        if (payloadLength == -1) {
            return false;
        }
        
        if (!usingOldHeaderFormat) {
            if (options == null 
                    || options.getBytes().length == 0
                    || ((EMPTY_NONCE_OR_MAC.equals(nonce)) && getNonceOption())
                    || ((EMPTY_NONCE_OR_MAC.equals(mac)) && getMACOption())) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Throws HeaderNotInitialized if isInitialized fails. Values are written big-endian, the
     * ByteBuffer default. For example, legacy id 1 with length 10 gives 00 01 00 00 00 0A.
     */
    public byte[] toBytes() throws HeaderNotInitialized {
        if (!this.isInitialized()) {
            throw new HeaderNotInitialized("Cannot serialize message with missing required fields.");
        }

        int allocLength = 0;
        if (this.isUsingOldHeaderFormat()) {
            allocLength = LEGACY_HEADER_LENGTH;
        } else {
            allocLength = PROTO_HEADER_LENGTH;
        }
        
        ByteBuffer buffer = ByteBuffer.allocate(allocLength);
        
        if (usingOldHeaderFormat) {
            // Unboxing is safe here because isInitialized has already rejected a null messageId.
            buffer.putShort(messageId);
            buffer.putInt(payloadLength);
        } else {
            buffer.putShort(messageId);
            // options always holds the 2-byte array created with the field, so the total stays at
            // 16 bytes.
            buffer.put(options.getBytes());
            buffer.putInt(payloadLength);
            buffer.put(nonce);
            buffer.put(mac);
        }
        
        return buffer.array();
    }
    
    /**
     * Retrieve message id
     * 
     * @return
     */
    public short getMessageId() {
        // Returns 0 when no id has been set, so 0 does not prove an id was assigned.
        return messageId == null ? 0 : messageId;
    }
    
    /**
     * Set the id of the current message
     * @param value
     */
    public void setMessageId(short value) {
        // The first id wins. Later calls are ignored without error.
        if (this.messageId == null) {
            this.messageId = new Short(value);
        }
    }
    
    /**
     * Get the length of the payload portion of the current message
     * @return
     */
    public int getLength() {
        return payloadLength;
    }
    
    /**
     * Set the length of the payload portion of the current message
     * @param value
     */
    public void setLength(int value) {
        // Rejecting negative values keeps -1 free as the "unset" marker.
        if (value < 0) {
            throw new IllegalArgumentException();
        }
        
        this.payloadLength = value;
    }
    
    /**
     * Returns the internal array itself, so changes made by the caller alter this header.
     */
    public byte[] getNonce() {
        return nonce;
    }
    
    public void setNonce(byte[] value) {
        if ((value == null) || ((value.length) != NONCE_LENGTH)) {
            throw new IllegalArgumentException();
        }
        
        this.nonce = value.clone(); // cloning the byte array just makes sure 
                                    // that it can't be modified later
    }
    
    public byte[] getMAC() {
        return mac;
    }
    
    public void setMAC(byte[] value) {
        if ((value == null) || ((value.length) != MAC_LENGTH)) {
            throw new IllegalArgumentException();
        }
        
        this.mac = value.clone(); // cloning the byte array just makes sure 
                                  // that it can't be modified later
    }
    
    /**
     * Returns the user defined message options bits. Available option indices are any value between 
     * {@link MessageHeaderOptions#USER_OPTION_START} and {@link MessageHeaderOptions#USER_OPTION_END} inclusive.
     * 
     * @param position of the option bit.
     * @return <code>true</code> if true, <code>false</code> otherwise.
     */
    public boolean getUserDefinedOption(int position) {
        // Only positions 12 to 15 are accepted here. Bits 0 to 4 are reached through the named
        // option accessors.
        if (position < MessageHeaderOptions.USER_OPTION_START || position > MessageHeaderOptions.USER_OPTION_END) {
            throw new IllegalArgumentException("Could not set message header option at position '" + position + "'. Position out of range.");
        }
        
        return options.get(position);
    }
    
    /**
     * Sets the user defined message options bits Available option indices are any value between 
     * {@link MessageHeaderOptions#USER_OPTION_START} and {@link MessageHeaderOptions#USER_OPTION_END} inclusive.
     * 
     * @param position of the option bit.
     * @param value
     */
    public void setUserDefinedOption(int position, boolean value) {
        if (position < MessageHeaderOptions.USER_OPTION_START || position > MessageHeaderOptions.USER_OPTION_END) {
            throw new IllegalArgumentException("Could not set message header option at position '" + position + "'. Position out of range.");
        }
        
        options.set(position, value);
    }
    
    /**
     * If True, then the payload for this message is encrypted.
     * 
     * @return <code>true</code> if the message is encrypted, <code>false</code> otherwise
     */
    public boolean getEncryptionOption() {
        return options.get(MessageHeaderOptions.ENCRYPTION_OPTION);
    }
    
    /**
     * If value is True, then set the payload encryption bit to true.
     * 
     * @param value the value of the payload encryption bit
     */
    public void setEncryptionOption(boolean value) {
        options.set(MessageHeaderOptions.ENCRYPTION_OPTION, value);
    }
    
    /**
     * If true then the payload for this message is compressed
     * @return
     */
    public boolean getCompressionOption() {
        return options.get(MessageHeaderOptions.COMPRESSION_OPTION);
    }
    
    /**
     * Set the compression bit to the value parameter
     */
    public void setCompressionOption(boolean value) {
        options.set(MessageHeaderOptions.COMPRESSION_OPTION, value);
    }
    
    /**
     * If true then we use a nonce. The nonce is contained in the header as 4 bytes.
     * @return
     */
    public boolean getNonceOption() {
        return options.get(MessageHeaderOptions.NONCE_OPTION);
    }
    
    /**
     * Set the use nonce option flag
     * @param value
     */
    public void setNonceOption(boolean value) {
        options.set(MessageHeaderOptions.NONCE_OPTION, value);
    }
    
    /**
     * Is true then payload has a mac in the header
     * @return
     */
    public boolean getMACOption() {
        return options.get(MessageHeaderOptions.MAC_OPTION);
    }
    
    /**
     * Set the use mac option flag
     * @param value
     */
    public void setMACOption(boolean value) {
        options.set(MessageHeaderOptions.MAC_OPTION, value);
    }
    
    /**
     * @return true if the ecc flag is set
     */
    public boolean getECCOption() {
        return options.get(MessageHeaderOptions.ECC_OPTION);
    }

    /**
     * Set the ecc flag
     * @param value
     */
    public void setECCOption(boolean value) {
        options.set(MessageHeaderOptions.ECC_OPTION, value);
    }
    
    /**
     * @return True if the header should be encrypted, false otherwise.
     */
    public boolean encryptHeader() {
        // This flag is not written by toBytes and is not part of equals or hashCode.
        return encrpytHeader;
    }
    
    /**
     * @param encrypt set this to true if the header should be encrypted;
     */
    public void setEncryptHeader(boolean encrypt) {
        encrpytHeader = encrypt;
    }

    /**
     * Uses the same fields as equals. usingOldHeaderFormat and the header-encryption flag are left
     * out of both.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(mac);
        result = prime
                * result
                + ((messageId == null) ? 0 : messageId.hashCode());
        result = prime * result + Arrays.hashCode(nonce);
        result = prime * result + ((options == null) ? 0 : options.hashCode());
        result = prime * result + payloadLength;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        
        if (obj == null) return false;
        
        if (getClass() != obj.getClass()) return false;
        
        MessageHeader other = (MessageHeader) obj;
        
        if (!Arrays.equals(mac, other.mac)) return false;
        
        if (messageId == null) {
            if (other.messageId != null) return false;
        } else if (!messageId.equals(other.messageId)) return false;
        
        if (!Arrays.equals(nonce, other.nonce)) return false;
        
        if (options == null) {
            if (other.options != null) return false;
        } else if (!options.equals(other.options)) return false;
        
        if (payloadLength != other.payloadLength) return false;
        
        return true;
    }
    
    /**
     * Inner class, so an instance needs an enclosing MessageHeader.
     */
    public class HeaderNotInitialized extends Exception {
        public HeaderNotInitialized(){
            super();
        }
        
        public HeaderNotInitialized(String message){
            super(message);
        }
    };
    
    @Override
    public String toString() {
        // MessageId prints as null when no id has been set yet.
        return "MessageHeader [MessageId=" + messageId   +
                " Length=" + getLength() + 
                " Options=" + PrettyPrinter.dumpString(options.getBytes()) + 
                " Nonce=" + PrettyPrinter.dumpString(getNonce()) + 
                " MAC=" + PrettyPrinter.dumpString(getMAC()) + 
                " PayloadEncrypted=" + getEncryptionOption() + 
                " Compressed=" + getCompressionOption() + 
                " UseMac=" + getMACOption() + 
                " UseNonce=" + getNonceOption() +
                " HeaderEncrypted=" + encrpytHeader +
                "]";
    }

    public boolean isUsingOldHeaderFormat() {
        return usingOldHeaderFormat;
    }

    /**
     * Changing the format after construction changes which fields isInitialized requires and how
     * many bytes toBytes emits.
     */
    public void setIsUsingOldHeaderFormat(boolean value) {
        usingOldHeaderFormat = value;
    }
}
