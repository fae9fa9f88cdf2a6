package com.renrilin.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The destination's refusal of a client with another data key runs in
 * BackupClientServerTest.backupWithTheWrongDataKeyIsRefused.
 */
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
}
