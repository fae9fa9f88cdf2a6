/*
 * Builds the backup task panel as a vertically sorted stack of notices, backup-set destination
 * portlets, alert items and a sources portlet, kept in step with the models it observes. The
 * constructor registers the panel as an observer of the alert, license, social and config models.
 * It then creates the version error notice and possibly an upgrade reminder, and hides the sources
 * portlet. modelUpdate compares the notices, destination portlets and alert items with the current
 * config and alert list, and holds off layout through destinationParent's delay flag until it
 * finishes. Most message item events are passed on with sendEvent. showBackupSourcePanel swaps the
 * message area for a source detail panel, which brings the message area back when it is disposed.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.alert.IAlert;
import com.ixlatra.desktop.AppTimer;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.messageitems.CpcVersionErrorMessage;
import com.ixlatra.desktop.messageitems.FriendInviteRequestMessage;
import com.ixlatra.desktop.messageitems.FriendSpaceRequestMessage;
import com.ixlatra.desktop.messageitems.MessageItemFactory;
import com.ixlatra.desktop.messageitems.MissingCustomKeyMessage;
import com.ixlatra.desktop.messageitems.MissingDataPasswordMessage;
import com.ixlatra.desktop.messageitems.UpgradeReminderMessage;
import com.ixlatra.desktop.model.AlertModel;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.Model;
import com.ixlatra.desktop.task.TaskPanel;
import com.ixlatra.desktop.task.friends.FriendPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.event.IEvent;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.VerticalSortData;
import com.renrilin.swt.layout.VerticalSortLayout;
import com.renrilin.swt.util.SWTUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;

/**
 * Receives message item events through the overloaded handleEvent methods, and receives model
 * changes through modelUpdate.
 */
public class BackupPanel extends TaskPanel implements MessageItem.Event.Listener {
    /**
     * 60 days
     */
    private static final long UPGRADE_REMINDER_INTERVAL = 1000L * 60L * 60L * 24L * 60L;

    private final AppModel appModel;

    /**
     * Grid form that holds both messageComposite and, while it is open, backupSourcePanel;
     * toggling include on each swaps which one is visible.
     */
    private final CPGridFormBuilder form;

    /**
     * Alert items keyed by message id; modelUpdate also locks this map while iterating, because a
     * synchronized map only guards single calls.
     */
    private final Map<String, MessageItem> messageItems = Collections.synchronizedMap(new HashMap<String, MessageItem>());
    /**
     * Parent of every notice, portlet and alert item; the VerticalSortLayout orders its children
     * by their VerticalSortData.
     */
    private final AppComposite messageComposite;

    private final BackupSourcesPortlet sources;
    /**
     * Non-null only while a source panel is open; its dispose listener sets it back to null.
     */
    private BackupSourcePanel backupSourcePanel;

    // keep and re-use the destination composites
    private final Map<Long, BackupSetPortlet> backupSets = Collections.synchronizedMap(new HashMap<Long, BackupSetPortlet>());

    /**
     * Created on first need and disposed and set to null once the condition clears, as is
     * missingCustomKeyMessage.
     */
    private MissingDataPasswordMessage missingDataPasswordMessage;

    private MissingCustomKeyMessage missingCustomKeyMessage;

    /**
     * Null means no reminder is showing, which lets showUpgradeReminder create at most one at a
     * time.
     */
    private UpgradeReminderMessage upgradeReminderMessage = null;

    /**
     * Created once in the constructor and never removed by this class.
     */
    private final CpcVersionErrorMessage cpcVersionErrorMessage;

    /**
     * Shared with the sources portlet and every destination portlet; while its delay flag is set,
     * layout(boolean, boolean) does nothing.
     */
    private final DestinationParent destinationParent = new DestinationParent(this);

    /**
     * Disposes all destination portlets and alert items and empties both maps; notices kept in
     * fields are left alone, and the next modelUpdate rebuilds what it needs.
     */
    public void clear() {
        for (BackupSetPortlet portlet : backupSets.values()) {
            portlet.dispose();
        }
        backupSets.clear();
        for (MessageItem msg : messageItems.values()) {
            msg.dispose();
        }
        messageItems.clear();
    }

