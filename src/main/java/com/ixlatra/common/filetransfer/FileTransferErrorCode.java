/*
 * Reasons a listing or transfer failed, used in responses and exceptions.
 */
package com.ixlatra.common.filetransfer;

public enum FileTransferErrorCode {
    DST_DIR_NOT_FOUND,
    SRC_MUST_BE_A_FILE,
    DST_IO_ERROR,
    MESSAGE_ERROR,
    MODULE_NOT_FOUND,
    FILE_NOT_FOUND,
    NOT_A_FILE,
    IO_EXCEPTION;
}
