/*
 * Names the three options a file transfer request can carry.
 */
package com.ixlatra.common.filetransfer;

public enum FileTransferOption {

    Compress,
    Delete,
    VerifyDeep

}