    /**
     * Vertical gap between stacked items, passed to the VerticalSortLayout.
     */
    private static int MESSAGE_SPACING = 9;

    // Slots for messages
    public static enum MessagePriority {
        /**
         * Declaration order sets the sort slot of each kind of message; DESTINATIONS has ordinal
         * 10, the base added to each backup set's priority.
         */
        WELCOME, REASSIGN_IDENTITY, CPC_VERSION_ERROR, TARGET_MODE, ALERT_WARNINGS, ALERT_GENERAL, FREE_TRIAL, RESTORE_STATUS, MISSING_DATA_PASSWORD, MISSING_CUSTOM_KEY, DESTINATIONS
    }

    @Override
    public Class getEventClass() {
        // The event type this task panel answers to.
        return Event.ShowPanelEvent.class;
    }

    public BackupPanel(final Composite parent) {
        super(parent, "button_task_backup", true);
        // Timing starts here and is closed by the matching end call keyed by the same simple class
        // name.
        AppTimer.begin(this.getClass().getSimpleName());

        appModel = AppModel.getInstance();

        // watch the affected models
        appModel.getAlertsListModel().addObserver(this);
        LicenseModel licenseModel = appModel.getLicenseModel();
        licenseModel.addObserver(this);
        appModel.getSocial().addObserver(this);
        ConfigModel.getInstance().addObserver(this);
        // begin UI

        final AppComposite main = new AppComposite(getContents(), null, SWT.NONE);

        form = new CPGridFormBuilder(main);
        form.layout().compact().margin(15, 1, 0, 15);

        messageComposite = new AppComposite(main, getId(), SWT.NONE);
        form.layout(messageComposite).fill(true, true);
        VerticalSortLayout layout = new VerticalSortLayout(MESSAGE_SPACING, true, 3);
        layout.setMarginRight(15);
        messageComposite.setLayout(layout);
        messageComposite.setBackground(CPColor.BACKGROUND);

        //
        // CpcVersionErrorMessage
        //
        cpcVersionErrorMessage = new CpcVersionErrorMessage(messageComposite, appModel.getSocial().getCpc(), appModel.getAlertsListModel());
        cpcVersionErrorMessage.create();
        cpcVersionErrorMessage.setBackground(CPColor.BACKGROUND);
        VerticalSortData sortData = new VerticalSortData(MessagePriority.CPC_VERSION_ERROR);
        cpcVersionErrorMessage.setLayoutData(sortData);
        // Feeds the current CPC to the notice right away, so its first state matches the model.
        cpcVersionErrorMessage.handleModelUpdate(appModel.getSocial().getCpc());

        showUpgradeReminder();

        //
        // BackupSourcesPortlet
        //
        sources = new BackupSourcesPortlet(messageComposite, destinationParent, appModel);
        // Integer.MAX_VALUE sorts the sources portlet after every destination.
        sources.setLayoutData(new VerticalSortData(Integer.MAX_VALUE));
        sources.addListener(getListener());
        // Stays hidden until modelUpdate decides whether sources should show.
        SWTUtil.setVisible(sources, false);
        AppTimer.end(this.getClass().getSimpleName());
    }

    /**
     * Shows a reminder only to a consumer on a free or trial license, only if none exists, and
     * only when the desktop property reports no display within the 60-day interval.
     */
    private void showUpgradeReminder() {
        boolean free = LicenseModel.getInstance().isFree() || LicenseModel.getInstance().isTrial();
        if (appModel.isConsumer() && free && upgradeReminderMessage == null) {
            boolean displayedRecently = appModel.getDesktopProperties().recentDisplay("MessageDisplayed.UpgradeReminder", UPGRADE_REMINDER_INTERVAL);
            if (!displayedRecently) {
                upgradeReminderMessage = new UpgradeReminderMessage(messageComposite);
                upgradeReminderMessage.create();
                upgradeReminderMessage.setBackground(CPColor.BACKGROUND);
                upgradeReminderMessage.setLayoutData(new VerticalSortData(MessagePriority.FREE_TRIAL));
                // Closing the reminder reaches the close handleEvent, which disposes it and sets
                // the field to null.
                upgradeReminderMessage.addListener(listener);
            }
        }
    }

