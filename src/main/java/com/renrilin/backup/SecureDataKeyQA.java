package com.renrilin.backup;

import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.StringHasher;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Base64;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Utf8;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * 
 * This class is used to wrap a private encryption security key with a secret.  The object
 * contains the encoded private encryption security key and a hash
 * of the secret to be used as verification.  The separate parts are separated by the pipe symbol (ASCII
 * 0x7C).
 *      
 */
public class SecureDataKeyQA extends ByteArray implements Serializable {
    
	private static final long serialVersionUID = 4510152428104492874L;
	
	private static final Logger log = LoggerFactory.getLogger(SecureDataKeyQA.class);
	private static final String DELIMITER = "|";
	private static final Base64 encoder = new Base64();
	public static final int VERSION = 1;
    public static final int QUESTION_MAX_LENGTH = 128;

	/**
	 * The individual parts of the key.
	 */
	private enum Part {
		VERSION, DATA_KEY, ANSWER_HASH, QUESTION;
		
		public int index() {
			return ordinal();
		}
	}
	private static final int NUM_OF_PARTS = Part.values().length;

	public SecureDataKeyQA(byte[] keyBytes) {
		super(keyBytes);
	}
	
	public SecureDataKeyQA(String encoded) {
		super(encoded);
	}
	
	/**
     * Wrap a private encryption security key with a secret.  The object returned 
     * by this method contains the encoded private encryption 
     * security key and a hash of the secret to be used as verification.  The 
     * separate parts are separated by the pipe symbol (ASCII 0x7C).
     * 
     * @param privateKey 
     * @param question
     * @param answer
     */
    public static SecureDataKeyQA create(DataKey privateKey, String question, String answer) {
        assert (privateKey != null);
        if (!LangUtils.hasValue(question)) {
            throw new IllegalArgumentException("'question' must have a value");
        }
        if (question.length() > QUESTION_MAX_LENGTH) {
        	throw new IllegalArgumentException(String.format("'question' length cannot exceed %s characters", QUESTION_MAX_LENGTH));
        }
        String processedAnswer = processAnswer(answer);
        if (!LangUtils.hasValue(processedAnswer)) {
            throw new IllegalArgumentException("'answer' must have a value");
        }
        
        try {
        	String encodedVersion = encoder.encodeWithoutNewlines(ByteBuffer.allocate(4).putInt(VERSION).array());
        	String encryptedKeyEncoded = buildKey(privateKey, processedAnswer);
            String answerHashEncoded = buildHash(processedAnswer);
            String questionEncoded = encoder.encodeWithoutNewlines(Utf8.getBytes(question));
            
            Collection<String> parts = Arrays.asList(encodedVersion, encryptedKeyEncoded, answerHashEncoded, questionEncoded);
            String secureDataKey = LangUtils.join(parts, DELIMITER);
            
            return new SecureDataKeyQA(secureDataKey);
        } catch (Exception e) {
            throw new DebugRuntimeException("Unable to generate private encryption security key", e);
        }
    }    
    
    /**
     * Removes whitespace and punctuation from the answer and converts alphabetic characters to lowercase
     * @param answer 
     * @return Processed question answer
     */
    public static String processAnswer(String answer) {
    	if (answer == null) {
    		return null;
    	}
    	else {
    		return answer.replaceAll("[\\s\\p{Punct}]", "").toLowerCase(Locale.ENGLISH);
    	}
    }
    
    /**
     * Extract the data key from this secure data key object.  The given secret is hashed and only 
     * if it matches the stored secret hash is the data key value revealed.
     * @param answer 
     */
    public DataKey getDataKey(String answer) {
    	if (!LangUtils.hasValue(answer)) {
    		return null;
    	}
    	
        // Ensure processed answer is used for calculation and comparison
    	String processedAnswer = processAnswer(answer);
        
        List<String> parts = parseKeyParts();

        byte[] encryptedDataKey = encoder.decode(parts.get(Part.DATA_KEY.index()));
        String answerHash = Utf8.newString(encoder.decode(parts.get(Part.ANSWER_HASH.index())));
        
        return getDataKey(processedAnswer, answerHash, encryptedDataKey);
    
    }

    private DataKey getDataKey(String key, String hash, byte[] encryptedDataKey) {
        try {
            if (!verifyHash(key, hash)) {
                return null;
            }
            
            // Decrypt data encryption key
            Blowfish448 decrypter = new Blowfish448(Utf8.getBytes(key), 448);
            byte[] keyBytes = decrypter.decrypt(encryptedDataKey);
            return new DataKey(keyBytes);
        } catch (Exception e) {
            throw new DebugRuntimeException("Unable to decrypt private security key: " + e.getMessage(), e);
        }
    }
    
    public String getAnswerHash() {
    	List<String> parts = parseKeyParts();
        return Utf8.newString(encoder.decode(parts.get(Part.ANSWER_HASH.index())));
    }
    
    public String getQuestion() {
    	List<String> parts = parseKeyParts();
        byte[] decoded = encoder.decode(parts.get(Part.QUESTION.index()));
        return Utf8.newString(decoded);
    }

	private List<String> parseKeyParts() {
		String partsString = Utf8.newString(array());
        List<String> parts = Arrays.asList(LangUtils.split(partsString, DELIMITER));
        
        if (parts.size() != NUM_OF_PARTS) {
            throw new RuntimeException("Invalid number of tokens, expected: " + NUM_OF_PARTS + ", actual: " + parts.size());
        }
        
        byte[] versionBytes = encoder.decode(parts.get(Part.VERSION.index()));
        ByteBuffer versionByte = ByteBuffer.wrap(versionBytes);
        int version = versionByte.getInt();
        if (version != VERSION) {
        	throw new RuntimeException("Invalid security key, incorrect version: " + version + ", expecting: " + VERSION);
        }
        
        return parts;
	}
    
    private boolean verifyHash(String key, String correctHashSalt) {
        boolean verified = false;

        byte[] salt = StringHasher.C42.getSalt(correctHashSalt);
        String hash = StringHasher.C42.hash(key, salt);
        
        if (correctHashSalt.equals(hash)) {
            verified = true;
        }
        return verified;
    }

    private static String buildKey(DataKey dataKey, String encryptionKey) throws CryptoException {
        byte[] bytes = dataKey.array();
        
        // Ensure 56 bytes (448 bit)
        if (bytes.length < 56) {
            byte[] newKey = new byte[56];
            System.arraycopy(bytes, 0, newKey, 0, bytes.length);
            log.info("Extend key to 56 bytes (448 bit)");
            bytes = newKey;
        }
        
        Blowfish448 encrypter = new Blowfish448(Utf8.getBytes(encryptionKey), 448);
        byte[] keyBytes = encrypter.encrypt(bytes);
        return encoder.encodeWithoutNewlines(keyBytes);
    }

    private static String buildHash(String secret) {
        String hash = StringHasher.C42.hash(secret);
        byte[] hashBytes = Utf8.getBytes(hash);
        return encoder.encodeWithoutNewlines(hashBytes);
    }

    public int getVersion() {
    	return VERSION;
    }

    /**
     * This string is appropriate to use as a property value.
     */
	public String toProperty() {
		return Utf8.newString(array());
	}

	public static SecureDataKeyQA fromProperty(String property) {
		return new SecureDataKeyQA(property);
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        if (length() > 0) {
            buffer.append("checksum=").append(getChecksum().asHex());
            buffer.append(", size=").append((length() * 8)); // print out bits
        } else {
            buffer.append("EMPTY");
        }
        buffer.append(" ]");
        return buffer.toString();
	}
	
	
}
