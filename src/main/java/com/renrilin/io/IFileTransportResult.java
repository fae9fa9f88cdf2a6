package com.renrilin.io;

/**
 * Marks the result of a file transfer.
 */
public interface IFileTransportResult {
}
