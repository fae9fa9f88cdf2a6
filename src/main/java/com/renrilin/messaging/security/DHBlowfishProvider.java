package com.renrilin.messaging.security;

import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

public class DHBlowfishProvider implements ISecurityProvider {

    private static final String CIPHER_BLOWFISH = "Blowfish";
    private static final String SESSION_KEY_AGREE = "SESSION_KEY_AGREE";
    private static final String SESSION_DISABLE_DH = "SESSION_DISABLE_DH";
    private static final String SESSION_SECURED_CONFIRMED = "SESSION_SECURED_CONFIRMED";
    private static final String SESSION_TIMESTAMP = "SESSION_TZ";

    private static final Logger log = LoggerFactory.getLogger(DHBlowfishProvider.class.getName());

    // Currently using the Blowfish algorithm
    private final String cipherType = CIPHER_BLOWFISH;

    // params needed for the diffie hellman key pair
    private DHParameterSpec dhParams;

    private SecurityProvider pkSecurityProvider;

    public DHBlowfishProvider() {
        try {
            long start = System.currentTimeMillis();
            // for each session we will require the two parties to agree on the parameters
            // for the diffie hellman key pair. Instead of doing this repeatedly let's do it once
            // and use the same parameter spec for another session. We will be using the JDK's
            // predefined 2048 bit group (generating one takes seconds).
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DH");
            keyGen.initialize(2048);
            dhParams = ((DHPublicKey) keyGen.generateKeyPair().getPublic()).getParams();
            log.info("DH: Initialized. Done generating algorithm parameters - time(ms)=" + (System.currentTimeMillis() - start));
        } catch (GeneralSecurityException e) {
            log.error("DH: Exception constructing DHBlowfishProvider! " + e, e);
        }
    }

    // Passify the security provider if neccessary
    public void stop() {
        if (pkSecurityProvider != null)
            pkSecurityProvider.stop();
    }

    public void setPkSecurityProvider(SecurityProvider pkSecurityProvider) {
        this.pkSecurityProvider = pkSecurityProvider;
    }

    // pass the key pair on to the public key security provider, if any
    public void setKeyPair(KeyPair keyPair) {
        if (pkSecurityProvider != null)
            pkSecurityProvider.setKeyPair(keyPair);
    }

    void disable(Session session) {
        session.put(SESSION_DISABLE_DH, Boolean.TRUE);
    }
    
    boolean isDisabled(Session session) {
        Boolean disabled = (Boolean)session.get(SESSION_DISABLE_DH);
        return (disabled != null && disabled);
    }

    public byte[] encrypt(Session session, byte[] unencryptedData) throws Exception {
        ICipherPair cipher = session.getSessionCipherPair();
        if (cipher == null) {
            throw new Exception("DH: Unable to encrypt! Session is not secure - session=" + session);
        }

        try {
            return encrypt(cipher, unencryptedData);
        } catch (Exception e) {
            throw new Exception("DH: Exception encrypting message for session=" + session + ", " + e, e);
        }
    }

    public byte[] encrypt(ICipherPair cipher, byte[] unencryptedData) throws Exception {
        return cipher.encrypt(unencryptedData, 0, unencryptedData.length);
    }

    public byte[] encrypt(IMessage message) throws Exception {
        return encrypt(message.getSession(), message.toBytes());
    }

    public byte[] decrypt(Session session, byte[] encryptedData) throws Exception {
        ICipherPair cipher = session.getSessionCipherPair();
        if (cipher == null) {
            throw new Exception("DH: Unable to decrypt! Session is not secure - session=" + session);
        }
        
        try {
            return decrypt(cipher, encryptedData);
        } catch (Exception e) {
            throw new Exception("DH: Exception decrypting message for session=" + session, e);
        }
    }
    
    public byte[] decrypt(ICipherPair cipher, byte[] encryptedData) throws Exception {
        return cipher.decrypt(encryptedData, 0, encryptedData.length);
    }

    public void secureSessionCreated(Session session) {
        if (log.isTraceEnabled())
            log.trace("DH: CREATED session=" + session);
        MessageReceiverProxy proxy = new MessageReceiverProxy(this);
        session.setMessageReceiver(proxy, DHPublicKeyMessage.class);
        session.setMessageReceiver(proxy, DHPublicKeyReadyMessage.class);
        // wire up the security provider
        if (pkSecurityProvider != null)
            pkSecurityProvider.secureSessionCreated(session);
    }

    public void secureSessionStarted(Session session) {
        if (log.isTraceEnabled())
            log.trace("DH: STARTED session=" + session);
        // if we initiated the session, we will send the public key message/
        // if the other side began the connection, it will send us the public key message
        if (session.isLocal()) {
            try {
                // start the process of generating a secure connection through
                // using a Diffie Hellman key pair
                exchangeKeys(session, dhParams);
            } catch (GeneralSecurityException e) {
                log.warn("DH: Unable to generate Diffie Hellman key pair, SECURITY PROVIDER WILL NOT WORK!", e);
            } catch (MessagingClosed e) {
                log.info("DH: MessagingClosed while exchanging Diffie Hellman keys for session " + session);
            } catch (MessageException e) {
                log.warn("DH: Unable to exchange Diffie Hellman keys for session " + session + ", e=" + e);
            }
            
            if (log.isTraceEnabled())
                log.trace("DH: LOCAL done sending key pair - session=" + session);
        }
    }

