/*
 * Builds a static registry of protobuf message types once, when the class is loaded. The static
 * block calls add for each type with its default instance and, when one exists, its legacy class
 * name. add reads the type's message_uid and fills up to four HashMaps, which are only read after
 * that. The lookups go from id to instance or type, from type to id, and between type and legacy
 * name in both directions; each returns null, 0 or false for anything not registered.
 */
package com.renrilin.protos;

import com.renrilin.protomover.ProtomoverMessageOptionsHelper;
import com.renrilin.protos.shared.UserHomeMessages;
import com.google.protobuf.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the ids of the protobuf messages that travel on their own to their types, and those types
 * to the legacy message classes they stand for. The id of a type is the message_uid of its
 * protomover options in the .proto file, the same id ProtoFactory writes into the header.
 */
public class MessageIdMap {

    /**
     * Maps an id to the type's shared default instance. CreateMessage hands this same instance to
     * every caller; since protobuf messages are immutable, it is filled through a builder made
     * from it.
     */
    private static final Map<Short, Message> messagesById = new HashMap<Short, Message>();
    /**
     * Reverse of messagesById, read by getIdForClass.
     */
    private static final Map<Class<?>, Short> idsByClass = new HashMap<Class<?>, Short>();
    /**
     * Only types given a legacy name appear here and in the map below.
     */
    private static final Map<Class<?>, String> legacyTypeNamesByProto = new HashMap<Class<?>, String>();
    private static final Map<String, Class<?>> protosByLegacyTypeName = new HashMap<String, Class<?>>();

