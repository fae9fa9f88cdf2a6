/*
 * Checks the mapping between protobuf message ids and classes. A legacy request converted to
 * protobuf, written as bytes and rebuilt from its header id comes back with the same fields, and a
 * login without a config date reads back without one. An id with no protobuf type maps to null and
 * a class with no id maps to 0. Across five descriptor files, every nonzero message uid set in the
 * protomover option must be unique.
 */
package com.renrilin.protos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.cpc.message.CPCAuthRulesRequestMessage;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class MessageIdMapTest {

	@Test
	public void aLegacyMessageSentAsProtobufIsReadBackByItsId() throws Exception {
		CPCAuthRulesRequestMessage request = new CPCAuthRulesRequestMessage(true, "ann@example.com", "KEY-1");
		request.setRequestId(4711L);

		// as a session with protomover headers sends it
		ProtoWrapper sent = ProtoFactory.convertToProtoMessage(request);
		// The header id is all the receiving side has to pick the class by.
		short id = sent.getMessageHeader().getMessageId();
		assertEquals(CommonMessages.CPCAuthRulesRequestMessage.class, MessageIdMap.getClassForId(id));

		// as the receiving side's MessageFactory builds it from the header id
		ProtoWrapper received = ProtoFactory.WrapMessage(MessageIdMap.CreateMessage(id));
		received.fromBytes(sent.toBytes());
		CPCAuthRulesRequestMessage back = (CPCAuthRulesRequestMessage) ProtoFactory.convertToLegacy(received);

		assertEquals(4711L, back.getRequestId());
		assertTrue(back.isLogin());
		assertEquals("ann@example.com", back.getUsername());
		assertEquals("KEY-1", back.getRegistrationKey());
	}

	@Test
	public void aLoginWithoutAConfigDateReadsBackWithoutOne() throws Exception {
		CPCLoginMessage back = new CPCLoginMessage();
		back.fromProtobuf(CommonMessages.CPCLoginMessage.newBuilder().setGuid(42L).build());
		assertNull(back.getConfigDate());
	}

	@Test
	public void anIdOfNoProtobufTypeIsLeftToTheLegacyTypes() {
		// An id that no protobuf type uses gives null, which leaves the message to the legacy
		// types.
		assertNull(MessageIdMap.getClassForId((short) -32669));
		// A type without a protomover id gives 0.
		assertEquals(0, MessageIdMap.getIdForClass(CommonMessages.Computer.class));
	}

	@Test
	public void noTwoMessagesShareAnId() throws Exception {
		ExtensionRegistry registry = ExtensionRegistry.newInstance();
		// Without this registration the option would parse as an unknown field, and getExtension
		// would return the default, with uid 0.
		registry.add(ProtomoverOptions.protomoverMessageOptions);
		Map<Integer, String> seen = new HashMap<Integer, String>();
		for (Descriptors.FileDescriptor file : new Descriptors.FileDescriptor[] { MessagingMessages.getDescriptor(),
				PeerMessages.getDescriptor(), CommonMessages.getDescriptor(), BackupMessages.getDescriptor(),
				com.renrilin.protos.shared.UserHomeMessages.getDescriptor() }) {
			for (Descriptors.Descriptor type : file.getMessageTypes()) {
				DescriptorProtos.MessageOptions options =
						DescriptorProtos.MessageOptions.parseFrom(type.getOptions().toByteArray(), registry);
				int uid = options.getExtension(ProtomoverOptions.protomoverMessageOptions).getMessageUid();
				// Uid 0 means no id was set and is skipped, since many types can share it.
				if (uid != 0) {
					// put returns the name already stored for this uid, or null when the uid is
					// new.
					String other = seen.put(uid, type.getFullName());
					assertNull(type.getFullName() + " shares id " + uid + " with " + other, other);
				}
			}
		}
	}
}
