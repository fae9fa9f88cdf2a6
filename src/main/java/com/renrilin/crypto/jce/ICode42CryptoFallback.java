package com.renrilin.crypto.jce;

/**
 * What a caller hands SecurityProvider.initRSACipher to fall back on beside the JCE's own RSA cipher.
 */
public interface ICode42CryptoFallback {
}
