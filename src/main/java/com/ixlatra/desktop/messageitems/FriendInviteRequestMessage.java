/*
 * Shows a friend-invite alert as a message item with a localized title, a body naming the inviting
 * user, and decline and accept buttons. The generate methods supply the text, and createButtonForm
 * supplies the buttons. A click goes to onSubmit, which sends a FriendInviteRequestReplyEvent
 * holding the friend's user id and the choice. addListener subscribes each listener to that reply
 * type on top of the superclass registration, so whoever listens receives the answer.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.User;
import com.ixlatra.common.alert.FriendInviteRequestAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import com.renrilin.event.IListener;
import com.renrilin.swt.layout.AbstractFormBuilder;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;

import java.io.Serializable;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class FriendInviteRequestMessage extends MessageItem implements Serializable {
    private static final long serialVersionUID = -42682406313065724L;

    private Button acceptButton;
    private Button declineButton;

    /**
     * Set once by the constructor; its names fill the body, and its user id goes into every reply
     * event.
     */
    private final User friend;

    public FriendInviteRequestMessage(Composite parent, FriendInviteRequestAlert alert, User friend) {
        super(parent, SWT.NONE, alert);
        this.friend = friend;
    }

    @Override
    public String generateBody() {
        // The display name and the username are passed in that order as arguments; the localized
        // text under this key decides where they appear.
        return CPText.getString("alert.friendInviteRequest.message", friend.getDisplayName(), friend.getUsername());
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.friendInviteRequest.title");
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

    @Override
    public AbstractFormBuilder createButtonForm(CPGridFormBuilder parent) {
        // One row of three columns holds an empty skip label, then decline, then accept; the form
        // itself fills the parent horizontally.
        GridFormBuilder form = parent.createForm(3, 64);
        form.layout().compact().spacing(CPLayout.SPACING_TEXT);
        parent.layout(form).fill(true, false);

        Label skip = form.skip();
        // The skip label fills the first column horizontally, so the two buttons come after it.
        form.layout(skip).fill(true, false);

        // The button fields are assigned only here, so they stay null until this method has run.
        declineButton = form.createButton("button.decline");
        declineButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                onSubmit(false);
            }
        });

        acceptButton = form.createButton("button.accept");
        acceptButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                onSubmit(true);
            }
        });

        return form;
    }

    /**
     * Decline passes false and accept passes true. The reply goes out through sendEvent with this
     * item as its source, so it reaches the listeners subscribed in addListener.
     */
    protected void onSubmit(boolean accept) {
            // ask the container to send me the event please
            sendEvent(new FriendInviteRequestReplyEvent(this, friend.getUserId(), accept));
    }

    /**
     * Immutable reply carrying the source item, the friend's user id and whether the invite was
     * accepted.
     */
    public static class FriendInviteRequestReplyEvent extends com.renrilin.event.Event {
        private static final long serialVersionUID = -5124270631480788384L;
        private final int friendUserId;
        private final boolean accept;

        public FriendInviteRequestReplyEvent(Object source, int friendUserId, boolean accept) {
            super(source);
            this.friendUserId = friendUserId;
            this.accept = accept;
        }

        public int getFriendUserId() {
            return this.friendUserId;
        }

        public boolean isAccept() {
            return this.accept;
        }
    }

    /**
     * Add the event listeners.
     */
    @Override
    public void addListener(IListener eventListener) {
        // The superclass registration runs first, and the extra call subscribes the same listener
        // to FriendInviteRequestReplyEvent so that button clicks reach it.
        super.addListener(eventListener);
        // add the listeners
        addListener(eventListener, FriendInviteRequestReplyEvent.class);
    }

    /**
     * Manual preview that loads fonts with empty properties and styles a shell. It then shows an
     * item built from the sample model, where the sample's own user serves both as the alert's
     * user and as the friend.
     */
    public static void main(String[] args) {
        Display display = new Display();

        Properties props = new Properties();
        CPFont.loadFonts(display, props);

        Shell shell = new Shell(display, 208);
        shell.setLayout(new GridLayout());
        shell.setBackground(CPColor.BACKGROUND);
        shell.setBackgroundMode(SWT.INHERIT_NONE);
        shell.setBackgroundImage(CPImage.getImage("window_bg"));
        
        SocialNetworkModel social = SocialNetworkModel.Test.buildSample();
        
      FriendInviteRequestAlert alert =
          new FriendInviteRequestAlert(social.getMyUser().getUserId(), social.getMyUser().getDisplayName());
        MessageItem mi = new FriendInviteRequestMessage(shell, alert, social.getMyUser().getUserObject());
        mi.create();
        new GridLayoutDataBuilder(mi).fill(true, false);
        shell.setSize(600, 300);
        shell.layout(true, true);
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }
}
