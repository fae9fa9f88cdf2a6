/*
 * Response with no fields of its own, so its outcome comes only from the inherited error set.
 */
package com.ixlatra.service.ui.message;

public class AddRestoreResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -7881876205747982246L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
