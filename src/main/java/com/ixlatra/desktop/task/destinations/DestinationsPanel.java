/*
 * Shows the destination choices as a tab folder whose tabs are built lazily the first time onShow
 * gets a non-null event, and rebuilt whenever the auto-offer-self or local-folder permission read
 * from SocialNetworkModel changes. The panel observes the current user; each update compares the
 * live permission flags with the copies cached at build time and, on a difference, disposes the
 * folder and calls createTabs again. onShow picks the tab to select from a ShowDestinationsAction
 * and then forwards the computer guid to every tab. hide asks every tab whether it can hide and
 * combines the answers.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserListModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.task.TaskPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.renrilin.event.IEvent;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class DestinationsPanel extends TaskPanel {

    /**
     * Null until the first onShow builds the tabs; handleModelUpdate relies on that null to skip
     * rebuilding a panel that was never shown.
     */
    private TabFolder tabFolder;
    /**
     * Created only on Windows, so it stays null on other platforms and must be null-checked before
     * disposal.
     */
    private AppComposite whiteBox;
    /**
     * The permission values that the current tabs were built with; handleModelUpdate compares them
     * with the live values to detect a change.
     */
    private boolean autoOfferSelf;
    private boolean allowLocalFolders;

    public enum Tab {
        OVERVIEW(),
        FRIEND(),
        COMPUTER(),
        EXTERNAL_DRIVE(),
        ONLINE();
    }

    public static interface Event {
        /**
         * Carries no payload; getEventClass returns this type so the panel can be matched to its
         * show event.
         */
        public class ShowPanelEvent extends TaskEvent {
            private static final long serialVersionUID = 8794846007623933477L;

            public ShowPanelEvent() {
                super(null);
            }
        }

    }

    /**
     * Holds only the tabs that were created, so FRIEND, COMPUTER and EXTERNAL_DRIVE may be absent.
     * A rebuild clears it, so only the items of the current tab folder are held.
     */
    private Map<Enum, TabItem> tabs = new HashMap<Enum, TabItem>();

    /**
     * Only registers for user updates; no tabs exist until onShow runs.
     */
    public DestinationsPanel(Composite parent) {
        super(parent, "Destinations", "button_task_destinations", false);

        // The dispose listener needs the outer panel, since inside the anonymous class "this" is
        // the listener.
        final DestinationsPanel self = this;

        final UserModel myUser = UserListModel.getInstance().getMyUser();
        myUser.addObserver(this);

        addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                myUser.removeObserver(self);
            }
        });
    }

    /**
     * Overview and Online are always added, Friends only for a consumer app, Computers only when
     * auto-offer-self is on, and External Drive only when local folders are allowed; tab order
     * follows the order of the blocks below.
     */
    private void createTabs() {
        final CPFormBuilder form = new CPFormBuilder(this);
        form.layout().margin(16, 1, 15, 15).spacing(0);

        // Caching the flags here is what later lets handleModelUpdate tell whether a rebuild is
        // needed.
        autoOfferSelf = SocialNetworkModel.getInstance().isAutoOfferSelf();
        allowLocalFolders = SocialNetworkModel.getInstance().isAllowLocalFolders();

        // create all tabs
        tabFolder = new TabFolder(this, SWT.TOP);
        // Gives the folder a white background on Solaris and Linux; other platforms keep the
        // default.
        if (SystemProperties.isOs(Os.Solaris) || SystemProperties.isOs(Os.Linux)) {
            tabFolder.setBackground(CPColor._CommonColor.WHITE);
        }

        final DestinationsOverviewTab overview = new DestinationsOverviewTab(tabFolder);
        TabItem item = new TabItem(tabFolder, SWT.NULL);
        String name = overview.getString("Destinations.Overview.tab");
        item.setText(name);
        item.setControl(overview);
        tabs.put(Tab.OVERVIEW, item);

        if (AppModel.getInstance().isConsumer()) {
            final DestinationsFriendsTab friend = new DestinationsFriendsTab(tabFolder);
            item = new TabItem(tabFolder, SWT.NULL);
            name = friend.getString("Destinations.Friends.tab");
            item.setText(name);
            item.setControl(friend);
            tabs.put(Tab.FRIEND, item);
        }

        if (autoOfferSelf) {
            final DestinationsComputersTab computer = new DestinationsComputersTab(tabFolder);
            item = new TabItem(tabFolder, SWT.NULL);
            name = computer.getString("Destinations.Computers.tab");
            item.setText(name);
            item.setControl(computer);
            tabs.put(Tab.COMPUTER, item);
        }

        if (allowLocalFolders) {
            final DestinationsFoldersTab drive = new DestinationsFoldersTab(tabFolder);
            item = new TabItem(tabFolder, SWT.NULL);
            name = drive.getString("Destinations.Folder.tab");
            item.setText(name);
            item.setControl(drive);
            tabs.put(Tab.EXTERNAL_DRIVE, item);
        }

        final DestinationsOnlineTab online = new DestinationsOnlineTab(tabFolder);
        item = new TabItem(tabFolder, SWT.NULL);
        name = online.getString("Destinations.Online.tab");
        item.setText(name);
        item.setControl(online);
        tabs.put(Tab.ONLINE, item);

        // The folder is stretched to all four edges of the panel.
        form.layout(tabFolder).leftEdge().topEdge().rightEdge().bottomEdge();

        if (SystemProperties.isOs(Os.Windows)) {
            whiteBox = form.createChild(null, SWT.NONE);
            form.layout(whiteBox).whiteBox(tabFolder, CPColor.BACKGROUND);
        }

        // Lays out again with all descendants, since the children were added after the panel
        // itself was laid out, either on first show or during a rebuild.
        layout(true, true);
    }

    /**
     * Any user update rereads both flags; the tabs are rebuilt only if one of them differs, so an
     * update that leaves both equal leaves the selected tab and its state untouched.
     */
    public void handleModelUpdate(UserModel user) {
        final boolean userAutoOfferSelf = SocialNetworkModel.getInstance().isAutoOfferSelf();
        final boolean userAllowLocalFolders = SocialNetworkModel.getInstance().isAllowLocalFolders();
        if (tabFolder != null) {
            if (userAutoOfferSelf != autoOfferSelf || userAllowLocalFolders != allowLocalFolders) {
                tabFolder.dispose();

                if (whiteBox != null) {
                    whiteBox.dispose();
                }

                // rebuild the tabs (with new permissions)
                tabs.clear();
                // createTabs also refreshes the cached flags, so the next update compares against
                // the new permissions.
                createTabs();
            }
        }
    }

    /**
     * A null event does nothing, not even building the tabs.
     */
    @Override
    public void onShow(final IEvent rawEvent) {
        if (rawEvent == null) {
            return;
        }

        if (tabFolder == null) {
            createTabs();
        }

        TabItem item = null;
        // Stays 0 unless the action carries a positive guid; 0 is still passed to every tab's
        // selectComputer at the end.
        long guid = 0;
        if (rawEvent instanceof ShowDestinationsAction) {
            final ShowDestinationsAction dstAction = (ShowDestinationsAction) rawEvent;

            if (dstAction.getGuid() != null) {
                guid = dstAction.getGuid().longValue();

                if (guid > 0) {
                    // Searches in HashMap order, so if several tabs report the same computer the
                    // first one met wins.
                    for (final Iterator iterator = tabs.values().iterator(); iterator.hasNext();) {
                        final TabItem t = (TabItem) iterator.next();
                        final IDestinationsTab dt = (IDestinationsTab) t.getControl();
                        if (dt.hasComputer(guid)) {
                            item = t;
                            break;
                        }
                    }
                }
            }

            // Falls back to the tab named by the action; if that tab was never created, for
            // example FRIEND in a non-consumer app, get returns null and the Overview fallback
            // below applies.
            if (item == null) {
                item = tabs.get(dstAction.getTab());
            }
        }

        if (item == null) {
            item = tabs.get(Tab.OVERVIEW);
        }

        // The Overview tab is always created, so item is non-null here.
        tabFolder.setSelection(item);
        for (final TabItem t : tabs.values()) {
            // This skips entries whose item has been disposed.
            if (!t.isDisposed()) {
                final IDestinationsTab dt = (IDestinationsTab) t.getControl();
                dt.selectComputer(guid);
            }
        }
    }

    /**
     * A disposed panel, or one holding a disposed tab item, reports that it can hide.
     */
    @Override
    public boolean hide() {
        if (this.isDisposed()) {
            return true;
        }

        boolean hide = true;
        for (final TabItem t : tabs.values()) {
            if (t.isDisposed()) {
                // trouble
                return true;
            }
            final IDestinationsTab dt = (IDestinationsTab) t.getControl();
            // The non-short-circuit &= still calls hide on every tab after one returns false, so
            // every tab gets the call.
            hide &= dt.hide();
        }

        return hide;
    }

    @Override
    public Class getEventClass() {
        return Event.ShowPanelEvent.class;
    }
}
