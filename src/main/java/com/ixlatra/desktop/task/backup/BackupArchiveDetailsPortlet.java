/*
 * Shows a two-column label and value form for one archive described by a Properties object,
 * rebuilt from scratch on each setArchive call. The user, size and last backup rows always appear.
 * The computer id and folder rows appear only when the constructor flags ask for them.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.utils.LangUtils;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;

/**
 * The details of a backup archive as the service describes it (owner, size, last backup) and,
 * when asked for, its computer id and folder.
 */
public class BackupArchiveDetailsPortlet extends StyleableGroup {

    private final CPGridFormBuilder form;
    private final boolean showGuid;
    private final boolean showLocation;

    public BackupArchiveDetailsPortlet(AppComposite parent, String title, boolean showGuid, boolean showLocation) {
        super(parent, parent.getId(), SWT.NONE);
        this.showGuid = showGuid;
        this.showLocation = showLocation;
        setTitleFont(CPFont.PORTLET_TITLE);
        setTitleColor(CPColor.PORTLET_TITLE);
        setBorderColor(CPColor.PORTLET_BORDER);
        setFillColor(CPColor._CommonColor.WHITE);
        setBorderWidth(1);
        if (LangUtils.hasValue(title)) {
            setTitle(title);
        }
        form = new CPGridFormBuilder(this);
        form.layout().columns(2);
    }

    public void setArchive(Properties archive) {
        // Disposes the rows of the previous archive, so repeated calls don't stack rows.
        for (org.eclipse.swt.widgets.Control c : getChildren()) {
            c.dispose();
        }
        // A missing username or email shows as the word null, because string concatenation renders
        // null that way.
        addRow("Archive.user", archive.getProperty("username") + " (" + archive.getProperty("email") + ")");
        String size = archive.getProperty("size");
        // The size is a byte count held as text. An empty or missing value gives an empty cell,
        // while non-numeric text throws NumberFormatException.
        addRow("Archive.size", LangUtils.hasValue(size) ? CPFormatter.getFileSizeString(Long.parseLong(size)) : "");
        addRow("Archive.lastBackup", archive.getProperty("lastBackupTimestamp"));
        if (showGuid) {
            addRow("Archive.guid", archive.getProperty("guid"));
        }
        if (showLocation) {
            addRow("Archive.location", archive.getProperty("location"));
        }
        layout(true, true);
    }

    private void addRow(String key, String value) {
        form.createLabel(key);
        Label v = form.createLabel();
        v.setText(value != null ? value : "");
        form.layout(v).fill(true, false);
    }
}