    /**
     * Does nothing without a CPC or a login; otherwise it updates the key notices, destination
     * portlets, upgrade reminder, sources visibility and alert items in that order, then lays out
     * once.
     */
    public void modelUpdate(final Model model) {
        // nothing to show without a CPC
        final ComputerModel cpc = appModel.getSocial().getComputers().getCpc();
        if (cpc == null) {
            return;
        }

        // Determine if we are logged in
        if (!LicenseModel.getInstance().isLoggedIn()) {
            return;
        }

        try {
            // Makes layout calls made during the update return at once; the finally block clears
            // the flag even if a step throws.
            destinationParent.setDelayLayout(true);

            // check for missing data key first
            final boolean readyForBackup = ConfigModel.getInstance().getConfig().serviceBackup.backup.backupSets.isReadyForBackup();
            // A key notice can appear only when no data key exists and the backup sets are ready.
            boolean missingKey = !appModel.getSystem().isDataKeyExists() && readyForBackup;
            if (missingKey) {
                boolean missingDataPassword = appModel.getSystem().isPrivateDataPasswordMissing() && readyForBackup;
                boolean missingCustomKey = appModel.getSystem().isCustomDataKeyMissing() && readyForBackup;

                // A missing data password takes precedence; in that state the custom key notice is
                // neither created nor removed.
                if (missingDataPassword) {
                    // Create (once) missing data password notice item
                    if (missingDataPasswordMessage == null) {
                        missingDataPasswordMessage = new MissingDataPasswordMessage(messageComposite);
                        missingDataPasswordMessage.create();
                        missingDataPasswordMessage.addListener(listener);
                        missingDataPasswordMessage.setLayoutData(new VerticalSortData(MessagePriority.MISSING_DATA_PASSWORD));
                        missingDataPasswordMessage.setBackground(CPColor.BACKGROUND);
                    }
                    // Set the focus on the data password message whenever we're in this state
                    missingDataPasswordMessage.setFocus();
                } else {
                    // Clean up missing data password item
                    if (missingDataPasswordMessage != null) {
                        missingDataPasswordMessage.dispose();
                        missingDataPasswordMessage = null;
                    }
                    if (missingCustomKey) {
                        if (missingCustomKeyMessage == null) {
                            missingCustomKeyMessage = new MissingCustomKeyMessage(messageComposite);
                            missingCustomKeyMessage.create();
                            missingCustomKeyMessage.setLayoutData(new VerticalSortData(MessagePriority.MISSING_CUSTOM_KEY));
                            missingCustomKeyMessage.setBackground(CPColor.BACKGROUND);
                        }
                    } else if (missingCustomKeyMessage != null) {
                        missingCustomKeyMessage.dispose();
                        missingCustomKeyMessage = null;
                    }
                }
            } else {
                // Clean up missing data password item
                if (missingDataPasswordMessage != null) {
                    missingDataPasswordMessage.dispose();
                    missingDataPasswordMessage = null;
                }
                if (missingCustomKeyMessage != null) {
                    missingCustomKeyMessage.dispose();
                    missingCustomKeyMessage = null;
                }
            }

            try {
                // defer layout
                setLayoutDeferred(true);
                // add the destination
                final BackupSetsConfigMap sets = ConfigModel.getInstance().getConfig().serviceBackup.backup.backupSets;
                // Removals are gathered first so the map is not changed while its values are being
                // iterated.
                final List<BackupSetPortlet> removals = new ArrayList<BackupSetPortlet>();
                for (BackupSetPortlet portlet : backupSets.values()) {
                    BackupSetConfig set = sets.get(portlet.getBackupSetId());
                    // A portlet goes when its set no longer exists, or when the set is neither
                    // ready nor default.
                    if (set == null) {
                        removals.add(portlet);
                    } else if (!set.isReadyForBackup() && !set.isDefault()) {
                        removals.add(portlet);
                    }
                }
                for (BackupSetPortlet portlet : removals) {
                    backupSets.remove(portlet.getBackupSetId());
                    portlet.dispose();
                }
                // Same filter as the keep test above, so every portlet left over belongs to a set
                // in this list.
                final List<BackupSetConfig> shownSets = new ArrayList<BackupSetConfig>();
                for (BackupSetConfig set : sets.values()) {
                    if (set.isReadyForBackup() || set.isDefault()) {
                        shownSets.add(set);
                    }
                }
                // Portlet mode applies only with more than one shown set; a lone default set gives
                // false.
                boolean portletMode = shownSets.size() > 1;
                for (BackupSetConfig set : shownSets) {
                    // A set with priority 3, for example, gets 10 + 3 = 13 and sorts after all
                    // message slots.
                    int sortOrder = MessagePriority.DESTINATIONS.ordinal() + set.priority.getValue().intValue();
                    BackupSetPortlet portlet = backupSets.get(set.getId());
                    if (portlet != null) {
                        if (!portlet.isDisposed()) {
                            portlet.setLayoutData(new VerticalSortData(sortOrder));
                            portlet.setPortletMode(portletMode);
                        } else {
                            assert (false);
                        }
                    } else {
                        // New portlets are keyed by set id so later updates reuse them rather than
                        // rebuild them.
                        portlet = new BackupSetPortlet(messageComposite, destinationParent, set.getId(), portletMode);
                        portlet.setLayoutData(new VerticalSortData(sortOrder));
                        backupSets.put(set.getId(), portlet);
                    }
                }
            } finally {
                // Restored in finally so an exception while building portlets does not leave
                // layout deferred.
                setLayoutDeferred(false);
            }

            //
            // Upgrade
            //
            showUpgradeReminder();

            //
            // Source(s)
            //
            boolean showSources = ConfigModel.getInstance().getConfig().servicePeer.listenForBackup.getValue();
            // The listen-for-backup setting counts only for consumers.
            showSources &= appModel.isConsumer();
            // Otherwise sources still show if any other computer in the cloned list is a source.
            if (!showSources) {
                boolean sourceExists = false;
                List<ComputerModel> computers = appModel.getSocial().getComputers().getComputerModelsClone();
                for (ComputerModel cm : computers) {
                    if (cm.isSource() && !cm.isSelf()) {
                        sourceExists = true;
                        break;
                    }
                }
                showSources |= sourceExists;
            }
            SWTUtil.setVisible(sources, showSources);

            //
            // Alert(s)
            //
            synchronized (messageItems) {
                // Works on a clone, so changes to the alert list during this loop do not affect
                // it.
                List alerts = appModel.getAlertsListModel().getMessagesClone();
                Set<String> idSet = new HashSet<String>();
                for (Iterator iter = alerts.iterator(); iter.hasNext();) {
                    AlertModel alertModel = (AlertModel) iter.next();
                    // The lookup uses the alert GUID while items are stored under getMessageId, so
                    // an item is reused only when the two are equal.
                    MessageItem messageItem = messageItems.get(alertModel.getAlert().getGuid());
                    if (messageItem == null) {
                        IAlert alert = alertModel.getAlert();
                        // The factory can return null, and such an alert gets no item.
                        messageItem = MessageItemFactory.createMessageItem(messageComposite, appModel, alert);
                        if (messageItem != null) {
                            messageItem.setBackground(CPColor.BACKGROUND);
                            messageItem.addListener(listener);
                            messageItems.put(messageItem.getMessageId(), messageItem);
                        }
                    }
                    if (messageItem != null) {
                        // Disposed items get no new layout data but still count as live in idSet.
                        if (!messageItem.isDisposed()) {
                            VerticalSortData sortData = new VerticalSortData(alertModel.getPriority());
                            messageItem.setLayoutData(sortData);
                        }
                        idSet.add(messageItem.getMessageId());
                    }

                }
                // Drops items whose alert is gone; iter.remove is what allows removal during
                // iteration.
                for (Iterator<String> iter = messageItems.keySet().iterator(); iter.hasNext();) {
                    String id = iter.next();
                    if (!idSet.contains(id)) {
                        // The item is fetched before removal so it can still be disposed.
                        MessageItem mi = messageItems.get(id);
                        iter.remove();
                        mi.dispose();
                    }
                }

            }
        } finally {
            destinationParent.setDelayLayout(false);
        }

        // Runs after the delay flag is cleared, so this single full layout covers every change
        // made above.
        getShell().layout(true, true);
        destinationParent.layout();
    }

