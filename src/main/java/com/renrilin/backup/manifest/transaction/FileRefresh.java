package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * The file's history was rewritten and is to be synced afresh.
 */
public class FileRefresh extends DefaultTransaction {

    private static final long serialVersionUID = 5103855104346227116L;

    public static final byte TYPE = 11;

    public FileRefresh(long timestamp, FileId fileId) {
        super(timestamp, fileId);
    }

    public FileRefresh(ByteBuffer buf) {
        super(buf);
    }

    @Override
    public byte getTxType() {
        return TYPE;
    }
}
