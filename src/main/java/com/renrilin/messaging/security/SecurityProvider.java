/*
 * Runs a key-exchange handshake that gives each session two symmetric cipher pairs, one for
 * message bodies and one for headers, and then encrypts and decrypts session data with them. The
 * side whose session is local sends a ready message with a server random. The other side answers
 * through the serialization-scheme exchange, fetches the local side's RSA public key if it is
 * allowed to and does not already have it, and sends a client random and premaster secret
 * encrypted under that key. Both sides derive the same key material with HmacSHA384, swap
 * encrypted handshake hashes, and compare them before telling the session listener it is ready.
 * Per-session progress lives in a HandshakeState stored in the session map; it lets each step run
 * only once. Legacy and protobuf messages reach the same handlers through the two receiver classes
 * at the end of the file.
 */
package com.renrilin.messaging.security;

import com.renrilin.crypto.CipherPair;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.RSAKeyUtility;
import com.renrilin.crypto.SymmetricAlgorithm;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ASessionWork;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.Session;
import com.renrilin.protos.MessagingMessages.MessageSerializationScheme;
import com.renrilin.protos.MessagingMessages.PublicKeyRequest;
import com.renrilin.protos.MessagingMessages.PublicKeyResponse;
import com.renrilin.protos.MessagingMessages.SecurityProviderFinished;
import com.renrilin.protos.MessagingMessages.SecurityProviderInitialized;
import com.renrilin.protos.MessagingMessages.SecurityProviderInitialized256;
import com.renrilin.protos.MessagingMessages.SecurityProviderReady;
import com.renrilin.protos.MessagingMessages.SecurityProviderRequest128;
import com.renrilin.protos.MessagingMessages.SerializationScheme;
import com.renrilin.protos.UtilsMessages.SymmetricAlgorithmID;
import com.renrilin.queue.BackgroundWorkQueue;
import com.renrilin.utils.Arrays1_6;
import com.renrilin.utils.ByteArray;
import com.google.protobuf.ByteString;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Level;

/**
 * Implements bi-directional secure messaging by handling and exchanging asymmetric key pairs.
 * The first messages are sent in plain text. Once the keys are exchanged and verified,
 * the rest of the messages are encrypted using the {@link ICipherPair}
 */
public class SecurityProvider implements ISecurityProvider {

	/**
	 * Chooses both the key-material layout in KeyMaterials and which initialized message type is
	 * sent: 16-byte AES keys for _128Bit, 32-byte keys for _256Bit.
	 */
	private static enum KeyMaterialSize {
		_128Bit, _256Bit
	}

	/**
	 * Shared by all sessions and by the static helpers, including handleException, which the inner
	 * receiver classes also call.
	 */
	private static final Logger log = LoggerFactory.getLogger(SecurityProvider.class.getName());
	/**
	 * Key material random data length
	 */
	static final int RANDOM_LEN = 32;
	/**
	 * Pre masterSecret random data length
	 */
	static final int PRESECRET_LEN = 48;

	/**
	 * Session map key for a Boolean; a missing value counts as false. ProtoMessageReceiver sets it
	 * to TRUE when a protobuf ready message arrives.
	 */
	public static final String SESSION_PUBLIC_KEY_REQUEST_ALLOWED = "SESSION_PUBLIC_KEY_REQUEST_ALLOWED";
	/**
	 * Session map key for the peer's PublicKey; getPublicKey reads it, and handlePublicKeyResponse
	 * stores the key it parses so a later 128-bit retry can reuse it.
	 */
	public static final String SESSION_PUBLIC_KEY = "SESSION_PUBLIC_KEY";
	/**
	 * Private session map key for the HandshakeState; clearHandshakeState removes it once the
	 * session is secured.
	 */
	private static final String SESSION_HANDSHAKE_STATE = "SESSION_HANDSHAKE_STATE";

	/**
	 * Each constant indexes a flag in HandshakeState.step, and validateStep lets each one fire
	 * once per session. Names starting with client are steps on the side whose session is not
	 * local, server ones are on the local side.
	 */
	private static enum HandshakeStep {
		clientProviderReady,
		serverPublicKeyRequested,
		clientPublicKeyResponse,
		serverProviderInitialized256,
		serverProviderInitialized, // 128Bit
		clientProviderRequest128, // 128Bit
		clientProviderFinished;
	}

	/**
	 * Sent in every ready message and compared with the value a peer sends; any difference fails
	 * the handshake and closes the session.
	 */
	private final byte protocolVersion = 1;
	/**
	 * Configured algorithm: the legacy ready message advertises its id, and finalizeExchange
	 * builds the local side's session ciphers with it.
	 */
	private final SymmetricAlgorithm symmetricAlgorithm;
	private final SecureRandom secureRandom;
	private KeyPair keyPair;
	/**
	 * RSA decrypt cipher for our private key, shared by every session and worker thread;
	 * decryptWithPrivateKey locks on it.
	 */
	private Cipher privateKeyCipher;
	/**
	 * Optional; when present it is told about each new session and switched off for a session once
	 * this provider handles a ready message on it.
	 */
	private DHBlowfishProvider dhBlowfishProvider;

	/**
	 * Runs public-key responses and 128-bit finalization off the receiving thread.
	 */
	private final BackgroundWorkQueue workQueue;

	/**
	 * A null key pair fails here at once; setKeyPair then builds the RSA decrypt cipher, so a key
	 * the provider cannot use also fails construction.
	 */
	public SecurityProvider(KeyPair keyPair, SymmetricAlgorithm symmetricAlgorithm, int numWorkers) {
		if (keyPair == null) {
			throw new RuntimeException("SecurityProvider(): Missing KeyPair!");
		}

		this.symmetricAlgorithm = symmetricAlgorithm;
		this.secureRandom = new SecureRandom();
		setKeyPair(keyPair);

		// The queue is created after setKeyPair, so a failed key setup throws before any worker
		// threads exist.
		workQueue = new BackgroundWorkQueue("Security", numWorkers);
		workQueue.setLevel(Level.TRACE);

		log.info("SP:: SecurityProvider initialized. protocolVersion=" + protocolVersion + ", symmetricAlgorithm="
				+ symmetricAlgorithm + ", numWorkers=" + numWorkers);
	}

	@Override
	public void stop() {
		// Closes the queue first, then stops the optional DH provider; both are done by stop
		// alone.
		workQueue.close();
		if (dhBlowfishProvider != null) {
			dhBlowfishProvider.stop();
		}
	}

	public void setKeyPair(KeyPair keyPair) {
		try {
			// The cipher is built before either field is assigned, so a key that fails to
			// initialize leaves the previous key pair and cipher in place.
			Cipher privateCipher = initPrivateKeyCipher(keyPair.getPrivate());
			this.keyPair = keyPair;
			this.privateKeyCipher = privateCipher;

			if (log.isDebugEnabled()) {
				log.debug("SP:: key pair - publicKeyChecksum=" + RSAKeyUtility.getChecksum(keyPair.getPublic()));
			}
		} catch (Exception e) {
			// Every failure, checked or not, becomes a RuntimeException, so constructor and setter
			// callers need not declare exceptions.
			throw new RuntimeException("SecurityProvider: Exception setting key pair! - e=" + e, e);
		}
	}

	/**
	 * Must be set before secureSessionCreated for the DH provider to be wired into new sessions;
	 * later sessions only see it from then on.
	 */
	public void setDhBlowfishProvider(DHBlowfishProvider dhBlowfishProvider) {
		this.dhBlowfishProvider = dhBlowfishProvider;
	}

