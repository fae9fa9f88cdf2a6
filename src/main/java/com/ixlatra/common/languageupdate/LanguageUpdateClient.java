/*
 * Fetches the "languages" module, the same id LanguageUpdateServer registers, from a remote peer
 * into a local destination path. A single execute call runs one transfer through the shared
 * FileTransferService, waiting up to sixty seconds, and logs the result. Transfer failures reach
 * the caller as FileTransferException.
 */
package com.ixlatra.common.languageupdate;

import com.ixlatra.common.filetransfer.FileTransferException;
import com.ixlatra.common.filetransfer.FileTransferResult;
import com.ixlatra.common.filetransfer.FileTransferService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.peer.RemotePeer;

import org.apache.log4j.Level;

public class LanguageUpdateClient {
    private static final Logger log = LoggerFactory.getLogger(LanguageUpdateClient.class.getName());

    final RemotePeer transferPeer;
    final String dstPath;

    public LanguageUpdateClient(RemotePeer transferPeer, String dstPath) {
        this.transferPeer = transferPeer;
        this.dstPath = dstPath;
    }

    public void execute() throws FileTransferException {
        log.info("LANG:: Transferring languge files. dstPath=" + dstPath + ", transferPeer=" + transferPeer);

        // Blocks until the transfer finishes or the 60000 ms limit passes.
        FileTransferResult result = FileTransferService.getInstance().transfer(//
                        transferPeer, // the remote server
                        "languages", // module id
                        "", // empty srcPath
                        dstPath, // destination path
                        60000L, // 60 sec
                        Level.DEBUG // log level
        );

        log.info("LANG:: Transfer done. " + result);
    }

}
