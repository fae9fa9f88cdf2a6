package com.renrilin.protos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.RequestProtoWrapper;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.Message;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class MessageIdMapTest {

	@Test
	public void aReceivedIdGivesTheTypeToReadThePayloadInto() throws Exception {
		Message request = CommonMessages.CPCAuthRulesRequestMessage.newBuilder()
				.setUserName("ann@example.com").setLogin(true).build();
		ProtoWrapper sent = ProtoFactory.WrapMessage(request);
		short id = sent.getMessageHeader().getMessageId();
		assertEquals(id, MessageIdMap.getIdForClass(CommonMessages.CPCAuthRulesRequestMessage.class));
		assertEquals(CommonMessages.CPCAuthRulesRequestMessage.class, MessageIdMap.getClassForId(id));

		// as the receiving side's MessageFactory builds it from the header id
		ProtoWrapper received = ProtoFactory.WrapMessage(MessageIdMap.CreateMessage(id));
		received.fromBytes(sent.toBytes());

		assertTrue(received instanceof RequestProtoWrapper);
		assertEquals(sent.getMessage(), received.getMessage());
		assertEquals(sent.getRequestId(), received.getRequestId());
		assertTrue(sent.getRequestId() != 0);
	}

	@Test
	public void anIdOfNoProtobufTypeIsLeftToTheLegacyTypes() {
		assertNull(MessageIdMap.getClassForId((short) -32669));
		assertEquals(0, MessageIdMap.getIdForClass(CommonMessages.Computer.class));
	}

	@Test
	public void legacyMessagesAndTheirProtobufTypesFindEachOther() {
		String login = "com.ixlatra.common.cpc.message.CPCLoginMessage";
		assertTrue(MessageIdMap.hasProtoForLegacyTypeName(login));
		assertEquals(login, MessageIdMap.getLegacyTypeNameForProto(CommonMessages.CPCLoginMessage.class));
		assertFalse(MessageIdMap.hasLegacyTypeNameForProto(MessagingMessages.SecurityProviderFinished.class));
	}

	@Test
	public void noTwoMessagesShareAnId() throws Exception {
		ExtensionRegistry registry = ExtensionRegistry.newInstance();
		registry.add(ProtomoverOptions.protomoverMessageOptions);
		Map<Integer, String> seen = new HashMap<Integer, String>();
		for (Descriptors.FileDescriptor file : new Descriptors.FileDescriptor[] { MessagingMessages.getDescriptor(),
				PeerMessages.getDescriptor(), CommonMessages.getDescriptor(), BackupMessages.getDescriptor(),
				com.renrilin.protos.shared.UserHomeMessages.getDescriptor() }) {
			for (Descriptors.Descriptor type : file.getMessageTypes()) {
				DescriptorProtos.MessageOptions options =
						DescriptorProtos.MessageOptions.parseFrom(type.getOptions().toByteArray(), registry);
				int uid = options.getExtension(ProtomoverOptions.protomoverMessageOptions).getMessageUid();
				if (uid != 0) {
					String other = seen.put(uid, type.getFullName());
					assertNull(type.getFullName() + " shares id " + uid + " with " + other, other);
				}
			}
		}
	}
}