	/**
	 * Encrypts the specified data using the session's cipher pair.
	 * 
	 * @param session the session with a valid cipher set
	 * @param unencrypted the unencrypted data
	 * @return the encrypted data
	 * @throws Exception if the session is not secure or encryption fails
	 */
	public byte[] encrypt(Session session, byte[] unencrypted) throws Exception {
		// Uses the session's body cipher pair; it is null until initSymmetricCipherPair has run
		// for the session, so calling before the handshake exchange throws.
		ICipherPair cipher = session.getSessionCipherPair();
		if (cipher == null) {
			throw new Exception("SP:: Unable to encrypt! Session is not secure - session=" + session);
		}
		try {
			return encrypt(cipher, unencrypted);
		} catch (Exception e) {
			throw new Exception("SP:: Exception encrypting message for session=" + session + ", " + e, e);
		}
	}

	/**
	 * Serializes the message with toBytes and encrypts it with its own session's pair; failures
	 * are wrapped twice, once here with the message and once in encrypt(Session, byte[]).
	 */
	public byte[] encrypt(IMessage message) throws Exception {
		Session session = message.getSession();
		try {
			return encrypt(message.getSession(), message.toBytes());
		} catch (Exception e) {
			throw new Exception("SP:: Exception encrypting message for session=" + session + ", message=" + message
					+ ", " + e, e);
		}
	}

	/**
	 * Encrypts the whole array, from offset 0 to its full length.
	 */
	public byte[] encrypt(ICipherPair cipher, byte[] unencryptedData) throws Exception {
		return cipher.encrypt(unencryptedData, 0, unencryptedData.length);
	}

	/**
	 * Decrypts encryptedData using the specified session's cipher pair.
	 * 
	 * @param session the session
	 * @param encryptedData the encrypted data
	 * @return the plain text data
	 * @throws Exception if the cipher pair is not initialized, which means the session has not been secured, or
	 *             decryption fails
	 */
	public byte[] decrypt(Session session, byte[] encryptedData) throws Exception {
		// The not-secure exception is thrown inside the try, so it is caught and wrapped again
		// with the session in the outer message.
		try {
			ICipherPair cipher = session.getSessionCipherPair();
			if (cipher == null) {
				throw new Exception("SP:: Unable to decrypt! Session is not secure - session=" + session);
			}
			return decrypt(cipher, encryptedData);
		} catch (Exception e) {
			throw new Exception("SP:: Exception decrypting message for session=" + session + ", " + e, e);
		}
	}

	/**
	 * Decrypts encryptedData using the specified cipherPair.
	 * 
	 * @param cipher the cipher pair
	 * @param encryptedData the encrypted data
	 * @return the plain text data
	 */
	public byte[] decrypt(ICipherPair cipher, byte[] encryptedData) throws Exception {
		// Decrypts the whole array with the given pair and adds no context of its own to errors.
		return cipher.decrypt(encryptedData, 0, encryptedData.length);
	}

	// private key decrypt cipher
	private static Cipher initPrivateKeyCipher(final PrivateKey privateKey) throws Exception {
		// Only used for our own private key; the result is kept in privateKeyCipher.
		return initRSACipher(Cipher.DECRYPT_MODE, privateKey);
	}

	// public key encrypt cipher
	private static Cipher initPublicKeyCipher(final PublicKey publicKey) throws Exception {
		// Built fresh for each initializeExchange from the peer's public key, so it is never
		// shared between sessions.
		return initRSACipher(Cipher.ENCRYPT_MODE, publicKey);
	}

	/**
	 * Initializes an RSA cipher with the Cipher.DECRYPT_MODE or Cipher.ENCRYPT_MODE.
	 */
	public static Cipher initRSACipher(int opmode, Key key) throws Exception {
		// Creates a new RSA/ECB/PKCS1Padding cipher on each call; init throws for a key that does
		// not suit the mode.
		Cipher encryptCipher = Cipher.getInstance(Algorithms.PUBLIC_KEY_CIPHER_ALGORITHM);
		encryptCipher.init(opmode, key);
		return encryptCipher;
	}

