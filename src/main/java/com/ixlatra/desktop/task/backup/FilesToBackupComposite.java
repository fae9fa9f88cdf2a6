/*
 * Shows a summary of one backup set's last scan and a button that opens the file selection dialog.
 * The constructor registers this composite as an observer of the set's scan statistics and of the
 * set's configuration, and removes it from both on dispose. Updates from either model call
 * refresh, which rewrites the summary and then lays out this composite and the shared
 * DestinationParent. Whether the dialog saves on its own depends on whether any form listener has
 * been added by the time the button is clicked.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.Model;
import com.ixlatra.desktop.model.ScanStatsModel;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.FormEvent;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;

/**
 * The files selected for one backup set (count and size from its last scan) and the button that
 * opens the file selection. Inside the settings (with form listeners) the selection only changes
 * the edited set and tells the listeners; elsewhere it is saved to the service at once.
 */
public class FilesToBackupComposite extends AppComposite implements IModelObserver {

    private final DestinationParent layoutParent;
    private final BackupSetConfigModel config;
    private final Label summary;
    private final Button change;
    /**
     * These listeners set the save mode: an empty list lets the dialog save the set itself, while
     * a non-empty list makes the dialog only edit it, after which each listener gets a
     * ModifyEvent.
     */
    private final List<FormEvent.Listener> formListeners = new ArrayList<FormEvent.Listener>();

    public FilesToBackupComposite(StyleableGroup parent, DestinationParent layoutParent, BackupSetConfigModel config) {
        super(parent, parent.getId(), SWT.NONE);
        this.layoutParent = layoutParent;
        this.config = config;
        CPGridFormBuilder form = new CPGridFormBuilder(this);
        form.layout().compact().columns(2).spacing(CPLayout.SPACING_STANDARD);

        summary = form.createLabel();
        summary.setFont(CPFont.DEFAULT);
        form.layout(summary).fill(true, false);

        change = form.createButton("FilesToBackUp.change");
        change.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openSelection();
            }
        });

        // Kept in a final local so the dispose listener removes the same instance it registered
        // on; refresh fetches it again by the set's id.
        final ScanStatsModel scan = ScanStatsModel.getInstance(config.getId());
        scan.addObserver(this);
        config.addObserver(this);
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                scan.removeObserver(FilesToBackupComposite.this);
                FilesToBackupComposite.this.config.removeObserver(FilesToBackupComposite.this);
            }
        });
        // Fills the summary before any model update arrives; this also asks the DestinationParent
        // to lay out, which it skips while its layout is delayed.
        refresh();
    }

    public void addFormListeners(FormEvent.Listener l) {
        formListeners.add(l);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        change.setEnabled(enabled);
    }

    private void openSelection() {
        // Checked on each click, so listeners added after construction still switch the dialog to
        // edit-only mode.
        boolean saveConfig = formListeners.isEmpty();
        BackupSelectionDialog dlg = new BackupSelectionDialog(getShell(), config, saveConfig);
        // The ModifyEvent below is sent once open returns, whether or not anything was changed in
        // the dialog.
        dlg.open();
        if (!saveConfig) {
            FormEvent.ModifyEvent event = new FormEvent.ModifyEvent(this);
            for (FormEvent.Listener l : formListeners) {
                l.handleEvent(event);
            }
        }
    }

    public void handleModelUpdate(BackupSetConfigModel model) {
        refresh();
    }

    public void modelUpdate(Model model) {
        refresh();
    }

    private void refresh() {
        if (isDisposed()) {
            return;
        }
        ScanStatsModel scan = ScanStatsModel.getInstance(config.getId());
        // Empty statistics show the not-scanned text; otherwise the message gets the file count
        // and the total size formatted as a readable file size.
        if (scan.isEmpty()) {
            summary.setText(CPText.getString("FilesToBackUp.notScanned"));
        } else {
            summary.setText(CPText.getString("FilesToBackUp.summary", scan.getTotalFiles(),
                    CPFormatter.getFileSizeString(scan.getTotalSize())));
        }
        // This composite is laid out before the shared parent, because the parent request is
        // dropped while several rows change at once.
        layout(true, true);
        layoutParent.layout();
    }
}
