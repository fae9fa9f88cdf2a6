/*
 * Checked exception carrying the source path of a failed transfer and the set of error codes
 * saying why it failed. The single-code constructor builds its own HashSet. The set constructor
 * keeps the given set as passed, so later changes to that set show through getErrors.
 */
package com.ixlatra.common.filetransfer;

import java.util.HashSet;
import java.util.Set;

public class FileTransferException extends Exception {
    private static final long serialVersionUID = 7235092486844255476L;

    private final String srcPath;
    private final Set<FileTransferErrorCode> errors;

    public FileTransferException(final String srcPath, final FileTransferErrorCode errorCode) {
        super();
        this.srcPath = srcPath;
        this.errors = new HashSet<FileTransferErrorCode>();
        this.errors.add(errorCode);
    }

    public FileTransferException(final String srcPath, final Set<FileTransferErrorCode> errors) {
        super();
        this.srcPath = srcPath;
        this.errors = errors;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public Set<FileTransferErrorCode> getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        return "FileTransferException [srcPath=" + srcPath + ", errors=" + errors + "]";
    }

}
