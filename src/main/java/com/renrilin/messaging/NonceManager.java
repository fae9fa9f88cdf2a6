package com.renrilin.messaging;

/**
 * Nonces of one direction of a session: a 4-byte counter that the sender counts up and the
 * receiver accepts only when it is above the last one it saw, so a replayed message is refused.
 */
public class NonceManager {
    private long last;

    private NonceManager() {
    }

    public static NonceManager CreateNonceManager() {
        return new NonceManager();
    }

    /**
     * @return the next nonce to send, never all zeros
     */
    public synchronized byte[] next() {
        last = (last + 1) & 0xFFFFFFFFL;
        if (last == 0) {
            last = 1;
        }
        return toBytes(last);
    }

    public synchronized boolean isValid(byte[] nonce) {
        return nonce != null && nonce.length == 4 && toLong(nonce) > last;
    }

    public synchronized void setNonce(byte[] nonce) {
        last = toLong(nonce);
    }

    private static byte[] toBytes(long v) {
        return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
    }

    private static long toLong(byte[] b) {
        return ((b[0] & 0xFFL) << 24) | ((b[1] & 0xFFL) << 16) | ((b[2] & 0xFFL) << 8) | (b[3] & 0xFFL);
    }
}
