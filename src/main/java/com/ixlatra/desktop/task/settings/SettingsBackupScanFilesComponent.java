/*
 * A compact row for the file-system scan schedule: a number with a days, hours or minutes unit, a
 * time of day shown only for days, and a button that starts a forced scan now. set loads a
 * millisecond interval and an HH:mm time into the controls, while getInterval and getTime read
 * them back for the caller to store. A license observer hides the unit combo unless advanced
 * backup settings are authorized and changes the time label to match.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.desktop.actions.CommandAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.LicenseModel;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;

import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SettingsBackupScanFilesComponent extends AppComposite implements IModelObserver {

    /**
     * The combo's selection index is compared with these ordinals, so the combo items must appear
     * in this order.
     */
    private static enum Intervals {
        DAYS, HOURS, MINUTES
    }

    private final CPGridFormBuilder form;

    private final Text intervalText;

    private final Combo intervalCombo;

    private final Label timeLabel;

    private final DateTime time;

    private final Button scanButton;
    
    /**
     * Null until set is called; a scan started before then sends the text null as the id.
     */
    private Long backupSetId;

    public SettingsBackupScanFilesComponent(AppComposite parent) {
        super(parent, parent.getId(), SWT.NONE);
        final SettingsBackupScanFilesComponent self = this;

        // SET MAIN LAYOUT

        this.form = new CPGridFormBuilder(this);
        // Five columns: number, unit combo, time label, time picker and scan button.
        form.layout().compact().spacing(CPLayout.SPACING_TEXT).columns(5);

        this.intervalText = form.createTextInput();
        form.layout(intervalText).size(35, -1);
        new TextFilter(intervalText).setMinNum(1).setMaxNum(Integer.MAX_VALUE);

        this.intervalCombo = form.createCombo("Settings.Backup.Advanced.scanFileSystem.intervals");
        intervalCombo.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                handleChangeType();
            }
        });

        this.timeLabel = form.createLabel("Settings.Backup.Advanced.scanFileSystem.time");

        this.time = form.createDateTime(SWT.BORDER | SWT.SHORT | SWT.TIME);
        this.scanButton = form.createButton("button.now");
        this.scanButton.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                StringBuilder cmd = new StringBuilder("backup.scan");
                // Sends backup.scan true <id>, where true forces the scan.
                cmd.append(" ").append(Boolean.TRUE); // force
                cmd.append(" ").append(backupSetId); // backup set id
                ActionManager.run(new CommandAction(cmd.toString(), false));
            }
        });

        LicenseModel.getInstance().addObserver(this);
        addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent event) {
                LicenseModel.getInstance().removeObserver(self);
            }
        });

        // Applies the current license state once; later changes arrive through the observer.
        handleModelUpdate(LicenseModel.getInstance());
    }

    /**
     * The time of day matters only for daily scans, so its label and picker are shown just for the
     * DAYS unit.
     */
    protected void handleChangeType() {
        boolean days = intervalCombo.getSelectionIndex() == Intervals.DAYS.ordinal();
        form.layout(timeLabel).include(days);
        form.layout(time).include(days);
        layout(true, true);
    }

    /**
     * Picks the largest whole unit and truncates the rest. Example: 90 minutes (5400000 ms) is at
     * least 3600000, so the text shows 1 hour. 2 days (172800000 ms) shows 2 days. 30 seconds
     * shows 0 minutes.
     */
    public void set(Long backupSetId, long interval, String scanTime) {
        this.backupSetId = backupSetId;
        if (interval >= 86400000L) {
            long days = (interval / 86400000L);
            SWTUtil.setText(intervalText, (new Long(days)).toString());
            intervalCombo.select(Intervals.DAYS.ordinal());
        } else if (interval >= 3600000L) {
            long hours = (interval / 3600000L);
            SWTUtil.setText(intervalText, (new Long(hours)).toString());
            intervalCombo.select(Intervals.HOURS.ordinal());
        } else {
            long minutes = (interval / 60000L);
            SWTUtil.setText(intervalText, (new Long(minutes)).toString());
            intervalCombo.select(Intervals.MINUTES.ordinal());
        }
        handleChangeType();

        // scan time is expected as HH:mm
        if (LangUtils.hasValue(scanTime) && scanTime.length() >= 5) {
            int hours = Integer.parseInt(scanTime.substring(0, 2));
            int minutes = Integer.parseInt(scanTime.substring(3, 5));
            time.setHours(hours);
            time.setMinutes(minutes);
        } else {
            SWTUtil.setDateTime(time, Calendar.getInstance());
        }
    }

    /**
     * Multiplying the int by a long constant is done in long, so large day counts do not overflow
     * int. Example: 3 hours gives 10800000 ms. A combo with no selection falls through to days.
     */
    public long getInterval() {
        long interval = 0L;
        int inc = SWTUtil.getInt(intervalText);
        if (intervalCombo.getSelectionIndex() == Intervals.MINUTES.ordinal()) {
            interval = inc * 60000L;
        } else if (intervalCombo.getSelectionIndex() == Intervals.HOURS.ordinal()) {
            interval = inc * 3600000L;
        } else { // days
            interval = inc * 86400000L;
        }
        return interval;
    }

    public String getTime() {
        int hours = time.getHours();
        int minutes = time.getMinutes();
        return BackupConfig.getTimeFormat(hours, minutes);
    }

    /**
     * Changes only the three input controls. The scan button keeps its own state, and the
     * composite's own enabled flag is not set.
     */
    @Override
    public void setEnabled(boolean enabled) {
        intervalText.setEnabled(enabled);
        intervalCombo.setEnabled(enabled);
        time.setEnabled(enabled);
    }

    /**
     * @return the time
     */
    public DateTime getDateTimeControl() {
        return time;
    }

    /**
     * Without the ADVANCED_SETTINGS permission the unit combo is hidden and the plain time label
     * is used; with it the label switches to the timeAt text.
     */
    public void handleModelUpdate(LicenseModel model) {
        boolean allowed = model.isAuthorized(C42PermissionBackup.Backup.ADVANCED_SETTINGS);
        form.layout(intervalCombo).include(allowed);

        String lblName = allowed ? "Settings.Backup.Advanced.scanFileSystem.timeAt"
                : "Settings.Backup.Advanced.scanFileSystem.time";
        String txt = form.getString(lblName);
        timeLabel.setText(txt);

        // The parent is laid out again because hiding the combo changes this row's size within it.
        getParent().layout(true, true);
    }

    /**
     * Lets a containing form receive this row's form events.
     */
    public void addFormListener(final FormEvent.Listener listener) {
        form.addListeners(listener);
    }

}