    static {
        // the security handshake and serialization scheme: no legacy equivalent
        add(MessagingMessages.MessageSerializationScheme.getDefaultInstance(), null);
        add(MessagingMessages.SecurityProviderReady.getDefaultInstance(), null);
        add(MessagingMessages.PublicKeyRequest.getDefaultInstance(), null);
        add(MessagingMessages.PublicKeyResponse.getDefaultInstance(), null);
        add(MessagingMessages.SecurityProviderInitialized.getDefaultInstance(), null);
        add(MessagingMessages.SecurityProviderInitialized256.getDefaultInstance(), null);
        add(MessagingMessages.SecurityProviderFinished.getDefaultInstance(), null);
        add(MessagingMessages.SecurityProviderRequest128.getDefaultInstance(), null);

        // Each legacy name is a package prefix plus a class name; the prefix strings only shorten
        // the calls.
        String peer = "com.renrilin.peer.message.";
        add(PeerMessages.IdentifierMessage2.getDefaultInstance(), peer + "IdentifierMessage2");
        add(PeerMessages.IdentifierResponseMessage2.getDefaultInstance(), peer + "IdentifierResponseMessage2");
        add(PeerMessages.KeepAliveMessage.getDefaultInstance(), peer + "KeepAliveMessage");
        add(PeerMessages.FindPeerMessage.getDefaultInstance(), peer + "FindPeerMessage");
        add(PeerMessages.PeerFoundMessage.getDefaultInstance(), peer + "PeerFoundMessage");
        add(PeerMessages.PeerNotFoundMessage.getDefaultInstance(), peer + "PeerNotFoundMessage");
        add(PeerMessages.NATInviteMessage.getDefaultInstance(), peer + "NATInviteMessage");
        add(PeerMessages.NATCallbackMessage.getDefaultInstance(), peer + "NATCallbackMessage");
        add(PeerMessages.NATSwapMessage.getDefaultInstance(), peer + "NATSwapMessage");

        String cpc = "com.ixlatra.common.cpc.message.";
        add(CommonMessages.CPCLoginMessage.getDefaultInstance(), cpc + "CPCLoginMessage");
        add(CommonMessages.CPCSocialNetworkChangedMessage.getDefaultInstance(), cpc + "CPCSocialNetworkChangedMessage");
        add(CommonMessages.CPCLoginResponseMessage.getDefaultInstance(), cpc + "CPCLoginResponseMessage");
        add(CommonMessages.CPCAuthRulesRequestMessage.getDefaultInstance(), cpc + "CPCAuthRulesRequestMessage");
        add(CommonMessages.CPCAuthRulesResponseMessage.getDefaultInstance(), cpc + "CPCAuthRulesResponseMessage");
        add(CommonMessages.CPCDeauthorizeRequestMessage.getDefaultInstance(), cpc + "CPCDeauthorizeRequestMessage");
        add(CommonMessages.CPCDeauthorizeResponseMessage.getDefaultInstance(), cpc + "CPCDeauthorizeResponseMessage");
        add(CommonMessages.CPCAddFriendRequestMessage.getDefaultInstance(), cpc + "CPCAddFriendRequestMessage");
        add(CommonMessages.CPCAddFriendResponseMessage.getDefaultInstance(), cpc + "CPCAddFriendResponseMessage");
        add(CommonMessages.CPCAddFriendDestinationRequestMessage.getDefaultInstance(), cpc + "CPCAddFriendDestinationRequestMessage");
        add(CommonMessages.CPCAddFriendDestinationResponseMessage.getDefaultInstance(), cpc + "CPCAddFriendDestinationResponseMessage");
        // CPCRemoveFriendMessage, a tiny request, is sent in its own form: ProtoFactory carries no tiny request id
        add(CommonMessages.CPCRemoveFriendResponseMessage.getDefaultInstance(), cpc + "CPCRemoveFriendResponseMessage");
        add(CommonMessages.CPCSaveComputerMessage.getDefaultInstance(), cpc + "CPCSaveComputerMessage");
        add(CommonMessages.CPCSaveComputerResponseMessage.getDefaultInstance(), cpc + "CPCSaveComputerResponseMessage");
        add(CommonMessages.CPCSaveFriendMessage.getDefaultInstance(), cpc + "CPCSaveFriendMessage");
        add(CommonMessages.CPCSaveFriendResponseMessage.getDefaultInstance(), cpc + "CPCSaveFriendResponseMessage");
        add(CommonMessages.CPCServiceCommand.getDefaultInstance(), cpc + "CPCServiceCommand");
        add(CommonMessages.CPCSlaveVersionMessage.getDefaultInstance(), cpc + "CPCSlaveVersionMessage");
        add(CommonMessages.CPCSlaveVersionResponseMessage.getDefaultInstance(), cpc + "CPCSlaveVersionResponseMessage");
        add(CommonMessages.CPCVersionMessage2.getDefaultInstance(), cpc + "CPCVersionMessage2");
        add(CommonMessages.CPCVersionResponseMessage2.getDefaultInstance(), cpc + "CPCVersionResponseMessage2");
        add(CommonMessages.CPCLogCopyMessage.getDefaultInstance(), cpc + "CPCLogCopyMessage");
        add(CommonMessages.CPCLogCopyDoneMessage.getDefaultInstance(), cpc + "CPCLogCopyDoneMessage");
        // Unlike the entries around it, this legacy name differs from the proto type's own name.
        add(UserHomeMessages.UserHomeSetRequest.getDefaultInstance(), cpc + "CPCAgentUserHomeSetMessage");

        // This prefix stops at com.ixlatra.common., so each name below adds its own subpackage,
        // such as peer.message. or net.
        String common = "com.ixlatra.common.";
        add(CommonMessages.VersionMessage.getDefaultInstance(), common + "peer.message.VersionMessage");
        add(CommonMessages.SourceBackupConnectedMessage2.getDefaultInstance(), common + "peer.message.SourceBackupConnectedMessage2");
        add(CommonMessages.TargetBackupConnectedMessage2.getDefaultInstance(), common + "peer.message.TargetBackupConnectedMessage2");
        add(CommonMessages.ConnectionDiscoveryAdvertiseMessage.getDefaultInstance(), common + "net.ConnectionDiscoveryAdvertiseMessage");
        add(CommonMessages.ConnectionDiscoveryValidateMessage.getDefaultInstance(), common + "net.ConnectionDiscoveryValidateMessage");
        add(CommonMessages.ConnectionDiscoverySuccessMessage.getDefaultInstance(), common + "net.ConnectionDiscoverySuccessMessage");

        String backup = "com.renrilin.backup.message.";
        // Backup names sit in the message package itself, and restore names sit in its restore
        // subpackage.
        add(BackupMessages.BackupReadyMessage.getDefaultInstance(), backup + "BackupReadyMessage");
        add(BackupMessages.BackupNotReadyMessage.getDefaultInstance(), backup + "BackupNotReadyMessage");
        add(BackupMessages.RestoreStartedMessage.getDefaultInstance(), backup + "restore.RestoreStartedMessage");
        add(BackupMessages.RestoreNotReadyMessage.getDefaultInstance(), backup + "restore.RestoreNotReadyMessage");
        add(BackupMessages.RestoreStoppedMessage.getDefaultInstance(), backup + "restore.RestoreStoppedMessage");
        add(BackupMessages.FileRestoreStartedMessage.getDefaultInstance(), backup + "restore.FileRestoreStartedMessage");
        add(BackupMessages.FileRestoreFailedMessage.getDefaultInstance(), backup + "restore.FileRestoreFailedMessage");
        add(BackupMessages.RestoreBackupDataMessage.getDefaultInstance(), backup + "restore.RestoreBackupDataMessage");
    }

