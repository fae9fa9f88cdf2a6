/*
 * Shows one row for a computer that backs up to this one, bound to that computer's source backup
 * stats model, which the row observes until it is disposed. Each stats update redraws the progress
 * bar and the status text. When selectable is set, a leading link column opens that computer's
 * source panel in the backup task.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.BackupServerStatsModel;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.Model;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPText;
import com.renrilin.backup.save.BackupServerStats;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.utils.Time;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * One computer backing up to this one: its name (a link to its details when selectable), the
 * progress of its backup and when it last backed up.
 */
public class BackupSourceLine extends AppComposite implements IModelObserver {

    private final DestinationParent layoutParent;
    private final ComputerModel computer;
    private final BackupServerStatsModel stats;
    private final ProgressBar bar;
    private final Label status;

    public BackupSourceLine(AppComposite parent, DestinationParent layoutParent, final ComputerModel computer, boolean selectable) {
        super(parent, parent.getId(), SWT.NONE);
        this.layoutParent = layoutParent;
        this.computer = computer;
        // The stats are looked up once by the computer's id, and the row keeps that model for its
        // whole lifetime.
        this.stats = BackupStatsCollection.getInstance().getSourceBackupStats(computer.getGuid());

        CPGridFormBuilder form = new CPGridFormBuilder(this);
        // The row has three columns with the name link and two without it, so the bar and the
        // status fill the row either way.
        form.layout().compact().columns(selectable ? 3 : 2).spacing(CPLayout.SPACING_STANDARD, CPLayout.SPACING_SMALL);
        if (selectable) {
            Link name = form.createLink();
            name.setText("<a>" + computer.getDisplayName() + "</a>");
            name.setFont(CPFont.DEFAULT);
            form.layout(name).size(CPLayout.NAME_WIDTH_IN_PIXELS, SWT.DEFAULT);
            name.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    MainWindow.getInstance().getBackupPanel().showBackupSourcePanel(computer.getGuid());
                }
            });
        }
        bar = new ProgressBar(this, SWT.HORIZONTAL);
        bar.setMaximum(100);
        form.layout(bar).fill(true, false);
        status = form.createLabel();
        status.setFont(CPFont.SMALL);
        status.setForeground(CPColor.FADED_TEXT);

        // The row is registered only after the bar and the status exist, since refresh writes to
        // both.
        stats.addObserver(this);
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                stats.removeObserver(BackupSourceLine.this);
            }
        });
        refresh();
    }

    public ComputerModel getComputer() {
        return computer;
    }

    /**
     * Only the stats model is observed here, so every update comes from it.
     */
    public void modelUpdate(Model model) {
        refresh();
    }

    private void refresh() {
        if (isDisposed()) {
            return;
        }
        BackupServerStats s = stats.getStats();
        // Before any stats arrive, the row shows an empty bar and the no-backup text.
        if (s == null) {
            bar.setSelection(0);
            status.setText(CPText.getString("Destinations.noBackup"));
        } else {
            // The fraction becomes a percent; for example, a ratio of 0.256 sets the bar to 26.
            bar.setSelection((int) Math.round(s.getCompletionRatio(true) * 100));
            long last = s.getLastBackupTimestamp();
            // A running backup shows its percent text first. Otherwise a positive timestamp gives
            // the elapsed time since the last backup, and 0 or less gives the no-backup text.
            status.setText(s.isBackingUp() ? CPText.getString("Backup.Sources.backingUp", s.getPercentCompleteText(true))
                    : last > 0 ? CPText.getString("Destinations.lastBackup", CPText.getElapsedTimeString(Time.getNowInMillis() - last))
                            : CPText.getString("Destinations.noBackup"));
        }
        layout(true, true);
        // The enclosing parent is laid out too, so a change in the status text's size shows around
        // this line.
        layoutParent.layout();
    }
}
