package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.User;
import com.ixlatra.common.alert.FriendInvitationAcceptedAlert;
import com.ixlatra.desktop.actions.ShowFriendsAction;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import com.renrilin.swt.layout.AbstractFormBuilder;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Alert row: a friend accepted the invitation.
 */
public class FriendInvitationAcceptedMessage extends MessageItem {

    private final User friend;

    public FriendInvitationAcceptedMessage(Composite parent, FriendInvitationAcceptedAlert alert, User friend) {
        super(parent, SWT.NONE, alert);
        this.friend = friend;
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.friendInvitationAccepted.title");
    }

    @Override
    public String generateBody() {
        return CPText.getString("alert.friendInvitationAccepted.message", friend.getDisplayName(), friend.getUsername());
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

    @Override
    public AbstractFormBuilder createButtonForm(CPGridFormBuilder parent) {
        GridFormBuilder form = parent.createForm(2, 64);
        form.layout().compact().spacing(CPLayout.SPACING_TEXT);
        parent.layout(form).fill(true, false);
        form.layout(form.skip()).fill(true, false);
        Button button = form.createButton("button.showFriend");
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.run(new ShowFriendsAction(friend.getUserId()));
            }
        });
        return form;
    }
}
