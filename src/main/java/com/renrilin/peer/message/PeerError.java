package com.renrilin.peer.message;

/**
 * Errors of the peer layer itself; UNKNOWN_ERROR stands for an error name that can't be read.
 */
public enum PeerError {
    UNKNOWN_ERROR
}
