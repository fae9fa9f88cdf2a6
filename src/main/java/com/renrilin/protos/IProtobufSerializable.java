package com.renrilin.protos;

import com.google.protobuf.Message;

/**
 * An object that travels as a protobuf message: toProtobuf builds the message, fromProtobuf reads
 * one of the same type back into this object.
 */
public interface IProtobufSerializable {

    public Message toProtobuf();

    public void fromProtobuf(Message message) throws ProtoException;
}
