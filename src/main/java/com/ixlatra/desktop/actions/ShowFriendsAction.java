package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.friends.FriendPanel;
import com.ixlatra.desktop.view.MainWindow;

/**
 * Shows the friends panel, with a friend selected when a user id is given.
 */
public class ShowFriendsAction extends AbstractAction {

    private final Integer userId;

    public ShowFriendsAction() {
        this.userId = null;
    }

    public ShowFriendsAction(int userId) {
        this.userId = userId;
    }

    public Integer getUserId() {
        return userId;
    }

    @Override
    public void run() {
        MainWindow.getInstance().showTask(FriendPanel.class, this);
    }
}
