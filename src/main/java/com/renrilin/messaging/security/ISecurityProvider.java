package com.renrilin.messaging.security;

import com.renrilin.crypto.ICipherPair;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Session;

import java.security.KeyPair;

/**
 * Defines a security provider for encrypting and decrypting messages.
 */
public interface ISecurityProvider {

    public byte[] encrypt(IMessage message) throws Exception;

    /**
     * Encrypts the specified data using the session's cipher.
     * 
     * @param session The session to encrypt for.
     * @param unencryptedData The data to encrypt.
     * @return The supplied data, encrypted using the session's cipher.
     * @throws Exception if encrypting the data fails.
     */
    public byte[] encrypt(Session session, byte[] unencryptedData) throws Exception;

    public byte[] encrypt(ICipherPair cipher, byte[] unencryptedData) throws Exception;

    /**
     * Decrypts the specified data using the session's cipher.
     * 
     * @param session The session to decrypt for.
     * @param encryptedData The data to decrypt.
     * @return The supplied data, decrypted using the session's cipher.
     * @throws Exception if decrypting the data fails.
     */
    public byte[] decrypt(Session session, byte[] encryptedData) throws Exception;

    public byte[] decrypt(ICipherPair cipher, byte[] encryptedData) throws Exception;

    /**
     * Prepares a newly created session for being secured.
     * @param session
     */
    public void secureSessionCreated(Session session);

    /**
     * Initiates a secure session.
     * @param session
     */
    public void secureSessionStarted(Session session);

    /**
     * Sets the key pair of the local side.
     * @param keyPair a <b>local</b> key pair
     */
    public void setKeyPair(KeyPair keyPair);

    /**
     * Informs the provider that it will not be used again and can be passified.
     */
    public void stop();

}
