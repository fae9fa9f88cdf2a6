/*
 * Serializable message with a remote id and a session, convertible to and from bytes.
 */
package com.renrilin.messaging;

import java.io.Serializable;

public interface IMessage extends Serializable {
    long serialVersionUID = -3222601530960049725L;

    long getRemoteId();

    Session getSession();

    void setSession(Session session);

    public byte[] toBytes();

    public void fromBytes(byte[] bits);

    public int length();
}
