/*
 * Maps an alert to the message item that displays it, then builds that item. createMessageItem
 * tests the alert's runtime type against a fixed chain of types, passing the parent composite and,
 * where needed, data from the app model, and it calls create() before returning. It returns null
 * for unknown alert types, for help alerts under a target-only license and for friend alerts whose
 * user is missing from the model. main builds several items in one application window for viewing
 * by hand.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.ApplyingPatchAlert;
import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.common.alert.DownloadingPatchAlert;
import com.ixlatra.common.alert.DuplicateIdentityAlert;
import com.ixlatra.common.alert.FriendInvitationAcceptedAlert;
import com.ixlatra.common.alert.FriendInviteRequestAlert;
import com.ixlatra.common.alert.FriendSpaceRequestAlert;
import com.ixlatra.common.alert.HelpIntroAlert;
import com.ixlatra.common.alert.HelpWelcomeAlert;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.alert.PatchFailedAlert;
import com.ixlatra.common.alert.RealtimeWatcherAlert;
import com.ixlatra.common.alert.ReassignIdentityAlert;
import com.ixlatra.common.alert.ReassignIdentityDoneAlert;
import com.ixlatra.common.alert.SystemErrorAlert;
import com.ixlatra.common.alert.UpdateAvailableAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.UserModel;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.utils.Time;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * Utility class create any type of MessageItem from an alert.
 */
public class MessageItemFactory {

    private static final Logger log = LoggerFactory.getLogger(MessageItemFactory.class.getName());

