/*
 * Records a validation of the whole manifest rather than of one file, so the file id is fixed to
 * the root id and the body holds only filler.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * The manifest was validated against the source at this time.
 */
public class ManifestValidated extends DefaultTransaction {

    private static final long serialVersionUID = 6342167788096134201L;

    public static final byte TYPE = 4;

    /**
     * No file id is accepted; passing FileId.ROOT_ID keeps the record from being tied to one file.
     */
    public ManifestValidated(long timestamp) {
        super(timestamp, FileId.ROOT_ID);
    }

    public ManifestValidated(ByteBuffer buf) {
        super(buf);
    }

    @Override
    public byte getTxType() {
        return TYPE;
    }
}
