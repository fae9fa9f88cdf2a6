/*
 * Shows the restore options as one sentence of text with clickable links, and keeps the chosen
 * version timestamp, destination path, overwrite flag and permission mode in fields. A link click
 * arrives in handleEvent, which updates the fields, opening a directory or date-time dialog for
 * some links. It then calls refresh, which rebuilds the text and lays out both this composite and
 * the given layout parent. The constructor calls reset, which sets the defaults, so the getters
 * hold values as soon as the selector exists. Version changes are announced through
 * VersionTimestampChangedEvent, and a listener added without event classes is registered for that
 * event.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.components.DateTimeDialog;
import com.ixlatra.desktop.components.RemoteDirectoryDialog;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.utils.FileUtils;
import com.ixlatra.service.CPText;
import com.renrilin.event.IListener;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.TextComposite;
import com.renrilin.utils.Os;
import com.renrilin.utils.Time;

import java.text.DateFormat;
import java.util.Date;

public class RestoreOptionsSelector extends AppComposite {

    public interface Event {

        /**
         * Sent after the version is picked in the date dialog or set back to latest. It carries
         * only the selector as its source, so listeners read the new value through
         * getVersionTimestamp.
         */
        class VersionTimestampChangedEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = 4912823600141274028L;

            public VersionTimestampChangedEvent(Object source) {
                super(source);
            }
        }

        public interface Listener {
            public void handleEvent(VersionTimestampChangedEvent event);
        }

    }

    private final CPGridFormBuilder form;
    private final TextComposite text;
    /**
     * Zero means the latest version; a positive value is a chosen point in time in milliseconds.
     */
    private long versionTimestamp = 0;
    /**
     * Null means restore to the original location recorded in the archive, not to a local
     * directory.
     */
    private String restorePath = null;
    private boolean overwrite = false;
    private boolean defaultRestorePathSelected = true;
    /**
     * Last directory picked in the browse dialog. It is kept so that the dialog reopens there and
     * so that a plain restorePath link can switch back to it.
     */
    private String browseRestorePath;
    private boolean useOriginalPermissions;
    /**
     * Laid out again on every refresh, because the option text can grow or shrink.
     */
    private final AppComposite layoutParent;

    public RestoreOptionsSelector(AppComposite parent, AppComposite layoutParent) {
        super(parent, null, parent.getStyle());
        this.layoutParent = layoutParent;
        form = new CPGridFormBuilder(this);
        form.layout().compact();

        text = form.createTextComposite(null);
        form.layout(text).fill(true, false);
        text.addListener(getListener());

        // reset ends with refresh, so the text is filled before the constructor returns.
        reset();
    }

    public void reset() {
        versionTimestamp = 0;
        // The browse path starts at the default restore path, so the first browse dialog opens
        // there.
        browseRestorePath = SystemModel.getInstance().getDefaultRestorePath();
        restorePath = browseRestorePath;
        defaultRestorePathSelected = true;
        overwrite = false;
        useOriginalPermissions = true;
        refresh();
    }

    public String getRestorePath() {
        return restorePath;
    }

    public long getVersionTimestamp() {
        return versionTimestamp;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public boolean isUseOriginalPermissions() {
        return useOriginalPermissions;
    }

    @Override
    public void addListener(IListener l, Class... eventClassTypes) {
        // Event classes given by the caller are passed through unchanged; only an empty list is
        // replaced by the version-changed event.
        if (eventClassTypes.length > 0) {
            super.addListener(l, eventClassTypes);
        } else {
            super.addListener(l, Event.VersionTimestampChangedEvent.class);
        }
    }

    public void handleEvent(TextComposite.Event.TextComponentLinkClickEvent event) {
        // Each href selects one option. An href that matches none of these branches changes
        // nothing, but refresh still runs.
        if (event.getHref().equals("overwrite")) {
            overwrite = true;
        } else if (event.getHref().equals("rename")) {
            overwrite = false;
        } else if (event.getHref().equals("original")) {
            useOriginalPermissions = true;
        } else if (event.getHref().equals("user")) {
            useOriginalPermissions = false;
        } else if (event.getHref().startsWith("restorePath")) {
            if (event.getHref().equals("restorePathDefault")) { // use the default restore path
                restorePath = SystemModel.getInstance().getDefaultRestorePath();
                defaultRestorePathSelected = true;
            } else if (event.getHref().equals("restorePathOriginal")) { // tell the client to use the path from the archive
                restorePath = null;
                defaultRestorePathSelected = false;
            } else if (event.getHref().equals("restorePathBrowse")) { // let the client select a directory
                final RemoteDirectoryDialog dialog = new RemoteDirectoryDialog(getShell(),
                        "RestorePanel.RestoreOptionsSelector.directory",
                        browseRestorePath);
                dialog.open();
                final String selectedDirectory = dialog.getResult();
                // A null result leaves the earlier path and the default flag as they were.
                if (selectedDirectory != null) {
                    browseRestorePath = selectedDirectory;
                    restorePath = selectedDirectory;
                    defaultRestorePathSelected = false;
                }
            } else { // reuse previously selected directory
                restorePath = browseRestorePath;
                defaultRestorePathSelected = false;
            }
        } else if (event.getHref().equals("versionSpecified")) {
            // The dialog opens at the end of the current day as computed by Time.
            final long initialTime = Time.getEndOfDayDatePart(Time.getNow(), true).getTime();
            final DateTimeDialog versionDateTime = new DateTimeDialog(getShell(), initialTime);
            versionDateTime.open();
            // Whatever the dialog returns becomes the timestamp, and listeners are told in either
            // case.
            versionTimestamp = versionDateTime.getResult();
            sendEvent(new Event.VersionTimestampChangedEvent(this));
        } else if (event.getHref().equals("versionLatest")) {
            versionTimestamp = 0;
            sendEvent(new Event.VersionTimestampChangedEvent(this));
        }
        // Runs after every click, so the text always matches the fields.
        refresh();
    }

    private void refresh() {
        final String appName = CPText.getAppName();
        final String version = getVersionString();
        final String path = getRestorePathName();
        final String rename = getString((overwrite) ? "RestorePanel.RestoreOptionsSelector.overwrite"
                : "RestorePanel.RestoreOptionsSelector.rename");
        String permissions = "";
        // The permissions phrase appears only when the service OS is not Windows; otherwise an
        // empty string is passed in its place.
        if (!SystemModel.getInstance().getServiceOs().equals(Os.Windows)) {
            final String key = (useOriginalPermissions) ? "RestorePanel.RestoreOptionsSelector.originalPermissions"
                    : "RestorePanel.RestoreOptionsSelector.userPermissions";
            // The leading space separates the phrase from whatever comes before it in the resource
            // text.
            permissions = " " + getString(key);
        }
        final String completed = getString("RestorePanel.RestoreOptionsSelector.text", appName, version, path, rename,
                permissions);
        text.setText(completed);
        text.layout(true, true);
        // The text is packed first, then this composite and the layout parent are laid out, so a
        // change in the text's length reflows the surrounding panel.
        text.pack();
        layout(true, true);
        layoutParent.layout(true, true);
    }

    /**
     * Null yields the original-location phrase. Any other path is abbreviated, passed through
     * transformMacRoot and labelled as either the default or a specific location.
     */
    private String getRestorePathName() {
        if (restorePath == null) {
            return getString("RestorePanel.RestoreOptionsSelector.restorePath.originalLocation");
        }

        String pathName = FileUtils.getAbbreviatedPath(restorePath);
        pathName = SystemModel.transformMacRoot(pathName);

        final String stringName = (defaultRestorePathSelected) ? "RestorePanel.RestoreOptionsSelector.restorePath.default"
                : "RestorePanel.RestoreOptionsSelector.restorePath.specificLocation";
        return getString(stringName, pathName);
    }

    private String getVersionString() {
        boolean latest = false;
        String datetime = "";
        if (versionTimestamp > 0) {
            final Date date = new Date(versionTimestamp);
            // A timestamp later than now still counts as latest. For example, at noon the dialog's
            // end-of-day value lies in the future, so the label says latest even though
            // versionTimestamp keeps that value.
            latest = date.getTime() > Time.getNowInMillis();
            final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            datetime = dateFormat.format(date);
        }
        // Zero selects the latest label, which is given an empty date string.
        final String version = (versionTimestamp > 0 && !latest) ? "RestorePanel.RestoreOptionsSelector.versionSpecified"
                : "RestorePanel.RestoreOptionsSelector.versionLatest";
        return getString(version, datetime);
    }

}