	/**
	 * Same setup as the other overload, but declares only GeneralSecurityException.
	 */
	public static Cipher initRSACipher(ICode42CryptoFallback cryptoFallback, int opmode, Key key)
			throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(Algorithms.PUBLIC_KEY_CIPHER_ALGORITHM);
		cipher.init(opmode, key);
		return cipher;
	}

	private byte[] decryptWithPrivateKey(byte[] encrypted) throws Exception {
		final byte[] plain;
		// javax.crypto.Cipher keeps internal state and is not thread-safe, and this one instance
		// serves every session, so doFinal runs under its lock.
		synchronized (privateKeyCipher) {
			plain = privateKeyCipher.doFinal(encrypted);
		}
		return plain;
	}

	private boolean isPublicKeyRequestAllowed(Session session) throws Exception {
		// Unboxing is guarded by the null check, so an unset flag reads as false rather than
		// throwing.
		Boolean allowed = (Boolean) session.get(SESSION_PUBLIC_KEY_REQUEST_ALLOWED);
		return allowed != null && allowed;
	}

	private PublicKey getPublicKey(Session session) throws Exception {
		// Returns null until a key is stored under SESSION_PUBLIC_KEY.
		return (PublicKey) session.get(SESSION_PUBLIC_KEY);
	}

	private HandshakeState getHandshakeState(Session session) {
		// Created lazily on first access. Its timestamp marks that moment, which
		// notifySessionSecured later uses to time the handshake.
		HandshakeState state = (HandshakeState) session.get(SESSION_HANDSHAKE_STATE);
		if (state == null) {
			state = new HandshakeState();
			session.put(SESSION_HANDSHAKE_STATE, state);
		}
		return state;
	}

	private void clearHandshakeState(Session session) {
		// After this a new, empty HandshakeState is made on next access, with all step flags
		// cleared.
		session.remove(SESSION_HANDSHAKE_STATE);
	}

	@Override
	public void secureSessionCreated(Session session) {
		/// receive from #receiveMessage(s)::
		// SecurityProviderReady
		// PublicKeyRequest
		// PublicKeyResponse
		// SecurityProviderInitialized
		// SecurityProviderInitialized256
		// SecurityProviderFinished
		// SecurityProviderRequest128
		MessageReceiverProxy legacyProxy = new MessageReceiverProxy(new LegacyMessageReceiver(this));
		// Each handshake message class is registered twice, once per wire format, so a peer
		// speaking either the legacy or the protobuf form can be handled; each proxy sends its
		// class to the matching receiveMessage overload.
		session.setMessageReceiver(legacyProxy, SecurityProviderReadyMessage.class);
		session.setMessageReceiver(legacyProxy, PublicKeyRequestMessage.class);
		session.setMessageReceiver(legacyProxy, PublicKeyResponseMessage.class);
		session.setMessageReceiver(legacyProxy, SecurityProviderInitializedMessage.class);
		session.setMessageReceiver(legacyProxy, SecurityProviderInitialized256Message.class);
		session.setMessageReceiver(legacyProxy, SecurityProviderFinishedMessage.class);
		session.setMessageReceiver(legacyProxy, SecurityProviderRequest128Message.class);

		// The protobuf proxy also takes MessageSerializationScheme, the message that switches a
		// session to protobuf framing.
		MessageReceiverProxy protoProxy = new MessageReceiverProxy(new ProtoMessageReceiver(this));
		session.setMessageReceiver(protoProxy, MessageSerializationScheme.class);
		session.setMessageReceiver(protoProxy, SecurityProviderReady.class);
		session.setMessageReceiver(protoProxy, PublicKeyRequest.class);
		session.setMessageReceiver(protoProxy, PublicKeyResponse.class);
		session.setMessageReceiver(protoProxy, SecurityProviderInitialized.class);
		session.setMessageReceiver(protoProxy, SecurityProviderInitialized256.class);
		session.setMessageReceiver(protoProxy, SecurityProviderFinished.class);
		session.setMessageReceiver(protoProxy, SecurityProviderRequest128.class);

		// initialize DHBlowfishProvider
		if (dhBlowfishProvider != null) {
			// Lets the DH provider register its own receivers on the same session after this
			// provider's.
			dhBlowfishProvider.secureSessionCreated(session);
		}
	}

	/**
	 * Only the side whose session is local opens the handshake; the other side stays passive until
	 * a ready message arrives.
	 */
	@Override
	public void secureSessionStarted(Session session) {
		if (session.isLocal()) {
			// begin new handshake
			sendSecurityProviderReady(session);
		}
	}

	/**
	 * Send serialization message.
	 * This method assumes message receivers were set accordingly. If not, messages will be ignored.
	 */
	public void sendMessageSerializationScheme(Session session) {
		try {
			// PROTO_1_0 is the only scheme the receiving side accepts; anything else closes the
			// session there.
			MessageSerializationScheme.Builder schemeMsg = MessageSerializationScheme.newBuilder();
			schemeMsg.setScheme(SerializationScheme.PROTO_1_0);
			// once a scheme is set, handshake messages go over the protomover
			session.setUsingProtoMoverHeaders(true);
			// The flag is set before sending, and every later send method tests
			// isUsingProtoMoverHeaders, so from here on this side sends protobuf handshake
			// messages.
			session.sendMessage(ProtoFactory.WrapMessage(schemeMsg.build()));
		} catch (Exception e) {
			handleException(session, e, "serialization");
		}
	}

	/**
	 * This method assumes message receivers were set accordingly. If not, messages will be ignored.
	 */
	void sendSecurityProviderReady(Session session) {
		// May run twice for one local session: once from secureSessionStarted and again after the
		// peer's scheme message. Each call overwrites serverRandom in the HandshakeState, so the
		// random from the last ready message sent is the one finalizeExchange uses.
		IMessage msg = null;
		try {
			// send first step in handshake
			// if this is a local session, we are starting the handshake
			// serverRandom
			byte[] serverRandom = getRandomBytes(RANDOM_LEN);
			// Kept in the session so finalizeExchange can derive the same keys as the peer without
			// the random being sent back.
			getHandshakeState(session).serverRandom = serverRandom;

			// this is the first legacy/protobuf-type "negotiation" of a session, all messages are unencrypted
			// support for legacy messages requires we send the ready with the old method

			if (log.isDebugEnabled()) {
				log.debug("SP:: Sending ready message. " + session);
			}

			if (session.isUsingProtoMoverHeaders()) {
				// The protobuf form always advertises AES, while the legacy form below sends the
				// configured algorithm's id.
				SecurityProviderReady.Builder readyMsg = SecurityProviderReady.newBuilder();
				readyMsg.setProtocolVersion(protocolVersion);
				readyMsg.setAlgorithmId(SymmetricAlgorithmID.AES);
				readyMsg.setServerRandom(ByteString.copyFrom(serverRandom));
				msg = ProtoFactory.WrapMessage(readyMsg.build());
			} else {
				msg =
						new SecurityProviderReadyMessage(protocolVersion, symmetricAlgorithm.id(), serverRandom);
			}
			session.sendMessage(msg);
		} catch (Exception e) {
			// Any failure closes the session; see handleException for how it is logged.
			handleException(session, e, "ready");
		}
	}

	void handleSecurityProviderReady(Session session, byte protocolVersion, byte symmetricAlgorithmId,
			byte[] serverRandom) {
		// The receiving side is never the local side; with assertions off a wrong-side call goes
		// on to validateStep.
		assert !session.isLocal();
		try {
			// just in case the DHSecurityProvider is being used, disable the handshake
			if (dhBlowfishProvider != null) {
				// Disabled here so the DH handshake does not run alongside this one on the same
				// session.
				dhBlowfishProvider.disable(session);
			}

			// The peer sent its protocol version, symmetric algorithm and server random.
			// If we have its public key we start the exchange, otherwise we request the key.

			validateStep(session, HandshakeStep.clientProviderReady);
			// Checked after validateStep, so a mismatch still marks clientProviderReady as used; a
			// second ready message on that session would fail as a duplicate.
			if (protocolVersion != this.protocolVersion) {
				throw new Exception("Protocol mismatch! protocolVersion=" + this.protocolVersion +
						", remoteProtocolVersion=" + protocolVersion);
			}
			// The id is resolved here; the algorithm is stored in the handshake state and later
			// put into the public-key package.
			SymmetricAlgorithm algorithm = SymmetricAlgorithm.fromId(symmetricAlgorithmId);
			if (log.isDebugEnabled()) {
				log.debug("SP:: Ready message received. " + algorithm + ", " + session);
			}

			PublicKey publicKey = getPublicKey(session);
			// save state
			HandshakeState handshakeState = getHandshakeState(session);
			// Both values are saved before branching, because handlePublicKeyResponse and
			// handleSecurityProvider128Request read them from the state later.
			handshakeState.serverRandom = serverRandom;
			handshakeState.algorithm = algorithm;

			if (publicKey != null) {
				// we have the public key and can initialize the exchange
				boolean support256 = Cipher.getMaxAllowedKeyLength("AES") >= 256;
				KeyMaterialSize keyMaterialSize = support256 ? KeyMaterialSize._256Bit : KeyMaterialSize._128Bit;
				initializeExchange(keyMaterialSize, session, serverRandom, publicKey, algorithm);
			} else {
				// we dont have the public key, check to see if we allow the provider to request the key
				boolean requestAllowed = isPublicKeyRequestAllowed(session);
				// Without a stored key and without the protobuf permission flag the handshake
				// cannot go on, so the thrown exception closes the session.
				if (!requestAllowed) {
					// we don't allow the key request, close the session
					throw new Exception("Missing public key");
				} else {
					if (log.isDebugEnabled()) {
						log.debug("SP:: Requesting Public key " + session);
					}

					// The local side answers with handlePublicKeyRequest; the key then arrives in
					// handlePublicKeyResponse, which starts the exchange.
					sendPublicKeyRequest(session, this.protocolVersion);
				}
			}
		} catch (Exception e) {
			handleException(session, e, "initializingExchange");
		}
	}

	/**
	 * Callers pass this.protocolVersion, so the legacy form and the protobuf form, which reads the
	 * field directly, carry the same version.
	 */
	private void sendPublicKeyRequest(Session session, byte protocolVersion) throws Exception {
		IMessage msg = null;
		if (session.isUsingProtoMoverHeaders()) {
			PublicKeyRequest.Builder publicKeyRequestMessage = PublicKeyRequest.newBuilder();
			publicKeyRequestMessage.setProtocolVersion(this.protocolVersion);
			msg = ProtoFactory.WrapMessage(publicKeyRequestMessage.build());
		} else {
			msg = new PublicKeyRequestMessage(protocolVersion);
		}
		session.sendMessage(msg);
	}

	/**
	 * Receiving side of the key request: runs on the side whose session is local, since only that
	 * side owns the private key the peer needs.
	 */
	void handlePublicKeyRequest(Session session) {
		assert session.isLocal();

		try {
			// check for duplicate messages
			validateStep(session, HandshakeStep.serverPublicKeyRequested);
		} catch (Exception e) {
			handleException(session, e, "PbK request");
			return;
		}

		// The reply is sent from a worker thread; errors there close the session through
		// handleException just as they would on the caller's thread.
		workQueue.enqueue(new ASessionWork("PublicKeyRequestMessage", session) {

			@Override
			public void performWork() {
				try {
					if (log.isDebugEnabled()) {
						log.debug("SP:: Public key requested by " + session);
					}

					// send the peer our public key
					PublicKey publicKey = keyPair.getPublic();
					sendPublicKeyResponse(session, publicKey);
				} catch (Exception e) {
					handleException(session, e, "PbK request");
				}
			}
		});
	}

	// this function is invoked by a work queue thread
	private void sendPublicKeyResponse(Session session, PublicKey publicKey) throws Exception {
		IMessage msg = null;
		if (session.isUsingProtoMoverHeaders()) {
			PublicKeyResponse.Builder pkResponse = PublicKeyResponse.newBuilder();
			// getEncoded gives the X.509 SubjectPublicKeyInfo bytes that handlePublicKeyResponse
			// parses with X509EncodedKeySpec.
			pkResponse.setPublicKey(ByteString.copyFrom(publicKey.getEncoded()));
			msg = ProtoFactory.WrapMessage(pkResponse.build());
		} else {
			msg = new PublicKeyResponseMessage(publicKey.getEncoded());
		}
		session.sendMessage(msg);
	}

	/**
	 * Can only follow a ready message, because it needs the server random and algorithm that
	 * handleSecurityProviderReady stored.
	 */
	void handlePublicKeyResponse(Session session, byte[] publicKeyBytes) {
		assert !session.isLocal();
		try {
			// check for duplicate messages
			validateStep(session, HandshakeStep.clientPublicKeyResponse);

			if (log.isDebugEnabled()) {
				log.debug("SP:: Public key received for " + session);
			}
			// for remote sessions, this is the first time we're seeing the key for this remote peer
			KeyFactory keyFactory = KeyFactory.getInstance(Algorithms.PUBLIC_KEY_ALGORITHM);
			X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKeyBytes);
			// Malformed bytes make generatePublic throw an InvalidKeySpecException, which as a
			// GeneralSecurityException is logged as an invalid public key before the session
			// closes.
			PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);

			HandshakeState handshakeState = getHandshakeState(session);
			byte[] serverRandom = handshakeState.serverRandom;
			if (serverRandom == null) {
				throw new Exception("Missing server random");
			}
			SymmetricAlgorithm algorithm = handshakeState.algorithm;
			if (algorithm == null) {
				throw new Exception("Missing symmetric algorithm");
			}
			// Stored only after the state checks pass, so a failed response leaves no key behind
			// for a later 128-bit retry to pick up.
			session.put(SESSION_PUBLIC_KEY, publicKey);

			// we have the public key and can initialize the exchange
			boolean support256 = Cipher.getMaxAllowedKeyLength("AES") >= 256;
			KeyMaterialSize keyMaterialSize = support256 ? KeyMaterialSize._256Bit : KeyMaterialSize._128Bit;
			// Key size is chosen by this side's JCE limit; if the other side cannot do 256 it
			// answers with a 128-bit request instead.
			initializeExchange(keyMaterialSize, session, serverRandom, publicKey, algorithm);
		} catch (Exception e) {
			handleException(session, e, "initializingExchange w/ PbK");
		}
	}

	/**
	 * Local side, receiving a 256-bit offer. Unlike the 128-bit handler it finalizes on the
	 * calling thread rather than the work queue.
	 */
	public void handleSecurityProviderInitialized256(Session session, byte[] publicKeyEncryptedPackage,
			byte[] symetricEncryptedHandshakeHash) {
		assert session.isLocal();
		try {
			// Marks serverProviderInitialized256 used, so a second 256-bit offer on the same
			// session closes it.
			validateStep(session, HandshakeStep.serverProviderInitialized256);
		} catch (Exception e) {
			handleException(session, e, "receiving initialized 256");
			return;
		}

		try {
			// Does this machine support 256?
			if (Cipher.getMaxAllowedKeyLength("AES") >= 256) {
				// yes
				finalizeExchange(KeyMaterialSize._256Bit, session, publicKeyEncryptedPackage,
						symetricEncryptedHandshakeHash);
			} else {
				// ask the peer for a 128 bit exchange
				try {
					if (session.isUsingProtoMoverHeaders()) {
						// The default instance carries no fields; the message type alone asks the
						// peer to call initializeExchange again with 128-bit material.
						session.sendMessage(ProtoFactory.WrapMessage(SecurityProviderRequest128.getDefaultInstance()));
					} else {
						session.sendMessage(new SecurityProviderRequest128Message());
					}
				} catch (MessagingClosed e) {
					handleException(session, e, "receiving initialized 256");
				} catch (MessageException e) {
					handleException(session, e, "receiving initialized 256");
				}
			}
		} catch (NoSuchAlgorithmException e) {
			// Only the getMaxAllowedKeyLength check can throw this; finalizeExchange handles its
			// own errors.
			handleException(session, e, "receiving initialized 256");
		}
	}

	/**
	 * Reached either straight away when the peer has only 128-bit support, or after this side sent
	 * a 128-bit request from the 256 handler.
	 */
	public void handleSecurityProviderInitialized128(Session session, byte[] publicKeyEncryptedPackage,
			byte[] symetricEncryptedHandshakeHash) {
		assert session.isLocal();

		try {
			validateStep(session, HandshakeStep.serverProviderInitialized);
		} catch (Exception e) {
			handleException(session, e, "receiving initialized");
			return;
		}

		// The state check runs before queueing; the RSA decryption and key derivation in
		// finalizeExchange run on a worker thread.
		workQueue.enqueue(new ASessionWork("SecurityProviderInitializedMessage", session) {

			@Override
			public void performWork() {
				finalizeExchange(KeyMaterialSize._128Bit, session, publicKeyEncryptedPackage,
						symetricEncryptedHandshakeHash);
			}
		});
	}

	/**
	 * Peer side retry at 128 bits. It reuses the stored public key, server random and algorithm,
	 * but initializeExchange makes a new client random and premaster secret and replaces both
	 * session cipher pairs.
	 */
	private void handleSecurityProvider128Request(Session session) {
		try {
			validateStep(session, HandshakeStep.clientProviderRequest128);
			PublicKey key = getPublicKey(session);
			if (key == null) {
				// Closes the session and returns without throwing, so the outer catch does not log
				// it a second time.
				handleException(session, new Exception("The public key is required."), "Invalid public key");
				return;
			}

			HandshakeState handshakeState = getHandshakeState(session);
			if (handshakeState == null || handshakeState.serverRandom == null) {
				throw new Exception("Invalid handshake state.");
			}
			// kick-off process for the 128BIT step
			initializeExchange(KeyMaterialSize._128Bit, session, handshakeState.serverRandom, key,
					handshakeState.algorithm);
		} catch (Exception e) {
			handleException(session, e, "Could not complete 128bit security provider request.");
		}
	}

	/**
	 * Final step on the side whose session is not local: the local side's handshake hash must
	 * decrypt to the value initializeExchange saved.
	 */
	public void handleServerProviderFinished(Session session, byte[] symmetricEncryptedHandshakeHash) {
		assert !session.isLocal();
		// complete the exchange process
		try {
			validateStep(session, HandshakeStep.clientProviderFinished);
			byte[] handshakeHash = getHandshakeState(session).handshakeHash;
			if (handshakeHash == null) {
				throw new Exception("Missing handshakeHash");
			}
			// Decrypts with the session cipher pair that initializeExchange installed, so a local
			// side that derived different keys yields bytes that do not match, and the session is
			// closed.
			if (ByteArray.equals(handshakeHash, decrypt(session, symmetricEncryptedHandshakeHash))) {
				// handshake is complete
				notifySessionSecured(session);
			} else {
				throw new Exception("Hmac hashes DO NOT match!");
			}
		} catch (Exception e) {
			handleException(session, e, "completingExchange");
		}
	}

	/**
	 * Generates the client random and premaster secret, sets up the session ciphers and sends the
	 * public-key-encrypted package with our encrypted handshake hash to the peer.
	 */
	private void initializeExchange(KeyMaterialSize keyMaterialSize, Session session, byte[] serverRandom,
			PublicKey publicKey, SymmetricAlgorithm algorithm) throws Exception {
		// client random
		byte[] clientRandom = getRandomBytes(RANDOM_LEN);
		// pre master secret
		byte[] premasterSecret = getRandomBytes(PRESECRET_LEN, clientRandom);

		// derive the master secret and key materials from the premaster secret and both randoms,
		// then set up the session and header cipher pairs
		HandshakeHash hash = initSymmetricCipherPair(keyMaterialSize, session, algorithm, premasterSecret,
				serverRandom, clientRandom, true);

		// Derives the header pair from the same premaster secret and randoms as the body pair;
		// only the transformation differs. The true flag makes this side use the client-write key
		// and IV for sending.
		initHeaderSymmetricCipherPair(keyMaterialSize, session, premasterSecret, serverRandom, clientRandom, true);

		// Saves the hash the local side is expected to return; handleServerProviderFinished
		// compares against it.
		getHandshakeState(session).handshakeHash = hash.remoteHandshakeHash;

		// packaging the client and premaster random information previously generated
		Cipher pkCipher = initPublicKeyCipher(publicKey);
		PublicKeyPackage pkPayload = new PublicKeyPackage(algorithm, clientRandom, premasterSecret);
		// Only the holder of the matching private key can read the premaster secret. With 32-byte
		// and 48-byte randoms the package is 1+4+32+4+48 = 89 bytes, inside the 245-byte limit of
		// PKCS#1 v1.5 padding under a 2048-bit key.
		byte[] encryptedPkPayload = pkCipher.doFinal(pkPayload.toBytes());

		// Sends the encrypted package together with this side's handshake hash, already encrypted
		// with the new session cipher.
		sendSecurityProviderInitialized(keyMaterialSize, session, encryptedPkPayload, hash.encryptedLocalHandshakeHash);
	}

	void sendSecurityProviderInitialized(KeyMaterialSize keyMaterialSize, Session session, byte[] encryptedPk,
			byte[] encryptedHandshakeHash) throws Exception {
		IMessage msg = null;
		// The key size picks the message type, and the session's protobuf flag picks the wire
		// form, giving one of four messages.
		if (keyMaterialSize == KeyMaterialSize._128Bit) {
			if (session.isUsingProtoMoverHeaders()) {
				SecurityProviderInitialized.Builder secInitMessage = SecurityProviderInitialized.newBuilder();
				secInitMessage.setSymmetricEncryptedHandshakeHash(ByteString.copyFrom(encryptedHandshakeHash));
				secInitMessage.setPublicKeyEncryptedPackage(ByteString.copyFrom(encryptedPk));
				msg = ProtoFactory.WrapMessage(secInitMessage.build());
			} else {
				msg = new SecurityProviderInitializedMessage(encryptedPk, encryptedHandshakeHash);
			}
		} else {
			if (session.isUsingProtoMoverHeaders()) {
				SecurityProviderInitialized256.Builder secInitMessage = SecurityProviderInitialized256.newBuilder();
				secInitMessage.setSymmetricEncryptedHandshakeHash(ByteString.copyFrom(encryptedHandshakeHash));
				secInitMessage.setPublicKeyEncryptedPackage(ByteString.copyFrom(encryptedPk));
				msg = ProtoFactory.WrapMessage(secInitMessage.build());
			} else {
				msg = new SecurityProviderInitialized256Message(encryptedPk, encryptedHandshakeHash);
			}
		}
		session.sendMessage(msg);
	}

	/**
	 * Initialize cipher pair with the session.
	 */
	private static HandshakeHash initSymmetricCipherPair(
			KeyMaterialSize keyMaterialSize,
			Session session,
			SymmetricAlgorithm algorithm,
			byte[] premasterSecret,
			byte[] serverRandom,
			byte[] clientRandom,
			boolean client)
					throws Exception
	{
		// masterSecret = HmacSHA384(premasterSecret, "master secret" || serverRandom ||
		// clientRandom), which is 48 bytes; both sides compute it from the same three inputs, so
		// they get the same keys.
		byte[] masterSecret = prf(premasterSecret, getLabelBytes("master secret"), serverRandom, clientRandom);
		KeyMaterials keyMaterials = getKeyMaterials(keyMaterialSize, masterSecret, serverRandom, clientRandom);

		Cipher encryptCipher = Cipher.getInstance(algorithm.transformation());
		Cipher decryptCipher = Cipher.getInstance(algorithm.transformation());

		byte[] localMacSecret;
		byte[] remoteMacSecret;
		byte[] encKey;
		byte[] encIv;
		byte[] decKey;
		byte[] decIv;

		// The client flag swaps direction. For example the side that ran initializeExchange
		// encrypts with the client-write key and decrypts with the server-write key, and
		// finalizeExchange uses the reverse, so each side decrypts what the other encrypts.
		if (client) {
			localMacSecret = keyMaterials.getClientWriteMacSecret();
			remoteMacSecret = keyMaterials.getServerWriteMacSecret();
			encKey = keyMaterials.getClientWriteKey();
			encIv = getIv(keyMaterials.getClientWriteIV(), algorithm);
			decKey = keyMaterials.getServerWriteKey();
			decIv = getIv(keyMaterials.getServerWriteIV(), algorithm);
		} else {
			localMacSecret = keyMaterials.getServerWriteMacSecret();
			remoteMacSecret = keyMaterials.getClientWriteMacSecret();
			encKey = keyMaterials.getServerWriteKey();
			encIv = getIv(keyMaterials.getServerWriteIV(), algorithm);
			decKey = keyMaterials.getClientWriteKey();
			decIv = getIv(keyMaterials.getClientWriteIV(), algorithm);
		}

		try {
			int maxKeyLen = Cipher.getMaxAllowedKeyLength("AES");
			int requestedKeyLen = keyMaterialSize == KeyMaterialSize._128Bit ? 128 : 256;

			// Refuses 256-bit material where the local policy caps AES below 256, instead of
			// letting init fail; handleException logs the GeneralSecurityException as a likely
			// invalid public key.
			if (requestedKeyLen > maxKeyLen) {
				log.error("SP:: initSymmetricCipherPair: could not init ciphers. The requested key length ("
						+ requestedKeyLen + ") is greater than the maximum key length this machine allows (" +
						maxKeyLen + ")");
				throw new GeneralSecurityException("Invalid key length");
			}
			encryptCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encKey, algorithm.algorithmName()),
					new IvParameterSpec(encIv));
			decryptCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(decKey, algorithm.algorithmName()),
					new IvParameterSpec(decIv));

			CipherPair symmetricCipherPair =
					new CipherPair(encryptCipher, decryptCipher, keyMaterialSize == KeyMaterialSize._128Bit ?
							128 : 256);
			// Installed before the hashes are computed, because the local hash is encrypted with
			// this very pair and encrypt and decrypt on the session depend on it from now on.
			session.setSessionCipherPair(symmetricCipherPair);

			// The local MAC secret goes into the client-write slot and the remote one into the
			// server-write slot on both sides, so their meaning depends on which side is running.
			session.setClientWriteMacSecret(localMacSecret);
			session.setServerWriteMacSecret(remoteMacSecret);
			// The local hash uses the local MAC secret over both randoms. The other side's remote
			// hash uses the same secret, so the values are equal only when both sides derived the
			// same key material.
			byte[] localHandshakeHash =
					prf(localMacSecret, serverRandom, clientRandom);
			byte[] encryptedHandshakeHash =
					symmetricCipherPair.encrypt(localHandshakeHash);
			byte[] remoteHandshakeHash =
					prf(remoteMacSecret, serverRandom, clientRandom);

			return new HandshakeHash(localHandshakeHash, encryptedHandshakeHash, remoteHandshakeHash);
		} catch (Exception e) {
			// The stack trace is printed, then the same exception is rethrown for the caller's
			// handleException.
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Initialize cipher pair with the session to exchange message headers
	 */
	private static void initHeaderSymmetricCipherPair(
			KeyMaterialSize keyMaterialSize,
			Session session,
			byte[] premasterSecret,
			byte[] serverRandom,
			byte[] clientRandom,
			boolean client)
					throws Exception
	{
		// use our own algorithm for headers -- no padding and no fancy block
		// spanning
		SymmetricAlgorithm algorithm = com.renrilin.crypto.SymmetricAlgorithm.AES_NOPAD;

		// Repeats the master-secret and key-material derivation used for the body pair, so the
		// header pair has the same keys and IVs but the unpadded AES transformation.
		byte[] masterSecret = prf(premasterSecret, getLabelBytes("master secret"), serverRandom, clientRandom);
		KeyMaterials keyMaterials = getKeyMaterials(keyMaterialSize, masterSecret, serverRandom, clientRandom);

		Cipher encryptCipher = Cipher.getInstance(algorithm.transformation());
		Cipher decryptCipher = Cipher.getInstance(algorithm.transformation());

		byte[] encKey;
		byte[] encIv;
		byte[] decKey;
		byte[] decIv;

		if (client) {
			encKey = keyMaterials.getClientWriteKey();
			encIv = getIv(keyMaterials.getClientWriteIV(), algorithm);
			decKey = keyMaterials.getServerWriteKey();
			decIv = getIv(keyMaterials.getServerWriteIV(), algorithm);
		} else {
			encKey = keyMaterials.getServerWriteKey();
			encIv = getIv(keyMaterials.getServerWriteIV(), algorithm);
			decKey = keyMaterials.getClientWriteKey();
			decIv = getIv(keyMaterials.getClientWriteIV(), algorithm);
		}

		encryptCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encKey, algorithm.algorithmName()),
				new IvParameterSpec(encIv));
		decryptCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(decKey, algorithm.algorithmName()),
				new IvParameterSpec(decIv));
		CipherPair symmetricCipherPair =
				new CipherPair(encryptCipher, decryptCipher, (keyMaterialSize == KeyMaterialSize._128Bit) ?
						128 : 256);
		// Stored separately from the body pair, with no handshake hash of its own; only the body
		// pair's hash exchange checks these keys.
		session.setHeaderCipherPair(symmetricCipherPair);
	}

	/**
	 * Gets an IV of the algorithm's IV length from ivBytes.
	 */
	private static byte[] getIv(byte[] ivBytes, SymmetricAlgorithm alg) {
		// The 16-byte IV slices from KeyMaterials are returned unchanged when the algorithm wants
		// exactly that length; otherwise a copy of length ivParamLen is made.
		int ivParamLen = alg.ivParamLen();
		int bytesLen = ivBytes.length;
		if (bytesLen == ivParamLen) {
			// use as is
			return ivBytes;
		} else {
			return Arrays1_6.copyOf(ivBytes, ivParamLen);
		}
	}

	/**
	 * Decrypts the peer's public-key-encrypted package with our private key, sets up the session and header
	 * ciphers, verifies the peer's handshake hash and replies with our own encrypted handshake hash.
	 */
	private void finalizeExchange(
			KeyMaterialSize keyMaterialSize,
			Session session,
			byte[] publicKeyEncryptedPackage,
			byte[] clientEncHandshakeHash)
	{
		// Runs on the local side. The server random comes from this side's own stored state, and
		// the client random and premaster secret come from the peer's RSA-encrypted package.
		try {
			byte[] serverRandom = getHandshakeState(session).serverRandom;
			if (serverRandom == null) {
				throw new Exception("Missing server random");
			}
			// decrypt the client random and premaster secret with our private key
			final byte[] plain = decryptWithPrivateKey(publicKeyEncryptedPackage);
			PublicKeyPackage pkPackage = new PublicKeyPackage(plain);
			if (log.isDebugEnabled()) {
				log.debug("SP:: KeyMaterialSize:" + keyMaterialSize.toString());
			}
			// The body cipher uses this provider's configured symmetricAlgorithm; the false flag
			// makes this side send with the server-write key and receive with the client-write
			// key.
			HandshakeHash hash = initSymmetricCipherPair(keyMaterialSize, session, symmetricAlgorithm,
					pkPackage.premasterSecret, serverRandom, pkPackage.clientRandom, false);

			initHeaderSymmetricCipherPair(keyMaterialSize, session, pkPackage.premasterSecret,
					serverRandom, pkPackage.clientRandom, false);

			// Verifies the client encrypted handshake hash
			byte[] remoteHandshakeHash = decrypt(session, clientEncHandshakeHash);
			// Only after the peer's hash checks out is the Finished message sent and the session
			// marked secured; a mismatch throws and closes the session.
			if (ByteArray.equals(remoteHandshakeHash, hash.remoteHandshakeHash)) {
				// return our encrypted handshake hash to complete the handshake
				sendSecurityProviderFinished(session, hash.encryptedLocalHandshakeHash);
				// Runs after the Finished message has been handed to the session, so the peer is
				// sent its last handshake message before this side reports ready.
				notifySessionSecured(session);
			} else {
				throw new Exception("Hmac hashes DO NOT match!");
			}
		} catch (Exception e) {
			handleException(session, e, "finalizeExchange");
		}
	}

	private void sendSecurityProviderFinished(Session session, byte[] encryptedLocalHandshakeHash)
			throws Exception {
		IMessage msg = null;
		if (session.isUsingProtoMoverHeaders()) {
			// Carries the local hash that initSymmetricCipherPair already encrypted; the peer
			// decrypts and compares it in handleServerProviderFinished.
			SecurityProviderFinished.Builder secFinished = SecurityProviderFinished.newBuilder();
			secFinished.setSymmetricEncryptedHandshakeHash(ByteString.copyFrom(encryptedLocalHandshakeHash));
			msg = ProtoFactory.WrapMessage(secFinished.build());
		} else {
			msg = new SecurityProviderFinishedMessage(encryptedLocalHandshakeHash);
		}
		session.sendMessage(msg);
	}

	/**
	 * Every path ends by closing the session, whatever the exception. MessageException and
	 * GeneralSecurityException are logged without a stack trace; all other errors are wrapped in a
	 * DebugException so the trace is logged.
	 */
	private static void handleException(Session session, Exception e, String msg) {
		if (e instanceof MessageException) {
			log.warn("SP:: MessageException: " + msg + ", closing session=" + session + ", " + e);
		} else {
			if (e instanceof GeneralSecurityException) {
				log.warn("SP:: GeneralSecurityException: " + msg
						+ ", remote client likely has an invalid PbK. Closing session. " + session + ", " + e);
			} else {
				DebugException debugException =
						new DebugException("SP:: Exception: " + msg + ", closing session=" + session + ", " + e, e);
				log.warn(debugException.getMessage(), debugException);
			}
		}
		session.close();
	}

	/**
	 * Notifies the session's listener that the session is secured.
	 */
	private void notifySessionSecured(Session session) {
		// Does nothing while no body cipher pair is set, so the listener is only told once keys
		// exist.
		if (session.getSessionCipherPair() != null) {
			HandshakeState handshakeState = getHandshakeState(session);
			// If the state was already cleared, getHandshakeState makes a new one here and the
			// reported duration is close to zero.
			long duration = System.currentTimeMillis() - handshakeState.timestamp;
			// The state is cleared before the listener is called, so the randoms and expected hash
			// are not kept in the session after the handshake.
			clearHandshakeState(session);
			log.info("SP:: Session secured in " + duration + "ms. " + session);
			session.getSessionListener().sessionReady(session);
		}
	}

	/**
	 * Get's random bytes of num length using the secure random generator
	 */
	private byte[] getRandomBytes(int num) {
		byte[] bytes = new byte[num];
		// Draws from the one SecureRandom that all sessions share.
		secureRandom.nextBytes(bytes);
		return bytes;
	}

	private byte[] getRandomBytes(int num, byte[] seed) {
		byte[] bytes = new byte[num];
		// SecureRandom.setSeed adds the seed to the generator's existing state rather than
		// replacing it; here the client random is mixed in before the premaster secret is drawn.
		secureRandom.setSeed(seed);
		secureRandom.nextBytes(bytes);
		return bytes;
	}

	private static byte[] getLabelBytes(String label) throws UnsupportedEncodingException {
		// Labels are hashed as ASCII bytes, so both sides feed identical bytes into the HMAC.
		return label.getBytes("US-ASCII");
	}

	/**
	 * Derives the key materials from the master secret and both randoms.
	 */
	private static KeyMaterials getKeyMaterials(KeyMaterialSize keyMaterialSize, byte[] masterSecret,
			byte[] serverRandom, byte[] clientRandom) throws Exception {
		// calculates the key material(clientWriteMacKey, serverWriteMacKey, clientWriteKey, serverWriteKey)
		// using the pseudorandom function(mastersecret)
		ByteArray seed = new ByteArray(getLabelBytes("key expansion"), serverRandom, clientRandom);
		// a1 = HMAC(master, seed) serves only to chain; each later block is HMAC(master, previous
		// || seed). The three 48-byte blocks a2, a3 and a4 give 144 bytes, more than the 128 that
		// KeyMaterials requires.
		byte[] a1 = prf(masterSecret, seed.array());
		byte[] a2 = prf(masterSecret, a1, seed.array());
		byte[] a3 = prf(masterSecret, a2, seed.array());
		byte[] a4 = prf(masterSecret, a3, seed.array());

		return new KeyMaterials(keyMaterialSize, a2, a3, a4);
	}

	/**
	 * @param secret the key to use
	 * @param seed apply in order
	 */
	private static byte[] prf(byte[] secret, byte[]... seed) throws Exception {
		// A new Mac per call keeps concurrent sessions from sharing state. The seed parts are fed
		// in order, so the result is the HMAC of their concatenation, 48 bytes for HmacSHA384.
		Mac mac = Mac.getInstance(Algorithms.HMAC_ALGORITM);
		mac.init(new SecretKeySpec(secret, Algorithms.HMAC_ALGORITM));
		for (int i = 0; i < seed.length; i++) {
			byte[] seedPart = seed[i];
			mac.update(seedPart);
		}
		return mac.doFinal();
	}

	/**
	 * The flag is set before the step's work runs, so a step that fails partway still counts as
	 * done and a retry of the same message closes the session.
	 */
	private void validateStep(Session session, HandshakeStep step) throws Exception {
		HandshakeState handshakeState = getHandshakeState(session);
		boolean stepExecuted = handshakeState.step[step.ordinal()];
		if (stepExecuted) {
			throw new Exception("Step already executed! step=" + step);
		}
		handshakeState.step[step.ordinal()] = true;
	}

	// -----------------------------------------------------------------------------------------------

	public static interface Algorithms {
		/**
		 * RSA key-pair algorithm, the size meant for those keys, the RSA cipher transformation,
		 * and the HMAC used by prf.
		 */
		public static final String PUBLIC_KEY_ALGORITHM = "RSA";
		public static final int KEY_SIZE = 2048;
		public static final String PUBLIC_KEY_CIPHER_ALGORITHM = PUBLIC_KEY_ALGORITHM + "/ECB/PKCS1Padding";
		public static final String HMAC_ALGORITM = "HmacSHA384";
	}

	// -----------------------------------------------------------------------------------------------

	/**
	 * Holds client/server/write material for a handshake.
	 */
	private static final class KeyMaterials extends ByteArray {
		private static final long serialVersionUID = 6412536658636435963L;
		private static final int MATLEN = 16;

		private KeyMaterialSize keyMaterialSize;

		public KeyMaterials(KeyMaterialSize keyMaterialSize, byte[]... otherArrays) {
			super(otherArrays);
			this.keyMaterialSize = keyMaterialSize;
			// The 256-bit layout reads up to byte 128, so at least MATLEN * 8 bytes must be
			// present; getKeyMaterials supplies 144.
			assert length() >= MATLEN * 8;
		}

		public byte[] getClientWriteMacSecret() {
			return subArray(0 * MATLEN, MATLEN);
		}

		public byte[] getServerWriteMacSecret() {
			return subArray(1 * MATLEN, MATLEN);
		}

		public byte[] getClientWriteKey() {
			if (keyMaterialSize == KeyMaterialSize._128Bit) {
				return subArray(2 * MATLEN, MATLEN);
			} else {
				return subArray(2 * MATLEN, MATLEN * 2);
			}
		}

		public byte[] getServerWriteKey() {
			if (keyMaterialSize == KeyMaterialSize._128Bit) {
				return subArray(3 * MATLEN, MATLEN);
			} else {
				return subArray(4 * MATLEN, MATLEN * 2);
			}
		}

		public byte[] getClientWriteIV() {
			if (keyMaterialSize == KeyMaterialSize._128Bit) {
				return subArray(4 * MATLEN, MATLEN);
			} else {
				return subArray(6 * MATLEN, MATLEN);
			}
		}

		public byte[] getServerWriteIV() {
			if (keyMaterialSize == KeyMaterialSize._128Bit) {
				return subArray(5 * MATLEN, MATLEN);
			} else {
				return subArray(7 * MATLEN, MATLEN);
			}
		}
	}

	// -----------------------------------------------------------------------------------------------

	/**
	 * Holds premaster secret information.
	 */
	private static final class PublicKeyPackage {
		/**
		 * Wire format: one algorithm-id byte, then for each of clientRandom and premasterSecret a
		 * 4-byte big-endian length followed by its bytes.
		 */
		final SymmetricAlgorithm algorithm;
		final byte[] clientRandom;
		final byte[] premasterSecret;

		public PublicKeyPackage(SymmetricAlgorithm algorithm, byte[] clientRandom, byte[] premasterSecret) {
			this.algorithm = algorithm;
			this.clientRandom = clientRandom;
			this.premasterSecret = premasterSecret;
		}

		public PublicKeyPackage(byte[] bytes) {
			ByteBuffer buf = ByteBuffer.wrap(bytes);

			byte algorithmId = buf.get();
			this.algorithm = SymmetricAlgorithm.fromId(algorithmId);

			int srLen = buf.getInt();
			// Negative or oversized lengths are rejected before allocation, so a corrupt package
			// cannot ask for a huge array; a buffer too short for a length field throws
			// BufferUnderflowException.
			if (srLen < 0 || srLen > buf.remaining()) {
				throw new IllegalArgumentException("Invalid client random length=" + srLen);
			}
			clientRandom = new byte[srLen];
			buf.get(clientRandom);

			int prLen = buf.getInt();
			if (prLen < 0 || prLen > buf.remaining()) {
				throw new IllegalArgumentException("Invalid premaster secret length=" + prLen);
			}
			premasterSecret = new byte[prLen];
			buf.get(premasterSecret);
		}

		public byte[] toBytes() {
			int srLen = clientRandom.length;
			int prLen = premasterSecret.length;
			// 1 id byte plus two 4-byte length prefixes plus both arrays; for 32 and 48 bytes that
			// is 89.
			ByteBuffer buf = ByteBuffer.allocate(1 + 4 + srLen + 4 + prLen);

			buf.put(algorithm.id());

			buf.putInt(srLen).put(clientRandom);
			buf.putInt(prLen).put(premasterSecret);

			return buf.array();
		}
	}

	/**
	 * The plain local hash is kept only for toString; the callers use the encrypted local hash,
	 * which they send, and the remote hash, which they compare.
	 */
	private static final class HandshakeHash {
		final byte[] localHandshakeHash;
		final byte[] encryptedLocalHandshakeHash;
		final byte[] remoteHandshakeHash;

		public HandshakeHash(byte[] handshakeHash, byte[] encryptedLocalHandshakeHash, byte[] remoteHandshakeHash) {
			this.localHandshakeHash = handshakeHash;
			this.encryptedLocalHandshakeHash = encryptedLocalHandshakeHash;
			this.remoteHandshakeHash = remoteHandshakeHash;
		}

		@Override
		public String toString() {
			return "HandshakeHash [localHandshakeHash=" + ByteArray.asHex(localHandshakeHash)
					+ ", encryptedLocalHandshakeHash=" + ByteArray.asHex(encryptedLocalHandshakeHash)
					+ ", remoteHandshakeHash=" + ByteArray.asHex(remoteHandshakeHash) + "]";
		}
	}

	/**
	 * Holds temporary state used during the handshake process.
	 */
	private static final class HandshakeState {
		/**
		 * Set when the state is created; notifySessionSecured reports the time since then.
		 */
		final long timestamp = System.currentTimeMillis();
		byte[] serverRandom;
		byte[] handshakeHash;
		SymmetricAlgorithm algorithm;
		/**
		 * Sized from the enum, so adding or reordering HandshakeStep constants keeps the indexes
		 * in range.
		 */
		boolean[] step = new boolean[HandshakeStep.values().length];
	}

	/**
	 * Handles the legacy form of each handshake message. The handshake itself only finishes on the
	 * protobuf path; a legacy public-key response or finished message closes the session.
	 */
	public class LegacyMessageReceiver {
		private SecurityProvider securityProvider;

		LegacyMessageReceiver(SecurityProvider securityProvider) {
			this.securityProvider = securityProvider;
		}

		// this is only active on the remote client (not the client creating the session)
		public void receiveMessage(SecurityProviderReadyMessage message) {
			// A legacy ready message does not start the exchange; the reply switches the peer to
			// protobuf, and the peer then sends a protobuf ready that ProtoMessageReceiver
			// handles.
			securityProvider.sendMessageSerializationScheme(message.getSession());
		}

		// only active on the local client
		public void receiveMessage(PublicKeyRequestMessage message) {
			securityProvider.handlePublicKeyRequest(message.getSession());
		}

		public void receiveMessage(PublicKeyResponseMessage message) {
			String msg = "Using legacy handshake while acting as a remote peer (client), should be talking protos only";
			// Wrapped in a MessageException so handleException logs a short warning without a
			// stack trace before closing the session.
			handleException(message.getSession(), new MessageException(msg), "initializingExchange w/ PbK");
		}

		public void receiveMessage(SecurityProviderInitializedMessage message) {
			securityProvider.handleSecurityProviderInitialized128(message.getSession(),
					message.getPublicKeyEncryptedPackage(), message.getSymetricEncryptedHandshakeHash());
		}

		public void receiveMessage(SecurityProviderInitialized256Message message) {
			securityProvider.handleSecurityProviderInitialized256(message.getSession(),
					message.getPublicKeyEncryptedPackage(), message.getSymetricEncryptedHandshakeHash());
		}

		public void receiveMessage(SecurityProviderRequest128Message message) {
			securityProvider.handleSecurityProvider128Request(message.getSession());
		}

		public void receiveMessage(SecurityProviderFinishedMessage message) {
			String msg = "Using legacy handshake while acting as a remote peer (client), should be talking protos only";
			handleException(message.getSession(), new MessageException(msg), "completingExchange");
		}
	}

	/**
	 * Turns protobuf handshake messages into calls on the provider, copying ByteString fields to
	 * byte arrays.
	 */
	public class ProtoMessageReceiver {
		private SecurityProvider securityProvider;

		ProtoMessageReceiver(SecurityProvider securityProvider) {
			this.securityProvider = securityProvider;
		}

		// socket listener for remote client, not for client instantiating session
		public void receiveMessage(ProtoWrapper protoMessage, SecurityProviderReady securityProviderReadyMessage) {
			Session session = protoMessage.getSession();

			// allow proto peers to request the public key
			session.put(SESSION_PUBLIC_KEY_REQUEST_ALLOWED, Boolean.TRUE);
			session.setUsingProtoMoverHeaders(true);

			try {
				byte remoteProtocolVersion = (byte) securityProviderReadyMessage.getProtocolVersion();
				SymmetricAlgorithmID algorithmId = securityProviderReadyMessage.getAlgorithmId();
				// Resolved here only for the debug log; handleSecurityProviderReady resolves the
				// same id again.
				SymmetricAlgorithm algorithm = SymmetricAlgorithm.fromId((byte) algorithmId.getNumber());
				if (log.isDebugEnabled()) {
					log.debug("SP:: Ready message received. " + algorithm + ", " + session);
				}
				byte[] serverRandom = securityProviderReadyMessage.getServerRandom().toByteArray();
				securityProvider.handleSecurityProviderReady(session, remoteProtocolVersion,
						(byte) algorithmId.getNumber(), serverRandom);
			} catch (Exception e) {
				handleException(session, e, "initializingExchange");
			}
		}

		// this is only active on the local client
		public void receiveMessage(ProtoWrapper protoMessage, PublicKeyRequest publicKeyRequest) {
			// The protobuf and legacy key requests end in the same handler, which sends the reply
			// in whichever form the session's flag picks.
			securityProvider.handlePublicKeyRequest(protoMessage.getSession());
		}

		public void receiveMessage(ProtoWrapper protoMessage, PublicKeyResponse pkResponse) {
			Session session = protoMessage.getSession();
			byte[] publicKeyBytes = pkResponse.getPublicKey().toByteArray();
			// Parsing and validation of the key bytes happen in handlePublicKeyResponse.
			securityProvider.handlePublicKeyResponse(session, publicKeyBytes);
		}

		public void receiveMessage(ProtoWrapper protoMessage, SecurityProviderInitialized secInitMessage) {
			securityProvider.handleSecurityProviderInitialized128(protoMessage.getSession(), secInitMessage
					.getPublicKeyEncryptedPackage().toByteArray(), secInitMessage.getSymmetricEncryptedHandshakeHash()
					.toByteArray());
		}

		public void receiveMessage(ProtoWrapper protoMessage, SecurityProviderInitialized256 secInitMessage) {
			securityProvider.handleSecurityProviderInitialized256(protoMessage.getSession(), secInitMessage
					.getPublicKeyEncryptedPackage().toByteArray(), secInitMessage.getSymmetricEncryptedHandshakeHash()
					.toByteArray());
		}

		// this method finalizes the handshake, it is only invoked on the remote client (not the client creating the
		// session)
		public void receiveMessage(ProtoWrapper protoMessage, SecurityProviderFinished secFinished) {
			Session session = protoMessage.getSession();
			// The encrypted hash is passed through unchanged; handleServerProviderFinished
			// decrypts and compares it.
			securityProvider.handleServerProviderFinished(session, secFinished
					.getSymmetricEncryptedHandshakeHash().toByteArray());
		}

		public void receiveMessage(ProtoWrapper protoMessage, SecurityProviderRequest128 secRequest128) {
			// Same handler as the legacy form; the retry message carries no fields.
			securityProvider.handleSecurityProvider128Request(protoMessage.getSession());
		}

		// used for serialization negotiation, this should be handled before anything else
		public void receiveMessage(ProtoWrapper protoMessage, MessageSerializationScheme requestedScheme) {
			// Received on the local side in answer to its first ready message; it closes the
			// session for any scheme other than PROTO_1_0.
			Session session = protoMessage.getSession();
			if (requestedScheme.getScheme() != SerializationScheme.PROTO_1_0) {
				// only PROTO_1_0 is supported
				session.close();
				return;
			}
			// now all messages sent over this session go over proto
			session.setUsingProtoMoverHeaders(true);
			// initialize handshake by sending ready signal to client
			securityProvider.sendSecurityProviderReady(session);
		}
	}
}
