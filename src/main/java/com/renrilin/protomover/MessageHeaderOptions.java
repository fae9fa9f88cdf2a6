package com.renrilin.protomover;

/**
 * Sixteen option bits stored in two bytes. Positions 0 to 7 live in byte 0 and positions 8 to 15
 * in byte 1, at bit position % 8. For example, position 13 is byte 1, mask 0x20.
 */
public class MessageHeaderOptions {
    /**
     * If value is set to true, then the payload for the current message is encrypted.
     */
    public static final int ENCRYPTION_OPTION = 0;
    /**
     * If value is set to true, then the payload for the current message is compressed.
     */
    public static final int COMPRESSION_OPTION = 1; 
    /**
     * If value is set to true, then we will use a nonce with this message.
     */
    public static final int NONCE_OPTION = 2;
    /**
     * if value is set to true, then use a mac field in this message.
     */
    public static final int MAC_OPTION = 3;
    /**
     * if value is set to true, then use an ecc field in this message.
     */
    public static final int ECC_OPTION = 4;
    /**
     * The start index for user defined options.
     */
    public static final int USER_OPTION_START = 12;
    /**
     * The end index for user defined options.
     */
    public static final int USER_OPTION_END = 15;
    
    
    private byte[] options;
    
    public MessageHeaderOptions(byte[] options) {
        // The assert runs only when assertions are enabled. The array is stored as given, not
        // copied.
        assert options.length == 2;
        this.options = options;
    }
    
    public byte[] getBytes() {
        return options;
    }
    
    public boolean get(int position){
        if (position < 0 || position > MessageHeaderOptions.USER_OPTION_END) {
            throw new IllegalArgumentException("Option position index out of range.");
        }
        
        byte b = position < Byte.SIZE ? options[0] : options[1];
        // True only when the bit selected by the mask is set in that byte.
        return (b & (1 << (position % Byte.SIZE))) == (1 << (position % Byte.SIZE));
    }
    
    public void set(int position, boolean value) {
        if (position < 0 || position > MessageHeaderOptions.USER_OPTION_END) {
            throw new IllegalArgumentException("Option position index out of range.");
        }
        int byteIndex = position < Byte.SIZE ? 0 : 1;
        
        if (value) {
            options[byteIndex] |= (1) << (position % Byte.SIZE);
        } else {
            // Clears just the one bit and leaves the others in the byte unchanged.
            options[byteIndex] &= ~(1 << (position % Byte.SIZE));
        }
    }
}
