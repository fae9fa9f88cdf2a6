/*
 * Response with no fields beyond the inherited error set, so its outcome is read through isSuccess
 * alone.
 */
package com.ixlatra.service.ui.message;

public class AddFriendDestinationResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -293816328858570168L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
