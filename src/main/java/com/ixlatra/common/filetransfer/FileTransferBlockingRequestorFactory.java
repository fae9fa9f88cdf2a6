/*
 * Creates FileTransferBlockingRequestor instances for code that holds only the
 * IFileTransferBlockingRequestorFactory interface. The single create method takes every setting a
 * requestor needs and hands it on, so this class keeps no state of its own.
 */
package com.ixlatra.common.filetransfer;

import com.ixlatra.common.filetransfer.message.FileTransferRequestMessage;
import com.renrilin.io.DeleteStrategy;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;

import java.io.File;

class FileTransferBlockingRequestorFactory implements IFileTransferBlockingRequestorFactory {

    @Override
    public FileTransferBlockingRequestor create(RemotePeer recipient, FileTransferRequestMessage request, File outputFile,
            FileTransferResult result,
            IFileTransferLimit usageLimit,
            DeleteStrategy deleteStrategy,
            long totalExpectedBytes,
            FileTransfer.IFileTransferCallback fileTransferCallback,
            MessageHandlingTelemeter telemetry) throws FileTransferException {
        // Arguments go to the constructor in the same order with no checks or defaults, and any
        // FileTransferException it throws reaches the caller unchanged.
        return new FileTransferBlockingRequestor(recipient, request, outputFile, result, usageLimit, deleteStrategy, totalExpectedBytes, fileTransferCallback,
                telemetry);
    }

}