    /**
     * For example, the cast turns a message_uid of 70000 into 70000 - 65536 = 4464 and 40000 into
     * -25536, so two uids that are 65536 apart land on the same id.
     */
    private static void add(Message message, String legacyTypeName) {
        // The id is cast to short as ProtoFactory does when it writes the header.
        Short id = (short) ProtomoverMessageOptionsHelper.getMessageOptions(message).getMessageUid();
        // put replaces existing entries: when two types share an id, the later add wins here,
        // while idsByClass keeps both types pointing to that id.
        messagesById.put(id, message);
        idsByClass.put(message.getClass(), id);
        // A null legacy name, as for the security handshake types, leaves the type reachable only
        // by id and by class.
        if (legacyTypeName != null) {
            legacyTypeNamesByProto.put(message.getClass(), legacyTypeName);
            // A legacy name given twice maps to the type of the later add.
            protosByLegacyTypeName.put(legacyTypeName, message.getClass());
        }
    }

    /**
     * The protobuf type sent under the id, or null when the id is not a protobuf message's.
     */
    public static Class<? extends Message> getClassForId(Short id) {
        // The Short key is boxed; a null id finds no entry and gives null.
        Message message = messagesById.get(id);
        return message == null ? null : message.getClass();
    }

    /**
     * The id of a protobuf type, or 0 when the type is not sent on its own.
     */
    public static short getIdForClass(Class<?> type) {
        Short id = idsByClass.get(type);
        // Unboxing happens only after the null check. A type registered with id 0 can't be told
        // apart from an unregistered one.
        return id == null ? 0 : id;
    }

    /**
     * An empty message of the type sent under the id, ready to be filled from the payload; null
     * for an unknown id.
     */
    public static Message CreateMessage(short id) {
        // The short is boxed to Short for the lookup, so it matches the keys stored by add.
        return messagesById.get(id);
    }

    public static boolean hasLegacyTypeNameForProto(Class<?> protoType) {
        // True only for types registered with a non-null legacy name.
        return legacyTypeNamesByProto.containsKey(protoType);
    }

    public static String getLegacyTypeNameForProto(Class<?> protoType) {
        // Null for a type with no legacy name.
        return legacyTypeNamesByProto.get(protoType);
    }

    public static boolean hasProtoForLegacyTypeName(String legacyTypeName) {
        // Matches only the exact full class name passed to add, for example
        // com.ixlatra.common.peer.message.VersionMessage.
        return protosByLegacyTypeName.containsKey(legacyTypeName);
    }
}
