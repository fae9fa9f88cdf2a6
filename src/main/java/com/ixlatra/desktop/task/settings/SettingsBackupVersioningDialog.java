/*
 * Edits the retention policy of the set held by the model: a backup frequency, four version
 * intervals and a keep-deleted checkbox. Each combo lists every entry of
 * BackupConfig.VERSION_INTERVALS, so a combo index maps straight back to a minute count on submit.
 * OK writes the unlocked values into the policy in place and closes without sending anything to
 * the service; cancel closes with the policy untouched. createControls needs model.getSet() to be
 * non-null.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.service.CPText;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.RetentionPolicyConfig;
import com.renrilin.config.ConfigItem;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;

/**
 * How often a backup set backs up and how many versions it keeps as they age, chosen from the
 * allowed intervals, and whether deleted files are kept. OK writes into the edited set.
 */
public class SettingsBackupVersioningDialog extends CPDialog implements FormEvent.Listener {

    private final BackupSetConfigModel model;
    /**
     * Links each interval item to its combo in the order added, so submit writes each combo back
     * into its own item.
     */
    private final Map<ConfigItem<Integer>, Combo> intervals = new LinkedHashMap<ConfigItem<Integer>, Combo>();
    private Combo frequency;
    private Button keepDeleted;
    private SubmitForm submit;

    public SettingsBackupVersioningDialog(Shell parent, BackupSetConfigModel model) {
        super(parent, "Settings.Backup.Versioning");
        this.model = model;
    }

    @Override
    public void createControls(AppComposite app) {
        RetentionPolicyConfig policy = model.getSet().retentionPolicy;
        CPGridFormBuilder form = new CPGridFormBuilder(app);
        form.addListeners(this);
        form.layout().columns(2).spacing(8);

        form.createLabel("frequency");
        // backupFrequency is held in milliseconds while the combos work in minutes; e.g. 900000 ms
        // divided by 60000 gives 15.
        frequency = createIntervalCombo(form, (int) (policy.backupFrequency.getValue() / 60000L));
        frequency.setEnabled(!policy.backupFrequency.isLocked());

        addInterval(form, "lastWeek", policy.versionLastWeekInterval);
        addInterval(form, "lastNinetyDays", policy.versionLastNinetyDaysInterval);
        addInterval(form, "lastYear", policy.versionLastYearInterval);
        addInterval(form, "prevYears", policy.versionPrevYearsInterval);

        form.createLabel("keepDeleted");
        keepDeleted = form.createCheckbox();
        keepDeleted.setSelection(policy.keepDeleted.getValue());
        keepDeleted.setEnabled(!policy.keepDeleted.isLocked());

        submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
        submit.addListeners(this);
        form.layout(submit).fill(true, false).span(2, 1);
    }

    private void addInterval(CPGridFormBuilder form, String label, ConfigItem<Integer> item) {
        form.createLabel(label);
        Combo combo = createIntervalCombo(form, item.getValue());
        combo.setEnabled(!item.isLocked());
        intervals.put(item, combo);
    }

    /**
     * The allowed intervals, with the one nearest the value selected.
     */
    private Combo createIntervalCombo(CPGridFormBuilder form, int minutes) {
        Combo combo = form.createCombo();
        // The stored value goes through BackupConfig.getValidInterval first, and only an entry
        // equal to that result is selected; if none matches, the combo is left with no selection.
        int valid = BackupConfig.getValidInterval(minutes, true);
        for (int i = 0; i < BackupConfig.VERSION_INTERVALS.length; i++) {
            int interval = BackupConfig.VERSION_INTERVALS[i];
            combo.add(CPText.getElapsedTimeString(interval * 60000L));
            if (interval == valid) {
                combo.select(i);
            }
        }
        combo.setVisibleItemCount(BackupConfig.VERSION_INTERVALS.length);
        return combo;
    }

    private static int getMinutes(Combo combo) {
        // An index of -1 (nothing selected) falls back to the first interval, so submit always
        // writes a listed value.
        return BackupConfig.VERSION_INTERVALS[Math.max(combo.getSelectionIndex(), 0)];
    }

    public void handleEvent(FormEvent.SubmitEvent event) {
        RetentionPolicyConfig policy = model.getSet().retentionPolicy;
        if (!policy.backupFrequency.isLocked()) {
            // Converted back to milliseconds, e.g. 15 minutes times 60000 gives 900000.
            policy.backupFrequency.setValue(getMinutes(frequency) * 60000L);
        }
        for (Map.Entry<ConfigItem<Integer>, Combo> e : intervals.entrySet()) {
            if (!e.getKey().isLocked()) {
                e.getKey().setValue(getMinutes(e.getValue()));
            }
        }
        if (!policy.keepDeleted.isLocked()) {
            policy.keepDeleted.setValue(keepDeleted.getSelection());
        }
        // The edit stays in the set held by the model; this dialog does not contact the service.
        close();
    }

    /**
     * Edits need no action until OK.
     */
    public void handleEvent(FormEvent.ModifyEvent event) {
    }

    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }
}
