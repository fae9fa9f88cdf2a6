/*
 * An alert row with one button. The body names the friend who accepted, and the button runs
 * ShowFriendsAction for that friend's user id through ActionManager. The style and the button
 * layout come from SingleButtonMessage.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.User;
import com.ixlatra.common.alert.FriendInvitationAcceptedAlert;
import com.ixlatra.desktop.actions.ShowFriendsAction;
import com.ixlatra.service.CPText;
import com.renrilin.swt.util.ActionManager;
import org.eclipse.swt.widgets.Composite;

/**
 * Alert row: a friend accepted the invitation.
 */
public class FriendInvitationAcceptedMessage extends SingleButtonMessage {

    private final User friend;

    public FriendInvitationAcceptedMessage(Composite parent, FriendInvitationAcceptedAlert alert, User friend) {
        super(parent, alert, "button.showFriend");
        this.friend = friend;
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.friendInvitationAccepted.title");
    }

    @Override
    public String generateBody() {
        // The display name and username fill the first two parameters of the key; friend must be
        // non-null here and in buttonSelected.
        return CPText.getString("alert.friendInvitationAccepted.message", friend.getDisplayName(), friend.getUsername());
    }

    @Override
    protected void buttonSelected() {
        ActionManager.run(new ShowFriendsAction(friend.getUserId()));
    }
}