    /**
     * The reminder is disposed and set to null, so showUpgradeReminder may build it again later.
     * Other items are only hidden and detached, and modelUpdate removes them once their alert is
     * gone. Either way the event is passed on.
     */
    public void handleEvent(final MessageItem.Event.MessageItemCloseEvent event) {
        final MessageItem messageItem = (MessageItem) event.getSource();
        if (messageItem == upgradeReminderMessage) {
            upgradeReminderMessage.dispose();
            upgradeReminderMessage = null;
        } else {
            // toss the item - the model update will clean it up.
            SWTUtil.setVisible(messageItem, false);
            messageItem.removeListener(listener);
        }
        sendEvent(event);
        layout();
    }

    /**
     * Passed on unchanged, as are the other reply and panel events below.
     */
    public void handleEvent(final FriendSpaceRequestMessage.FriendSpaceRequestReplyEvent event) {
        sendEvent(event);
    }

    public void handleEvent(final FriendInviteRequestMessage.FriendInviteRequestReplyEvent event) {
        sendEvent(event);
    }

    @Override
    public void layout(final boolean flushCache, final boolean all) {
        // Skips everything while modelUpdate holds the delay flag; otherwise it lays out the
        // message area, the open source panel, the form, then the superclass.
        if (destinationParent.isDelayLayout()) {
            return;
        }
        messageComposite.layout(true, true);
        if (backupSourcePanel != null) {
            backupSourcePanel.layout(true, true);
        }
        form.getComposite().layout(true, true);
        super.layout(flushCache, all);
    }

