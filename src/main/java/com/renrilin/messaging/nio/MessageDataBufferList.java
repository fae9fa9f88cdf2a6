/*
 * Extends a data buffer list with a fixed message header and a headerBufferComplete flag. The
 * buffers and the priority and discardable flags go to the parent class. The flag starts false and
 * changes only through its setter.
 */
package com.renrilin.messaging.nio;

import com.renrilin.nio.DataBuffer;
import com.renrilin.nio.DataBufferList;
import com.renrilin.protomover.MessageHeader;

public class MessageDataBufferList extends DataBufferList {

    private final MessageHeader header;
    private boolean headerBufferComplete;

    public MessageDataBufferList(DataBuffer[] buffers, MessageHeader header, boolean priority, boolean discardable) {

        super(buffers, priority, discardable);

        headerBufferComplete = false;
        this.header = header;
    }

    public MessageHeader getHeader() {
        return header;
    }

    public boolean isHeaderBufferComplete() {
        return headerBufferComplete;
    }

    public void setHeaderBufferComplete(boolean headerBufferComplete) {
        this.headerBufferComplete = headerBufferComplete;
    }
}
