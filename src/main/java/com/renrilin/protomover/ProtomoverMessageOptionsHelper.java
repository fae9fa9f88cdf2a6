/*
 * Reads the custom message-level options attached to a protobuf message's type. It serializes the
 * descriptor's options, parses them again with a registry that knows the custom extension, and
 * returns that extension's value. A null message gives null.
 */
package com.renrilin.protomover;

import com.renrilin.protos.ProtomoverOptions;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

public class ProtomoverMessageOptionsHelper {
    public static ProtomoverOptions.ProtoMoverMessageOptions getMessageOptions(Message message) {
        ProtomoverOptions.ProtoMoverMessageOptions msgOptions = null;
        
        if (message == null) {
            return null;
        }
        
        // Without this registration the reparse would keep the extension field as unknown data,
        // and getExtension would not see its contents.
        ExtensionRegistry registry = ExtensionRegistry.newInstance();
        registry.add(ProtomoverOptions.protomoverMessageOptions);
        
        try {
            DescriptorProtos.MessageOptions baseOptions = DescriptorProtos.MessageOptions.parseFrom(message.getDescriptorForType().getOptions().toByteArray(), registry);
            msgOptions = baseOptions.getExtension(ProtomoverOptions.protomoverMessageOptions);
        } catch (InvalidProtocolBufferException e) {
            throw new RuntimeException("Could not retrieve ProtomoverOptions for the given message. The given message instance is not valid. (" + e.getMessage() + ")");
        }
        
        return msgOptions;
    }
}