    @Override
    public void onShow(final IEvent event) {
        super.onShow(event);
        // dispose the backupSourcePanel
        if (backupSourcePanel != null) {
            // Disposing fires the dispose listener, which clears the field and brings the message
            // area back.
            backupSourcePanel.dispose();
        }
    }

    /**
     * Same final layout pass that modelUpdate ends with.
     */
    public void layoutView() {
        getShell().layout(true, true);
        destinationParent.layout();
    }

    /**
     * Close the backup source panel if it's open, otherwise continue with normal process.
     */
    public boolean hide() {
        // Lets an open source panel veto hiding through its close result; with no panel, hiding
        // goes ahead.
        return (backupSourcePanel != null) ? backupSourcePanel.close() : true;
    }

    //
    // Events
    //

    public interface Event {

        public class ShowPanelEvent extends TaskEvent {
            private static final long serialVersionUID = 877643947781202386L;

            public ShowPanelEvent() {
                // Created with a null argument to TaskEvent.
                super(null);
            }
        }

    }

    public void handleEvent(final MessageItem.Event.MessageItemShowPanelEvent event) {
        // A request to show this panel itself is dropped, matched case-insensitively against the
        // simple class name.
        if (BackupPanel.class.getSimpleName().equalsIgnoreCase(event.getPanelName())) {
            // it is asking us to show the backup panel
            return;
        }
        sendEvent(event);
    }

    public void handleEvent(final MissingDataPasswordMessage.UseDataPasswordEvent event) {
        sendEvent(event);
    }

    /**
     * Hides the message area and shows a source panel; while one is already open, it is kept and
     * the new guid is ignored.
     */
    public void showBackupSourcePanel(final long guid) {
        form.layout(messageComposite).include(false);
        layout(true, true);
        if (backupSourcePanel == null) {
            final BackupPanel self = this;
            final ComputerModel source = appModel.getSocial().getComputers().getComputer(guid);
            backupSourcePanel = new BackupSourcePanel(form.getComposite(), source);
            // Restores the message area on dispose, unless this panel or messageComposite is
            // already disposed.
            backupSourcePanel.addDisposeListener(new DisposeListener() {
                @Override
                public void widgetDisposed(final DisposeEvent event) {
                    self.backupSourcePanel = null;
                    if (!self.isDisposed() && !self.messageComposite.isDisposed()) {
                        self.form.layout(self.messageComposite).include(true);
                        self.layout(true, true);
                    }
                }
            });
        }
        // Includes the source panel in the form and lets it fill the space left by the hidden
        // message area.
        form.layout(backupSourcePanel).include(true).fill(true, true);
        layoutParent();
    }

    public void handleEvent(final FriendPanel.Event.ShowPanelEvent event) {
        sendEvent(event);
    }
}
