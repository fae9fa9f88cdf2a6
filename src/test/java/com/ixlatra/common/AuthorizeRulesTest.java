package com.ixlatra.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.ProtoException;

import org.junit.Test;

public class AuthorizeRulesTest {

	@Test
	public void rulesKeepTheirFieldsThroughTheWire() throws Exception {
		AuthorizeRules rules = new AuthorizeRules(false, true);
		rules.setMinPasswordLength(8);
		rules.setSalt(new byte[] { 1, 2, 3 });

		byte[] wire = rules.toProtobuf().toByteArray();
		AuthorizeRules back = new AuthorizeRules();
		back.fromProtobuf(CommonMessages.AuthorizeRules.parseFrom(wire));

		assertEquals(8, back.getMinPasswordLength());
		assertTrue(back.isHashPassword());
		assertFalse(back.isLdap());
		assertTrue(back.isUsernameIsAnEmail());
		assertArrayEquals(new byte[] { 1, 2, 3 }, back.getSalt());
	}

	@Test(expected = ProtoException.class)
	public void anotherMessageTypeIsRejected() throws Exception {
		new AuthorizeRules().fromProtobuf(CommonMessages.MountVersionTx.getDefaultInstance());
	}
}