    public void receiveDHPublicKeyMessage(DHPublicKeyMessage pkm) {
        Session session = pkm.getSession();
        
        if (isDisabled(session)) {
            log.trace("DH: DISABLED - session=" + session);
            return;
        }
        
        if (log.isTraceEnabled())
            log.trace("DH: RECEIVED DH public key - session=" + session);
        
        // get out the public key
        PublicKey remotePublicKey = pkm.getPublicKey();
        // if we are the remote initiator of the conversation, we will 
        // need to set up our side as well
        if (!session.isLocal()) {
            try {
                // the target diffie hellman parameters will be included
                // with the origin's public key.. so we need to get them from
                // the public key we received
                DHParameterSpec dhParams = ((DHPublicKey) remotePublicKey).getParams();
                exchangeKeys(session, dhParams);
            } catch (GeneralSecurityException e) {
                log.warn("DH: Unable to generate Diffie Hellman key pair for session " + session, e);
                return;
            } catch (MessageException e) {
                log.warn("DH: Unable to exchange Diffie Hellman keys for session " + session + ", e=" + e);
                return;
            }
        }

        try {
            // we'll get our key agreement object
            KeyAgreement keyAgree = (KeyAgreement) session.get(SESSION_KEY_AGREE);

            // do this phase using the public key we received from the other end
            keyAgree.doPhase(remotePublicKey, true);

            // we generate a secret from the agreement that we'll be able to 
            // use for a symmetrical key
            SecretKey secretKey = keyAgree.generateSecret(cipherType);
            // now we get the unencoded value of our secret key
            byte[] key = secretKey.getEncoded();

            // initialize our cipher with the newly created key, since both 
            // our side and the server side will do the same, decryption will
            // be available as well
            ICipherPair cipher = new Blowfish128(key);

            // set the new cipher as the stream's cipher so any future AMs will be secured as defined
            session.setSessionCipherPair(cipher);

            if (log.isTraceEnabled())
                log.trace("DH: SENDING DH public key READY message - session=" + session);
            session.sendMessage(new DHPublicKeyReadyMessage());

            notifySessionSecured(session);
        } catch (MessagingClosed e) {
            log.info("DH: MessagingClosed while receiving Diffie Hellman public key for session " + session);
        } catch (Exception e) {
            log.warn("DH: Invalid key exchange from session " + session + ", e=" + e, e);
        }
    }

    public void receiveDHPublicKeyReadyMessage(DHPublicKeyReadyMessage pkrm) {
        Session session = pkrm.getSession();

        if (isDisabled(session)) {
            log.trace("DH: DISABLED - session=" + session);
            return;
        }
        
        if (log.isTraceEnabled())
            log.trace("DH: RECEIVED DH public key READY - session=" + session);
        
        session.put(SESSION_SECURED_CONFIRMED, new Boolean(true));
        notifySessionSecured(session);
    }

    private void notifySessionSecured(Session session) {
        ISessionListener listener = session.getSessionListener();
        if (session.containsKey(SESSION_SECURED_CONFIRMED) && session.getSessionCipherPair() != null) {
            long duration = System.currentTimeMillis() - (Long) session.get(SESSION_TIMESTAMP);
            log.info("DH: Session secured in " + duration + "ms. " + session);
            listener.sessionReady(session);
        }
    }

    private void exchangeKeys(Session session, DHParameterSpec params) throws GeneralSecurityException, MessageException {
        long start = System.currentTimeMillis();
        // save the start time for determining how long it takes to set up secure sessions
        session.put(SESSION_TIMESTAMP, start);

        // create a key pair generator, this guy will be doing the generation of the 
        // public and private keys for us with the help of the supplied parameters
        // we will be using a Diffie Hellman key pair generator
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("DH");
        keyPairGen.initialize(params);

        KeyPair keyPair = keyPairGen.generateKeyPair();

        // we store the key agreement object in the session state for leter use
        KeyAgreement keyAgree = KeyAgreement.getInstance("DH");
        keyAgree.init(keyPair.getPrivate());
        if (log.isTraceEnabled())
            log.trace("DH: Done generating DH key pair - time(ms)=" + (System.currentTimeMillis() - start));
        // save off the key agree object for later use
        session.put(SESSION_KEY_AGREE, keyAgree);

        // now we can get the public key, which will be used for keys in our symetric cipher
        PublicKey publicKey = keyPair.getPublic();

        // now to send along the public key information to the other side, we 
        // form a new message that can handle it and send it along over the stream
        // we can't use encrypted messages -- since there is no encryption yet
        if (log.isTraceEnabled())
            log.trace("DH: SENDING DH public key message - session=" + session);
        session.sendMessage(new DHPublicKeyMessage(publicKey));
    }

}
