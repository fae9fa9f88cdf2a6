package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupId;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.twmacinta.util.MD5;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * A helper class to abstract the application of the correct hashing strategy. Observes the version
 * of the hashing process that's targeted on a per-backup-set basis and has the ability to augment
 * a checksum value with encryption information as necessary.
 */
public class HashStrategyHandler {
    
    public static final int HASH_STRATEGY_V1 = 1;
    public static final int HASH_STRATEGY_V2 = 2;

    /**
     * Plain HashMap; every access goes through synchronized static methods. Backup ids not in the
     * map use V1.
     */
    private static Map<BackupId, Integer> sourceGuidToHashStrategyVersion = new HashMap<BackupId, Integer>();

    /**
     * Hash block data for backupId using a hash strategy corresponding to backupId for ciphers.
     */
    public static MD5Value getSourceBlockChecksum(ByteBuffer blockData, MD5 md5, BackupCiphers ciphers, BackupId backupId)
        throws CryptoException {
        
        md5.init();
        // Only the bytes from position to limit are hashed, and the buffer's position is not
        // moved.
        md5.update(blockData.array(), blockData.position(), blockData.remaining());
        MD5Value initialValue = new MD5Value(md5.getValue());
        return getHashByStrategy(initialValue, ciphers, backupId);
    }

    /**
     * Hash block data for backupId using a hash strategy corresponding to backupId for ciphers.
     */
    public static MD5Value getSourceBlockChecksum(MD5 md5, byte[] data, int offset, int length, BackupCiphers ciphers, BackupId backupId)
        throws CryptoException {
        
        md5.init();
        md5.update(data, offset, length);
        MD5Value initialValue = new MD5Value(md5.getValue());
        return getHashByStrategy(initialValue, ciphers, backupId);
    }

    /**
     * Use a hash strategy corresponding to backupId for rollingDigest and ciphers.
     */
    public static MD5Value getSourceFileChecksum(byte[] rollingDigest, BackupCiphers ciphers, BackupId backupId) throws CryptoException {
        MD5Value initialValue = new MD5Value(rollingDigest);
        return getHashByStrategy(initialValue, ciphers, backupId);
    }

    /**
     * V1 returns the plain MD5. V2 encrypts that MD5 and hashes the ciphertext, so the same data
     * gives a different V2 checksum under a different key.
     */
    private static MD5Value getHashByStrategy(MD5Value initialValue, BackupCiphers ciphers, BackupId backupId) throws CryptoException {
        if (getHashStrategyVersionForBackupId(backupId) == HASH_STRATEGY_V2) {
            return encryptAndRehash(initialValue.array(), ciphers);
        } else {
            return initialValue;
        }
    }

    /**
     * Encrypt the checksum data and rehash.
     */
    private static MD5Value encryptAndRehash(byte[] originalChecksumData, BackupCiphers ciphers) throws CryptoException {
        
        ICipherPair cipherPair = getCipherPair(ciphers);
        // The cipher pair reports the output size, so the buffer fits the encrypted 16-byte digest
        // including any padding.
        int outputSize = cipherPair.getEncryptOutputSize(originalChecksumData.length);
        ByteBuffer encryptBuffer = ByteBuffer.allocate(outputSize);
        int pos = encryptBuffer.position();
        cipherPair.encrypt(ByteBuffer.wrap(originalChecksumData), encryptBuffer);
        // Encryption advances the position. Going back to the start makes the ciphertext the part
        // that gets hashed.
        encryptBuffer.position(pos);
        return new MD5Value(MD5.generateChecksum(encryptBuffer));
    }

    /**
     * Associate a specific backup set with a specific hash algorithm.
     */
    public synchronized static void setHashStrategyVersionForBackupId(BackupId backupId, int strategyVersion) {
        sourceGuidToHashStrategyVersion.put(backupId, strategyVersion);
    }

    /**
     * Retrieve the specific hash algorithm recorded for a specific backup set.
     */
    public synchronized static int getHashStrategyVersionForBackupId(BackupId backupId) {
        Integer val =  sourceGuidToHashStrategyVersion.get(backupId);
        return (val != null ? val : HASH_STRATEGY_V1);
    }
    
    /**
     * After this, every backup id uses V1 until it is set again.
     */
    public synchronized static void clear() {
        sourceGuidToHashStrategyVersion.clear();
    }

    /**
     * Always AES_256, whatever other ciphers the backup holds.
     */
    private static ICipherPair getCipherPair(BackupCiphers ciphers) {
        return ciphers.getCipherPair(BackupCiphers.CipherCode.AES_256);
    }

}
