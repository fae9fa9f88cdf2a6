/*
 * Shows the main window's local restore view for either a user ID or a source computer GUID; each
 * constructor leaves the other field null, and both are passed through.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.view.MainWindow;

public class ShowLocalRestore extends AbstractAction {

    private final Integer userId;
    private final Long sourceGuid;

    public ShowLocalRestore(int userId) {
        this.userId = userId;
        this.sourceGuid = null;
    }

    public ShowLocalRestore(long sguid) {
        this.userId = null;
        this.sourceGuid = sguid;
    }

    @Override
    public void run() {
        MainWindow.getInstance().showLocalRestore(userId, sourceGuid);
    }

}
