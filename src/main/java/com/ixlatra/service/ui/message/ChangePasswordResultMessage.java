/*
 * Response to a password change that adds only its remote id, which equals its serialVersionUID.
 */
package com.ixlatra.service.ui.message;

public class ChangePasswordResultMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -8697708848101333884L;

    public ChangePasswordResultMessage() {
    }

    @Override
    public long getRemoteId() {
        return -8697708848101333884L;
    }

}
