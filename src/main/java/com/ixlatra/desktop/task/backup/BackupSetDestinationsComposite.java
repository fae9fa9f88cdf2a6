/*
 * Rebuilds one row per destination of a backup set whenever an observed model changes: the set
 * config, the computer list, the set's scan stats, or the backup stats of a destination shown.
 * Each refresh disposes the old rows and walks the configured destination ids, skipping ids with
 * no known computer. The help link shows only when help is on and no row was built. The composite
 * unregisters from every observed model when it is disposed.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupClientStatsModel;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.Model;
import com.ixlatra.desktop.model.ScanStatsModel;
import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.utils.Time;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * The destinations of one backup set, a row each: name, progress of the backup to it, its status
 * and the time of the last backup. Without destinations it shows a link to add one.
 */
public class BackupSetDestinationsComposite extends AppComposite implements IModelObserver {

    private final DestinationParent layoutParent;
    private final BackupSetConfigModel config;
    private final CPGridFormBuilder form;
    private final AppComposite rows;
    private final Link help;
    /**
     * Lists every model this composite has registered with, without duplicates, so the dispose
     * listener unregisters from each one exactly once.
     */
    private final List<Model> observed = new ArrayList<Model>();
    private boolean showHelp = true;

    public BackupSetDestinationsComposite(StyleableGroup parent, DestinationParent layoutParent, BackupSetConfigModel config) {
        super(parent, parent.getId(), SWT.NONE);
        this.layoutParent = layoutParent;
        this.config = config;
        form = new CPGridFormBuilder(this);
        form.layout().compact().spacing(CPLayout.SPACING_TEXT);

        rows = form.createChild();
        form.layout(rows).fill(true, false);

        help = form.createLink("Destinations.help");
        help.setFont(CPFont.DEFAULT);
        help.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.OVERVIEW));
            }
        });

        observe(config);
        observe(ComputerListModel.getInstance());
        observe(ScanStatsModel.getInstance(config.getId()));
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                for (Model m : observed) {
                    m.removeObserver(BackupSetDestinationsComposite.this);
                }
            }
        });
        // The initial fill runs after the observers are registered and the help link exists,
        // because refresh lays out the help link.
        refresh();
    }

    private void observe(Model model) {
        // refresh calls this for every destination on every pass, and the check keeps a stats
        // model from being added again.
        if (!observed.contains(model)) {
            observed.add(model);
            model.addObserver(this);
        }
    }

    public void setShowHelp(boolean showHelp) {
        this.showHelp = showHelp;
        refresh();
    }

    /**
     * A BackupSetConfigModel update arrives here, because Model looks up handleModelUpdate by the
     * model's exact class. Updates from the other observed models reach modelUpdate.
     */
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
        for (Control c : rows.getChildren()) {
            c.dispose();
        }
        CPGridFormBuilder rowForm = new CPGridFormBuilder(rows);
        rowForm.layout().compact().columns(3).spacing(CPLayout.SPACING_STANDARD, CPLayout.SPACING_SMALL);

        int count = 0;
        if (config.hasSet()) {
            final long setId = config.getId();
            // The destination keys are computer ids. Ids with no computer in the list get no row
            // and don't add to the count.
            for (Long guid : config.getSet().destinations.keySet()) {
                ComputerModel cm = ComputerListModel.getInstance().getComputer(guid);
                if (cm == null) {
                    continue;
                }
                count++;
                BackupClientStatsModel stats = BackupStatsCollection.getInstance().getTargetBackupStats(guid);
                // Each destination's stats are registered as its row is built, so a destination
                // added to the set later is observed from its first refresh.
                observe(stats);
                // The completed share is a fraction. Example: 0.437 rounds to a bar position of 44
                // out of 100.
                double ratio = ScanStatsModel.getInstance(setId).getCompletedRatio(stats);
                CPRule.BackupStatus status = AppModel.getInstance().getTargetStatus(setId, guid);

                Label name = rowForm.createLabel();
                name.setText(cm.getDisplayName());
                name.setFont(CPFont.PORTLET_TITLE_BOLD);
                rowForm.layout(name).size(CPLayout.NAME_WIDTH_IN_PIXELS, SWT.DEFAULT);

                ProgressBar bar = new ProgressBar(rows, SWT.HORIZONTAL);
                bar.setMaximum(100);
                bar.setSelection((int) Math.round(ratio * 100));
                rowForm.layout(bar).fill(true, false);

                Label percent = rowForm.createLabel();
                percent.setText(CPFormatter.getPercent(ratio));

                Label statusLabel = rowForm.createLabel();
                long last = stats.getLastBackupTimestamp();
                // A timestamp of 0 or less means no backup yet. Otherwise the elapsed time is now
                // minus the last backup, in milliseconds.
                String lastText = last > 0 ? CPText.getString("Destinations.lastBackup",
                        CPText.getElapsedTimeString(Time.getNowInMillis() - last)) : CPText.getString("Destinations.noBackup");
                // The text key is built from the enum name in lower case, so SAFE reads
                // Destinations.status.safe, and each BackupStatus constant needs a matching entry.
                statusLabel.setText(CPText.getString("Destinations.status." + status.name().toLowerCase()) + " - " + lastText);
                statusLabel.setFont(CPFont.SMALL);
                // Only SAFE is drawn in the faded color; every other status uses the error color.
                statusLabel.setForeground(status == CPRule.BackupStatus.SAFE ? CPColor.FADED_TEXT : CPColor.ERROR_TEXT);
                rowForm.layout(statusLabel).span(3, 1).fill(true, false);
            }
        }
        // The help link is excluded from the layout when rows exist or help is off.
        form.layout(help).include(showHelp && count == 0);
        layout(true, true);
        // The enclosing parent is laid out as well, so a change in the number of rows shows around
        // this composite.
        layoutParent.layout();
    }
}
