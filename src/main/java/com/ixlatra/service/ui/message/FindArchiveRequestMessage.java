/*
 * Request message carrying a single path string; the no-argument constructor leaves the path null
 * until fromObject copies one in.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

public class FindArchiveRequestMessage extends RequestMessage implements IServiceMessage {
    private static final long serialVersionUID = 713539905851812781L;

    private String path;

    public FindArchiveRequestMessage() {
    }

    public FindArchiveRequestMessage(String lPath) {
        this.path = lPath;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    public String getPath() {
        return path;
    }

    @Override
    public void fromObject(Object o) {
        FindArchiveRequestMessage msg = (FindArchiveRequestMessage) o;
        // Only the path is copied here; fromObject does not call the base class, so base request
        // state is not restored by this method.
        this.path = msg.path;
    }


}
