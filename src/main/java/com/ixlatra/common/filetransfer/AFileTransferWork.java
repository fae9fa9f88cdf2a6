/*
 * Session work base whose id is its transfer id as decimal text, so works for one transfer report
 * the same id.
 */
package com.ixlatra.common.filetransfer;

import com.renrilin.messaging.ASessionWork;
import com.renrilin.messaging.Session;

public abstract class AFileTransferWork extends ASessionWork {

    private final long transferId;

    public AFileTransferWork( final String workName, final Session session, long transferId ) {
        super(workName, session);
        this.transferId = transferId;
    }

    @Override
    public String getId() {
        return String.valueOf(this.transferId);
    }
}
