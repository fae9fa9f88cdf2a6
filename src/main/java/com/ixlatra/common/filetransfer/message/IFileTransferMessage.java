package com.ixlatra.common.filetransfer.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.message.Message;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.message.PeerMessageUtil;

/**
 * A message of one file transfer, which the FileTransferAgent receives.
 */
public interface IFileTransferMessage extends IMessage {
    byte getProtocolVersion();

    long getTransferId();

    /**
     * The peer the message came from.
     */
    default RemotePeer getRemotePeer() {
        return PeerMessageUtil.getRemotePeer((Message) this);
    }
}
