package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;
import com.twmacinta.util.MD5;

import java.nio.ByteBuffer;

/**
 * The source checksums of an archive by its hash strategy, given as a number (as the plans carry
 * it) rather than looked up by backup id: V1 keeps the plain digest, V2 hashes the digest encrypted
 * with the archive's AES key, so the checksum tells nothing of the data.
 */
public class BaseArchiveHashStrategyHandler {

    public static SHA256Value generateSrcFileChecksum(byte[] sha256Digest, BackupCiphers ciphers, int hashStrategy) throws CryptoException {
        if (hashStrategy == HashStrategyHandler.HASH_STRATEGY_V2) {
            return SHA256Value.generateChecksum(encrypt(sha256Digest, ciphers));
        }
        return new SHA256Value(sha256Digest);
    }

    public static MD5Value generateLegacySrcFileChecksum(byte[] md5Digest, BackupCiphers ciphers, int hashStrategy) throws CryptoException {
        if (hashStrategy == HashStrategyHandler.HASH_STRATEGY_V2) {
            return new MD5Value(MD5.generateChecksum(encrypt(md5Digest, ciphers)));
        }
        return new MD5Value(md5Digest);
    }

    public static MD5Value generateSrcBlockChecksum(ByteBuffer blockData, BackupCiphers ciphers, int hashStrategy) throws CryptoException {
        MD5 md5 = new MD5();
        md5.update(blockData.array(), blockData.position(), blockData.remaining());
        return generateLegacySrcFileChecksum(md5.getValue(), ciphers, hashStrategy);
    }

    private static byte[] encrypt(byte[] digest, BackupCiphers ciphers) throws CryptoException {
        ICipherPair cipherPair = ciphers.getCipherPair(BackupCiphers.CipherCode.AES_256);
        ByteBuffer out = ByteBuffer.allocate(cipherPair.getEncryptOutputSize(digest.length));
        cipherPair.encrypt(ByteBuffer.wrap(digest), out);
        byte[] encrypted = new byte[out.position()];
        out.flip();
        out.get(encrypted);
        return encrypted;
    }
}
