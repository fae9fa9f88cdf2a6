package com.renrilin.protos;

/**
 * Thrown when a protobuf message can't be turned back into the project's object.
 */
public class ProtoException extends Exception {
    private static final long serialVersionUID = 4411734126930541817L;

    public ProtoException() {
        super();
    }

    public ProtoException(String message) {
        super(message);
    }
}