    /**
     * Create any type of MessageItem from an alert.
     *
     * @param parent
     * @param appModel
     * @param alert
     * @return the created message item, or null if none applies
     */
    public static MessageItem createMessageItem(Composite parent, AppModel appModel, IAlert alert) {
        // Stays null when a branch decides not to build an item; the check after the chain then
        // skips create() and null is returned.
        MessageItem mi = null;
        // The first matching instanceof branch wins, so if one alert class here extended another,
        // the subclass branch would have to come earlier to be reached.
        if (alert instanceof SystemErrorAlert) {
            mi = new SystemErrorMessage(parent, (SystemErrorAlert) alert);
        } else if (alert instanceof UpdateAvailableAlert) {
            mi = new UpdateAvailableMessage(parent, (UpdateAvailableAlert) alert);
        } else if (alert instanceof CustomAlert) {
            mi = new CustomMessage(parent, (CustomAlert) alert);
        } else if (alert instanceof DownloadingPatchAlert) {
            mi = new DownloadingPatchMessage(parent, (DownloadingPatchAlert) alert);
        } else if (alert instanceof ApplyingPatchAlert) {
            mi = new ApplyingPatchMessage(parent, (ApplyingPatchAlert) alert);
        } else if (alert instanceof PatchFailedAlert) {
            mi = new PatchFailedMessage(parent, (PatchFailedAlert) alert);
        } else if (alert instanceof HelpIntroAlert) {
            // Under a target-only license, no help intro item is made and the result is null.
            if (!appModel.getLicenseModel().isTargetOnly()) {
                mi = new HelpIntroMessage(parent, (HelpIntroAlert) alert);
            }
        } else if (alert instanceof HelpWelcomeAlert) {
            if (!appModel.getLicenseModel().isTargetOnly()) {
                // The same license rule applies, and the welcome item also receives a flag that is
                // true when appModel.isConsumer() is false.
                mi = new HelpWelcomeMessage(parent, (HelpWelcomeAlert) alert, !appModel.isConsumer());
            }
        } else if (alert instanceof FriendSpaceRequestAlert) {
            FriendSpaceRequestAlert realAlert = (FriendSpaceRequestAlert) alert;
            // The friend is looked up by the user id carried in the alert. A null or empty model
            // entry leaves no User to show, so the method logs a warning and returns null at once.
            UserModel user = appModel.getUsers().getUser(realAlert.getUserId());
            if (user == null || user.isEmpty()) {
                log.warn("Unable to create FriendSpaceRequestMessage, user not in model. user=" + realAlert.getUserId());
                return null;
            }
            // The item receives the model's User object; its id is later sent in the reply event,
            // and its names fill the body text.
            mi = new FriendSpaceRequestMessage(parent, realAlert, user.getUserObject());
        } else if (alert instanceof FriendInviteRequestAlert) {
            FriendInviteRequestAlert realAlert = (FriendInviteRequestAlert) alert;
            // The same lookup and early null return as the space request, keyed by this alert's
            // user id.
            UserModel user = appModel.getUsers().getUser(realAlert.getUserId());
            if (user == null || user.isEmpty()) {
                log.warn("Unable to create FriendInviteRequestAlert, user not in model. user=" + realAlert.getUserId());
                return null;
            }
            mi = new FriendInviteRequestMessage(parent, realAlert, user.getUserObject());
        } else if (alert instanceof FriendInvitationAcceptedAlert) {
            FriendInvitationAcceptedAlert realAlert = (FriendInvitationAcceptedAlert) alert;
            // Accepted invitations follow the same rule: with no usable user in the model, no item
            // is built.
            UserModel user = appModel.getUsers().getUser(realAlert.getUserId());
            if (user == null || user.isEmpty()) {
                log.warn("Unable to create FriendInvitationAcceptedAlert, user not in model. user=" + realAlert.getUserId());
                return null;
            }
            mi = new FriendInvitationAcceptedMessage(parent, realAlert, user.getUserObject());
        } else if (alert instanceof RealtimeWatcherAlert) {
            mi = new RealtimeWatcherMessage(parent, (RealtimeWatcherAlert) alert);
        } else if (alert instanceof ReassignIdentityAlert) {
            mi = new ReassignIdentityMessage(parent, (ReassignIdentityAlert) alert);
        } else if (alert instanceof ReassignIdentityDoneAlert) {
            mi = new ReassignIdentityDoneMessage(parent, (ReassignIdentityDoneAlert) alert);
        } else if (alert instanceof DuplicateIdentityAlert) {
            mi = new DuplicateIdentityMessage(parent, (DuplicateIdentityAlert) alert);
        } else {
            // unknown alert type
            return null;
        }
        // Early returns never reach this point; create() runs only when an item exists, so every
        // non-null result has already been created.
        if (mi != null) {
            mi.create();
        }
        return mi;
    }

    /*=======================================================
     * TEST STUFF
     *=======================================================*/

    public static void main(String[] args) {
        // Manual test that creates items for several alert types in one application window, gives
        // each a horizontal-fill grid layout data and runs the window at 400 by 300.
        AppComposite app = AppComposite.createApp();
        MessageItem mi;

        // Sample user whose id and display name feed the friend space request alert below.
        User user = new User();
        user.setUserId(1);
        user.setUsername("alex@mail.example");
        user.setFirstName("Alex");

        mi = createMessageItem(app, null, new SystemErrorAlert());
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        mi = createMessageItem(app, null, new UpdateAvailableAlert("http://www.apple.com", CPVersion.getVersion()));
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        mi = createMessageItem(app, null, new DownloadingPatchAlert());
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        mi = createMessageItem(app, null, new ApplyingPatchAlert());
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        mi = createMessageItem(app, null, new HelpIntroAlert());
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        mi = createMessageItem(app, null, new HelpWelcomeAlert());
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        mi = createMessageItem(app, null, new FriendSpaceRequestAlert(user.getUserId(), user.getDisplayName()));
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // The last argument is the current time plus 86400000 ms, which is one day ahead.
        mi = createMessageItem(app, null, new CustomAlert("C42", "Testing...", "We are simply<br> <a>testing</a> <b>this</b> component.",
            Time.getNowInMillis() + 86400000L));
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        app.getShell().setSize(400, 300);
        app.run();
    }// main()
}
