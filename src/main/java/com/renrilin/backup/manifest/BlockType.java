package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupCiphers;

/**
 * Class describing how an individual file block is compressed for transport.
 * This code is reasonably flexible to deal with flags or multi-byte signatures -
 * but for now we're just going to go with a simple single-byte interpretation.
 */
public class BlockType {
    public static final byte UNKNOWN_TYPE = -1;

    /**
     * The low 4 bits hold the cipher code, 0 to 15. Flags must use bit 4 or above.
     */
    private static final byte ENCRYPTION_CODE_MASK = 0xf; // 0000000000001111 // Mask covering the CipherCode

    // INFO: Compression is used with types >= 16
    // NOTE: New signature flags must be greater than any defined CipherCode
    public static final byte COMPRESS = 16; // 0000000000010000  (The 2^4 bit is the compress flag)

    /**
     * A negative type, including UNKNOWN_TYPE, always reports no flag set. Because byte is signed,
     * this includes any type with the top bit set.
     */
    public static final boolean isSet(byte type, short flag) {
        return type > -1 && (type & flag) != 0;
    }

    public static final byte setCompress(byte type) {
        return setFlag(type, COMPRESS);
    }

    public static final boolean isCompressSet(byte type) {
        return isSet(type, COMPRESS);
    }

    public static final BackupCiphers.CipherCode getCipherCode(byte type) {
        // Negative types read as cipher code 0.
        int code = (type > -1 ? type & ENCRYPTION_CODE_MASK : 0);
        return BackupCiphers.CipherCode.fromCode((byte) code);
    }

    public static final byte setCipherCode(byte type, BackupCiphers.CipherCode cipherCode) {
        // Replaces only the low 4 bits and keeps the flags. Example: 0x13 (compress, code 3) with
        // code 5 gives 0x15.
        return (byte) ((type & ~ENCRYPTION_CODE_MASK) | cipherCode.getCode());
    }

    public static final boolean isEncryptionEnabled(byte type) {
        BackupCiphers.CipherCode encryptionCode = getCipherCode(type);
        return encryptionCode != BackupCiphers.CipherCode.NO_ENCRYPTION;
    }

    public static final byte setFlag(byte type, short flag) {
        return changeFlag(type, flag, true);
    }

    public static final byte clearFlag(byte type, short flag) {
        return changeFlag(type, flag, false);
    }

    private static final byte changeFlag(byte type, short flag, boolean add) {
        if (add)
            type = (byte) (type | flag);
        else
            type = (byte) (type & (flag ^ 0x7fff));
        return type;
    }

    /**
     * Prints the bit values 1..2^14 and the complement of the cipher mask.
     */
    public static void main(String args[]) {
        for (int i = 0; i < 15; i++) {
            System.out.println(i + ": " + (1 << i));
        }

        int mask = 0xf; // 0000000000001111 // Mask covering the CipherCode
        int comp = ~mask;
        System.out.println("comp: " + comp + "; " + Integer.toBinaryString(comp));
    }


}
