/*
 * Registers message classes under remote ids and creates instances by id.
 */
package com.renrilin.messaging;

public interface IMessageFactory {
    void addType(long remoteId, Class<?> type);

    IMessage newInstance(long type);

    boolean hasType(long type);
}
