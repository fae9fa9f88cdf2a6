/*
 * A two-column row showing how much archive space one computer's backup uses, with a Compact
 * button. It binds to one BackupStatsModel from BackupStatsCollection, looked up by the computer's
 * GUID: the target stats when target is true, the source stats otherwise. It observes that model,
 * stops observing on dispose and renders once in the constructor. Each handleModelUpdate overload
 * builds the text from a size, an optional percent-empty note and, while maintenance is running or
 * queued, a status line that replaces it. Each overload also enables Compact according to
 * CPClientRule. Clicking Compact runs a backup.maint command for the current source and target
 * ids.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPClientRule;
import com.ixlatra.desktop.actions.CommandAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.BackupClientStatsModel;
import com.ixlatra.desktop.model.BackupServerStatsModel;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.service.text.ArchiveMaintenanceStatus;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

public class SpaceUsed extends AppComposite implements IModelObserver {

    private static final Logger log = LoggerFactory.getLogger(SpaceUsed.class.getName());

    private final boolean target;
    private final ComputerModel computer;
    private final BackupStatsModel backupStats;
    private final CPGridFormBuilder form;

    private final Text spaceUsed;
    private final Button compactButton;

    public SpaceUsed(AppComposite parent, ComputerModel lComputer, boolean lTarget) {
        // Reuses the parent's id and background so the row blends into the parent.
        super(parent, parent.getId(), SWT.NONE);
        setBackground(parent.getBackground());
        final SpaceUsed self = this;

        // initialize members
        this.computer = lComputer;
        this.target = lTarget;

        form = new CPGridFormBuilder(this);
        form.layout().compact().columns(2);

        spaceUsed = form.createTextInputReadOnly();
        form.layout(spaceUsed).fill(true, false).indent(0, 1);

        compactButton = form.createButton("button.compact");
        compactButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.clickCompactButton();
            }
        });

        final BackupStatsCollection bs = BackupStatsCollection.getInstance();
        // target true takes the target stats for this GUID, and false takes the source stats.
        this.backupStats = target ? bs.getTargetBackupStats(this.computer.getGuid()) : bs
                .getSourceBackupStats(this.computer.getGuid());
        backupStats.addObserver(this);
        // Removing the observer on dispose stops model updates from reaching widgets that no
        // longer exist.
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                self.backupStats.removeObserver(self);
            }
        });

        // The cast picks the overload: target stats are treated as a BackupClientStatsModel and
        // source stats as a BackupServerStatsModel.
        if (target) {
            this.handleModelUpdate((BackupClientStatsModel) backupStats);
        } else {
            this.handleModelUpdate((BackupServerStatsModel) backupStats);
        }
    }

    protected void clickCompactButton() {
        // Without a computer there is nothing to compact, so the click is ignored.
        if (computer == null) {
            return;
        }
        BackupStats stats = backupStats.getStats();
        if (stats != null) {
            long sourceGuid = stats.getSourceId();
            long targetGuid = stats.getTargetId();
            log.info("BackupDestination: User clicked 'Compact' for sourceGuid=" + sourceGuid + ", targetGuid="
                    + targetGuid);
            // For example, target true with source id 12 and target id 34 gives "backup.maint true
            // 12 34".
            String cmd = String.format("%s %b %d %d", "backup.maint", target, sourceGuid, targetGuid);
            ActionManager.run(new CommandAction(cmd));
        } else {
            log.warn("NULL BackupStats when clicking 'Compact' for guid=" + computer.getGuid());
        }
    }

    public void handleModelUpdate(BackupServerStatsModel model) {
        // Reads the backupStats field, which is the same object the constructor passes in as
        // model.
        long size = backupStats.getManifestSize();
        String sizeUsedText = CPFormatter.getFileSizeString(size);
        ArchiveMaintenanceStats mstats = backupStats.getArchiveMaintenanceStats();
        if (mstats != null) {
            CompactStats cstats = mstats.getCompactStats();
            if (cstats != null) {
                String scrapPercent = cstats.getScrapPercent();
                String percentEmpty = ArchiveMaintenanceStatus.getString("percentEmpty", scrapPercent);
                sizeUsedText += " " + percentEmpty;
            }
            // While maintenance is running or queued, a non-empty status line replaces the whole
            // size text, percent note included.
            if (backupStats.isMaintaining() || backupStats.isQueueued()) {
                String maintStatus = ArchiveMaintenanceStatus.getStatusLine(mstats);
                if (LangUtils.hasValue(maintStatus)) {
                    sizeUsedText = maintStatus;
                }
            }
        }
        SWTUtil.setText(spaceUsed, sizeUsedText);

        // Compact availability comes from the model's stats, separately from the text shown.
        boolean compactAvailable = CPClientRule.isCompactMaintenanceAvailable(model.getStats());
        compactButton.setEnabled(compactAvailable);

        // The text length can change, so the parent re-lays out its whole subtree to fit the new
        // content.
        getParent().layout(true, true);
    }

    public void handleModelUpdate(BackupClientStatsModel model) {

        // Connection state decides whether the remote maintenance status may override the text
        // further down.
        boolean connected = ComputerListModel.getInstance().isConnected(computer);

        ArchiveMaintenanceStats mstats = model.getArchiveMaintenanceStats();

        // The size shown here is the remote manifest size, with the same percent-empty suffix as
        // the other overload.
        long size = model.getRemoteManifestSize();
        String sizeUsedText = CPFormatter.getFileSizeString(size);
        if (mstats != null) {
            CompactStats cstats = mstats.getCompactStats();
            if (cstats != null) {
                String scrapPercent = cstats.getScrapPercent();
                String percentEmpty = ArchiveMaintenanceStatus.getString("percentEmpty", scrapPercent);
                sizeUsedText += " " + percentEmpty;
            }
        }

        // Local cache maintenance status replaces the size text first. When connected, a remote
        // maintenance status line checked next replaces it again, so the remote status wins when
        // both apply.
        if (model.isMaintainingCache()) {
            ArchiveMaintenanceStats maintStats = model.getCacheMaintenanceStats();
            String maintStatus = ArchiveMaintenanceStatus.getStatusLine(maintStats);
            if (LangUtils.hasValue(maintStatus)) {
                sizeUsedText = maintStatus;
            }
        }
        // Unlike the other overload, the remote maintenance status is shown only while the
        // computer is connected.
        if (connected) {
            if (backupStats.isMaintaining() || backupStats.isQueueued()) {
                String maintStatus = ArchiveMaintenanceStatus.getStatusLine(mstats);
                if (LangUtils.hasValue(maintStatus)) {
                    sizeUsedText = maintStatus;
                }
            }
        }
        SWTUtil.setText(spaceUsed, sizeUsedText);

        boolean compactAvailable = CPClientRule.isCompactMaintenanceAvailable(model.getStats());
        compactButton.setEnabled(compactAvailable);

        // Re-lays out the parent for the same reason as the other overload.
        getParent().layout(true, true);
    }

}
