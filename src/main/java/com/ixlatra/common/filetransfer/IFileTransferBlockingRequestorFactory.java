/*
 * Declares a package-private factory that builds a blocking requestor for one file transfer
 * request to a remote peer, from its destination file, result, usage limit, delete strategy, data
 * wait time, callback and telemeter.
 */
package com.ixlatra.common.filetransfer;

import com.ixlatra.common.filetransfer.message.FileTransferRequestMessage;
import com.renrilin.io.DeleteStrategy;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;

import java.io.File;

interface IFileTransferBlockingRequestorFactory {
    /**
     * Creation can fail with FileTransferException, leaving no requestor to use.
     */
    FileTransferBlockingRequestor create(RemotePeer remotePeer, FileTransferRequestMessage requestMessage, File destFile,
        FileTransferResult result, IFileTransferLimit usageLimit, DeleteStrategy deleteStrategy, long dataWaitTime,
        FileTransfer.IFileTransferCallback fileTransferCallback, MessageHandlingTelemeter telemeter) throws FileTransferException;
}
