package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.task.destinations.DestinationsFriendsTab;

/**
 * Asks the service to back up to the friend whose backup code was entered. The reply carries the
 * tab as its context.
 */
public class AddFriendDestinationAction extends AbstractAction {

    private final String code;
    private final DestinationsFriendsTab tab;

    public AddFriendDestinationAction(String code, DestinationsFriendsTab tab) {
        this.code = code;
        this.tab = tab;
    }

    @Override
    public void run() {
        Services.getInstance().sendAddFriendDestination(code, tab);
    }
}
