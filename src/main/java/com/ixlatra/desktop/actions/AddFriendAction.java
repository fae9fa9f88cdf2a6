package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;

/**
 * Asks the service to add the friend whose backup code was entered; the reply goes to the
 * receiver.
 */
public class AddFriendAction extends AbstractAction {

    private final String code;
    private final UIMessageReceiverProxy receiver;

    public AddFriendAction(String code, UIMessageReceiverProxy receiver) {
        this.code = code;
        this.receiver = receiver;
    }

    @Override
    public void run() {
        Services.getInstance().sendAddFriend(code, receiver);
    }
}
