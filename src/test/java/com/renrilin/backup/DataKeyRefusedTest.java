package com.renrilin.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.renrilin.backup.handler.BlockRestoreTool;
import com.renrilin.backup.handler.RestoreTool;
import com.renrilin.backup.manifest.BlockType;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5Value;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import org.junit.Test;

public class DataKeyRefusedTest {

	/**
	 * The data key kept under a password comes back only with that password.
	 */
	@Test
	public void secureDataKeyOpensOnlyWithItsPassword() {
		DataKey key = new DataKey();
		SecureDataKey secure = SecureDataKey.fromProperty(SecureDataKey.create(key, "right password").toProperty());
		assertEquals(key, secure.getDataKey("right password"));
		assertNull(secure.getDataKey("wrong password"));
	}

	/**
	 * A block backed up under one data key restores with it, and is refused under another.
	 */
	@Test
	public void blockIsRefusedUnderAnotherDataKey() throws Exception {
		DataKey key = new DataKey();
		byte[] plain = "the contents of a backed up block".getBytes("UTF-8");
		byte[] encrypted = key.getBackupCiphers().getCipherPair(BackupCiphers.CipherCode.BLOWFISH_448).encrypt(plain);
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		MD5Value sourceChecksum = new MD5Value(md5.digest(plain));
		MD5Value backupChecksum = new MD5Value(md5.digest(encrypted));
		byte type = BlockType.setCipherCode((byte) 0, BackupCiphers.CipherCode.BLOWFISH_448);

		BackupData right = new BackupData(1L, plain.length, 0, sourceChecksum, (byte) 0, type, backupChecksum, ByteBuffer.wrap(encrypted));
		ByteBuffer restored = new RestoreTool("test", new BlockRestoreTool(), key.getBackupCiphers()).restoreBackupData(right,
				new RestoreTool.RestoreBlockHandler(true, true), false);
		byte[] bytes = new byte[restored.remaining()];
		restored.get(bytes);
		assertArrayEquals(plain, bytes);

		BackupData other = new BackupData(1L, plain.length, 0, sourceChecksum, (byte) 0, type, backupChecksum, ByteBuffer.wrap(encrypted));
		try {
			new RestoreTool("test", new BlockRestoreTool(), new DataKey().getBackupCiphers()).restoreBackupData(other,
					new RestoreTool.RestoreBlockHandler(true, true), false);
			fail("restored under the wrong data key");
		} catch (RestoreTool.BlockChecksumFailedException | com.renrilin.crypto.CryptoException e) {
			// refused
		}
	}
}
