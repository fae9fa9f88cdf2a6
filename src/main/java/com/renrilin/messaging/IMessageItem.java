package com.renrilin.messaging;

/**
 * An item carried inside a message that can estimate its own size on the wire.
 */
public interface IMessageItem {
    int getMessageItemSizeEstimate();
}
