package com.renrilin.peer.message;

/**
 * Constants shared by the peer layer.
 */
public interface MessageConstants {
}
